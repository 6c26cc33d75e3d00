/*
 * Shows and edits a needs event: a list of checked items, each with an amount, plus a header and
 * footer that manage whether a guardian reply is requested and whether one was sent. Data flows
 * parse, then initWidget, then flush on a UIAggregateNeed, and writeTo serialises it back into the
 * event JSON. resetUI rebuilds the aggregate from mEventInfo in that order, and does it again
 * after a successful send-reply submission. The reply state shared between steps lives in the
 * Unit_IfNeedReply fields, and the checked amounts live in MultiCheckedWithAmountElseListView.
 */
package com.velvivex.guardiancare.event;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeedsFragment extends AENEventFragment
{
	private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";
	private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";

	/**
	 * Package-wide default for the needreply flag of a new event, read only when parse receives no
	 * event information.
	 */
	static boolean sLastIfNeedReply = true;
	
	public class UIAggregateNeed extends AENEventFragment.UIAggregate
	{
		/**
		 * Holds the reply request state for one aggregate. parse must run before flush, and
		 * initWidget must run before flush, because flush reads the parsed flags and writes to the
		 * widgets.
		 */
		private class Unit_IfNeedReply
		{
            LinearLayout layoutNeedReplyNotice;
            Button btnSendReply;
            LinearLayout layoutReplyRead;
            TextView tvReplyRead;
		
			/**
			 * True when no event information was parsed, meaning a new event; flush then hides
			 * both reply areas.
			 */
			boolean bInit;
		
			boolean bNeedReply;
			String strReplyRelation;
			
			View headerView;
			View footerView;

			public Unit_IfNeedReply() 
			{
			}
			
			public void parse(EventInformation info)
			{
				// A null info means a new event, so the flag comes from the static default rather
				// than from stored JSON.
				if ( info == null )
				{
					bInit = true;
					bNeedReply = sLastIfNeedReply;
				}
				else
				{
					// The needreply flag is read only when the key is present, so an event saved
					// without it counts as not needing a reply.
					bInit = false;
					bNeedReply = false;
					if ( info._event != null && info._event.has("needreply") )
						bNeedReply = Network.parseBooleanExValue(info._event, "needreply", false);

		        	strReplyRelation = Network.parseStringValue(info._event, "replyrelation", null);
				}
			}
			
			public void initWidget(View headerView, View footerView)
		    {
				this.headerView = headerView;
				this.footerView = footerView;
		        
		        layoutNeedReplyNotice = (LinearLayout) headerView.findViewById(R.id.layoutNeedReplyNotice);
		        btnSendReply = (Button) headerView.findViewById(R.id.sendReply);

		        layoutReplyRead = (LinearLayout) footerView.findViewById(R.id.layoutReplyRead);
		        tvReplyRead = (TextView) footerView.findViewById(R.id.replyRead);
		        
		        // The click goes through ViewOneClickHelper, and the helper itself is handed to
		        // onClickSendReply so that each failure path can re-enable the button.
		        btnSendReply.setOnClickListener(new ViewOneClickHelper(btnSendReply)
				{
		        	@Override
					public void onClick(View v)
		    		{
		        		onClickSendReply(this);
		    		}
				}.getOneClickListener());
		    }
			
			public void flush()
			{
				if ( bInit )
				{
					layoutNeedReplyNotice.setVisibility(View.GONE);
					layoutReplyRead.setVisibility(View.GONE);
				}
				else
				{
					// a stored reply relation means the reply has already been sent
					boolean bAlreadyReply = !TextUtils.isEmpty(strReplyRelation);
					
					if ( bNeedReply )
					{
						layoutNeedReplyNotice.setVisibility(View.VISIBLE);
						// Once a relation is stored, the send button is hidden and the footer
						// shows who replied, so the reply cannot be sent again from this view.
						btnSendReply.setVisibility(bAlreadyReply?View.GONE:View.VISIBLE);
						
						layoutReplyRead.setVisibility(bAlreadyReply?View.VISIBLE:View.GONE);
						if ( bAlreadyReply )
							tvReplyRead.setText(formatRead());
					}
					else
					{
						layoutNeedReplyNotice.setVisibility(View.GONE);
						layoutReplyRead.setVisibility(View.GONE);
					}
					
				}
			}
		
			private String formatRead()
			{
				// Fills the guardian reply string with the baby name and the display form of the
				// stored relation, as produced by BabyUtility.getGuardianRelation.
				return String.format(
						getString(R.string.event_need_replyinfo_guardian), 
						getBabyNameNotNull(),
						BabyUtility.getGuardianRelation(getActionBarBaseActivity(), strReplyRelation));
			}
			
			
		}
		
		public Unit_IfNeedReply unitIfNeedReply = new Unit_IfNeedReply();
		
		public UIAggregateNeed()
		{
			super();
			// Swaps in the amount-aware list unit, and writeTo later casts unitListView back to
			// this type.
			unitListView = new MultiCheckedWithAmountElseListView();
		}
		
		@Override
		public void parse(EventInformation info)
		{
			super.parse(info);
			unitIfNeedReply.parse(info);
		}
		
		@Override
		public void initWidget(View rootView)
		{
			super.initWidget(rootView);

	        LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
	        // The header and footer are inflated with no parent because the ListView takes
	        // ownership of them through addHeaderView and addFooterView.
	        View headerView = inflater.inflate(R.layout.event_needs_layout_top, null);
	        View footerView = inflater.inflate(R.layout.event_needs_layout_bottom, null);
	        
			unitIfNeedReply.initWidget(headerView, footerView);
			
			unitListView.listView.addHeaderView(headerView);
			unitListView.listView.addFooterView(footerView);
		}
		
		/**
		 * Detaches the header and footer this aggregate added, so that the next aggregate created
		 * by resetUI does not stack its own on top of them.
		 */
		public void removeHeaderAndFooterBeforeResetUI()
		{
			unitListView.listView.removeHeaderView(unitIfNeedReply.headerView);
			unitListView.listView.removeFooterView(unitIfNeedReply.footerView);
		}
		
		@Override
		public void flush()
		{
			super.flush();
			unitIfNeedReply.flush();
		}

		@Override
		public void updateRelationShip()
		{
			super.updateRelationShip();
		}
		
		@Override
		public void writeTo(EventInformation info)
		{
			super.writeTo(info);
			
			try
			{
				// The content key is cleared first, so a stale value is not left behind if
				// building the array throws before the new one is put.
				info._event.put("content", null);
				
				MultiCheckedWithAmountElseListView unit = (MultiCheckedWithAmountElseListView) unitListView;

	        	JSONArray arrUserChoiceValues = new JSONArray();
	        	for ( String str : unitListView.arrSub )
	        	{
	        		arrUserChoiceValues.put(str);
	        	}
	        	info._event.put("content", arrUserChoiceValues);

				JSONArray arrAmount = new JSONArray();
				// Writes the amounts held in arrAmount index by index, so they stay aligned with
				// the content array only as far as both lists match.
				for ( double dd : unit.arrAmount )
				{
					arrAmount.put(dd);
				}
				info._event.put("amount", arrAmount);
				
				info._event.put("needreply", unitIfNeedReply.bNeedReply);

				// replyrelation is written only once a reply exists, so an unreplied event keeps
				// no empty key.
				if ( !TextUtils.isEmpty(unitIfNeedReply.strReplyRelation) )
					info._event.put("replyrelation", unitIfNeedReply.strReplyRelation);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		public class MultiCheckedWithAmountElseListView extends AENEventFragment.UIAggregate.InnerMultiCheckedElseListView
		{
			/**
			 * arrAmount holds amounts aligned by index with arrSub. mapCheckedAmount maps a
			 * position in arrList to the amount shown for it, and positions that are absent are
			 * unchecked.
			 */
			public ArrayList<Double> arrAmount = new ArrayList<Double>();
			public SparseArray<Double> mapCheckedAmount = new SparseArray<Double>();
			
			public MultiCheckedWithAmountElseListView()
			{
				super();
			}
			
			@Override
			public void initWidget(View rootView, int listviewId)
			{
				super.initWidget(rootView, listviewId);
			}
			
			@Override
			public void initAdapter()
			{
				mAdapter = new MultiCheckedWithAmountElseAdapter();
			}
			
			@Override
			public void initArraySubFromInformation(EventInformation info)
			{
				super.initArraySubFromInformation(info);
				arrAmount = EventBaseFragment.parseDoubleArrayValue(info._event, "amount");
			}
			
			@Override
			public void updateEvent(ArrayList<CoreDataOption> arr)
			{
				// Rebuilds the rows from the option names, then marks each checked value. Example:
				// options [Milk, Diaper], arrSub [Diaper, Wipes] and arrAmount [2] give arrList
				// [Milk, Diaper, Wipes] and the map {1: 2.0, 2: 1.0}.
				arrList.clear();
				mapCheckedAmount.clear();
				if ( arr != null && !arr.isEmpty() )
				{
					for ( CoreDataOption option : arr )
						arrList.add(option.getName());
				}

				if ( arrSub != null && !arrSub.isEmpty() )
				{
					for ( int nCheckedIndex = 0; nCheckedIndex < arrSub.size(); ++nCheckedIndex )
					{
						String value = arrSub.get(nCheckedIndex);
						
						// a missing amount defaults to 1
						double amount = 1f;
						if ( nCheckedIndex < arrAmount.size() )
							amount = arrAmount.get(nCheckedIndex);

						// A checked value that is not among the options is appended as a new row,
						// so custom entries still show up.
						if ( !arrList.contains(value) )
						{
							arrList.add(value);
							mapCheckedAmount.put(arrList.size()-1, amount);
						}
						else
						{
							int nIndex = arrList.indexOf(value);
							mapCheckedAmount.put(nIndex, amount);
						}
					}
				}
				
				notifyChanged();
			}
			
			public void showViewHolder(MultiCheckedWithAmountElseAdapter.ViewHolder holder, int position)
			{
				Double amount = mapCheckedAmount.get(position);
				// A missing map entry means the row is unchecked. INVISIBLE keeps the amount and
				// check views' space, so row layout does not shift.
				if ( amount == null )
				{
					holder.title.setText(arrList.get(position));
					holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
					
					holder.amount.setVisibility(View.INVISIBLE);
					holder.checked.setVisibility(View.INVISIBLE);
					holder.checked.setChecked(false);
				}
				else
				{
					holder.title.setText(arrList.get(position));
					holder.title.setTextColor(getResources().getColor(R.color.actionbar_bg));
					
					holder.amount.setText(formatDoubleString(amount));
					holder.amount.setVisibility(View.VISIBLE);
					
					holder.checked.setChecked(true);
					holder.checked.setVisibility(View.VISIBLE);
				}
			}
			
			public String formatDoubleString(double amount)
			{
				// Rounds to one decimal and drops a trailing ".0". Example: 3.0 shows as "3" and
				// 2.45 shows as "2.5".
				String strResult = String.format("%.1f", amount);
				if ( strResult.endsWith(".0") )
					strResult = strResult.replace(".0", "");
				
				return strResult;
			}
			
			public class MultiCheckedWithAmountElseAdapter extends EventModelBaseTemplate.MultiCheckedElseListView.MultiCheckedElseAdapter
			{
	    		@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
		    		// The last adapter position is always the "else" row from unitListItemElse.
		    		// Every other position is an amount row that reuses its ViewHolder through the
		    		// view tag.
		    		if ( position == getCount() - 1 )
		    			return unitListItemElse.getView(convertView);
		    		else
		    		{
						ViewHolder holder = null;
						if ( convertView == null )
						{
							convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_amount_checked, null);
							
			        	   holder = new ViewHolder();
			               holder.title = (TextView)convertView.findViewById(R.id.title);
			               holder.amount = (TextView)convertView.findViewById(R.id.amount);
			               holder.checked = (CheckedTextView)convertView.findViewById(R.id.checkedTextView);
			               convertView.setTag(holder);
						}
						else
						{
							holder = (ViewHolder) convertView.getTag();
						}

						showViewHolder(holder, position);
						
			           	return convertView;
		    		}
				}
	    		
	    		public final class ViewHolder
	    		{
	    			TextView title;
	    			TextView amount;
	    			CheckedTextView checked;
	    		}
			}
		}
	}
	
	@Override
	protected void resetUI()
	{
		// Removes the previous aggregate's header and footer before a new aggregate is built
		// against the same root view.
		if ( mCurrentData != null && mCurrentData instanceof UIAggregateNeed )
			((UIAggregateNeed)mCurrentData).removeHeaderAndFooterBeforeResetUI();
	
		mCurrentData = new UIAggregateNeed();

		// Parse runs before initWidget and flush because flush reads the parsed state. The lock
		// and unlock pair brackets the whole rebuild.
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	// stores the current guardian's relation as the reply and submits the edited event
	private void onClickSendReply(final ViewOneClickHelper h)
	{
		// Each early exit re-enables the one-click button, so the user can try again.
		if ( !Network.getInstance().isLoginOK() )
		{
			h.setEnable(true);
			return;
		}
	
		final EventInformation info = getEventInformation();
		if ( info == null )
		{
			h.setEnable(true);
			return;
		}
		
		BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
		String relation = baby!=null?baby.getRelation():null;
		
		try
		{
			// Falls back to the literal "guardian" when the baby or its relation cannot be found,
			// so a non-empty relation is always stored.
			if ( relation == null )
				relation = "guardian";
			
			info._event.put("replyrelation", relation);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			h.setEnable(true);
			return;
		}
		
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
		BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long lTaskId, String strTaskName, JSONObject level1Values, final int error)
			{
				// The result is handled through runOnResume, so fragment manager calls happen
				// while the fragment is resumed.
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);
						if ( error == 0 )
						{
							// On success the edited info becomes the current event. resetUI then
							// sees a stored relation and shows the reply-read footer instead of
							// the button.
							mEventInfo = info;
							resetUI();
						}
						else
						{
							h.setEnable(true);
							ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_need_reply_fail).show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
						}
					}
				});
			}
		});
	}
	
}
