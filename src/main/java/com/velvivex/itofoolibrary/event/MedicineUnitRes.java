/*
 * Maps medicine dosage units between a list position, a unit key, a display string resource and a
 * flag saying whether a quantity is shown, and formats a medicine's usage text from them. A single
 * shared instance copies three parallel arrays into lists in its constructor. Every lookup falls
 * back to position 0, the "ml" entry, when the position or unit is not found.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;

import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;

public class MedicineUnitRes
{
	final ArrayList<String> mUnitArray;
	final ArrayList<Integer> mUnitResourceArr;
	final ArrayList<Boolean> mUnitQuantityVisibleArr;
	// parallel arrays: unit key, title resource, whether the quantity is shown
	String[] unitArr = new String[] { "ml", "g", "mg", "packet", "granule", "bottle", "piece", "drop", "spoon", "spray", "ointment" };
	int[] resIdArr = new int[] { R.string.event_medicine_edit_unit_quantitiy_ml, R.string.event_medicine_edit_unit_quantitiy_g,
			R.string.event_medicine_edit_unit_quantitiy_mg, R.string.event_medicine_edit_unit_quantitiy_packet,
			R.string.event_medicine_edit_unit_quantitiy_granule, R.string.event_medicine_edit_unit_quantitiy_bottle,
			R.string.event_medicine_edit_unit_quantitiy_piece, R.string.event_medicine_edit_unit_quantitiy_drop,
			R.string.event_medicine_edit_unit_quantitiy_spoon, R.string.event_medicine_edit_unit_quantitiy_spray,
			R.string.event_medicine_edit_unit_quantitiy_ointment };
	/**
	 * The last two units, spray and ointment, are shown without a quantity.
	 */
	boolean[] visibleArr = new boolean[] { true, true, true, true, true, true, true, true, true, false, false };
	
	/**
	 * Created when the class is initialized. The constructor can read the arrays because instance
	 * field initializers run before its body.
	 */
	public static final MedicineUnitRes sInstance = new MedicineUnitRes();
	
	private MedicineUnitRes()
	{
		mUnitArray = new ArrayList<String>();
		mUnitResourceArr = new ArrayList<Integer>();
		mUnitQuantityVisibleArr = new ArrayList<Boolean>();
		for(int i = 0; i < unitArr.length; i++)
		{
			mUnitArray.add(unitArr[i]);
			mUnitResourceArr.add(resIdArr[i]);
			mUnitQuantityVisibleArr.add(visibleArr[i]);
		}
	}
	
	public String getMedicineUnitByPos(int pos)
	{
		if(pos >= 0 && pos < mUnitArray.size())
			return mUnitArray.get(pos);
		else
			return "ml";
	}
	
	/**
	 * Matching ignores case. An unknown or null unit yields 0, since equalsIgnoreCase returns
	 * false for null.
	 */
	public int getPosByMedicineUnit(String unit)
	{
		for(int i = 0; i < mUnitArray.size(); i++)
		{
			if(mUnitArray.get(i).equalsIgnoreCase(unit))
				return i;
		}
		return 0;
	}
	
	public int getUnitResIdByPos(int pos)
	{
		if(pos >= 0 && pos < mUnitResourceArr.size())
			return mUnitResourceArr.get(pos);
		else
			return mUnitResourceArr.get(0);
	}

	public boolean getUnitQuantityVisibleByPos(int pos)
	{
		if(pos >= 0 && pos < mUnitQuantityVisibleArr.size())
			return mUnitQuantityVisibleArr.get(pos);
		else
			return mUnitQuantityVisibleArr.get(0);
	}
	
	/**
	 * For example unit "ML" with ml 5 gives 5, a space and the ml title, while unit "spray" gives
	 * only the spray title.
	 */
	public String getMedicineUsage(Context c, MedicineV2 medicine)
	{
		int unitPos = getPosByMedicineUnit(medicine.unit);
		String unitStr;
		if(getUnitQuantityVisibleByPos(unitPos))
			unitStr = medicine.ml + " " + c.getString(mUnitResourceArr.get(unitPos));
		else
			unitStr = c.getString(mUnitResourceArr.get(unitPos));
		return unitStr;
	}
}
