/*
 * Base for growth-record screens. The fragment arguments carry a baby id, a mode and a type.
 * onCreate reads the id and the type, then looks the baby up to set its sex and birth date.
 * showGrowthTabFragment builds those arguments and pushes a GrowthTabFragment.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;

import java.util.GregorianCalendar;

public abstract class GrowthBaseFragment extends ZFragment {
    
    public static final String ARG_KEY_MODE = "mode";
    public static final String ARG_KEY_BABYID = "babyId";
    public static final String ARG_KEY_TYPE = "type";
    
    /**
     * The mode is stored in the arguments here, but onCreate does not read it.
     */
    public static void showGrowthTabFragment(ZFragment zFragment, int babyId, int mode, int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABYID, babyId);
        args.putInt(ARG_KEY_MODE, mode);
        args.putInt(ARG_KEY_TYPE, type);
        zFragment.pushZFragment(GrowthTabFragment.newInstance(args));
    }

    // ============================ Need variable init in onCreate
    int mBabyId;
    int mSex;
    GregorianCalendar mBirth;
    int mCurrentType;
    // ===========================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The fragment must have arguments: if getArguments returns null, the getInt calls below
        // throw.
        Bundle args = getArguments();
        
        // Missing arguments default to 0. An id of 0 skips the lookup and leaves the default sex
        // and birth date.
        mBabyId = args.getInt(ARG_KEY_BABYID, 0);
        mCurrentType = args.getInt(ARG_KEY_TYPE, 0);
        mSex = 1; //girl as default
        mBirth = null;
        
        if (mBabyId != 0) {
            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            if (baby != null) {
                if (baby.isBoy()) {
                    // 0 marks a boy. If the baby is not found, mSex stays 1 and mBirth stays null.
                    mSex = 0;
                }
                mBirth = baby._born;
            }
        }
    }
}
