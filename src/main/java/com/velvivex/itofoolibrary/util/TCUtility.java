/*
 * Locates a measured growth value between two neighbouring percentile curves and works out the
 * years, months and days between two dates. Percentile tables for height, weight, head and BMI,
 * per sex, are parsed once from asset text files into a static map keyed "type-sex-percentile".
 * getGrowthTypeRange interpolates each curve at a fractional age and returns the percentile band
 * that holds the value. getMonthBetween turns calcBetweenDate's year, month and day gap into a
 * fractional month count.
 */
package com.velvivex.itofoolibrary.util;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class TCUtility {
	public static final int SEX_BOY = 0;
	public static final int SEX_GIRL = 1;
	/**
	 * Tolerance so a value equal to a curve value, give or take float rounding, falls into the
	 * lower band.
	 */
	private static final double FLOST_PRICISION = 0.0001;
	/**
	 * Lazily built cache shared by all callers; filled once by getAllGrowthData.
	 */
	private static HashMap<String, ArrayList<Float>> mGrowthDataMap;

	/**
	 * Type 0 to 3 selects the height, weight, head or BMI tables, matching the wrapper methods
	 * below. Age indexes table rows, one row per whole age value, so it must be non-negative.
	 * Returns {lower, upper} percentile bounds, or null when age is past the table's limit.
	 */
	public static double[] getGrowthTypeRange(Resources res, int type, int sex, float age, double value) {
		// Band edges: 17 values around the 15 curves, so result index i maps to {growthRate[i],
		// growthRate[i+1]}.
		double[] growthRate = new double[] {0, 0.1, 1, 3, 5, 10, 15, 25, 50, 75, 85, 90, 95, 97, 99, 99.9, 100};
		String[] ratios = new String[] {"0.1", "1", "3", "5", "10", "15", "25", "50", "75", "85", "90", "95", "97", "99", "99.9"};

		// Head tables stop at 60 and the others at 84.
		if (type == 2) {
			if (age > 60) {
				return null;
			}
		} else {
			if (age > 84) {
				return null;
			}
		}

		ArrayList<Float> datas = new ArrayList<Float>();
		ArrayList<Float> data = null;

		for (int i=0; i<ratios.length; i++) {
			data = getGrowthDataByType(type, sex, ratios[i], res);
			int floor = (int) (Math.floor(age));
			int ceil = (int) (Math.ceil(age));
			float ageLow = data.get(floor);
			float ageHigh = data.get(ceil);
			float increase = ageHigh - ageLow;
			float benefit = age - floor;
			// Linear interpolation between neighbouring rows: with age 12.4, row 12 = 75.0 and row
			// 13 = 76.0, the result is 75.0 + 1.0 * 0.4 = 75.4.
			float benEffect = ageLow + increase * benefit;
			datas.add(benEffect);
		}

		// Above every percentile: fall into the top range
		int index = datas.size();
		// Picks the first curve the value does not exceed. A value between the 50th and 75th
		// curves stops at i = 8, giving {50, 75}; one at or below the 0.1 curve gives {0, 0.1}. If
		// no curve matches, index stays 15, giving {99.9, 100}.
		for (int i=0; i<datas.size(); i++) {
			double aRatio = datas.get(i);
			if (value <= aRatio + FLOST_PRICISION) {
				index = i;
				break;
			}
		}

		return new double[] {growthRate[index], growthRate[index+1]};
	}

	public static double[] getHeightRange(Resources res, int sex, float age,double value) {
		return getGrowthTypeRange(res, 0, sex, age, value);
	}

	public static double[] getWeightRange(Resources res, int sex, float age,double value) {
		return getGrowthTypeRange(res, 1, sex, age, value);
	}

	public static double[] getHeadRange(Resources res, int sex, float age,double value) {
		return getGrowthTypeRange(res, 2, sex, age, value);
	}

	public static double[] getBMIRange(Resources res, int sex, float age,double value) {
		return getGrowthTypeRange(res, 3, sex, age, value);
	}

	/**
	 * Returns the rows for one curve, such as key "0-1-50" for type 0, sex 1, 50th percentile;
	 * unknown keys give null.
	 */
	public static ArrayList<Float> getGrowthDataByType(int type, int sex, String ratioKey, Resources res){
		StringBuilder keyName = new StringBuilder();
		keyName.append(type).append("-").append(sex).append("-").append(ratioKey);
		Map<String, ArrayList<Float>> growthData = getAllGrowthData(res);
		return growthData.get(keyName.toString());
	}

	/**
	 * Same lookup for several percentiles, keyed by the bare percentile strings; keys with no data
	 * map to null.
	 */
	public static Map<String, ArrayList<Float>> getGrowthDataReference(int type,int sex,String[] keys, Resources res){
		HashMap<String, ArrayList<Float>> growthData = new HashMap<String, ArrayList<Float>>();
		Map<String, ArrayList<Float>> dataMap = getAllGrowthData(res);
		for (int i = 0; i < keys.length; i++) {
			StringBuilder finalKey = new StringBuilder();
			finalKey.append(type).append("-").append(sex).append("-").append(keys[i]);
			ArrayList<Float> data = dataMap.get(finalKey.toString());
			growthData.put(keys[i], data);
		}
		return growthData;
	}

	/**
	 * Builds the cache on first call from all 4 types × 2 sexes × 15 percentiles; later calls
	 * return it unchanged, so res is only read the first time.
	 */
	public static Map<String, ArrayList<Float>> getAllGrowthData(Resources res) {
		if (mGrowthDataMap == null) {
			mGrowthDataMap = new HashMap<String, ArrayList<Float>>();
			String[] ratioKeys = new String[]{"0.1", "1", "3", "5", "10", "15", "25", "50", "75", "85", "90", "95", "97", "99", "99.9"};
			for (int gType = 0; gType < 4; gType ++) {
				for (int gSex = 0; gSex < 2; gSex ++) {
					Map<String, ArrayList<Float>> dataMap = parseGrowthDataByType(gType, gSex, res);
					for (int i = 0; i < ratioKeys.length; i++) {
						ArrayList<Float> data = dataMap.get(ratioKeys[i]);
						StringBuilder key = new StringBuilder();
						key.append(gType).append("-").append(gSex).append("-").append(ratioKeys[i]);
						mGrowthDataMap.put(key.toString(), data);
					}
				}
			}
		}
		return mGrowthDataMap;
	}

	private static Map<String, ArrayList<Float>> parseGrowthDataByType(int type, int sex, Resources res) {
		String fileName = null;
		// Column where the 0.1 percentile starts; the 15 percentiles follow in key order.
		int beginCol = 5;

		if (type == 0) {
			beginCol = 5;
			if (sex == 0) {
				fileName = "growdata/boy_Tall_07.txt";
			} else {
				fileName = "growdata/girl_Tall_07.txt";
			}
		} else if (type == 1) {
			beginCol = 4;
			if (sex == 0) {
				fileName = "growdata/boy_Weight_07.txt";
			} else {
				fileName = "growdata/girl_Weight_07.txt";
			}
		} else if (type == 2) {
			beginCol = 5;
			if (sex == 0) {
				fileName = "growdata/boy_Head_05.txt";
			} else {
				fileName = "growdata/girl_Head_05.txt";
			}
		} else if (type == 3) {
			beginCol = 4;
			if (sex == 0) {
				fileName = "growdata/boy_BMI_07.txt";
			} else {
				fileName = "growdata/girl_BMI_07.txt";
			}
		} else {
			return null;
		}

		HashMap<String, ArrayList<Float>> growdata = new HashMap<String, ArrayList<Float>>();

		ArrayList<Float> ratio_0_1 = new ArrayList<Float>();
		ArrayList<Float> ratio_1 = new ArrayList<Float>();
		ArrayList<Float> ratio_3 = new ArrayList<Float>();
		ArrayList<Float> ratio_5 = new ArrayList<Float>();
		ArrayList<Float> ratio_10 = new ArrayList<Float>();
		ArrayList<Float> ratio_15 = new ArrayList<Float>();
		ArrayList<Float> ratio_25 = new ArrayList<Float>();
		ArrayList<Float> ratio_50 = new ArrayList<Float>();
		ArrayList<Float> ratio_75 = new ArrayList<Float>();
		ArrayList<Float> ratio_85 = new ArrayList<Float>();
		ArrayList<Float> ratio_90 = new ArrayList<Float>();
		ArrayList<Float> ratio_95 = new ArrayList<Float>();
		ArrayList<Float> ratio_97 = new ArrayList<Float>();
		ArrayList<Float> ratio_99 = new ArrayList<Float>();
		ArrayList<Float> ratio_99_9 = new ArrayList<Float>();

		growdata.put("0.1", ratio_0_1);
		growdata.put("1", ratio_1);
		growdata.put("3", ratio_3);
		growdata.put("5", ratio_5);
		growdata.put("10", ratio_10);
		growdata.put("15", ratio_15);
		growdata.put("25", ratio_25);
		growdata.put("50", ratio_50);
		growdata.put("75", ratio_75);
		growdata.put("85", ratio_85);
		growdata.put("90", ratio_90);
		growdata.put("95", ratio_95);
		growdata.put("97", ratio_97);
		growdata.put("99", ratio_99);
		growdata.put("99.9", ratio_99_9);

		InputStream input;
		try {
			input = res.getAssets().open(fileName);
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			String content = EncodingUtils.getString(buffer, "UTF-8");
			String[] contents = content.split("\n");
			// Row 0 is skipped as a header; each later row adds one value to every percentile
			// list, so list index equals row number minus one.
			for (int i=1; i<contents.length; i++) {
				String day = contents[i];
				// Strips a trailing carriage return so files with CRLF line endings parse the
				// same.
				day = day.endsWith("\r") ? day.substring(0, day.length() - 1) : day;
				String[] datas = day.split("\t");
				float ratioO01 = Float.valueOf(datas[beginCol]);
				float ratio1 = Float.valueOf(datas[beginCol + 1]);
				float ratio3 = Float.valueOf(datas[beginCol + 2]);
				float ratio5 = Float.valueOf(datas[beginCol + 3]);
				float ratio10 = Float.valueOf(datas[beginCol + 4]);
				float ratio15 = Float.valueOf(datas[beginCol + 5]);
				float ratio25 = Float.valueOf(datas[beginCol + 6]);
				float ratio50 = Float.valueOf(datas[beginCol + 7]);
				float ratio75 = Float.valueOf(datas[beginCol + 8]);
				float ratio85 = Float.valueOf(datas[beginCol + 9]);
				float ratio90 = Float.valueOf(datas[beginCol + 10]);
				float ratio95 = Float.valueOf(datas[beginCol + 11]);
				float ratio97 = Float.valueOf(datas[beginCol + 12]);
				float ratio99 = Float.valueOf(datas[beginCol + 13]);
				float ratio999 = Float.valueOf(datas[beginCol + 14]);
				ratio_0_1.add(ratioO01);
				ratio_1.add(ratio1);
				ratio_3.add(ratio3);
				ratio_5.add(ratio5);
				ratio_10.add(ratio10);
				ratio_15.add(ratio15);
				ratio_25.add(ratio25);
				ratio_50.add(ratio50);
				ratio_75.add(ratio75);
				ratio_85.add(ratio85);
				ratio_90.add(ratio90);
				ratio_95.add(ratio95);
				ratio_97.add(ratio97);
				ratio_99.add(ratio99);
				ratio_99_9.add(ratio999);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return growdata;
	}

	public static float getMonthBetween(GregorianCalendar d1, GregorianCalendar d2) {
		BetweenDate date = calcBetweenDate(d1, d2);
		float month = 0f;

		// Days count as a fraction of 30, capped at 0.97 so they never add a full month: 1 year, 2
		// months, 15 days gives 12 + 2 + 0.5 = 14.5.
		month = date.year * 12 + date.month + (date.day >= 30 ? 0.97f : date.day / 30.0f);
		return month;
	}

	public static BetweenDate calcBetweenDate(GregorianCalendar d1, GregorianCalendar d2) {
		// Swaps so d1 is the earlier date and all differences start non-negative before borrowing.
		if (d1.after(d2)) {
			GregorianCalendar g = d1;
			d1 = d2;
			d2 = g;
		}

		int year1 = d1.get(GregorianCalendar.YEAR);
		int month1 = d1.get(GregorianCalendar.MONTH);
		int day1 = d1.get(GregorianCalendar.DAY_OF_MONTH);

		int year2 = d2.get(GregorianCalendar.YEAR);
		int month2 = d2.get(GregorianCalendar.MONTH);
		int day2 = d2.get(GregorianCalendar.DAY_OF_MONTH);

		BetweenDate date = new BetweenDate();
		date.year = (year2 - year1);
		date.month = (month2 - month1);
		date.day = (day2 - day1);

		if (date.month < 0) {
			date.year--;
			date.month = date.month + 12;
		}
		// Borrows a month, then counts from day1 to the end of the month before d2, plus day2. Jan
		// 15 to Mar 10 (non-leap) gives month 1 and 28 - 15 + 10 = 23 days. Jan 31 to Mar 1 gives
		// 1 month and 0 + 1 = 1 day.
		if (date.day < 0) {
			date.month--;
			if (date.month < 0) {
				date.year--;
				date.month = date.month + 12;
			}
			// Day 1 of d2's month minus 24 hours lands on the last day of the previous month,
			// whose day number is that month's length.
			GregorianCalendar lastMonth = new GregorianCalendar(year2, month2, 1);
			long lastMonthTime = lastMonth.getTimeInMillis();
			lastMonth.setTimeInMillis(lastMonthTime - 1000 * 3600 * 24);
			int lastMonthDayAmount = lastMonth.get(GregorianCalendar.DAY_OF_MONTH);
			date.day = (lastMonthDayAmount > day1 ? lastMonthDayAmount - day1 : 0) + day2;
		}

		return date;
	}

	/**
	 * Plain result holder; month is 0 to 11 after normalisation.
	 */
	public static class BetweenDate {
		public int year;
		public int month;
		public int day;
	}

}
