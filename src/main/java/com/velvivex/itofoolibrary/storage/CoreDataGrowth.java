/*
 * Persistence record for one growth measurement of a baby (height, weight, head size and
 * measurement time), mapped to a table through ORMLite annotations. Constructors seed the baby id
 * and optionally the measurements from a BabyInformation. The measurement time is set afterwards
 * through one of three setMeasureTime overloads, from a JSON date, a Date, or epoch milliseconds.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class CoreDataGrowth {
    @DatabaseField(columnName = "babyId", useGetSet = true)
    private int babyId;

    @DatabaseField(columnName = "growthId", useGetSet = true)
    private int growthId;

    @DatabaseField(columnName = "height", useGetSet = true)
    private double height;

    @DatabaseField(columnName = "weight", useGetSet = true)
    private double weight;

    @DatabaseField(columnName = "head", useGetSet = true)
    private double head;

    @DatabaseField(columnName = "measureTime", useGetSet = true)
    private Date measureTime;

    /**
     * Primary key assigned by the database on insert; it has no accessors, so ORMLite writes the
     * field directly.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int id;

    /**
     * No-argument constructor for ORMLite, which instantiates rows reflectively; measureTime stays
     * null until set.
     */
    public CoreDataGrowth(){
        super();
        babyId = 0;
        growthId = 0;
        height = 0;
        weight = 0;
        head = 0;
    }

    public CoreDataGrowth(BabyInformation babyInfo){
        super();
        babyId = babyInfo._babyid;
        growthId = 0;
        height = babyInfo._height;
        weight = babyInfo._weight;
        head = babyInfo._head;
    }

    public CoreDataGrowth(int myBabyId){
        super();
        babyId = myBabyId;
        growthId = 0;
        height = 0;
        weight = 0;
        head = 0;
    }

    public int getBabyId() {
        return babyId;
    }

    public void setBabyId(int babyId) {
        this.babyId = babyId;
    }

    public int getGrowthId() {
        return growthId;
    }

    public void setGrowthId(int growthId) {
        this.growthId = growthId;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getHead() {
        return head;
    }

    public void setHead(double head) {
        this.head = head;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(JSONObject growth){
        if(growth == null){
            return;
        }
        // Missing keys default to 0; since GregorianCalendar is lenient by default, such values
        // are normalized rather than rejected.
        int year = Network.parseIntValue(growth, "y", 0);
        int month = Network.parseIntValue(growth, "m", 0);
        int day = Network.parseIntValue(growth, "d", 0);
        // Calendar months are zero-based, so a JSON m of 3 becomes index 2, March; the time of day
        // is local midnight.
        GregorianCalendar cal = new GregorianCalendar(year, month-1, day);
        this.measureTime = cal.getTime();
    }

    public void setMeasureTime(Date time){
        this.measureTime = time;
    }

    public void setMeasureTime(long milliseconds){
        // The existing Date is reused and mutated, so a Date previously passed in or returned by
        // getMeasureTime also changes.
        if(measureTime==null)
            measureTime = new Date();
        measureTime.setTime(milliseconds);
    }
}
