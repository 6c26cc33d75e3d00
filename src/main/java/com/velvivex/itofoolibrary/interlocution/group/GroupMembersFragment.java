/*
 * Shows the members of an interlocution group chat, teachers first and then guardians, each with
 * an identity logo and display name. Both id lists are read from the chat fragment set as the
 * target fragment. Create it through newInstance, because updateData and the row views cast
 * getTargetFragment to GroupChatFragment. The adapter maps one flat list position onto the two
 * arrays.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

public class GroupMembersFragment extends com.velvivex.itofoolibrary.im.group.GroupMembersFragment {

	/**
	 * Teacher member ids, refilled from the chat's data extra on every updateData.
	 */
	protected ArrayList<Integer> mArrTeachers = new ArrayList<Integer>();
	/**
	 * Guardian member ids with any teacher ids removed.
	 */
	protected ArrayList<Integer> mArrGuardians = new ArrayList<Integer>();
	
	/**
	 * The chat is passed as target fragment rather than in the arguments bundle, which stays
	 * empty.
	 */
	public static GroupMembersFragment newInstance(GroupChatFragment parent) {
		final Bundle args = new Bundle();
		
		GroupMembersFragment f = new GroupMembersFragment();
		f.setArguments(args);
		f.setTargetFragment(parent, 0);
		return f;
	}
	
	@Override
	protected void updateData() {
		// super runs before the arrays are refilled.
		super.updateData();
		
		GroupChatFragment parent = (GroupChatFragment) getTargetFragment();
		
		// Clearing before addAll keeps repeated updates from duplicating ids.
		mArrTeachers.clear();
		mArrTeachers.addAll(parent.getMsgData()._dataExtra.getTeacherArray());
		
		mArrGuardians.clear();
		// For example, teachers [5] and guardians [5, 9] leave guardians as [9].
		mArrGuardians.addAll(parent.getMsgData()._dataExtra.getGuardianArray());
		// a member who is also a teacher is listed only once, as teacher
		mArrGuardians.removeAll(mArrTeachers);
	}
	
	@Override
	protected MemberAdapter createAdapter() {
		return new MemberAdapter();
	}
	
	private class MemberAdapter extends com.velvivex.itofoolibrary.im.group.GroupMembersFragment.MemberAdapter{

		@Override
		public int getCount() {
			// For example, 2 teachers and 3 guardians give 5 rows.
			return mArrTeachers.size() + mArrGuardians.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are served only through getView, so items and ids carry no data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// With 2 teachers, position 1 maps to teacher index 1 and position 3 to guardian index
			// 1. A position past both arrays returns convertView unchanged.
			if (0 <= position && position < mArrTeachers.size())
			{
				return createTeacherView(position, convertView, parent);
			}
			else if (0 <= position - mArrTeachers.size() && position - mArrTeachers.size() < mArrGuardians.size())
			{
				return createGuardianView(position - mArrTeachers.size(), convertView, parent);
			}
			
			return convertView;
		}
		
		private View createTeacherView(int position, View view, ViewGroup parent){
			
			ViewHolder viewHolder;

			// Both row builders create the same layout and tag it with a ViewHolder, so a recycled
			// view from either kind can be reused by the other.
			if (view == null) {

				view = createItemView();

				viewHolder = new ViewHolder();
				viewHolder.photo = (WebImageView) view.findViewById(R.id.photo);
				viewHolder.title = (TextView) view.findViewById(R.id.title);
				viewHolder.detail = (TextView) view.findViewById(R.id.detail);
				viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
				// Only the photo and title are shown; detail and arrow stay hidden in every row.
				viewHolder.detail.setVisibility(View.GONE);
				viewHolder.arrow.setVisibility(View.GONE);
				view.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			GroupChatFragment parent_fragment = (GroupChatFragment) getTargetFragment();
			
			int member_id = mArrTeachers.get(position);
			// The teacher's logo name and display name are both looked up by member id in the
			// chat's data extra.
			String forename = parent_fragment.getMsgData()._dataExtra.getTeacherLogoFromExtra(member_id);
			Context context = view.getContext();
			
			BabyUtility.displayIdentityLogoView(forename, 2, viewHolder.photo);
			viewHolder.title.setText(parent_fragment.getMsgData()._dataExtra.getTeacherShowName(context, member_id));
			
			return view;
		}
		
		/**
		 * Mirrors createTeacherView but uses the guardian lookups and identity value 1.
		 */
		private View createGuardianView(int position, View view, ViewGroup parent){
			
			ViewHolder viewHolder;

			if (view == null) {

				view = createItemView();

				viewHolder = new ViewHolder();
				viewHolder.photo = (WebImageView) view.findViewById(R.id.photo);
				viewHolder.title = (TextView) view.findViewById(R.id.title);
				viewHolder.detail = (TextView) view.findViewById(R.id.detail);
				viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
				viewHolder.detail.setVisibility(View.GONE);
				viewHolder.arrow.setVisibility(View.GONE);
				view.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			GroupChatFragment parent_fragment = (GroupChatFragment) getTargetFragment();
			
			int member_id = mArrGuardians.get(position);
			String forename = parent_fragment.getMsgData()._dataExtra.getGuardianLogoFromExtra(member_id);
			Context context = view.getContext();
			
			BabyUtility.displayIdentityLogoView(forename, 1, viewHolder.photo);
			viewHolder.title.setText(parent_fragment.getMsgData()._dataExtra.getGuardianShowName(context, member_id));
						
			return view;
		}
		
		private View createItemView(){
			
			// With a null parent, the layout parameters on the XML root are not applied to the
			// inflated view.
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.listitem_webimage_title_detail_arrow, null);
			
			return view;
		}
		
		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		public final class ViewHolder {
			WebImageView photo;
			TextView title;
			TextView detail;
			ImageView arrow;
		}
	}
}
