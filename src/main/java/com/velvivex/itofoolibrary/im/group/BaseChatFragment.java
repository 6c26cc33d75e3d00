/*
 * Base chat fragment for one group: it gets the group id from its argument bundle and, in
 * onCreate, loads that group's JSON (with extra data) from the shared GroupList. Subclasses read
 * both through the getters and can swap in newer group JSON with updateSelfGroupData.
 */
package com.velvivex.itofoolibrary.im.group;

import android.os.Bundle;

import com.velvivex.itofoolibrary.chat.ChatIMEFragment;
import com.velvivex.itofoolibrary.im.GroupList;

import org.json.JSONObject;

public abstract class BaseChatFragment extends ChatIMEFragment {
    public static final String ARG_KEY_GROUP_ID = "arg_key_group_id";

    protected String mGroupId;
    protected JSONObject mJsonGroupWithExtra;

    /**
     * Builds the bundle that onCreate reads back. The fragment must receive it through
     * setArguments before onCreate runs.
     */
    public static Bundle createArgument(String groupID) {
        Bundle argument = new Bundle();
        argument.putString(ARG_KEY_GROUP_ID, groupID);
        return argument;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = getArguments();
        mGroupId = argument.getString(ARG_KEY_GROUP_ID);
        mJsonGroupWithExtra = GroupList.sInstance.getIMGroupById(mGroupId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public String getGroupId() {
        return mGroupId;
    }

    public JSONObject getJsonGroupWithExtra() {
        return mJsonGroupWithExtra;
    }

    /**
     * Only replaces this fragment's cached copy; the GroupList entry is left as it was.
     */
    protected void updateSelfGroupData(JSONObject jsonGroupWithExtra) {
        mJsonGroupWithExtra = jsonGroupWithExtra;
    }
}
