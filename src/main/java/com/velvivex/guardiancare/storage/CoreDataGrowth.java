/*
 * Holds one growth measurement of a baby: height, weight and head size, with a measurement time.
 * ORMLite reads and writes these fields through the getters and setters. The constructors start a
 * record empty, for a given baby, or from a baby's current information. The time can be set from a
 * Date, from milliseconds or from a JSON date object.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.field.DatabaseField;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyData;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class CoreDataGrowth {

	/**
	 * The database assigns id on create, and growthId is a separate stored value.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	int     id;

	@DatabaseField(useGetSet = true, columnName = "measureTime")
	private Date measureTime;
	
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
	
	public CoreDataGrowth() {
		babyId = 0;
		growthId = 0;
		height = 0;
		weight = 0;
		head = 0;
	}
	
	public CoreDataGrowth(int babyId) {
		this.babyId = babyId;
		growthId = 0;
		height = 0;
		weight = 0;
		head = 0;
	}
	
	/**
	 * Copies babyId and the three measurements from the given information, while growthId stays 0
	 * and measureTime stays null.
	 */
	public CoreDataGrowth(BabyData.BabyInformation babyInfo) {
		this.babyId = babyInfo._babyid;
		growthId = 0;
		height = babyInfo._height;
		weight = babyInfo._weight;
		head = babyInfo._head;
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

	/**
	 * The JSON month m counts from 1 while GregorianCalendar counts from 0, so m = 3 becomes
	 * March; a null object leaves measureTime unchanged.
	 */
	public void setMeasureTime(JSONObject jsonObj) {
		if ( jsonObj != null ) {
			int y = Network.parseIntValue(jsonObj, "y", 0);
			int m = Network.parseIntValue(jsonObj, "m", 0);
			int d = Network.parseIntValue(jsonObj, "d", 0);
			GregorianCalendar calendar = new GregorianCalendar(y, m-1, d);
			measureTime = calendar.getTime();
		}
	}
	
	public void setMeasureTime(Date time) {
		this.measureTime = time;
	}
	
	/**
	 * Changes the existing Date in place, so a Date obtained earlier from getMeasureTime changes
	 * too.
	 */
	public void setMeasureTime(long time) {
		if ( measureTime == null ) {
			measureTime = new Date();
		}
		measureTime.setTime(time);
	}
	
}
