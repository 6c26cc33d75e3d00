/*
 * ORMLite-mapped row for one vaccination record. It links a baby, a user, a vaccine type and a
 * vaccine content entry by integer ids, and adds the vaccination date, a note, the registration
 * identity, an address, the relation to the baby, and both an uploaded and a local photo path.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * 疫苗接种记录
 */
public class CoreDataVaccineRecord {
    // 疫苗记录Id
    @DatabaseField(columnName = "recordId", id = true)
    public int recordId;

    // 接种日期
    @DatabaseField(columnName = "vaccinateTime")
    public Date vaccinateTime;

    // 疫苗类型Id
    @DatabaseField(columnName = "vaccineId")
    public int vaccineId;

    // 疫苗内容Id
    @DatabaseField(columnName = "vaccineContentId")
    public int vaccineContentId;

    // 备注
    @DatabaseField(columnName = "note")
    public String note;

    /**
     * Id of the baby this record belongs to. No foreign field is declared here, so ORMLite stores
     * only the number.
     */
    @DatabaseField(columnName = "babyId")
    public int babyId;

    // 注册证件
    @DatabaseField(columnName = "identity")
    public int identity;

    // 所在地区
    @DatabaseField(columnName = "address")
    public String address;

    // 与宝宝关系
    @DatabaseField(columnName = "releation")
    public String releation;

    // 用户id
    @DatabaseField(columnName = "userid")
    public int userid;

    // 接种纪录上传图片
    @DatabaseField(columnName = "photo")
    public String photo;

    // 本地图片地址
    @DatabaseField(columnName = "localPhoto")
    public String localPhoto;
}
