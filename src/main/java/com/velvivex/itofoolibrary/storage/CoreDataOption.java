package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;

public class CoreDataOption {
    /**
     * Has no useGetSet, so ORMLite reads and writes this field directly; the database assigns it
     * on insert.
     */
    @DatabaseField(generatedId = true)
    int id;

    /**
     * useGetSet makes ORMLite go through getType/setType, so these accessors must keep their exact
     * names and stay public.
     */
    @DatabaseField(columnName = "type", useGetSet = true)
    private int type;

    @DatabaseField(columnName = "optionId", useGetSet = true)
    private int optionId;

    @DatabaseField(columnName = "name", useGetSet = true)
    private String name;

    @DatabaseField(columnName = "resource", useGetSet = true)
    private String resource;

    public CoreDataOption() {
    }

    /**
     * Builds a row ready for insert; id stays 0 so the database generates it.
     */
    public CoreDataOption(int type, int optionId, String name, String resource) {
        this.type = type;
        this.optionId = optionId;
        this.name = name;
        this.resource = resource;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }

    //v9.2.0 for table CoreDataOption
    public static void upgradeV9_2_0(ConnectionSource connectionSource) {
        try {
            // The connectionSource argument is unused; the DAO is the helper's
            // RuntimeExceptionDao, and any failure, including the column already existing, is
            // printed and ignored.
            BaseDBHelper dbHelper = BaseDBHelper.getInstance();
            RuntimeExceptionDao<CoreDataOption, Integer> dao = dbHelper.getRuntimeExceptionDao(CoreDataOption.class);

            //添加新列
            dao.executeRaw("ALTER TABLE CoreDataOption ADD COLUMN  resource STRING;");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
