/*
 * Shows one day's summary for one baby. onCreate queries that baby's events from the given date to
 * one day later, passes them and the date to FeaturedData, and builds its photo lists.
 * onViewCreated binds the views, fills in the community and baby text, and adds one view for each
 * item that can be shown. The change-photo button opens ChoosePhotoFragment, whose callback
 * replaces selectedPhotos and rebuilds the item views. The download button draws the featured
 * layer into a PNG, writes it through StorageUtility and passes the Uri from
 * FileProviderUtility.fixUri to ImageUtility. onDestroy hands the event list from onCreate back to
 * BabyEvent.
 */
package com.velvivex.itofoolibrary.summary.featured;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FeaturedFragment extends ZFragment implements ChoosePhotoFragment.IChoosePhotoSelected
{
	/**
	 * Bundle keys shared by createArguments and onCreate, so both sides must use the same
	 * constants.
	 */
	protected static final String SUMMARY_ARG_KEY_BABYID = "babyid";
	protected static final String SUMMARY_ARG_KEY_EVENT_DATE = "event_date";

	protected GregorianCalendar mDate;
	protected int mBabyId;
	protected BabyInformation mBabyInfo;

	protected EventList mEventList;

	protected ScrollView mScrollView;
	protected LinearLayout mFeaturedLayer;
	protected LinearLayout mEventsLayer;
	//community
	protected View mCommunityLayer;
	protected WebImageView mCommunityLogoView;
	protected TextView mCommunityTelTextView;
	protected TextView mCommunityAddressTextView;
	//date, baby name
	protected View mBabyInfoLayer;
	protected TextView mEventDateTextView;
	protected TextView mBabyNameTextView;
	protected TextView mCommunityTextView;

	protected LinearLayout mEmptyLayer;
	protected RelativeLayout mDownloadLayer;
	protected ImageButton mDownloadGraphBtn;

	protected final FeaturedData mFeatureData = new FeaturedData();

	/**
	 * onCreate needs both values: with no date in the bundle, mDate is null and the clone in
	 * onCreate fails.
	 */
	protected static Bundle createArguments(int babyId, GregorianCalendar date)
	{
		Bundle args = new Bundle();
		args.putInt(SUMMARY_ARG_KEY_BABYID, babyId);
		args.putSerializable(SUMMARY_ARG_KEY_EVENT_DATE, date);

		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		mBabyId = args.getInt(SUMMARY_ARG_KEY_BABYID, 0);
		mDate = (GregorianCalendar) args.getSerializable(SUMMARY_ARG_KEY_EVENT_DATE);
		// The date is cloned so that adding a day leaves mDate unchanged. Day 10 of a month gives
		// an end of day 11, and Calendar.add rolls the last day of a month into the next month.
		GregorianCalendar date = (GregorianCalendar) mDate.clone();
		date.add(Calendar.DATE, 1);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mDate, date);
		mBabyInfo = BabyList.getInstance().getBabyById(mBabyId);

		// The photo lists are built here, before any view exists, because onViewCreated reads
		// allPhotos to decide whether to show the change-photo button.
		mFeatureData.generate(mEventList, mDate);
		mFeatureData.generatePhotos();
	}

	@Override
	public void onDestroy()
	{
		// Pairs with createEventListWithQueryRange in onCreate; the field is then nulled so the
		// list is not used again.
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With a null parent, the layout_ attributes on the root of the XML are not applied
		// against the container.
		View view = inflater.inflate(R.layout.summary_featured, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.event_summary_featured);
		// The change-photo button is added only when there is at least one photo to choose from,
		// and this is checked once each time the view is created.
		if (!mFeatureData.allPhotos.isEmpty())
		{
			super.setRightTextButton(R.string.event_summary_featured_change_photo, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClickChangePhoto();
				}
			});
		}

		mScrollView = (ScrollView) view.findViewById(R.id.scrollview);
		mFeaturedLayer = (LinearLayout) view.findViewById(R.id.featuredLayer);
		mCommunityLayer = view.findViewById(R.id.communityLayer);
		mBabyInfoLayer = view.findViewById(R.id.babyInfoLayer);
		mEventsLayer = (LinearLayout) view.findViewById(R.id.featuredEvents);
		mEmptyLayer = (LinearLayout) view.findViewById(R.id.emptyLayer);
		mDownloadLayer = (RelativeLayout) view.findViewById(R.id.downloadLayer);

		mCommunityLogoView = (WebImageView) view.findViewById(R.id.logo);
		mCommunityTelTextView = (TextView) view.findViewById(R.id.tel);
		mCommunityAddressTextView = (TextView) view.findViewById(R.id.address);
		mCommunityTextView = (TextView) view.findViewById(R.id.communityText);

		mEventDateTextView = (TextView) view.findViewById(R.id.date);
		mBabyNameTextView = (TextView) view.findViewById(R.id.baby_name);

		mDownloadGraphBtn = (ImageButton) view.findViewById(R.id.downloadGraph);
		mDownloadGraphBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickDownload();
			}
		});

		// updateEventsLayer must run before refreshWithEventsLayerChanged, which decides what to
		// show from the child count it produces.
		updateCommunityInfo();
		updateBabyInfo();
		updateEventsLayer();

		refreshWithEventsLayerChanged();
	}

	protected void updateCommunityInfo()
	{
		mCommunityTextView.setText(mBabyInfo._communityName);
	}

	protected void updateBabyInfo()
	{
		mEventDateTextView.setText(Utility.getNormalDateFormatString(mDate));
		mBabyNameTextView.setText(mBabyInfo._name);
	}

	/**
	 * Rebuilds the list from scratch each time. Items that refuse to show or return no view are
	 * skipped, so the child count can be lower than the size of itemArray.
	 */
	protected void updateEventsLayer()
	{
		mEventsLayer.removeAllViews();
		for (FeaturedData.DataItem item : mFeatureData.itemArray)
		{
			if (!item.canShowItem())
				continue;

			View itemView = item.getView(getLayoutInflater());
			if (itemView == null)
				continue;

			mEventsLayer.addView(itemView);
		}
	}

	protected void refreshWithEventsLayerChanged()
	{
		// With no children, the empty layer is shown instead. INVISIBLE keeps the hidden views'
		// space in the layout, while GONE on the empty layer removes its space.
		if (mEventsLayer.getChildCount() == 0)
		{
			mScrollView.setVisibility(View.INVISIBLE);
			mDownloadLayer.setVisibility(View.INVISIBLE);
			mEmptyLayer.setVisibility(View.VISIBLE);
		}
		else
		{
			mScrollView.setVisibility(View.VISIBLE);
			mDownloadLayer.setVisibility(View.VISIBLE);
			mEmptyLayer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	private void onClickChangePhoto()
	{
		// Both photo lists are passed along, with this fragment as the listener, so the choice
		// comes back through onPhotoSelected.
		final ChoosePhotoFragment fragment = ChoosePhotoFragment.newInstance(mFeatureData.allPhotos, mFeatureData.selectedPhotos, this);
		pushZFragment(fragment);
	}


	@Override
	public void onPhotoSelected(ArrayList<String> photos)
	{
		// A null result leaves no photos selected, because the list is cleared first.
		mFeatureData.selectedPhotos.clear();
		if (photos != null)
		{
			mFeatureData.selectedPhotos.addAll(photos);
		}
		updateEventsLayer();
	}

	private String getDownloadFileName(Context context)
	{
		// Produces a name of the form title-date-babyname.png.
		String fileName = context.getString(R.string.event_summary_featured) + "-" + Utility.getNormalDateFormatString(mDate) + "-" + mBabyInfo._name + ".png";
		return fileName;
	}

	private void onClickDownload()
	{
		// save
		saveFeaturedLayerBitmapToFile();
	}

	private void saveFeaturedLayerBitmapToFile()
	{
		boolean success = false;
		Context context = mFeaturedLayer.getContext();
		// Captures the layer at its current on-screen size.
		Bitmap bitmap = convertViewToBitmap(mFeaturedLayer);
		if (bitmap != null)
		{
			String fileName = getDownloadFileName(context);
			File file = StorageUtility.writeItofooPNGFile(context, bitmap, fileName);
			if (file != null)
			{
				Uri imageURI  = FileProviderUtility.fixUri(getContext(), file, null);

				success = ImageUtility.saveLocalPhoto(getActivity(), imageURI, fileName);
			}
			// The bitmap is recycled after the write, whether or not the write or the save
			// succeeded.
			bitmap.recycle();
		}

		// This counts as success only when the bitmap, the file and saveLocalPhoto all succeeded.
		if (success)
			Toast.makeText(context, R.string.saved, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.savefailed, Toast.LENGTH_LONG).show();
	}


	public static Bitmap convertViewToBitmap(View view)
	{
		try
		{
			// A view that has not been laid out yet has a width or height of zero, so createBitmap
			// throws; the exception is caught and null is returned.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			return bitmap;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
