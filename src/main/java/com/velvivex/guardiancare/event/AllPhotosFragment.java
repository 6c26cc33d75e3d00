/*
 * Lists a baby's photo events as a scrolling list of date headers, each followed by grid rows of
 * up to four thumbnails. onCreate turns the photo events into per-date photo lists, splits them
 * into rows, then flattens them into one list. AllPhotosAdapter renders that flat list and gives
 * each row an AllPhotosGridAdapter. After the first non-empty layout the list jumps to the row
 * holding the photo named in the arguments. Tapping a thumbnail ends the activity with that
 * photo's ids as the result.
 */
package com.velvivex.guardiancare.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.RoundCornerImageView;
import com.velvivex.guardiancare.common.WrapContentGridView;
import com.velvivex.guardiancare.common.ZFragment;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.photocropper.CropFileUtils;
import com.velvivex.guardiancare.regular.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AllPhotosFragment extends ZFragment {

	/**
	 * Expects a bundle shaped like the one createArguments builds.
	 */
	public static AllPhotosFragment newInstance(Bundle args) {
		AllPhotosFragment localAllPhotosFragment = new AllPhotosFragment();
		localAllPhotosFragment.setArguments(args);
		return localAllPhotosFragment;
	}

	public static final String ARG_KEY_BABYID = "babyId";
	public static final String ARG_KEY_EVENTID = "eventId";
	public static final String ARG_KEY_POSITION = "position";

	public static final int REQUEST_ALLPHOTOS = 1004;

	private static final int COLUMN_IN_ROW = 4;

	/**
	 * Builds the bundle used both as fragment arguments and as the result extra in onClickImage,
	 * so a returned result can be passed straight back to newInstance.
	 */
	public static Bundle createArguments(int babyId, int eventId, int position) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_KEY_BABYID, babyId);
		bundle.putInt(ARG_KEY_EVENTID, eventId);
		bundle.putInt(ARG_KEY_POSITION, position);
		return bundle;
	}

	private ListView mListView;

	private AllPhotosAdapter mAdapter;

	private int mBabyId;
	private int mEventId;
	private int mPosition;

	/**
	 * Photo events keyed by date; stays null when the baby id is 0 or no event list exists for it.
	 */
	private TreeMap<GregorianCalendar, ArrayList<BabyEvent.EventInformation>> mAllPhotos;
	/**
	 * Per date, that date's photos cut into rows of at most COLUMN_IN_ROW.
	 */
	private TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>> mTreeData;
	/**
	 * Flat adapter rows: for each date, one header entry and then one entry per photo row.
	 */
	private ArrayList<ListItemData> mTreeRowData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBabyId = getArguments().getInt(ARG_KEY_BABYID);
		mEventId = getArguments().getInt(ARG_KEY_EVENTID);
		mPosition = getArguments().getInt(ARG_KEY_POSITION);

		if (mBabyId != 0) {
			BabyEvent.EventList list = BabyEvent.sInstance.getEventListByBabyId(mBabyId);
			if (list != null) {
				mAllPhotos = list.getEventsGroupByType(ItofooProtocol.BabyEvent.PHOTO.getEvent());
			}
		}
		// Order matters: generateDataTree reads mAllPhotos, and generateTreeRowData reads the
		// mTreeData it produces.
		mTreeData = generateDataTree();
		mTreeRowData = generateTreeRowData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.allphotos, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		super.setCustomTitle(R.string.allphotos);

		mListView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new AllPhotosAdapter();
		mListView.setAdapter(mAdapter);

		// scroll to the requested photo once the list has been laid out
		mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The null check stops a second scroll if another layout pass reaches this
				// listener after it was cleared.
				if (mOnLayoutChangeListener != null) {
					// A zero height means the list has not really been laid out yet, so the scroll
					// waits for a later pass.
					if (bottom != top) {
						mListView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
						mOnLayoutChangeListener = null;
						
						scrollToPosition();
					}
				}
			}
		};
		mListView.addOnLayoutChangeListener(mOnLayoutChangeListener);
	};

	private View.OnLayoutChangeListener mOnLayoutChangeListener;

	@Override
	public void onDestroyView() {
		// Only non-null when the first real layout never came; removing it keeps a later layout
		// from scrolling a destroyed view.
		if (mOnLayoutChangeListener != null) {
			mListView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
			mOnLayoutChangeListener = null;
		}
		super.onDestroyView();
	}

	/**
	 * Returns null when there are no photo events, so generateTreeRowData then yields an empty
	 * list. Dates whose events hold no usable photo get no entry at all.
	 */
	private TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>> generateDataTree() {
		TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>> treePhotos = null;
		if (mAllPhotos != null && !mAllPhotos.isEmpty()) {
			treePhotos = new TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>>(BabyEvent.EventList.sEventComparetor);
			GregorianCalendar[] cals = new GregorianCalendar[mAllPhotos.size()];
			mAllPhotos.keySet().toArray(cals);
			for (GregorianCalendar c : cals) {
				ArrayList<EventPhoto> photos = new ArrayList<EventPhoto>();
				ArrayList<BabyEvent.EventInformation> list = mAllPhotos.get(c);
				if (list != null && !list.isEmpty()) {
					for (BabyEvent.EventInformation ei : list) {
						// Server photos come from the event's "photo" JSON array as relative paths
						// and are prefixed with the server base. Their position is the array
						// index, counting entries that were skipped as empty.
						JSONArray photoList = Network.parseJSONArrayValue(ei._event, "photo");
						if (photoList != null && photoList.length() > 0) {
							String url;

							for (int idx = 0; idx < photoList.length(); idx++) {
								url = null;
								try {
									url = photoList.getString(idx);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (!TextUtils.isEmpty(url)) {
									url = String.format("%s/%s", "http://www.photo-server.example", url);
									photos.add(new EventPhoto(ei._eventId, url, true, idx));
								}
							}
						}
						// Local attachment paths get positions counted only over non-empty values,
						// starting again at 0 for each event.
						if (ei._attachments != null) {
							Iterator<String> iter = ei._attachments.keys();
							int idx = 0;
							String localPhoto = null;
							while (iter.hasNext()) {
								String key = iter.next();
								try {
									localPhoto = (String) ei._attachments.get(key);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (!TextUtils.isEmpty(localPhoto)) {
									photos.add(new EventPhoto(ei._eventId, localPhoto, false, idx++));
								}
							}
						}
					}
				}
				if (!photos.isEmpty()) {
					// Rounds up: for 9 photos, (9-1)/4+1 = 3 rows, filled as 4, 4 and 1.
					int row = ((photos.size()-1) / COLUMN_IN_ROW) + 1;
					ArrayList<ArrayList<EventPhoto>> tmp = new ArrayList<ArrayList<EventPhoto>>();
					for (int i=0; i<row; i++) {
						ArrayList<EventPhoto> rowPhoto = new ArrayList<EventPhoto>();
						for (int j=0; j<COLUMN_IN_ROW; j++) {
							final int index = i*COLUMN_IN_ROW + j;
							if (index < photos.size() ) {
								rowPhoto.add(photos.get(index));
							} else {
								break;
							}
						}
						tmp.add(rowPhoto);
					}
					treePhotos.put(c, tmp);
				}
			}
		}
		return treePhotos;
	}

	/**
	 * Example: two dates with 9 and 2 photos give header, row, row, row, header, row, which is six
	 * entries. No data gives an empty list, never null, so getCount can read it safely.
	 */
	private ArrayList<ListItemData> generateTreeRowData() {
		ArrayList<ListItemData> listItemArray = new ArrayList<ListItemData>();
		if (mTreeData != null && !mTreeData.isEmpty()) {
			GregorianCalendar[] cals = new GregorianCalendar[mTreeData.size()];
			mTreeData.keySet().toArray(cals);
			for (GregorianCalendar c : cals) {
				ListItemData dateData = new ListItemData(c);
				listItemArray.add(dateData);

				ArrayList<ArrayList<EventPhoto>> photoList = mTreeData.get(c);
				for (ArrayList<EventPhoto> photos : photoList) {
					ListItemData photoData = new ListItemData(photos);
					listItemArray.add(photoData);
				}
			}
		}
		return listItemArray;
	}

	private void scrollToPosition() {
		final int index = getListItemPosition();
		if (index != -1) {
			mListView.setSelection(index);
		}
	}

	/**
	 * Returns the flat index of the first photo row holding the photo whose event id and position
	 * match the arguments, or -1. Header entries are skipped because their photos are null.
	 */
	private int getListItemPosition() {
		for (int i=0; i<mTreeRowData.size(); i++) {
			ListItemData data = mTreeRowData.get(i);
			if (data.photos != null && !data.photos.isEmpty()) {
				for (EventPhoto ep : data.photos) {
					if (ep.eventId == mEventId && ep.position == mPosition) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Exactly one field is set: a non-null c marks a date header, otherwise photos holds one grid
	 * row.
	 */
	private final class ListItemData {
		GregorianCalendar c;
		ArrayList<EventPhoto> photos;

		ListItemData(GregorianCalendar date) {
			this.c = date;
			this.photos = null;
		}

		ListItemData(ArrayList<EventPhoto> array) {
			this.c = null;
			this.photos = array;
		}
	}

	/**
	 * urlOrLocal is true for a full server URL and false for a local file path; eventId and
	 * position identify the photo when it is reported back.
	 */
	private final class EventPhoto {
		int eventId;
		int position;
		String photo;
		boolean urlOrLocal;

		public EventPhoto(int _evId, String pic, boolean uol, int pos) {
			eventId = _evId;
			photo = pic;
			urlOrLocal = uol;
			position = pos;
		}
	}

	private class AllPhotosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTreeRowData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A header and a grid row need different layouts. getItemViewType routes recycled views so
		 * the tag cast matches the layout. Each bind of a grid row installs a new grid adapter
		 * over that row's photos.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemData data = mTreeRowData.get(position);
			if (data != null) {
				if (data.c != null) {
					ViewHolderHeader vh;
					if (convertView == null) {
						convertView =  getActivity().getLayoutInflater().inflate(R.layout.allphotos_item_header, null);
						vh = new ViewHolderHeader();
						vh.title = (TextView) convertView.findViewById(R.id.title);
						convertView.setTag(vh);
					} else {
						vh = (ViewHolderHeader) convertView.getTag();
					}
					vh.title.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(data.c.getTime()));
				} else {
					ViewHolderGridView vh;
					if (convertView == null) {
						convertView =  getActivity().getLayoutInflater().inflate(R.layout.allphotos_item_gridview, null);
						vh = new ViewHolderGridView();
						vh.gridView = (WrapContentGridView) convertView.findViewById(R.id.gridView);
						convertView.setTag(vh);
					} else {
						vh = (ViewHolderGridView) convertView.getTag();
					}
					vh.gridView.setAdapter(new AllPhotosGridAdapter(data.photos));
				}
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			final ListItemData data = mTreeRowData.get(position);
			// Must stay within 0..getViewTypeCount()-1 and agree with the c check in getView.
			return (data.c != null) ? 0 : 1;
		}

		private final class ViewHolderHeader {
			TextView title;
		}

		private final class ViewHolderGridView {
			WrapContentGridView gridView;
		}
	}

	private class AllPhotosGridAdapter extends BaseAdapter {

		private final ArrayList<EventPhoto> mPhotos;

		public AllPhotosGridAdapter(ArrayList<EventPhoto> photos) {
			this.mPhotos = photos;
		}

		@Override
		public int getCount() {
			return mPhotos.size();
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
			ViewHolderPhoto vh;
			if (convertView == null) {
				convertView =  getActivity().getLayoutInflater().inflate(R.layout.allphotos_item_image, null);
				vh = new ViewHolderPhoto();
				vh.imageView = (RoundCornerImageView) convertView.findViewById(R.id.image);
				// The listener is attached only when the view is inflated. It reads the photo from
				// the view tag, which is reset on every bind, so a recycled view reports the photo
				// it now shows.
				vh.imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickImage((EventPhoto) v.getTag());
					}
				});
				convertView.setTag(vh);
			} else {
				vh = (ViewHolderPhoto) convertView.getTag();
			}
			EventPhoto photo = mPhotos.get(position);
			if (photo.urlOrLocal) {
				vh.imageView.setEnableCache(true, "PhotoSmall");
				vh.imageView.setImageURL(photo.photo, R.drawable.photos, R.drawable.photos_broken);
			} else {
				String imageFile = photo.photo;
				if (imageFile != null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// The first pass reads only the image size. An outHeight of 0 means the file
					// could not be decoded, and the image is left as it is.
					opt.inJustDecodeBounds = true;
					CropFileUtils.decodeImageFile(imageFile, opt);
					if (opt.outHeight != 0) {
						// Decodes at a quarter of each side, so a 4000x3000 image becomes a
						// 1000x750 bitmap.
						int smpsize = 4;
						opt.inSampleSize = smpsize;
						opt.inJustDecodeBounds = false;
						Bitmap bitmap = CropFileUtils.decodeImageFile(imageFile, opt);
						vh.imageView.setImageBitmap(bitmap);
					}
				}
			}
			vh.imageView.setTag(photo);
			return convertView;
		}

		private void onClickImage(EventPhoto eventPhoto) {
			// Reports the baby id and the tapped photo's event id and position under "args", then
			// closes the activity.
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("args", createArguments(mBabyId, eventPhoto.eventId, eventPhoto.position)));
			getActivity().finish();
		}

		private final class ViewHolderPhoto {
			RoundCornerImageView imageView;
		}
	}
}
