/*
 * Screen for adding a new baby or editing an existing one, shown as a fixed five-row list of
 * photo, name, sex, birthday and expected birth day. Row taps open dialogs that change mBabyInfo
 * in place and then refresh the adapter. Done sends the edited info and any newly cropped photo
 * through mBabyBaseInfo and shows a progress dialog. UpdateBabyBaseInfoObserver hides that dialog,
 * updates BabyData and tells the target fragment on success, or shows a toast on failure.
 * mOriginalBabyId decides between the edit path (nonzero) and the add path (zero).
 */
package com.velvivex.guardiancare.regular;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.BabyBaseInfo;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NewBabyFragment extends BasePhotoCropFragment implements AdapterView.OnItemClickListener {

	/**
	 * Implemented by a target fragment that wants the saved BabyInformation after a successful
	 * commit.
	 */
	public interface INewBabyCallback {
		void onNewBabyInfo(BabyInformation info);
	}

	/**
	 * A null info puts no id in the arguments, so onCreate reads 0 and the screen starts in add
	 * mode.
	 */
	public static NewBabyFragment newInstance(BabyInformation info) {
		Bundle args = new Bundle();
		if (info != null) {
			args.putInt(NEWBABY_ARG_KEY, info._babyid);
		}

		NewBabyFragment fragment = new NewBabyFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The callback becomes the target fragment and receives onNewBabyInfo only if it implements
	 * INewBabyCallback.
	 */
	public static NewBabyFragment newInstance(int babyId, BaseFragment callback) {
		Bundle args = new Bundle();
		args.putInt(NEWBABY_ARG_KEY, babyId);

		NewBabyFragment fragment = new NewBabyFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(callback, 0);

		return fragment;
	}

	private class UpdateBabyBaseInfoObserver implements BabyBaseInfo.BabyBaseInfoObserver {

		@Override
		public void onResult(int resCode) {

			// Results that arrive while the fragment is not resumed are not handled here; they are
			// wrapped in ResUndateBabyBaseInfo and replayed through doIt later. mCommitting stays
			// true until that replay runs.
			if (isResumed()) {

				// Same tag that onClickDone used when it showed the progress dialog.
				ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "updateBabyInfo");
				mCommitting = false;

				if (resCode == 0) {
					// When editing, the stored entry is updated from the edited info. When adding,
					// BabyData is asked to update instead, since there is no stored entry yet.
					if (mOriginalBabyId != 0) {
						BabyInformation oldinfo = BabyData.getInstance().getBabyById(mOriginalBabyId);
						oldinfo.update(mBabyInfo);
					} else {
						BabyData.getInstance().update(false);
					}

					if (getTargetFragment() instanceof INewBabyCallback) {
						((INewBabyCallback) getTargetFragment()).onNewBabyInfo(mBabyInfo);
					}

					popSelfFragment();

				} else {
					if (mOriginalBabyId != 0) {
						Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
					} else {
						int stringId;
						// On the add path, code 1038 gets its own message and any other nonzero
						// code gets the generic add-failure message.
						if (resCode == 1038) {
							stringId = R.string.add_baby_max_count_limit;
						} else {
							stringId = R.string.add_baby_failed;
						}

						Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show();
					}

				}

			} else {
				ResUndateBabyBaseInfo todo = new ResUndateBabyBaseInfo();
				todo.resCode = resCode;
				addDoItOnResumeJob(todo);
			}

		}

		/**
		 * Keeps the result code so the identical handling in onResult can run again once the
		 * fragment is resumed.
		 */
		class ResUndateBabyBaseInfo implements BaseFragment.DoItOnResume {
			int resCode;

			@Override
			public void doIt() {
				onResult(resCode);
			}
		}

	}

	private final static String NEWBABY_ARG_KEY = "babyid";
	private final static String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

	/**
	 * Row positions; onItemClick and NewBabyAdapter both rely on this order.
	 */
	private final static int NEWBABY_ITEM_PICTURE = 0;
	private final static int NEWBABY_ITEM_NAME = 1;
	private final static int NEWBABY_ITEM_SEX = 2;
	private final static int NEWBABY_ITEM_BORN = 3;
	private final static int NEWBABY_ITEM_EXPECTEDBORN = 4;


	private final static int NEWBABY_ITEM_COUNT = 5;

	private BabyInformation mBabyInfo;
	private NewBabyAdapter mAdapter;
	private UpdateBabyBaseInfoObserver mBaseInfoObserver;
	private Uri mNewBabyPhoto;
	/**
	 * Blocks a second Done tap while a commit is pending; it is cleared only when a result is
	 * handled.
	 */
	private boolean mCommitting;
	private BabyBaseInfo mBabyBaseInfo;
	/**
	 * Zero means add mode; otherwise the id of the baby being edited.
	 */
	private int mOriginalBabyId;
	CropParams mCropParams;

	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The form is filled from the result of copy() on the stored baby, and on success the
			// stored entry is updated from the edited info.
			mOriginalBabyId = args.getInt(NEWBABY_ARG_KEY, 0);
			if (mOriginalBabyId != 0) {
				mBabyInfo = BabyData.getInstance().getBabyById(mOriginalBabyId).copy();
			}
		}

		if (mBabyInfo == null) {
			mBabyInfo = new BabyInformation();
		}

		mNewBabyPhoto = null;
		mCropParams = new CropParams();
		// Limits the photo chooser to one image; onPhotoCropped(Uri[]) still uses only the first.
		mCropParams.multipleLimited = 1;

		mCommitting = false;

		mBaseInfoObserver = new UpdateBabyBaseInfoObserver();
		mBabyBaseInfo = new BabyBaseInfo(mBabyInfo);

		// The crop target uri saved in onSaveInstanceState is restored here, so a crop that
		// finishes after the fragment is recreated still has its params.
		if (savedInstanceState != null) {
			mCropParams.uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.addbaby, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		if (mBabyInfo._babyid == 0) {
			super.setCustomTitle(R.string.add_baby_title);
		} else {
			super.setCustomTitle(R.string.base_baby_title);
		}

		setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});

		mAdapter = new NewBabyAdapter();
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// The observer is registered with the view and removed in onDestroyView.
		mBabyBaseInfo.addObserver(mBaseInfoObserver);

	}

	@Override
	public void onDestroyView() {
		mBabyBaseInfo.removeObserver(mBaseInfoObserver);
		super.onDestroyView();
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// A locally cropped photo is only held here; it is uploaded when Done calls
		// updateBaseInfo, and getView shows it in place of the remote photo.
		mNewBabyPhoto = uri;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPhotoCropped(Uri[] uris) {
		if (uris != null && uris.length > 0) {
			onPhotoCropped(uris[0]);
		}
	}

	private void onClickDone() {
		if (mCommitting) {
			return;
		}

		// An empty name stops the commit with an alert; editName trims input, so a name of only
		// spaces also ends up here.
		if (mBabyInfo._name.isEmpty()) {
			ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.add_baby_failed_nullname, null).show(getFragmentManager(), "addBabyFail");
			return;
		}

		// mNewBabyPhoto is null when no new photo was cropped.
		mBabyBaseInfo.updateBaseInfo(mNewBabyPhoto);
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "updateBabyInfo", true);

		mCommitting = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		switch (pos) {
		case NEWBABY_ITEM_PICTURE:
			editPhoto();
			break;

		case NEWBABY_ITEM_NAME:
			editName();
			break;

		case NEWBABY_ITEM_SEX:
			editSex();
			break;

		case NEWBABY_ITEM_BORN:
			editBirthday();
			break;

		case NEWBABY_ITEM_EXPECTEDBORN:
			editExpectedborn();
			break;
		}

	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	private void editPhoto() {
		choosePhotoMenu();
	}

	private void editName() {
		ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name, R.string.add_baby_input_name, mBabyInfo._name, false,
				new ZDialogFragment.OnTextDialogButtonClickListener() {
			@Override
			public void doPositiveClick(String text) {
				mBabyInfo._name = text.trim();
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void doNegativeClick() {
			}
		}
		).show(getFragmentManager(), "nickname");
	}

	private void editSex() {
		ZDialogFragment.MenuDialogFragment.newInstance(R.string.event_babyfile_sex, R.array.menu_sex, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Choosing the current sex returns early and skips the adapter refresh.
					if (mBabyInfo.isBoy()) return;
					mBabyInfo._sex = "boy";
					break;

				case 1:
					if (mBabyInfo.isGirl()) return;
					mBabyInfo._sex = "girl";
					break;
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		).show(getFragmentManager(), "optionItemMenu");
	}

	void showInfoDialog(){
		ZDialogFragment.ZAlertFragment fragment = ZDialogFragment.ZAlertFragment.newInstance(getString(R.string.app_name), getString(R.string.expected_born_info));
		fragment.show(getChildFragmentManager(), "expected_born_info_tips");
	}

	private void editExpectedborn() {
		// Clones are needed because Calendar.add mutates; without them _born itself would shift.
		// The picker allows two months before to ten months after birth, so a baby born in March
		// gives a range from January to the next January.
		Calendar today = (Calendar) mBabyInfo._born.clone();
		today.add(Calendar.MONTH, -2);
		Calendar expectedborn = (Calendar) mBabyInfo._born.clone();
		expectedborn.add(Calendar.MONTH, 10);


		// Starts from the existing expected day, or from the birthday if none is recorded.
		ZDialogFragment.ZDatePickerFragment.newInstance(mBabyInfo._expectedborn != null ? mBabyInfo._expectedborn : mBabyInfo._born,
				today, expectedborn, new ZDialogFragment.OnDatePickerFinishListener() {
			@Override
			public void onDateSet(int year, int month, int day) {
				mBabyInfo.setExpectedbornDay(year,  month, day);
				mAdapter.notifyDataSetChanged();

				showPrematureBirthTips();
			}

			@Override
			public void onCancel() {}

		}).show(getActivity().getSupportFragmentManager(), "datePicker_Expectedborn");
	}

	private void editBirthday() {
		Calendar min_value, max_value;

		min_value = BabyInformation.BORN_MIN;
		// The upper bound is derived from the current time, so a birthday cannot be set in the
		// future.
		max_value = BabyEvent.getIntDate(new GregorianCalendar(), false);

		ZDialogFragment.ZDatePickerFragment.newInstance(mBabyInfo._born, min_value, max_value, new ZDialogFragment.OnDatePickerFinishListener() {
			@Override
			public void onDateSet(int year, int month, int day) {
				mBabyInfo.setBirthDay(year,  month, day);


				// when born changes, reset the due date if it is more than two months away
				if (mBabyInfo._expectedborn != null) {

					Calendar expectedbornLeft = (Calendar) mBabyInfo._born.clone();
					expectedbornLeft.add(Calendar.MONTH, -2);

					Calendar expectedbornRight = (Calendar) mBabyInfo._born.clone();
					expectedbornRight.add(Calendar.MONTH, 2);

					if (mBabyInfo._expectedborn.before(expectedbornLeft) || mBabyInfo._expectedborn.after(expectedbornRight) ) {

						mBabyInfo.setExpectedbornDay(mBabyInfo._born.get(Calendar.YEAR), mBabyInfo._born.get(Calendar.MONTH)
								, mBabyInfo._born.get(Calendar.DAY_OF_MONTH));

						showPrematureBirthTips();

					}else{
						showPrematureBirthTips();

					}
				}


				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onCancel() {
			}
		}).show(getActivity().getSupportFragmentManager(), "datePicker");
	}


	/**
	 * Rows are not backed by items; getView reads mBabyInfo and mNewBabyPhoto directly by
	 * position.
	 */
	private class NewBabyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return NEWBABY_ITEM_COUNT;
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
		public int getViewTypeCount() {
			// Three view types keep the picture row and the expected-born row, each with its own
			// layout, from being recycled into a text row.
			return 3;
		}

		/**
		 * Values must stay below getViewTypeCount (3) and match getItemViewResource, so a recycled
		 * view always has the layout its position expects.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == NEWBABY_ITEM_PICTURE) {
				return 1;
			}
			if (position == NEWBABY_ITEM_EXPECTEDBORN) {
				return 2;
			}
			return 0;
		}

		public int getItemViewResource(int position) {
			if (position == NEWBABY_ITEM_PICTURE) {
				return R.layout.listitem_picture;
			}
			if (position == NEWBABY_ITEM_EXPECTEDBORN) {
				return R.layout.listitem_singleline_info;
			}
			return R.layout.listitem_singleline;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Only ids present in the inflated layout resolve. picture is used only on the
				// photo row and info only on the expected-born row, so each is touched only where
				// its layout was inflated.
				convertView = getActivity().getLayoutInflater().inflate(getItemViewResource(position), null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.picture = (WebImageView) convertView.findViewById(R.id.picture);
				holder.info = (ImageView) convertView.findViewById(R.id.iv_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			switch (position) {
			case NEWBABY_ITEM_PICTURE:
				holder.title.setText(R.string.add_baby_head_photo);
				holder.detail.setText("");

				int photoResId = mBabyInfo.isGirl() ? R.drawable.girl : R.drawable.boy;

				// A freshly cropped local photo takes priority over the saved remote one.
				if (mNewBabyPhoto != null) {
					Bitmap bmp = CropHelper.decodeUriAsBitmap(getActivity(), mNewBabyPhoto);
					holder.picture.setImageBitmap(bmp);

				} else {
					// With no saved photo the url stays empty, and the sex-based default drawable
					// is passed for both the placeholder and the error image.
					String url = "";
					if (mBabyInfo._photo != null && !mBabyInfo._photo.isEmpty()) {
						url = String.format("%s/%s", Network.getInstance().getDomainSSL(), mBabyInfo._photo);
					}
					holder.picture.setImageURL(url, photoResId, photoResId);
				}
				break;

			case NEWBABY_ITEM_NAME:
				holder.title.setText(R.string.event_babyfile_name);
				holder.detail.setText(mBabyInfo._name);
				break;

			case NEWBABY_ITEM_SEX:
				holder.title.setText(R.string.event_babyfile_sex);
				holder.detail.setText(mBabyInfo.isGirl() ? R.string.event_babyfile_girl: R.string.event_babyfile_boy);
				break;

			case NEWBABY_ITEM_BORN:
				holder.title.setText(R.string.event_babyfile_birth);
				holder.detail.setText(mBabyInfo.getBorn());
				break;

			case NEWBABY_ITEM_EXPECTEDBORN:
				holder.title.setText(R.string.expected_born_day);
				holder.detail.setText(mBabyInfo._expectedborn!=null?mBabyInfo.getExpectedborn():getString(R.string.unrecord));
				// Set on every bind because the view may be recycled.
				holder.info.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showInfoDialog();
					}
				});
				break;
			}

			return convertView;
		}

		public final class ViewHolder {
			public TextView title;
			public TextView detail;
			public WebImageView picture;
			public ImageView info;
		}
	}

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public void onCropCancel() {
	}
	private void showPrematureBirthTips() {

		// Called after either date changes; which toast appears depends on isPrematureBirth for
		// the current birthday and expected day.
		if (mBabyInfo.isPrematureBirth()) {
			Toast.makeText(getActivity(), R.string.expected_born_unenough_tips, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.expected_born_enough_tips, Toast.LENGTH_SHORT).show();
		}

	}
}
