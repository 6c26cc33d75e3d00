/*
 * Lets the user pick a child to share a topic and its images with. newInstance packs the topic and
 * image lists into the arguments, and onCreate reads them into fields. onViewCreated places a
 * BabyGridFragment in the baby_list container. When a child is clicked, a plain-text topic is
 * started for that child. The child id, the returned topic id and the image lists are then handed
 * back as the host activity's result before it finishes.
 */
package com.velvivex.guardiancare.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.Mime;

import java.util.ArrayList;

public class SelectBabyForShare extends ZFragment implements BabyGridFragment.OnClickBabyListener {

	/**
	 * Argument keys; the two image keys are also written into the result bundle.
	 */
	private static final String ARG_KEY_TOPIC = "topic";
	private static final String ARG_KEY_IMAGES = "images";
	private static final String ARG_KEY_IMAGEURLS = "imageurls";

	String mTopic;
	ArrayList<String> mImages;
	ArrayList<String> mImageUrls;

	/**
	 * Null image lists are not stored, so onCreate reads them back as null; the topic is always
	 * stored, and the given fragment becomes the target with request code 0.
	 */
	public static SelectBabyForShare newInstance(String topic, ArrayList<String> images,
			ArrayList<String> imageUrls, OnlineFragment onlineFragment) {

		Bundle bundle = new Bundle();
		bundle.putString(ARG_KEY_TOPIC, topic);
		if (images != null) {
			bundle.putStringArrayList(ARG_KEY_IMAGES, images);
		}
		if (imageUrls != null) {
			bundle.putStringArrayList(ARG_KEY_IMAGEURLS, imageUrls);
		}
		SelectBabyForShare newItem = new SelectBabyForShare();
		newItem.setArguments(bundle);
		newItem.setTargetFragment(onlineFragment, 0);
		return newItem;
	}

	public SelectBabyForShare() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// Without arguments all three fields stay null.
		if (bundle != null) {

			mTopic = bundle.getString(ARG_KEY_TOPIC);
			mImages = bundle.getStringArrayList(ARG_KEY_IMAGES);
			mImageUrls = bundle.getStringArrayList(ARG_KEY_IMAGEURLS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.select_baby, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.share_select_child);

		// 扶養児童一覧を取得
		BabyGridFragment babyFragment = BabyGridFragment.newInstance();

		// グリッドの表示
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Uses the child fragment manager, so the grid belongs to this fragment.
		transaction.replace(R.id.baby_list, babyFragment);
		transaction.commit();
	}

	/**
	 * Adding or picking up a child does nothing on this screen.
	 */
	@Override
	public void onClickAddBaby() {

	}

	@Override
	public void onClickBabyPickup(BabyInformation baby) {

	}

	@Override
	public void onClickBaby(BabyInformation baby) {

		int babyId = baby._babyid;

		// A null or empty topic falls back to the default title, which is kept only in mTopic and
		// not written to the bundle.
		if (TextUtils.isEmpty(mTopic)) {
			mTopic = getString(R.string.share_diary_to_interlocution_default_title);
		}

		int topicId = Interlocution.getInstance().startTopics(babyId, "", Mime.MIME_PLAN_TEXT.getMimeType(),
				mTopic);

		// The arguments bundle is extended in place, so the result also carries the original topic
		// key.
		Bundle bundle = getArguments();
		bundle.putInt("selected_baby_id", babyId);
		bundle.putInt("topic_id", topicId);
		bundle.putStringArrayList(ARG_KEY_IMAGES, mImages);
		bundle.putStringArrayList(ARG_KEY_IMAGEURLS, mImageUrls);
		// The bundle goes under the extra key args, and finishing the activity delivers it to the
		// launcher.
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("args", bundle));

		getActivity().finish();
	}
}
