/*
 * Shows one charge event in detail and lets the user resubmit it: the baby id, a copy of the event
 * and a status index (0, 1 or 2) come from the arguments, and onViewCreated fills in the summed
 * amount, status text, pay date, note and proof image from the event JSON. Status 2 makes the
 * screen read-only. Otherwise the send button asks for confirmation, then sendCharge writes the
 * edited fields back into the event JSON and submits it through BabyEvent. On success it hands the
 * updated event to the ChargeFragment found under its class-name tag and pops itself; on failure
 * it shows an alert.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SingleImageSelector;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeDetailFragment extends ZFragment {

	private static final String ARG_KEY_BABYID = "babyid";
	private static final String ARG_KEY_EVENTINFO = "charge";
	private static final String ARG_KEY_STATUS = "status";
	
	private int mBabyId;
	private EventInformation mEventInfo;
	private int mStatus;
	/**
	 * Child fragment that holds the proof image; it is found again by its tag when the view is
	 * recreated, so it is only created once.
	 */
	protected SingleImageSelector mSingleImageSelector;
	
	private TextView tv_charge_amount;
	private TextView tv_status_info;
	private ChoiceDateView choiceDateView;
	private EditText mEditText;
	
	public static ChargeDetailFragment newInstance(int babyId, EventInformation evt, int status) {
		ChargeDetailFragment fragment = new ChargeDetailFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyId);
		// The copy stored here is what sendCharge edits and, on success, passes back to
		// ChargeFragment through onEventUpdate.
		args.putParcelable(ARG_KEY_EVENTINFO, (EventInformation) evt.clone()); // Clone to prevent
																			 // changes from affecting the event
		args.putInt(ARG_KEY_STATUS, status);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.charge_detail, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.event_charge_detail_title);
		super.setRightTextButton(R.string.send, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChargeDetailFragment.this.onClickSend();
			}
		});

		mBabyId = getArguments().getInt(ARG_KEY_BABYID);
		mEventInfo = getArguments().getParcelable(ARG_KEY_EVENTINFO);
		mStatus = getArguments().getInt(ARG_KEY_STATUS);
		
		FragmentManager fm = getChildFragmentManager();
		// The selector is looked up by tag before adding a new one, so a second selector is not
		// stacked on recreation; executePendingTransactions attaches it at once, because
		// setImageUrl and setEditable are called on it further down in this method.
		mSingleImageSelector = (SingleImageSelector) getChildFragmentManager().findFragmentByTag("SingleImageSelector");
		if (mSingleImageSelector == null) {
			mSingleImageSelector = new SingleImageSelector();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.single_image_selector, mSingleImageSelector, "SingleImageSelector");
			ft.commit();
			fm.executePendingTransactions();
		}

		// Sum the amount to show
		tv_charge_amount = (TextView)view.findViewById(R.id.tv_charge_amount);
		// The total is the sum of every "money" in the "charges" array: for example
		// [{money:120},{money:30.5}] shows 150.5, and a missing array leaves the sum at 0.
		JSONArray chargeitems = Network.parseJSONArrayValue(mEventInfo._event, "charges");
		
		double sum = 0;
		for (int i = 0; chargeitems != null && i < chargeitems.length(); i ++) {
			JSONObject jsonObject = chargeitems.optJSONObject(i);
			sum += jsonObject.optDouble("money");
		}
		
		tv_charge_amount.setText(ChargeFragment.formatMoneyString(sum));
		
		// Status
		tv_status_info = (TextView)view.findViewById(R.id.tv_status_info);
		// Status 0 clears the info line; a value other than 0, 1 or 2 leaves the text the layout
		// already had.
		if (mStatus == 0) {
			tv_status_info.setText(null);
		} else if (mStatus == 1) {
			tv_status_info.setText(R.string.event_charge_status_unconfirmed_info);
		} else if (mStatus == 2) {
			tv_status_info.setText(R.string.event_charge_status_confirmed_info);
		}

		// Pay at
		GregorianCalendar paytime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEventInfo._event, "paytime"));
		// An event with no stored pay time starts the picker on the current date.
		if (paytime == null) paytime = new GregorianCalendar();
		choiceDateView = view.findViewById(R.id.choiceDateView);
		// The latest selectable date is today. The listener does nothing because the chosen date
		// is read from choiceDateView.getCalendar() only when sending.
		choiceDateView.initDateView(getActivity())
					.setDate(paytime)
					.setMinDate(null)
					.setMaxDate(BabyEvent.getIntDate(new GregorianCalendar(), false))
					.setListener(new ChoiceDateView.OnDatePickerListener() {
						@Override
						public void onDateChanged(int year, int month, int day) {
							// Nothing to do
						}
					});

		// Remarks about this event
		mEditText = (EditText) view.findViewById(R.id.detail);
		mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, 0));

		String s = Network.parseStringValue(mEventInfo._event, "note", null);
		mEditText.setText(s);
		
		// Apply Text Size for mEditText
		TextUtility.applyTextSizeSetting(mEditText);
		
		// Proof image
		JSONArray array = Network.parseJSONArrayValue(mEventInfo._event, "voucherphoto");
		if (array != null) {
			// Only the first voucher photo URL is shown.
			String url = array.optString(0);
			mSingleImageSelector.setImageUrl(url);
		}
		// A local attachment is passed to the selector after the remote URL, and again only the
		// first entry is used.
		ArrayList<String> attachments = mEventInfo.getAttachments();
		if (attachments != null && !attachments.isEmpty()) {
			String localPath = attachments.get(0);
			mSingleImageSelector.setImageLocalPath(localPath);
		}
		
		/****************************************************
		 * Editable only when status is unsent or unconfirmed
		 ****************************************************/
		boolean editable = (mStatus != 2);
		
		// Hiding the date button, locking the selector and disabling send together make status 2
		// (confirmed) read-only; statuses 0 and 1 stay editable.
		choiceDateView.getImageButton().setVisibility(editable ? View.VISIBLE : View.GONE);
		mSingleImageSelector.setEditable(editable);
		enableRightTextButton(editable);
		
		if (!editable) { // Readonly
			// Removing focus and the key listener stops editing of the note, while double-tap
			// still enlarges the text.
			mEditText.setFocusable(false);
			mEditText.setKeyListener(null);
			TextUtility.textDoubleTapShowLargeFont(mEditText, 0);
		}
	}

	private void onClickSend() {
		// Sending is confirmed first; cancelling does nothing, and only the positive button
		// reaches sendCharge.
		ZDialogFragment.ZAlertOkCancelFragment alertCancelDialog = ZDialogFragment.ZAlertOkCancelFragment
				.newInstance(R.string.app_name,
						R.string.event_charge_send_tips,
						new ZDialogFragment.OnDialogButtonClickListener() {

							@Override
							public void doPositiveClick() {
								sendCharge();
							}

							@Override
							public void doNegativeClick() {
							}
						});
		alertCancelDialog.show(getFragmentManager(), "charge_send_tips");
	}

	private void sendCharge() {
		// The network check comes before the send button is disabled, so an offline attempt leaves
		// the button usable.
		if (!Network.isNetworkConnected()) {
			showAlert(getString(R.string.event_send_fail_tips));
			return;
		}

		// The button stays disabled while the request is out and is re-enabled in the result
		// callback whether or not the send succeeded.
		enableRightTextButton(false);

		try {
			// Any submission moves the event to state index 1 (unconfirmed), whether it was 0 or 1
			// before.
			mEventInfo._event.put("state", getString(R.string.event_charge_notify_state_unconfirmed));
			mEventInfo._event.put("stateindex", 1);
			mEventInfo._event.put("paytime", BabyEvent.createJSONObject(choiceDateView.getCalendar()));
			mEventInfo._event.put("note", mEditText.getText().toString());
			// A cleared image removes "voucherphoto" from the JSON, so the old URL is not sent
			// again.
			if (!mSingleImageSelector.isImageUrlEmpty()) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(mSingleImageSelector.getImageUrl());
				mEventInfo._event.put("voucherphoto", new JSONArray(list));
			} else {
				mEventInfo._event.remove("voucherphoto");
			}
			// Attachments are replaced only when the selector has a local path; otherwise the
			// event keeps the attachments it had.
			if (!mSingleImageSelector.isImageLocalPathEmpty()) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(mSingleImageSelector.getImageLocalPath());
				mEventInfo.setAttachments(list);
			}		

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "tag_send_charge_progress", false);

		// The submitted object is the edited copy, which on success also becomes the list screen's
		// event.
		BabyEvent.sInstance.submitEditEvent(mBabyId, mEventInfo, new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long requestId, String message, JSONObject jsonReply,
					final int error) {

				// All UI work in the callback goes through runOnResume instead of running directly
				// inside onOpResult.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						enableRightTextButton(true);
						ZDialogFragment.ZProgressDialogFragment.hideProgress(
								getFragmentManager(),
								"tag_send_charge_progress");

						if (error == 0) { // 成功
							// The list screen is found by the tag equal to ChargeFragment's class
							// name; if it is absent, the update is skipped and this screen still
							// closes.
							ChargeFragment fragment = (ChargeFragment) getFragmentManager()
									.findFragmentByTag(ChargeFragment.class.getName());
							if (fragment != null) {
								fragment.onEventUpdate(mEventInfo);
							}
							popSelfFragment();
						} else {
							// Error code -6 gets its own message; every other non-zero code gets
							// the general send-failure message.
							if (error == -6) { // 系统忙，请稍后再试。
								showAlert(getString(R.string.send_failure_system_busy));
							} else { // 发送失败
								showAlert(getString(R.string.event_send_fail_tips));
							}
						}
					}
				});
			}
		});

	}

	/**
	 * Plain one-message alert whose buttons only dismiss it; it is used for the offline check and
	 * for failed sends.
	 */
	private void showAlert(String message) {
		ZDialogFragment.ZAlertDialogFragment alertDialog = ZDialogFragment.ZAlertDialogFragment
				.newInstance(message, new ZDialogFragment.OnDialogButtonClickListener() {

					@Override
					public void doPositiveClick() {
					}

					@Override
					public void doNegativeClick() {
					}
				});
		alertDialog.show(getFragmentManager(), "charge_send_alert");
	}
}
