/*
 * Maps between stored relationship keywords and localized guardian labels. initGuardianArray
 * builds the label list and two maps, one in each direction, and skips School Bus unless the
 * application strategy's map-favor flag is on. getGuardianRelation turns one stored keyword into
 * its label.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.text.TextUtils;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SchoolFragment extends EventModelTemplate {
	protected static final String Relation_School_Bus = "School Bus";
	/**
	 * relationShips and guardianIds are parallel by index; guardianIds has one extra trailing
	 * Other entry with no keyword.
	 */
	private static final String relationShips[] = { "Dad", "Mom", "Grandpa", "Grandma", "Mgf", "Mgm", Relation_School_Bus };
	private static final int guardianIds[] = { R.string.Dad, R.string.Mom, R.string.Grandpa, R.string.Grandma, R.string.paternal, R.string.maternal, R.string.SchoolBus,
			R.string.Other };
	
	protected final ArrayList<String> mGuardianResourceArr = new ArrayList<String>();			// guardian
	protected final ArrayList<String> mRelationshipArr = new ArrayList<String>();				// relationship
	protected final HashMap<String, String> mGuardianResourceMap = new HashMap<String, String>();	//key is resource
	protected final HashMap<String, String> mRelationMap = new HashMap<String, String>();			//key is relationship
	
	protected void initGuardianArray() {
		mGuardianResourceArr.clear();
		// The label list includes the trailing "Other", but the keyword list and maps do not, so
		// mGuardianResourceArr is one entry longer than mRelationshipArr.
		for (int i = 0; i < guardianIds.length; i++) {
			if (guardianIds[i] != R.string.SchoolBus || BaseApplication.sharedApplication().getStrategy().isMapFavorEnabled()) {
				String resource = getString(guardianIds[i]);										//retrieve resource
				mGuardianResourceArr.add(resource);
			}
		}
		
		mGuardianResourceMap.clear();
		mRelationMap.clear();
		mRelationshipArr.clear();
		for (int i = 0; i < relationShips.length; i++) {
			if (guardianIds[i] != R.string.SchoolBus || BaseApplication.sharedApplication().getStrategy().isMapFavorEnabled()) {
				String resource = getString(guardianIds[i]);										//retrieve resource
				mGuardianResourceMap.put(resource, relationShips[i]);
				mRelationMap.put(relationShips[i], resource);
				mRelationshipArr.add(relationShips[i]);
			}
		}
	}

	public static String getGuardianRelation(Context context, String relation) {
		// Matching ignores case, so "mom" returns the Mom label; the exact word "guardian" returns
		// baby_guardian; any other value, empty string or null is returned unchanged.
		if (TextUtils.isEmpty(relation) == false) {
			int guardian = -1;
			for (int i = 0; i < relationShips.length; i++) {
				if (relation.compareToIgnoreCase(relationShips[i]) == 0) {
					guardian = i;
					break;
				}
			}
			if (guardian != -1) {
				relation = context.getString(guardianIds[guardian]);
			} else if (relation.equals("guardian")) {
				relation = context.getString(R.string.baby_guardian);
			}
		}
		
		return relation;
	}
}
