/*
 * Shows a grid of children and lets the user pick one. newInstance puts the child ids in the
 * arguments and keeps the listener in a field. onCreate turns the ids into child records through
 * BabyData, and onViewCreated binds them to the grid through BabyAdapter. A tap stores
 * mSelectedIndex, redraws the grid so the tapped cell is drawn activated, and reports the child.
 * Grid positions are indices into mBabies, which the adapter and the click handler share.
 */
package com.velvivex.guardiancare.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

/**
 * A plain grid of the given children (photo and name, without badges or pull to refresh) in which
 * one child can be picked; the pick is reported to the ClickBabyListener.
 */
public class SimpleBabyGridFragment extends BaseFragment {

	private static final String ARG_KEY_BABIES = "babies";

	public interface ClickBabyListener {
		void onClickBaby(BabyInformation baby);
	}

	/**
	 * Held only while this instance lives; after recreation the listener is looked up among the
	 * activity's fragments.
	 */
	private ClickBabyListener mListener;

	private final ArrayList<BabyInformation> mBabies = new ArrayList<BabyInformation>();
	/**
	 * -1 means nothing is picked. The value is not saved, so it is -1 again after recreation.
	 */
	private int mSelectedIndex = -1;
	private BabyAdapter mAdapter;

	/**
	 * The ids go into the arguments and survive recreation; the listener does not.
	 */
	public static SimpleBabyGridFragment newInstance(ArrayList<Integer> babyIds, ClickBabyListener listener) {
		Bundle args = new Bundle();
		args.putIntegerArrayList(ARG_KEY_BABIES, babyIds);
		SimpleBabyGridFragment fragment = new SimpleBabyGridFragment();
		fragment.setArguments(args);
		fragment.mListener = listener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ids of children no longer known are left out.
		ArrayList<Integer> babyIds = getArguments().getIntegerArrayList(ARG_KEY_BABIES);
		// A missing id list gives an empty grid.
		if (babyIds != null) {
			for (int babyId : babyIds) {
				BabyInformation baby = BabyData.getInstance().getBabyById(babyId);
				if (baby != null) {
					mBabies.add(baby);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simple_babygrid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		mAdapter = new BabyAdapter();
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid is redrawn before the listener runs, so the new pick shows even if the
				// listener leaves the screen.
				mSelectedIndex = position;
				mAdapter.notifyDataSetChanged();
				ClickBabyListener listener = getListener();
				if (listener != null) {
					listener.onClickBaby(mBabies.get(position));
				}
			}
		});
	}

	/**
	 * The listener is found lazily: the first fragment of the activity that implements
	 * ClickBabyListener is taken and cached. This returns null when there is no activity or no
	 * such fragment, and the click is then only shown, not reported.
	 */
	private ClickBabyListener getListener() {
		if (mListener == null && getActivity() != null) {
			for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
				if (fragment instanceof ClickBabyListener) {
					mListener = (ClickBabyListener) fragment;
					break;
				}
			}
		}
		return mListener;
	}

	private class BabyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBabies.size();
		}

		@Override
		public BabyInformation getItem(int position) {
			return mBabies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; it matches the same child only while mBabies is
			// unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused views already have their badges hidden, so hiding is done only when a view is
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.babylist_item, parent, false);
				// Only photo and name are shown here.
				convertView.findViewById(R.id.badgeView).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.homeView).setVisibility(View.INVISIBLE);
			}
			BabyInformation baby = getItem(position);

			int defaultId = (baby.isGirl()) ? R.drawable.girl : R.drawable.boy;
			String photo = "";
			// A relative photo path is joined to the SSL domain, e.g. "a/b.jpg" becomes domain +
			// "/a/b.jpg". With no photo the empty address is passed and the boy or girl drawable
			// is given as the default.
			if (baby._photo != null && !baby._photo.isEmpty()) {
				photo = String.format("%s/%s", Network.getInstance().getDomainSSL(), baby._photo);
			}
			WebImageView image = (WebImageView) convertView.findViewById(R.id.image);
			image.setImageURL(photo, defaultId, defaultId);
			((TextView) convertView.findViewById(R.id.title)).setText(baby._name);

			// This is set on every bind, because a recycled view still carries the state of its
			// last child.
			convertView.setActivated(position == mSelectedIndex);
			return convertView;
		}
	}
}
