package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;

/**
 * 疫苗接种内容
 */

public class CoreDataVaccineContent {
    // 疫苗内容Id
    @DatabaseField(columnName = "vaccineContentId", id = true)
    public int vaccineContentId;

    // 疫苗类型Id
    @DatabaseField(columnName = "vaccineId")
    public int vaccineId;

    // 疫苗内容
    @DatabaseField(columnName = "vaccineContent")
    public String vaccineContent;

    // 最小值
    @DatabaseField(columnName = "start")
    public int start;

    // 最小值单位
    @DatabaseField(columnName = "startUnit")
    public String startUnit;

    // 最大值
    @DatabaseField(columnName = "end")
    public int end;

    // 最大值单位
    @DatabaseField(columnName = "endUnit")
    public String endUnit;

    // 备注
    @DatabaseField(columnName = "note")
    public String note;

    // 接种时间信息
    @DatabaseField(columnName = "vaccinetimespan")
    public String vaccinetimespan;

    // 疫苗介绍
    @DatabaseField(columnName = "vaccineintro")
    public String vaccineintro;

    // 接种指南 url
    @DatabaseField(columnName = "vaccineintrourl")
    public String vaccineintrourl;

    // order id
    @DatabaseField(columnName = "orderId")
    public int orderId;
}
