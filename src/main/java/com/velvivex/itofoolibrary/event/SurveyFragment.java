/*
 * Builds the screen for creating or viewing a survey event. One of three load hooks fills the
 * inherited mBaseParse: parsed from the event JSON, created fresh with a deadline of tomorrow, or
 * decoded from the "base_parse" argument. The inner row classes then read from and write to its
 * qModel. Rows call isEventEditable from refillView and from click handlers to switch between
 * editing and read-only display. Rich content is edited in a pushed RichEditorFragment. The index
 * of the row that opened it is kept in the fragment arguments, so onEditorRichText can route the
 * returned HTML back to that row.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.RichEditorFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.wasabeef.helper.RichEditorHelper;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONObject;

public class SurveyFragment  extends EventParseTemplate<Survey> implements RichEditorFragment.OnEditorRichTextListener
{
	/**
	 * Key for the list index of the rich-content row, stored in the fragment arguments between
	 * opening the editor and receiving its result.
	 */
	protected final String ARG_KEY_ITEM_INDEX_RICH_EDITOR = "arg_key_item_index_rich_editor";
	// UI
	protected ZListView mZListView;
	/**
	 * Deadline row; its date handler calls resetDetail through this field, so it has to point at
	 * the same instance that is shown in the list.
	 */
	protected ZListEndTimeItem mEndTimeItem;

	/**
	 * Rows shown by mZListView, which is built over this same list in onViewCreated, so the list
	 * is changed in place and never replaced; onEditorRichText looks rows up here by index.
	 */
	protected final ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		// The inner-class rows hold references to this fragment, so they are dropped here.
		mItems.clear();
		super.onDestroy();
	}
	
	@Override
	protected void parseLoad(JSONObject jo)
	{
		// The jo argument is not used; the survey is parsed from the event JSON held in
		// mEventInfo.
		mBaseParse = Survey.parse(mEventInfo._event);
	}
	
	@Override
	protected void createLoad()
	{
		mBaseParse = new Survey();
		
		// A new survey's deadline defaults to tomorrow, passed through BabyEvent.getIntDate before
		// it is stored.
		GregorianCalendar gc = CalendarUtility.getTomorrow();
		((Survey) mBaseParse).qModel.endTime = BabyEvent.getIntDate(gc, false);
	}

	@Override
	protected void restoreLoad()
	{
		// Rebuilds the model from the string stored under "base_parse" in the arguments.
		mBaseParse = Survey.decodeByString(getArguments().getString("base_parse"));
	}
	
	/**
	 * A survey counts as voted when its event JSON has a "questionnaire" object containing an
	 * "intention" key; missing event info, a missing event or a missing object all give false.
	 */
	protected boolean isEventVoted()
	{
		if (mEventInfo != null && mEventInfo._event != null)
		{
			JSONObject jsonObject = Network.parseJSONObjectValue(mEventInfo._event, "questionnaire");
			if (jsonObject != null && jsonObject.has("intention"))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks run in order. Guardian-care mode blocks editing, then a negative event id does (for
	 * example, an id of -1 is read-only even without a vote), and otherwise editing is allowed
	 * until a vote exists. A null mEventInfo counts as not voted, so it is editable.
	 */
	protected boolean isEventEditable()
	{
		if (BaseApplication.sharedApplication().isApplicationGuardianCare())
		{
			return false;
		}
		
		if (mEventInfo != null && mEventInfo._eventId < 0)
		{
			return false;
		}
		
		return (!isEventVoted());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the layout's root params are not resolved against the
		// container.
		return inflater.inflate(R.layout.event_survey_list, null);	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Pan keeps the focused edit text in view without resizing the list; onDestroyView sets
		// resize mode back.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		ListView listView = (ListView) view.findViewById(R.id.list);
		// Lets edit texts inside list rows take focus instead of the rows themselves.
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		mZListView = new ZListView(listView, mItems, 20);
	}

	@Override
	public void onDestroyView()
	{
		// Undoes the pan mode set in onViewCreated, for the screen shown next.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onDestroyView();
	}
	
	@Override
	public void onEditorRichText(final String text)
	{
		// The row update is handed to runOnResume rather than applied directly inside the editor's
		// callback.
		runOnResume(new BaseFragment.DoItOnResume()
		{
			@Override
			public void doIt()
			{
				// The index is saved by the rich row's click handler, and -1 means none was saved.
				// The range and type checks ignore a stale index, for example when the list no
				// longer holds a rich row at that position.
				int idx = getArguments().getInt(ARG_KEY_ITEM_INDEX_RICH_EDITOR, -1);
				if (idx >= 0 && idx < mItems.size())
				{
					ZListView.ZListItem item = mItems.get(idx);
					if (item instanceof ZListRichContentItem)
					{
						ZListRichContentItem rcItem = (ZListRichContentItem) item;
						rcItem.onEditorRichText(text);
					}
				}
			}
		});
	}
	
	/**
	 * The right button is enabled only when the event is editable and the trimmed subject is not
	 * empty; for example, "  " trims to "" and disables it.
	 */
	protected void updateRelationshipBySubject(String s)
	{
		if (isEventEditable())
		{
			s = s.trim();
	        enableRightTextButton(!TextUtils.isEmpty(s));
		}
		else
		{
	    	enableRightTextButton(false);
		}
	}
	
	/**
	 * Base for single-line rows whose detail text is recomputed by getDetailString on every refill
	 * instead of being stored.
	 */
	public abstract class ZListSingleItem extends ZListView.ZListSingleLineDetailItem
	{
		public ZListSingleItem(int titleId)
		{
			mTitleId = titleId;
		}

		@Override
		public void refillView(View view)
		{
			super.refillView(view);
			((ViewHolder) view.getTag()).detail.setText(getDetailString());
		}
		
		public abstract String getDetailString();
		
		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public boolean isArrowShown()
		{
			return true;
		}

		@Override
		public void onClick()
		{ }
	}
	
	/**
	 * Same pattern as ZListSingleItem for a row with a web image loaded from url; the key lets
	 * subclasses tell rows apart.
	 */
	public abstract class ZListWebImageSingleItem extends ZListView.ZListWebImageDetailItem
	{
		private final String mKey;
		
		public ZListWebImageSingleItem(String key, String url)
		{
			super(url, null);
			mKey = key;
		}
		
		public final String getKey()
		{
			return mKey;
		}
		
		@Override
		public void refillView(View view)
		{
			super.refillView(view);
			((ViewHolder) view.getTag()).detail.setText(getDetailString());
		}
		
		public abstract String getDetailString();
		
		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public boolean isArrowShown()
		{
			return true;
		}

		@Override
		public void onClick()
		{ }
	}

	public class ZListSubjectItem extends ZListView.ZListEditTextSingleLineItem
	{
		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = super.getView(inflater);
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			
	    	// Turns the single-line base row into a fixed two-line box.
	    	viewHolder.editText.setSingleLine(false);
	    	viewHolder.editText.setMinLines(2);
	    	viewHolder.editText.setMaxLines(2);
			viewHolder.editText.setHint(R.string.event_survey_subject);
	    	// Each change writes the subject into the model and re-evaluates the right button.
	    	viewHolder.editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String name = s.toString();
					((Survey) mBaseParse).qModel.subject = name;
					updateRelationshipBySubject(name);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{ }
				
				@Override
				public void afterTextChanged(Editable s)
				{ }
			});
	    	
	    	viewHolder.editText.setOnClickListener(new TextUtility.DoubleClickListener(viewHolder.editText, mBabyId));

	    	TextUtility.applyTextSizeSetting(viewHolder.editText);
	    	EventBaseFragment.applyTextViewInListViewStyle(viewHolder.editText, mZListView.getListView());
			return view;
		}

		/**
		 * Read-only styling is split into before and after setText. setText also fires the
		 * TextWatcher, which writes the same subject back to the model and updates the button.
		 */
		@Override
		public void refillView(View view)
		{
			ViewHolder viewHolder = (ViewHolder) view.getTag();
	    	if (!isEventEditable())
			{
	    		EventBaseFragment.applyEditTextReadOnlyExBeforeSetText(viewHolder.editText);
			}
			viewHolder.editText.setText(((Survey) mBaseParse).qModel.subject);

	    	if (!isEventEditable())
			{
	    		EventBaseFragment.applyEditTextReadOnlyExAfterSetText(viewHolder.editText);
			}
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public void onClick()
		{ }
	}
	
	
	public class ZListContentItem extends ZListView.ZListEditTextMultiLineItem
	{
		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = super.getView(inflater);
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			viewHolder.editText.setHint(R.string.event_survey_detail);
	    	// Content is written to the model on every change; unlike the subject row, the button
	    	// state is not touched.
	    	viewHolder.editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					((Survey) mBaseParse).qModel.content = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{ }
				
				@Override
				public void afterTextChanged(Editable s)
				{ }
			});
	    	
	    	viewHolder.editText.setOnClickListener(new TextUtility.DoubleClickListener(viewHolder.editText, mBabyId));

	    	TextUtility.applyTextSizeSetting(viewHolder.editText);
	    	EventBaseFragment.applyTextViewInListViewStyle(viewHolder.editText, mZListView.getListView());
			return view;
		}

		@Override
		public void refillView(View view)
		{
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (!isEventEditable())
			{
				EventBaseFragment.applyEditTextReadOnlyExBeforeSetText(viewHolder.editText);
			}
			// As with the subject row, this setText fires the watcher and stores the same content
			// again.
			viewHolder.editText.setText(((Survey) mBaseParse).qModel.content);
			if (!isEventEditable())
			{
				EventBaseFragment.applyEditTextReadOnlyExAfterSetText(viewHolder.editText);
			}
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public void onClick()
		{ }
	}

	/**
	 * Shows qModel.richcontent as HTML; the text is edited in a separate RichEditorFragment, not
	 * inside the row.
	 */
	public class ZListRichContentItem extends ZListView.ZListRichEditorItem
	{
		RichEditorHelper richEditorHelper;
		
		@Override
		public View getView(LayoutInflater inflater)
		{
			View view = super.getView(inflater);
			
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			// A new helper is made on each getView, and onEditorRichText reads text back through
			// the latest one.
			richEditorHelper = new RichEditorHelper();
			richEditorHelper.init(getActivity(), viewHolder.richEditor, null, false).setPlaceholder(getString(R.string.comment_detail));
			viewHolder.richEditor.setOnRichClickListener(new RichEditor.OnRichClickListener()
			{
				@Override
				public void onRichClick()
				{
					if (isEventEditable())
					{
						Bundle extras = new Bundle();
						extras.putString("title", getString(R.string.comment_detail));
						extras.putString("richcontent", ((Survey) mBaseParse).qModel.richcontent);
						extras.putString("placeholder", getString(R.string.event_survey_detail_hint));
						extras.putBoolean("editable", isEventEditable());

						// The row's position, not a reference to it, is saved in the arguments;
						// indexOf gives -1 if the row is not in mItems, and onEditorRichText then
						// ignores the result.
						int itemIndex = mItems.indexOf(ZListRichContentItem.this);
						getArguments().putInt(ARG_KEY_ITEM_INDEX_RICH_EDITOR, itemIndex);
						pushZFragment(RichEditorFragment.newInstance(extras, SurveyFragment.this));
					}
				}
				
				@Override
				public void onRichDoubleClick()
				{
					// Unlike a single click, a double click works on read-only events too; empty
					// text shows nothing.
					CharSequence value = richEditorHelper.getText();
					if (value.length() > 0)
					{
						TextUtility.showLargeFont(getActivity(), value.toString(), mBabyId);
					}
				}
			});
			
			// Web-app link handling is set up only when a baby id is set (non-zero).
			if (mBabyId != 0)
			{
				TextUtility.richClickWebAppURL(BabyList.getInstance().getBabyById(mBabyId), viewHolder.richEditor);
			}
			return view;
		}

		@Override
		public void refillView(View view)
		{
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (!isEventEditable())
			{
				// Read-only events get input turned off before the HTML is set.
				viewHolder.richEditor.setInputEnabled(false);
			}
			viewHolder.richEditor.setHtml(((Survey) mBaseParse).qModel.richcontent);
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public void onClick()
		{ }
		
		/**
		 * Stores the returned HTML as richcontent. The content field gets its plain-text form,
		 * taken back from the helper after setHtml when the row has a view.
		 */
		protected void onEditorRichText(String text)
		{
			View view = getItemView();
			// The model is always updated. If the row has no view at the moment, the plain text
			// is taken from the HTML directly.
			((Survey) mBaseParse).qModel.richcontent = text;
			((Survey) mBaseParse).qModel.content = text == null ? "" : Html.fromHtml(text).toString();
			if (view != null)
			{
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				if (viewHolder != null)
				{
					// setHtml has to run before getText so the helper returns the new text rather
					// than the previous one.
					viewHolder.richEditor.setHtml(text);
					((Survey) mBaseParse).qModel.content = richEditorHelper.getText();
				}
			}
		}
	}

	//-----------------------------------------------------
	// dateTime
	//-----------------------------------------------------
	public class ZListEndTimeItem extends ZListView.ZListSingleLineDetailItem
	{
		/**
		 * The detail is computed at construction, so mBaseParse must already be loaded when this
		 * row is created.
		 */
		public ZListEndTimeItem()
		{
			mTitleId = R.string.event_survey_deadtime;
			resetDetail();
		}
		
		private void resetDetail()
		{
			// mDetail holds the displayed text and is refreshed here after a new date is picked.
			mDetail = formatEndTimeString(((Survey) mBaseParse).qModel.endTime);
		}
		
		private String formatEndTimeString(GregorianCalendar gc)
		{
			// Locale date format from the activity, then a space and the short weekday name, such
			// as "Fri", from SimpleDateFormat's default locale.
			return DateFormat.getDateFormat(getActivity()).format(gc.getTime()) + " " + new SimpleDateFormat("EEE").format(gc.getTime());
		}

		@Override
		public void refillView(View view)
		{
			super.refillView(view);
			((ViewHolder) view.getTag()).arrow.setVisibility(isEventEditable() ? View.VISIBLE : View.GONE);
		}
		
		@Override
		public void onClick()
		{
			if (!isEventEditable())
			{
				return;
			}
			// The picker opens on the current deadline; today's date, taken through getIntDate
			// with true, is passed as its second argument.
			ZDialogFragment.ZDatePickerFragment setDateFg = ZDialogFragment.ZDatePickerFragment.newInstance(((Survey) mBaseParse).qModel.endTime, BabyEvent.getIntDate(new GregorianCalendar(), true), null, new ZDialogFragment.OnDatePickerFinishListener()
			{
				@Override
				public void onDateSet(int year, int month, int day)
				{
					// A clone is changed so the model's calendar is not modified in place; only
					// year, month and day are replaced, and month goes straight into
					// Calendar.MONTH, which counts from 0.
					GregorianCalendar gc = (GregorianCalendar) ((Survey) mBaseParse).qModel.endTime.clone();
					gc.set(Calendar.YEAR, year);
					gc.set(Calendar.MONTH, month);
					gc.set(Calendar.DAY_OF_MONTH, day);
					
					((Survey) mBaseParse).qModel.endTime = BabyEvent.getIntDate(gc, false);
                	// The text is recomputed before the list is notified, so the redrawn row shows
                	// the new date.
                	mEndTimeItem.resetDetail();
                	mZListView.notifyDataSetChanged();
				}
				
				@Override
				public void onCancel()
				{ }
			});
			setDateFg.show(getFragmentManager(), "choose_date");
		}
		
		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}
}
