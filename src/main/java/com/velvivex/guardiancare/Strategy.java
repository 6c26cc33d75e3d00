/*
 * Answers the library's IStrategy hooks for this app. Deleting a question, reply or group message
 * is allowed only when its author id matches the logged-in user id from Network. Community and
 * department ids come from the babies in BabyData. Map favourites and per-proxy event
 * notifications are decided by MapFavorConfig and PickupMinder.
 */
package com.velvivex.guardiancare;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Strategy implements IStrategy {
	@Override
	public void showBabyProfile(Context activity, int babyId) {
		// Without a context no activity can be started, so the call silently does nothing.
		if (null == activity) return;
		
        Intent intent = new Intent();
        intent.setClass(activity, BabyProfileActivity.class);
        intent.putExtra("args", BabyProfileFragment.createArguments(babyId));
        activity.startActivity(intent);
	}
	
	@Override
	public boolean canDelInterlocution(InterlocutionMsg msg) {
		return msg.getUserId() == Network.getInstance().getUserId();
	}

	@Override
	public boolean canDelReplyInterlocution(ReplyInterlocution msg) {
		return msg.user == Network.getInstance().getUserId();
	}

	@Override
	public boolean canDelGroupInterlocution(ChatMessage msg) {
		return msg.getUserId() == Network.getInstance().getUserId();
	}

	@Override
	public String getCommunityId() {
        ArrayList<Integer> communities = BabyData.getInstance().getAllCommunityIds();
        // An empty string, not null, tells the caller that no baby has a community.
        if(communities == null || communities.isEmpty())
        	return "";
        
    	return ItofooApplication.convertCommunityIdsString(communities);
	}

	@Override
	public JSONObject getCommunityDepartments() {
		ArrayList<BabyInformation> babies = BabyData.getInstance().getAllBabies();
        if(babies == null || babies.isEmpty())
        	return null;
        
        // Maps each community id to its distinct department ids; keyAt later walks the keys in
        // ascending order.
        SparseArray<ArrayList<Integer>> ids = new SparseArray<ArrayList<Integer>>();
		for(BabyInformation baby : babies) {
			// Babies missing either id are skipped; if all are skipped, an empty object is
			// returned instead of null.
			if(baby._communityId == 0 || baby._departmentId == 0)
				continue;
			
			ArrayList<Integer> departmentIds = (ArrayList<Integer>) ids.get(baby._communityId);
			if(departmentIds == null) {
				departmentIds = new ArrayList<Integer>();
				ids.put(baby._communityId, departmentIds);
			}
			
			// Example: babies at (community 5, dept 2), (5, 3), (5, 2) and (7, 1) give {5: [2, 3],
			// 7: [1]}, with the second dept 2 dropped.
			if(!departmentIds.contains(baby._departmentId))
				departmentIds.add(baby._departmentId);
		}
		
		JSONObject jsonObj = new JSONObject();
		for(int i =0; i < ids.size(); i++) {
			final int communityId = ids.keyAt(i);
			final String deptIds = ItofooApplication.convertCommunityIdsString(ids.get(communityId));
			try {
				// Keys are community ids as strings, and values are department lists joined by the
				// community-id helper; a failed put only logs, leaving that entry out.
				jsonObj.put(String.valueOf(communityId), deptIds);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

	@Override
	public boolean isMapFavorEnabled() {
		return MapFavorConfig.sInstance.isMapFavorEnabled();
	}

	@Override
	public boolean isEventNotificationEnabled(int id, int proxyId) {
    	// True only when PickupMinder enables this event type for the given pickup proxy.
    	if (PickupMinder.getInstance().isEventTypeEnabledByPickupProxy(
    			id, proxyId)) return true;
    	return false;
	}

	@Override
	public boolean canExportMessageToPDF() {
		return true;
	}
}
