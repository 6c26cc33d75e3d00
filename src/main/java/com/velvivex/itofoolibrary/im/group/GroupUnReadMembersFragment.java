package com.velvivex.itofoolibrary.im.group;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The members who have not read one message yet: the receivers of its ack list without if_ack
 * that are still teachers or guardians of the group.
 */
public class GroupUnReadMembersFragment extends GroupMembersFragment {
    private static final String ARG_KEY_ACK_MSGS = "arg_key_ack_msgs";

    public static GroupUnReadMembersFragment newInstance(GroupChatFragment parent, JSONArray ackmsgs) {
        final Bundle args = new Bundle();
        args.putString(ARG_KEY_ACK_MSGS, ackmsgs != null ? ackmsgs.toString() : "[]");

        GroupUnReadMembersFragment f = new GroupUnReadMembersFragment();
        f.setArguments(args);
        f.setTargetFragment(parent, 0);
        return f;
    }

    @Override
    protected void updateData() {
        super.updateData();

        ArrayList<Integer> unread = new ArrayList<Integer>();
        try {
            JSONArray ackmsgs = new JSONArray(getArguments().getString(ARG_KEY_ACK_MSGS, "[]"));
            for (int i = 0; i < ackmsgs.length(); i++) {
                JSONObject ack = ackmsgs.optJSONObject(i);
                if (ack != null && !ack.optBoolean("if_ack") && ack.optInt("if_ack") == 0) {
                    unread.add(ack.optInt("receiver"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // keep the roster order (teachers first) and the teacher count in step
        ArrayList<Integer> members = new ArrayList<Integer>(mMembers);
        int teacherCount = mTeacherCount;
        mMembers.clear();
        mTeacherCount = 0;
        for (int i = 0; i < members.size(); i++) {
            Integer member = members.get(i);
            if (unread.contains(member)) {
                mMembers.add(member);
                if (i < teacherCount) {
                    mTeacherCount++;
                }
            }
        }
    }
}
