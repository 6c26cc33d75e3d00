/*
 * Maps the locally stored user profile to the UserInfo table through ORMLite, and holds static
 * migrations that add columns to an existing table. Each upgrade method takes the
 * RuntimeExceptionDao for this class from the shared BaseDBHelper and runs raw ALTER TABLE ADD
 * COLUMN statements one by one. Any exception is printed rather than thrown.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "UserInfo")
public class CoreUserInfo {

    /**
     * userId is the primary key and starts at 0 until it is filled in.
     */
    @DatabaseField(columnName = "userId", id = true)
    public int userId = 0;
    @DatabaseField(columnName = "userName")
    public String userName = null;
    @DatabaseField(columnName = "logo")
    public String logo = null;
    @DatabaseField(columnName = "firstname")
    public String firstname = null;    // 名字
    @DatabaseField(columnName = "lastname")
    public String lastname = null;     // 姓氏
    /**
     * The migration adds this column with DEFAULT 0, so rows that existed before it read back as
     * false, matching the field's initial value.
     */
    @DatabaseField(columnName = "active")
    public boolean active = false;     // 是否已激活
    @DatabaseField(columnName = "country")
    public String country = null;      // 地址（区域）
    @DatabaseField(columnName = "subdivision")
    public String subdivision = null;  // 地址（区域）
    /**
     * The migration adds this column with DEFAULT 0, matching the field default of 0.
     */
    @DatabaseField(columnName = "identity")
    public int identity = 0;         // 身份

    @DatabaseField(columnName = "signature")
    public String signature = null;// 签名

    @DatabaseField(columnName = "register_time")
    public String register_time = null; //注册时间

    @DatabaseField(columnName = "is_banned")
    public boolean is_banned = false; // 被禁言

    @DatabaseField(columnName = "original")
    public String original = null;    // 原始json数据

    /**
     * Adds six columns in a fixed order. If one statement throws, for example because the column
     * already exists, the statements after it are not run and the exception is only printed.
     */
    public static void upgradeV4_2_2(ConnectionSource connectionSource) {
        try {
            RuntimeExceptionDao runtimeExcept =BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreUserInfo.class);

            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN firstname STRING;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN lastname STRING;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN active BOOLEAN DEFAULT 0;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN country STRING;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN subdivision STRING;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN identity INTEGER DEFAULT 0;");
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the signature column. Like the other upgrades, a failure is printed and not rethrown.
     */
    public static void upgradeV5_3_0(ConnectionSource connectionSource) {
        try {
            RuntimeExceptionDao runtimeExcept =BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreUserInfo.class);

            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN signature STRING;");
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds register_time, is_banned and original in that order. is_banned gets DEFAULT 0, so older
     * rows read as not banned.
     */
    public static void upgradeV10_4_0(ConnectionSource connectionSource) {
        try {
            RuntimeExceptionDao runtimeExcept =BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreUserInfo.class);

            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN register_time STRING;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN is_banned BOOLEAN DEFAULT 0;");
            runtimeExcept.executeRaw("ALTER TABLE UserInfo ADD COLUMN original STRING;");
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
