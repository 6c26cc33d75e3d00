/*
 * Lists survey answers one row per entry, each with a name and an optional signature photo that
 * opens in a full-size image viewer when tapped. newInstance stores the entries as JSON strings in
 * the arguments. onCreate parses them back and builds a parallel list of photo keys. The title
 * shows the entry count in a format chosen by the title id. The viewer is hidden when the view is
 * destroyed.
 */
package com.velvivex.itofoolibrary.event;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SurveySignFragment extends ZFragment
{
	private static final String ARG_KEY_TITLE_ID = "arg_key_titleId";
	private static final String ARG_KEY_DATA = "arg_key_data";

	/**
	 * String resource id for the title; 0 selects the join-family count format.
	 */
	int mDetailTitleId;
	/**
	 * Parallel to mArraySignPhoto: index i in both lists refers to the same entry, and the adapter
	 * reads both by position.
	 */
	ArrayList<JSONObject> mArrayDetail;
	ArrayList<String> mArraySignPhoto;

	public static SurveySignFragment newInstance(int titleId, ArrayList<JSONObject> arrayData)
	{
		// JSONObject cannot be put in a Bundle, so each entry is stored as its JSON string; null
		// data gives an empty list.
		ArrayList<String> arrayValue = new ArrayList<String>();
		if (arrayData != null)
		{
			for (JSONObject jo : arrayData)
			{
				arrayValue.add(jo.toString());
			}
		}
		
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_TITLE_ID, titleId);
		args.putStringArrayList(ARG_KEY_DATA, arrayValue);
		
		SurveySignFragment f = new SurveySignFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		mDetailTitleId = args.getInt(ARG_KEY_TITLE_ID);
		
		ArrayList<String> arrayValue = args.getStringArrayList(ARG_KEY_DATA);
		mArrayDetail = new ArrayList<JSONObject>();
		mArraySignPhoto = new ArrayList<String>();
		// Every entry adds exactly one photo slot, either its target photo (then continue skips
		// the null) or null, which keeps both lists the same length.
		if (arrayValue != null && !arrayValue.isEmpty())
		{
			for (String value : arrayValue)
			{
				JSONObject jo = Network.parseJSONObject(value);
				mArrayDetail.add(jo);
				
				// Signature data lives in the entry's "event" child; without it the slot gets
				// null.
				jo = jo.optJSONObject("event");
				if (jo != null)
				{
					Survey qEvent = Survey.parse(jo);
					// Only customized questionnaires are checked for a signature photo.
					if (qEvent.qModel instanceof Questionnaire.CustomizedModel)
					{
						Questionnaire.CustomizedModel qModel = (Questionnaire.CustomizedModel) qEvent.qModel;
						if (qModel.intention != null && qModel.intention.signatureModel != null)
						{
							if (!TextUtils.isEmpty(qModel.intention.signatureModel.targetPhoto))
							{
								mArraySignPhoto.add(qModel.intention.signatureModel.targetPhoto);
								continue;
							}
						}
					}
				}
				
				mArraySignPhoto.add(null);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.listview, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		// For example, the parent-message id with 3 entries fills the message format with that
		// title string and 3.
		if (mDetailTitleId != 0)
		{
			if (mDetailTitleId == R.string.event_survey_parent_message)
			{
				super.setCustomTitle(String.format(getString(R.string.event_survey_detail_title_msg_format), getString(mDetailTitleId), mArrayDetail.size()));
			}
			else
			{
				super.setCustomTitle(String.format(getString(R.string.event_survey_detail_title_format), getString(mDetailTitleId), mArrayDetail.size()));
			}
		}
		else
		{
			super.setCustomTitle(String.format(getString(R.string.event_survey_join_family_num), mArrayDetail.size()));
		}

		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setAdapter(new SignAdapter());
	}
	
	@Override
	public void onDestroyView()
	{
		// Closes a viewer that a row tap may have left open.
		if (ChatMessageImageViewer.isShowing())
		{
			ChatMessageImageViewer.hideImageViewer(false);
		}
		super.onDestroyView();
	}
	
	ListView mListView;
	
	class SignAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mArrayDetail.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// optString returns "" when "babyname" is missing.
			String name = mArrayDetail.get(position).optString("babyname");
			// Can be null when the entry has no signature. In that case the photo is not loaded
			// and the image view is cleared.
			final String photo = mArraySignPhoto.get(position);
			
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listitem_sign_small, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.signPhoto = (WebImageView) convertView.findViewById(R.id.signPhoto);
				holder.icon = (ImageView) convertView.findViewById(R.id.arrow);
				// The listener is attached only when the view is first created. It reads the photo
				// from the holder, which is updated each time the view is bound to a row.
				final ViewHolder clickHolder = holder;
				// Attached once per created view; it reads the current photo from the holder, not
				// the photo captured at creation time.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Opens the viewer only when the row has a photo, its image has finished
						// loading and no viewer is already showing.
						if (!TextUtils.isEmpty(clickHolder.photo) && clickHolder.signPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing())
						{
							// mutate gives this drawable its own state, so changes made by the
							// viewer do not reach other users of the same image.
							Drawable drawable = clickHolder.signPhoto.getDrawable().mutate();
							
							// Prefer the full cached image over the displayed thumbnail
							String url = BabyUtility.formatPhotoUrl(clickHolder.photo);
							File imageFile = clickHolder.signPhoto.getCacheFile(url);
							// The cached full image is used only when its file exists and is not
							// empty; otherwise the displayed thumbnail is passed on.
							if (imageFile != null && imageFile.exists() && imageFile.length() > 0)
							{
								Bitmap bmp = clickHolder.signPhoto.getImageLoader().loadImageSync(url);
								clickHolder.signPhoto.setImageBitmap(bmp);
								drawable = clickHolder.signPhoto.getDrawable().mutate();
							}
							
							FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
							// Converts the image's position into frame-layout coordinates, so the
							// viewer starts from the image's on-screen rectangle.
							float[] location = new float[] {0, 0};
							ChatMessageImageViewer.descendantLocationToLocal(clickHolder.signPhoto, frameLayout, location);
							RectF rect = new RectF(location[0], location[1], location[0] + clickHolder.signPhoto.getWidth(), location[1] + clickHolder.signPhoto.getHeight());
							
							ChatMessageImageViewer.showImageViewer(frameLayout, drawable, rect);
						}
					}
				});
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			String title = String.format(getString(R.string.event_survey_detail_title), name);
			holder.title.setText(title);
			holder.photo = photo;
			if (!TextUtils.isEmpty(photo))
			{
				BabyUtility.displayPhotoImage(photo, holder.signPhoto);
			}
			else
			{
				// Clearing stops a recycled row from showing the previous row's signature.
				holder.signPhoto.setImageDrawable(null);
			}
			// The arrow icon is always hidden in this list.
			holder.icon.setVisibility(View.GONE);
			
			return convertView;
		}

		/**
		 * Caches row views; photo tracks the key of the entry currently bound, which the click
		 * listener reads.
		 */
		final class ViewHolder
		{
			TextView title;
			WebImageView signPhoto;
			ImageView icon;
			String photo;
		}
	}
}
