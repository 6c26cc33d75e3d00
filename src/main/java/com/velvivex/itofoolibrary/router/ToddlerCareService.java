/*
 * Contract that repeats GuardianCareService's fragment and profile operations and adds role
 * checks, community authorization state and its dialog, batch diaries, survey copying, medicine
 * reminder queries and cancellation, a permission alert, and clearing other activities. Only
 * signatures are given here, so all behavior lives in the implementations.
 */
package com.velvivex.itofoolibrary.router;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.children.DevelopmentProcessFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import org.json.JSONObject;

public interface ToddlerCareService {

    DevelopmentProcessFragment createDevelopmentProcessFragment(int userId);

    void jump2BabyProfile(ZFragment fragment, int userId);

    /**
     * 是否是管理员
     */
    boolean isManager();

    /**
     * 是否是管理员或者老师
     */
    boolean isUnitManager();

    /**
     * 是不是劳务机构
     */
    boolean isProxyUnit();

    /**
     * 是不是自研机构
     */
    boolean isSelfUnit();

    void batchDiary(FragmentActivity activity, int userId);

    void getCommunityAuth();

    boolean isAuthExpired();

    void resetAuthExpired();

    void removeOtherActivity();

    void showCommunityAuthDialog(FragmentActivity activity);

    void surveyCopy(Activity activity, JSONObject surveyData);

    void queryMedicineEvent();

    void cancelMedicineRemind();

    /**
     * 是不是园部
     */
    boolean isUnitHeader();

    void showPermissionAlert(FragmentManager fragmentManager);
}
