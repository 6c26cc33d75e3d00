/*
 * Shows a group's members as one list, with teachers first and guardians after, in place of the
 * parent fragment's adapter. updateData rebuilds two id lists from the target GroupChatFragment's
 * message data and drops from the guardian list any id that is also a teacher, so that person
 * appears once. The adapter's getView maps a flat position onto those two lists. It fills a shared
 * row layout with the member's logo and display name, both looked up through the target fragment.
 * The fragment needs a GroupChatFragment as its target, as newInstance sets; the casts throw for
 * any other target.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

public class GroupMembersFragment extends com.velvivex.itofoolibrary.im.group.GroupMembersFragment{
    
    /**
     * Teacher ids in the order the group data gives them; they fill rows 0 to size-1.
     */
    protected ArrayList<Integer> mArrTeachers = new ArrayList<Integer>();
    /**
     * Guardian ids with the teacher ids removed; their rows follow the teachers.
     */
    protected ArrayList<Integer> mArrGuardians = new ArrayList<Integer>();
    
    /**
     * The bundle stays empty: all data comes through the target fragment set here, which
     * updateData and both row builders cast back to GroupChatFragment.
     */
    public static GroupMembersFragment newInstance(GroupChatFragment target) {
        Bundle bundle = new Bundle();

        GroupMembersFragment fragment = new GroupMembersFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, 0);

        return fragment;

    }
    
    @Override
    protected void updateData(){
        // The parent's refresh runs first, then the two lists are rebuilt.
        super.updateData();
        
        GroupChatFragment groupFragment = (GroupChatFragment)getTargetFragment();
        // Clearing before addAll keeps repeated refreshes from piling up the same ids.
        mArrTeachers.clear();
        mArrTeachers.addAll(groupFragment.getMsgData()._dataExtra.getTeacherArray());
        
        mArrGuardians.clear();
        mArrGuardians.addAll(groupFragment.getMsgData()._dataExtra.getGuardianArray());
        // removeAll compares Integers by value, so teachers [5, 9] and guardians [9, 12] leave
        // guardians [12], and id 9 is shown only as a teacher.
        mArrGuardians.removeAll(mArrTeachers);
    }
    
    @Override
    protected MemberAdapter createAdapter() {
        return new MemberAdapter();
    }
    
    private class MemberAdapter extends com.velvivex.itofoolibrary.im.group.GroupMembersFragment.MemberAdapter {

        @Override
        public int getCount() {
            // One row per id in each list, so 2 teachers and 3 guardians give 5 rows.
            int count = 0;
            
            count += mArrTeachers.size();
            count += mArrGuardians.size();
            
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Positions below the teacher count are teacher rows.
            if(position >= 0 && position < mArrTeachers.size()){
                return createTeacherView(position, convertView, parent);    
            }
            
            // Shifts into guardian indexes: with 2 teachers, position 3 becomes guardian index 1.
            position -= mArrTeachers.size();
            
            if(position >= 0 && position < mArrGuardians.size()){
                return createGuardianView(position, convertView, parent);
            }
            // A position past both lists returns the recycled view unchanged, which may be null.
            return convertView;
        }
        
        /**
         * Inflates a row only when none is recycled and stores its child views in a ViewHolder
         * tag. Teacher and guardian rows share one layout and holder, so a view built for either
         * kind can be recycled for the other.
         */
        private View createTeacherView(int position, View convertView, ViewGroup parent){
            final ViewHolder holder;
            if (convertView == null) {
                convertView = createItemView();

                holder = new ViewHolder();
                holder.photo = (WebImageView)convertView.findViewById(R.id.photo);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.detail = (TextView)convertView.findViewById(R.id.detail);
                holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);

                // Detail and arrow are hidden once, at creation; neither builder shows them again,
                // so recycled rows stay that way.
                holder.detail.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.GONE);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            GroupChatFragment groupFragment = (GroupChatFragment)getTargetFragment();
            
            // getView has already checked that position is inside the teacher list.
            int userId = mArrTeachers.get(position);
      
            String logoid = groupFragment.getMsgData()._dataExtra.getTeacherLogoFromExtra(userId);
            Context context = convertView.getContext();

            // 2: teacher identity
            BabyUtility.displayIdentityLogoView(logoid, 
                    2, 
                    holder.photo);
            
            // The name lookup needs a Context, taken from the row view.
            holder.title.setText(groupFragment.getMsgData()._dataExtra.getTeacherShowName(context, userId));
            
            return convertView;
        }
        
        /**
         * Same steps as createTeacherView, but it reads the guardian list, the guardian logo and
         * name lookups, and identity code 1.
         */
        private View createGuardianView(int position, View convertView, ViewGroup parent){
            final ViewHolder holder;
            if (convertView == null) {
                convertView = createItemView();

                holder = new ViewHolder();
                holder.photo = (WebImageView)convertView.findViewById(R.id.photo);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.detail = (TextView)convertView.findViewById(R.id.detail);
                holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);

                holder.detail.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.GONE);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            GroupChatFragment groupFragment = (GroupChatFragment)getTargetFragment();
            
            // getView has already shifted position past the teachers.
            int userId = mArrGuardians.get(position);
      
            String logoid = groupFragment.getMsgData()._dataExtra.getGuardianLogoFromExtra(userId);
            Context context = convertView.getContext();

            // 1: guardian identity
            BabyUtility.displayIdentityLogoView(logoid, 
                    1, 
                    holder.photo);
            
            holder.title.setText(groupFragment.getMsgData()._dataExtra.getGuardianShowName(context, userId));
            
            return convertView;
        }
        
        private View createItemView() {
            LayoutInflater inflater = getLayoutInflater();
            // With a null parent, the layout parameters of the row's XML root are not applied.
            View view = inflater.inflate(R.layout.listitem_webimage_title_detail_arrow, null);
            return view;
        }

        /**
         * Holds a row's four child views so a recycled row skips the findViewById calls.
         */
        public final class ViewHolder {
            WebImageView photo;
            TextView title;
            TextView detail;
            ImageView arrow;
        }
    }
}
