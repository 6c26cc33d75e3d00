/*
 * Shows who liked an item, read once from the "likes" array in the PhotoCommentData singleton's
 * mCommentData when the view is created. The title shows the number of likes, and LikeListAdapter
 * turns each JSON entry into a row with an avatar and a display name.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.util.BabyUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoLikeListFragment  extends ZFragment{

	/**
	 * An empty array by default, so the list and the title count show 0 when there is no data or
	 * no "likes" key.
	 */
	private JSONArray mLikeJSOnArray = new JSONArray();
	private ListView listView;
	private LikeListAdapter mLikeListAdapter;
	
	public static PhotoLikeListFragment newInstance()
	{
		PhotoLikeListFragment f = new PhotoLikeListFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.photo_ike_list, container, false);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		
		if(PhotoCommentData.getInstance().mCommentData!=null)
		{
			JSONArray likes = PhotoCommentData.getInstance().mCommentData.optJSONArray("likes");
			if(likes != null)
				mLikeJSOnArray = likes;
		}
		
		// For example, with 3 likes the title ends with "(3)".
		super.setCustomTitle(getString(R.string.like_list_title)+"("+mLikeJSOnArray.length()+")");
		
		listView = (ListView) view.findViewById(R.id.list);
		mLikeListAdapter = new LikeListAdapter();
		listView.setAdapter(mLikeListAdapter);
	}
	
	private class LikeListAdapter extends BaseAdapter 
	{

		@Override
		public int getCount() {
			return mLikeJSOnArray.length();
		}

		@Override
		public Object getItem(int position) {
			return mLikeJSOnArray.opt(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's position is used as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder mHolder = null;
			
			// A new row is inflated and its views cached in a ViewHolder tag only when there is no
			// recycled view to reuse.
			if(convertView == null)
			{
				mHolder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_photo_like, parent, false);
				
				mHolder.imageView = (WebImageView) convertView.findViewById(R.id.image);
				mHolder.name = (TextView) convertView.findViewById(R.id.name);
				
				convertView.setTag(mHolder);
			}
			else
			{
				mHolder=(ViewHolder) convertView.getTag();
			}
			
			// Fields are read with opt methods, so a missing key gives 0 or an empty string
			// instead of throwing.
			JSONObject _json = mLikeJSOnArray.optJSONObject(position);
			int commentId = _json.optInt("commentid");
			int userId = _json.optInt("userid");
			String logoUrl = BabyUtility.formatPhotoUrl(_json.optString("userlogo"));
			// An identity of 1 selects the guardian drawable, and any other value selects the
			// toddler drawable; it is passed for both image placeholder arguments.
			int placeholderID = _json.optInt("identity")==1?R.drawable.guardian:R.drawable.toddler;
			mHolder.imageView.setImageURL(logoUrl, placeholderID, placeholderID);
			
			String userName=_json.optString("username");
			String displayName=userName;
			String relationString = _json.optString("releation");
			
			String babyName = _json.optString("babyname");
			// When a relation value is present, the row shows the baby name and the guardian
			// relation, formatted with chat_relationship_format, in place of the user name.
			if(!TextUtils.isEmpty(relationString))
			{
				displayName = String.format(getString(R.string.chat_relationship_format),
						babyName, BabyUtility.getGuardianRelation(getActivity(), relationString));
			}
			
			mHolder.name.setText(displayName);
			
			
			return convertView;
		}
		
		private class ViewHolder
		{
			WebImageView imageView;
			TextView name;
		}
		
	}


}
