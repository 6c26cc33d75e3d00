/*
 * Abstract holder for the baby collection behind a static instance: getInstance returns whatever
 * subclass object sits in sInstance, null until one is stored, and subclasses supply lookup,
 * counts, storage updates and community data.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class BabyList
{
    protected static BabyList sInstance = null;

    public static BabyList getInstance()
    {
        return sInstance;
    }

	public abstract BabyInformation getBabyById(int babyid);
	public abstract int[] getAllBabyIds();
	public abstract int getChildrenCount();
	public abstract void updateDb(BabyInformation babyInformation);
    public abstract int getCommunityId();
    public abstract String getCommunityName();
    public abstract String getCommunityCountry();
    public abstract JSONArray getValidApplications();
    public abstract ArrayList<Integer> getAllCommunityIds();
}
