package com.velvivex.itofoolibrary.im.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

/**
 * The members of the group chat set as target fragment: its teachers and then its guardians.
 * Subclasses for other chat kinds supply their own data (updateData) and rows (createAdapter).
 */
public class GroupMembersFragment extends ZFragment {

    protected ListView mListView;
    protected MemberAdapter mAdapter;

    protected final ArrayList<Integer> mMembers = new ArrayList<Integer>();
    protected int mTeacherCount;

    public static GroupMembersFragment newInstance(GroupChatFragment parent) {
        final Bundle args = new Bundle();

        GroupMembersFragment f = new GroupMembersFragment();
        f.setArguments(args);
        f.setTargetFragment(parent, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();

        mListView = (ListView) view.findViewById(R.id.list);
        updateData();
        mAdapter = createAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the roster of the target chat: teachers first, then guardians who are not teachers.
     */
    protected void updateData() {
        mMembers.clear();
        mTeacherCount = 0;
        if (getTargetFragment() instanceof GroupChatFragment) {
            GroupChatMessageData data = ((GroupChatFragment) getTargetFragment()).getMsgData();
            ArrayList<Integer> teachers = data._dataExtra.getTeacherArray();
            ArrayList<Integer> guardians = new ArrayList<Integer>(data._dataExtra.getGuardianArray());
            guardians.removeAll(teachers);
            mMembers.addAll(teachers);
            mTeacherCount = teachers.size();
            mMembers.addAll(guardians);
        }
    }

    protected MemberAdapter createAdapter() {
        return new MemberAdapter() {
            @Override
            public int getCount() {
                return mMembers.size();
            }

            @Override
            public Object getItem(int position) {
                return mMembers.get(position);
            }

            @Override
            public long getItemId(int position) {
                return mMembers.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createMemberView(mMembers.get(position), position < mTeacherCount, convertView);
            }
        };
    }

    /**
     * One member row: the logo and the name shown in the chat (identity 2 teacher, 1 guardian).
     */
    protected View createMemberView(int userId, boolean teacher, View view) {
        MemberViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_webimage_title_detail_arrow, null);
            holder = new MemberViewHolder();
            holder.photo = (WebImageView) view.findViewById(R.id.photo);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.detail = (TextView) view.findViewById(R.id.detail);
            holder.arrow = (ImageView) view.findViewById(R.id.arrow);
            holder.detail.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        GroupChatMessageData data = ((GroupChatFragment) getTargetFragment()).getMsgData();
        Context context = view.getContext();
        if (teacher) {
            BabyUtility.displayIdentityLogoView(data._dataExtra.getTeacherLogoFromExtra(userId), 2, holder.photo);
            holder.title.setText(data._dataExtra.getTeacherShowName(context, userId));
        } else {
            BabyUtility.displayIdentityLogoView(data._dataExtra.getGuardianLogoFromExtra(userId), 1, holder.photo);
            holder.title.setText(data._dataExtra.getGuardianShowName(context, userId));
        }
        return view;
    }

    protected static final class MemberViewHolder {
        WebImageView photo;
        TextView title;
        TextView detail;
        ImageView arrow;
    }

    public abstract class MemberAdapter extends BaseAdapter {
    }
}
