/*
 * Converts a child's height, weight, head size or BMI into the pair of percentile bounds it falls
 * between, using per-sex tab-separated tables in the app assets. Each method picks a file by sex,
 * takes the row for the month (row 0 is skipped), and scans that row's numeric columns for the
 * first value the measurement does not exceed. That column's position picks two neighbouring
 * entries of a fixed percentile list. The methods share only the constants below and can be called
 * in any order.
 */
package com.velvivex.guardiancare.util;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class TCUtility {
	public TCUtility() {
		
	}
	
	/**
	 * SEX_BOY selects the boy file; any other sex value selects the girl file.
	 */
	public static final int SEX_BOY = 0;
	public static final int SEX_GIRL = 1;
	/**
	 * Tolerance added to each table value, so a measurement within 0.0001 above a boundary still
	 * counts as at or below it.
	 */
	private static final double FLOST_PRICISION = 0.0001;
	
	/**
	 * Returns null for months above 60 or when the file has no row for the month; otherwise
	 * returns {lower, upper} percentiles.
	 */
	public static double[] getHeightRange(Resources resources, int sex, int month, double height) {
		if (month > 60) {
			return null;
		}
		
		String file_name = "";
		if(sex == SEX_BOY) {
			file_name = "growdata/boy_Tall_05.txt";
		} else {
			file_name = "growdata/girl_Tall_05.txt";
		}
		
		String [] data = null;
		int i = 5;
		try {
			InputStream is = resources.getAssets().open(file_name);
            int length = is.available();
            byte[]  buffer = new byte[length];
            is.read(buffer);
            String text = EncodingUtils.getString(buffer, "UTF-8");
            data = text.split("\n");
            // Row index is month + 1 because row 0 is not data, so month 0 reads the second line.
            if (month + 1 >= data.length)
            	return null;
            text = data[month + 1];
            // Removes a trailing carriage return so files with CRLF line endings parse the same as
            // LF files.
            if (text.endsWith("\r")) {
            	text = text.substring(0, text.length() - 1);
            }
            data = text.split("\t");
            int j = 5;
            // Height values start at column 5. If no column is reached, i ends at data.length; if
            // the file cannot be read, i keeps 5.
            for (i = j; i < data.length; i++) {
            	Float value = Float.valueOf(data[i]);
            	if (height <= value.floatValue() + FLOST_PRICISION)
            		break;
            }
		} catch (IOException e) {
			
            e.printStackTrace();
		}
		
		// Column i maps to p[i - 5] and p[i - 4]. A height at or under column 5 gives {0.0, 0.1};
		// stopping at column 13 gives {50.0, 75.0}.
		double p[] =  {0.0, 0.1, 1.0, 3.0, 5.0, 10.0, 15.0, 25.0, 50.0, 75.0, 85.0, 90.0, 95.0, 97.0, 99.0, 99.9, 100.0};
		double result[] = {p[i - 5], p[i - 4]};
		return result;
	}

	/**
	 * Same steps as height, but weight values start at column 4, so every offset is one smaller.
	 */
	public static double[] getWeightRange(Resources resources, int sex, int month, double weight) {
		if (month > 60) {
			return null;
		}
		
		String file_name = "";
		if(sex == SEX_BOY) {
			file_name = "growdata/boy_Weight_05.txt";
		} else {
			file_name = "growdata/girl_Weight_05.txt";
		}
		
		String [] data = null;
		int i = 4;
		try {
			InputStream is = resources.getAssets().open(file_name);
            int length = is.available();
            byte[]  buffer = new byte[length];
            is.read(buffer);
            String text = EncodingUtils.getString(buffer, "UTF-8");
            data = text.split("\n");
            if (month + 1 >= data.length)
            	return null;
            text = data[month + 1];
            if (text.endsWith("\r")) {
            	text = text.substring(0, text.length() - 1);
            }
            data = text.split("\t");
            int j = 4;
            for (i = j; i < data.length; i++) {
            	Float value = Float.valueOf(data[i]);
            	if (weight <= value.floatValue() + FLOST_PRICISION)
            		break;
            }
		} catch (IOException e) {
			
            e.printStackTrace();
		}
		
		double p[] =  {0.0, 0.1, 1.0, 3.0, 5.0, 10.0, 15.0, 25.0, 50.0, 75.0, 85.0, 90.0, 95.0, 97.0, 99.0, 99.9, 100.0};
		// Stopping at column 4 gives {0.0, 0.1}; a read failure leaves i at 4 and gives the same
		// pair.
		double result[] = {p[i - 4], p[i - 3]};
		return result;
	}

	/**
	 * Same column layout and offsets as height, read from the head files.
	 */
	public static double[] getHeadRange(Resources resources, int sex, int month, double head) {
		if (month > 60) {
			return null;
		}
		
		String file_name = "";
		if(sex == SEX_BOY) {
			file_name = "growdata/boy_Head_05.txt";
		} else {
			file_name = "growdata/girl_Head_05.txt";
		}
		
		String [] data = null;
		int i = 5;
		try {
			InputStream is = resources.getAssets().open(file_name);
            int length = is.available();
            byte[]  buffer = new byte[length];
            is.read(buffer);
            String text = EncodingUtils.getString(buffer, "UTF-8");
            data = text.split("\n");
            if (month + 1 >= data.length)
            	return null;
            text = data[month + 1];
            if (text.endsWith("\r")) {
            	text = text.substring(0, text.length() - 1);
            }
            data = text.split("\t");
            int j = 5;
            for (i = j; i < data.length; i++) {
            	Float value = Float.valueOf(data[i]);
            	if (head <= value.floatValue() + FLOST_PRICISION)
            		break;
            }
		} catch (IOException e) {
			
            e.printStackTrace();
		}
		
		double p[] =  {0.0, 0.1, 1.0, 3.0, 5.0, 10.0, 15.0, 25.0, 50.0, 75.0, 85.0, 90.0, 95.0, 97.0, 99.0, 99.9, 100.0};
		double result[] = {p[i - 5], p[i - 4]};
		return result;
	}

	/**
	 * Same column layout and offsets as weight, read from the BMI files.
	 */
	public static double[] getBMIRange(Resources resources, int sex, int month, double bmi) {
		if (month > 60) {
			return null;
		}
		
		String file_name = "";
		if(sex == SEX_BOY) {
			file_name = "growdata/boy_BMI_05.txt";
		} else {
			file_name = "growdata/girl_BMI_05.txt";
		}
		
		String [] data = null;
		int i = 4;
		try {
			InputStream is = resources.getAssets().open(file_name);
            int length = is.available();
            byte[]  buffer = new byte[length];
            is.read(buffer);
            String text = EncodingUtils.getString(buffer, "UTF-8");
            data = text.split("\n");
            if (month + 1 >= data.length)
            	return null;
            text = data[month + 1];
            if (text.endsWith("\r")) {
            	text = text.substring(0, text.length() - 1);
            }
            data = text.split("\t");
            int j = 4;
            for (i = j; i < data.length; i++) {
            	Float value = Float.valueOf(data[i]);
            	if (bmi <= value.floatValue() + FLOST_PRICISION)
            		break;
            }
		} catch (IOException e) {
			
            e.printStackTrace();
		}
		
		double p[] =  {0.0, 0.1, 1.0, 3.0, 5.0, 10.0, 15.0, 25.0, 50.0, 75.0, 85.0, 90.0, 95.0, 97.0, 99.0, 99.9, 100.0};
		// Stopping at column 12 gives {50.0, 75.0}.
		double result[] = {p[i - 4], p[i - 3]};
		return result;
	}



}
