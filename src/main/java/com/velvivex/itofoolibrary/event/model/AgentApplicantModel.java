/*
 * A two-row list fragment for editing two text values: row 0 pairs the agentid title with
 * agentName, and row 1 pairs the applicantid title with applicantTitle. While mEditable is true,
 * tapping a row opens a text-edit dialog prefilled with that row's value. On confirm, the trimmed
 * text is written back to the field of the row remembered in currentClickIndex, and the list is
 * redrawn. Callers set values with setAgentApplicant and then call flush. The adapter is created
 * only in onViewCreated, so flush must not run before that.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;

public class AgentApplicantModel extends BaseFragment implements android.widget.AdapterView.OnItemClickListener {


	public interface IStartEndTimeCallback {
		void onStartEndTimeChanged();
	}

	ListView listView;
	AgentApplicantAdapter adapter;
	/**
	 * Passed to TextView.setText(int), so this and applicantid must be string resource ids.
	 */
	private int agentid = R.string.event_askleave_agent_name;
	public int applicantid = R.string.event_askleave_applicant_title;
	public String agentName;
	public String applicantTitle;
	/**
	 * When false, rows are painted white and row taps are ignored.
	 */
	public boolean mEditable = true;

	public AgentApplicantModel() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	/**
	 * Replaces the row titles; rows show them only on their next getView, for example after flush.
	 */
	public void setAgentApplicantId(int inputagentid, int inputapplicantid){
		agentid = inputagentid;
		applicantid = inputapplicantid;
	}
	
	/**
	 * Only stores the values; the list shows them after flush or after a dialog confirm.
	 */
	public void setAgentApplicant(String thisAgent, String thisApplicant){
		agentName = thisAgent;
		applicantTitle = thisApplicant;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_model_startendtimelist, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View divider_top = view.findViewById(R.id.divider_top);
		// The top divider in the shared layout is hidden for this list.
		divider_top.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.selectTimeList);
		listView.setOnItemClickListener(this);
		adapter = new AgentApplicantAdapter();
		listView.setAdapter(adapter);
	}

	public void flush() {
		adapter.notifyDataSetChanged();
	}

	private class AgentApplicantAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list always has exactly two rows, addressed only by position, so getItem and
			// getItemId return placeholders.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		final class ViewHolder {
			TextView title;
			TextView detail;
			ImageView arrow;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row is inflated and its children looked up once, then cached in the tag;
			// recycled rows reuse the holder.
			if (convertView == null) {
				convertView = getActionBarBaseActivity().getLayoutInflater().inflate(
						R.layout.listitem_singleline_small, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The white background is set only in read-only mode; editable rows keep the layout's
			// background.
			if(mEditable == false)
				convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			switch (position) {
			case 0:
				holder.title.setText(agentid);
				holder.title.setTextColor(getResources()
						.getColor(R.color.listitem_title));
				holder.detail.setText(agentName);
				holder.arrow.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.title.setText(applicantid);
				holder.title.setTextColor(getResources()
						.getColor(R.color.listitem_title));
				holder.detail.setText(applicantTitle);
				holder.arrow.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			return convertView;
		}

	}

	int currentClickIndex = -1;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mEditable == false)
			return;
		
		// The dialog callback gets no position, so the tapped row is remembered here for
		// doPositiveClick.
		currentClickIndex = position;
		switch (position) {
		case 0:
			showTextDialog(agentid, agentName);
			break;
		case 1:
			showTextDialog(applicantid, applicantTitle);
			break;
		default:
			break;
		}
	}

	public void showTextDialog(int titleResId, String text) {
		ZDialogFragment.ZEditTextDialogFragment fragment = ZDialogFragment.ZEditTextDialogFragment
				.newInstance(titleResId, text);
		fragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {

			@Override
			public void doPositiveClick(String text) {
				// The text is trimmed before storing, so "  abc " is saved as "abc".
				text = text.trim();
				switch (currentClickIndex) {
				case 0:
					agentName = text;
					break;
				case 1:
					applicantTitle = text;
					break;
				default:
					break;
				}
				// Both rows are redrawn so the edited detail appears at once.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void doNegativeClick() {

			}
		});
		fragment.show(getFragmentManager(), "Unit_TextDialog");
	}

	/**
	 * Only the flag changes; backgrounds update on the next getView, and taps are checked at click
	 * time.
	 */
	public void setEditable(boolean editable) {
		mEditable = editable;
	}

}
