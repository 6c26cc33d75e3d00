/*
 * Shows a charge (billing) event read-only: its name, the list of charge lines with their count
 * and total, detail text, one attached file, one photo and the charge period. `onViewCreated`
 * attaches or reuses a `MultiFileSelector` and a `SingleImageSelector` child fragment and binds
 * the views. It then forces `mEventEditable` to false and calls `resetUI`, which fills everything
 * from `mEventInfo._event`. `ChargeAdapter` renders `mCharges` plus an optional discount row.
 * `setListViewHeight` shrinks the list to its content and is called both from `resetUI` and from a
 * layout listener. `formatMoneyString` turns amounts into fixed two-decimal text.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiFileSelector;
import com.velvivex.itofoolibrary.common.SingleImageSelector;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeFragment extends EventBaseFragment implements AdapterView.OnItemClickListener {
	protected EditText mDetail;
	protected TextView tv_name;
	protected TextView tv_charge_item;
	protected TextView tv_total_amount;
	protected TextView charge_total;
	protected TextView baby_count;
	protected TextView tv_baby_count;
	protected TextView tv_charge_total;
	protected TextView tv_charge_period;
	protected TextView tv_charge_status;
	protected ListView listView;
	protected LinearLayout ll_charge_export;
	protected LinearLayout ll_total_item;

	protected LinearLayout ll_charge_total;
	protected LinearLayout ll_charge_period;
	protected LinearLayout ll_charge_status;
	protected Button btn_export_pdf;
	MultiFileSelector mMultiFileSelector;
	LinearLayout ll_multi_selector;
	protected SingleImageSelector mSingleImageSelector;
	protected ChargeAdapter adapter;
	/**
	 * Starts empty so the adapter can report a count before `resetUI` loads the event's charges.
	 */
	protected JSONArray mCharges = new JSONArray();
	/**
	 * When non-null, the adapter shows one extra discount row after all charge rows.
	 */
	protected JSONObject mDiscount;
	/**
	 * Formats the two period end points as year-month-day.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Holds the total computed by the last `resetUI`.
	 */
	protected double sum;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.event_charge, null);
		return view;		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
				
		mCharges = new JSONArray();
		FragmentManager fm = getChildFragmentManager();
		ll_multi_selector = view.findViewById(R.id.ll_multi_selector);
		mMultiFileSelector = (MultiFileSelector) fm.findFragmentByTag("MultiFileSelector");
		if (mMultiFileSelector == null) {
			mMultiFileSelector = MultiFileSelector.newInstance();
			mMultiFileSelector.setMaxNumberOfImage(3);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.multi_image_selector, mMultiFileSelector, "MultiFileSelector");
			transaction.commit();
			fm.executePendingTransactions();
		}

		
		mSingleImageSelector = (SingleImageSelector) fm.findFragmentByTag("SingleImageSelector");
		if (mSingleImageSelector == null) {
			mSingleImageSelector = new SingleImageSelector();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.single_image_selector, mSingleImageSelector, "SingleImageSelector");		
			transaction.commit();
			fm.executePendingTransactions();
		}
		mDetail = (EditText) view.findViewById(R.id.detail);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_name.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_charge_item = (TextView) view.findViewById(R.id.tv_charge_item);
		tv_total_amount = (TextView) view.findViewById(R.id.tv_total_amount);
		baby_count = (TextView) view.findViewById(R.id.baby_count);
		tv_baby_count = (TextView) view.findViewById(R.id.tv_baby_count);
		charge_total = (TextView) view.findViewById(R.id.charge_total);
		tv_charge_total = (TextView) view.findViewById(R.id.tv_charge_total);
		ll_charge_period = (LinearLayout) view.findViewById(R.id.ll_charge_period);
		tv_charge_period = (TextView) view.findViewById(R.id.tv_charge_period);
		ll_charge_status = (LinearLayout) view.findViewById(R.id.ll_charge_status);
		tv_charge_status = (TextView) view.findViewById(R.id.tv_charge_status);
		ll_total_item = (LinearLayout) view.findViewById(R.id.ll_total_item);
		ll_charge_total = (LinearLayout) view.findViewById(R.id.ll_charge_total);
		ll_charge_export = (LinearLayout) view.findViewById(R.id.ll_guardian_export);
		btn_export_pdf = (Button) view.findViewById(R.id.export_pdf);
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new ChargeAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Resizes the list only when the new size is positive and both width and height differ
		// from the previous layout.
		ll_total_item.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				int width = right - left;
				int height = bottom - top;
				if (width > 0 && height > 0) {
					if (width != oldRight - oldLeft && height != oldBottom - oldTop) {
						setListViewHeight(width, height);
					}
				}
			}
		});
		// This screen is always read-only, whatever the event's own editability.
		mEventEditable = false;
		resetUI();
		mMultiFileSelector.setEditable(false);
		mSingleImageSelector.setEditable(mEventEditable);
		applyEditTextReadOnly(mDetail, mBabyId);
		TextUtility.applyTextSizeSetting(mDetail);
	}
	
	public static double getChargesSumByEvent(JSONObject jEvent) {
		return getChargesSumByArray(Network.parseJSONArrayValue(jEvent, "charges"));
	}

	/**
	 * Adds up each element's "money". Example: [{money:10},{money:-2.5}] gives 7.5. Every element
	 * must be an object, and a missing or non-numeric "money" gives `optDouble`'s NaN, which makes
	 * the sum NaN. A null array gives 0.
	 */
	public static double getChargesSumByArray(JSONArray charges) {
		double sum = 0;
		if (charges != null) {
			for (int i = 0; i < charges.length(); i++) {
				sum += charges.optJSONObject(i).optDouble("money");
			}
		}
		return sum;
	}
	
	/**
	 * Does nothing when there is no event JSON, so the views keep their previous contents.
	 */
	protected void resetUI() {
		if (mEventInfo != null && mEventInfo._event != null) {
			String name = Network.parseStringValue(mEventInfo._event, "name", null);
			tv_name.setText(name);
			JSONArray charges = Network.parseJSONArrayValue(mEventInfo._event, "charges");
			// A missing "charges" is treated as an empty list, so the count shows 0 and the total
			// 0.00.
			if (charges == null) {
				charges = new JSONArray();
			}			
			mCharges = charges;		
			adapter.notifyDataSetChanged();
			// The list height is recomputed after each data change, because the row count may have
			// changed.
			setListViewHeight(ll_total_item.getWidth(), ll_total_item.getHeight());
			tv_charge_item.setText(String.format(getString(R.string.event_charge_item), charges.length()));	
			double chages_sum = sum = getChargesSumByArray(charges);
			tv_total_amount.setText(formatMoneyString(chages_sum));
			String detail = Network.parseStringValue(mEventInfo._event, "content", null);
			mDetail.setText(detail);
			JSONArray files = Network.parseJSONArrayValue(mEventInfo._event, "file");
			JSONArray filenames = Network.parseJSONArrayValue(mEventInfo._event, "filename");
			// Only the first file and its filename are shown, and both arrays must be non-empty;
			// otherwise the file area is hidden.
			if (files != null && files.length() > 0 && filenames != null && filenames.length() > 0) {
				String file = files.optString(0);
				String filename = filenames.optString(0);
				mMultiFileSelector.setFileUrls(file, filename);
				ll_multi_selector.setVisibility(View.VISIBLE);
			} else {
				ll_multi_selector.setVisibility(View.GONE);
			}
			JSONArray photos = Network.parseJSONArrayValue(mEventInfo._event, "photo");
			if (photos != null && photos.length() > 0) {
				String photo = photos.optString(0);
				mSingleImageSelector.setImageUrl(photo);
			} else {
				mSingleImageSelector.setImageUrl(null);
			}
			JSONObject jTime1 = Network.parseJSONObjectValue(mEventInfo._event, "time1");
			JSONObject jTime2 = Network.parseJSONObjectValue(mEventInfo._event, "time2");
			// The period needs both "time1" and "time2"; if either is missing the hint text is
			// shown instead.
			if (jTime1 == null || jTime2 == null) {
				tv_charge_period.setText(R.string.event_charge_period_hint);
			} else {
				String from = dateFormat.format(BabyEvent.parseDateTimeValue(jTime1).getTime());
				String to = dateFormat.format(BabyEvent.parseDateTimeValue(jTime2).getTime());
				tv_charge_period.setText(from + "~" + to);
			}
		}
	}

	/**
	 * First gives the list weight 1 so that it fills the space left over. With no rows the weight
	 * drops to 0 and the list collapses. Otherwise the content height is estimated as the first
	 * row's height times the count plus the dividers between rows, e.g. 3 rows of 40px with a 1px
	 * divider give 122. If that is less than the list's current height, the list is fixed to it.
	 */
	private void setListViewHeight(int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		listView.setLayoutParams(params);
		ll_total_item.measure(width, height);
		int count = adapter.getCount();
		if (count == 0) {
			params.weight = 0;
		} else {
			View itemView = listView.getChildAt(0);
			if (itemView == null) {
				// When no row is laid out yet, a row is built and measured off-screen to get a row
				// height.
				itemView = adapter.getView(0, null, null);
				itemView.measure(listView.getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED);
			}
			int totalHeight = itemView.getMeasuredHeight() * count + listView.getDividerHeight() * (count - 1);
			if (totalHeight < listView.getHeight()) {
				params.height = totalHeight;
				params.weight = 0;
			}
		}
		listView.setLayoutParams(params);
		ll_total_item.measure(width, height);
	}
	
	private class ChargeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Count includes the discount row when `mDiscount` is set.
			return mCharges.length() + (mDiscount == null ? 0 : 1);
		}

		@Override
		public Object getItem(int position) {
			// For the discount row's position this returns null, because that index lies past the
			// end of the array.
			return mCharges.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_charge, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The background is reset on every bind, because rows are recycled.
			convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			if (position < mCharges.length()) {
				JSONObject jCharge = mCharges.optJSONObject(position);
				String detail = jCharge.optString("detail");
				double money = jCharge.optDouble("money");
				holder.tv_name.setText(detail);
				holder.tv_money.setText(formatMoneyString(money));
				// Positive amounts are shown in black, and zero or negative ones in red.
				if (money > 0) {
					holder.tv_money.setTextColor(getResources().getColor(R.color.black));
				} else {
					holder.tv_money.setTextColor(getResources().getColor(R.color.red));
				}
			} else if (mDiscount != null) {
				holder.tv_name.setText(R.string.event_charge_discount);
				double amount = Network.parseDoubleValue(mDiscount, "amount", 0);
				holder.tv_money.setText(formatMoneyString(amount));
				if (amount > 0) {
					holder.tv_money.setTextColor(getResources().getColor(R.color.black));
				} else {
					holder.tv_money.setTextColor(getResources().getColor(R.color.red));
				}
			}
			return convertView;
		}
		
		private final class ViewHolder {
			TextView tv_name;
			TextView tv_money;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on the discount row are ignored, and charges with an empty "detail" open no dialog.
		if (position < mCharges.length()) {
			JSONObject jCharge = mCharges.optJSONObject(position);
			String detail = jCharge.optString("detail");
			if (!TextUtils.isEmpty(detail)) {
				showChargeNameAlert(detail);
			}
		}
	}

	protected void showChargeNameAlert(String detail) {
		String title = detail;
		// The detail text becomes the dialog title, with no message.
		ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(title, null);
		dialog.show(requireFragmentManager(), "charge_item_alert");
	}

	public static String formatMoneyString(double money) {
		boolean negative = (money < 0);
		// Rounds the absolute value to whole cents before splitting it into units and cents.
		// Example: -3.456 gives 346 cents, then 3 and 46, then "-3.46". The int holds amounts up
		// to about 21474836.47.
		int centValue = (int) Math.round(Math.abs(money) * 100);
		int yuan = centValue / 100;
		int cent = centValue % 100;
		String result = String.valueOf(yuan) + ".";
		result = result + String.format("%02d", cent);
		// The sign comes from the unrounded value, so -0.004 gives "-0.00".
		if (negative) {
			result = "-" + result;
		}
		return result;
	}
	
}
