/*
 * Binds an Android ListView to a list of row objects, each of which inflates its own row layout,
 * keeps a view holder in the view's tag and fills that view again on every bind. The ZListView
 * constructor installs the adapter and a click listener over the same items list, so a tap reaches
 * the item's onClick and field changes show after notifyDataSetChanged. Row classes cover
 * separators, single-line text, buttons and switches, and each reports a view type constant so the
 * list recycles a view only into rows of the same layout.
 */
package com.velvivex.guardiancare.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.guardiancare.R;

import java.util.ArrayList;

public class ZListView {

	/**
	 * Values returned by getItemViewType; ListView requires each to lie below the count passed to
	 * the constructor, so a list that uses ItemViewType_Custom (5) needs a count of at least 6.
	 */
	public static final int ItemViewType_Separator = 0;
	public static final int ItemViewType_SingleLine = 1;
	public static final int ItemViewType_SingleLine_Unclickable = 2;
	public static final int ItemViewType_Button = 3;
	public static final int ItemViewType_Switch = 4;
	public static final int ItemViewType_Custom = 5;
	
	public static class ZListAdapter extends BaseAdapter {
	    
	    private LayoutInflater mInflater;
	    private ArrayList<ZListItem> mItems;
	    /**
	     * Supplied by the caller rather than derived; for example, a list of separators (0) and
	     * switches (4) needs a count of 5.
	     */
	    private int mItemViewTypesCount;
	    
	    /**
	     * The items list is kept by reference, so the caller's later edits to it are seen here
	     * once notifyDataSetChanged is called.
	     */
	    public ZListAdapter(Context ctx, ArrayList<ZListItem> items, int itemViewTypesCount) {
	        mInflater = LayoutInflater.from(ctx);
	        mItems = items;
	        mItemViewTypesCount = itemViewTypesCount;
	    }
	    
	    @Override
	    public int getCount() {
	        return mItems.size();
	    }
	    
	    @Override
	    public Object getItem(int position) {
	        return mItems.get(position);
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id, so ids shift when items are inserted or removed.
	        return position;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ZListItem item = mItems.get(position);
	        // A recycled convertView was built by an item of the same view type, so its tag holds
	        // the holder class this item's refillView casts to.
	        if (convertView == null) {
	        	convertView = item.getView(mInflater);
	        }
	        // Runs on new and recycled views alike, so a reused row shows this item's data rather
	        // than the previous occupant's.
	        item.refillView(convertView);
	        return convertView;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	        ZListItem item = mItems.get(position);
	        return item.getItemViewType();
	    }
	    
	    @Override
	    public int getViewTypeCount() {
	        return mItemViewTypesCount;
	    }
	    
	    @Override
	    public boolean isEnabled(int position) {
	        ZListItem item = mItems.get(position);
	        return item.isEnabled();
	    }
	}
	
	/**
	 * Row contract: getView builds the view and stores a holder in its tag, and refillView reads
	 * that tag, so one view type must always map to one layout and holder class.
	 */
	public static abstract class ZListItem {
		public abstract int getItemViewType();
		public abstract View getView(LayoutInflater inflater);
		public abstract void refillView(View view);
		public abstract boolean isEnabled();
		public abstract void onClick();
	}
	
	public static class ZListSeparatorItem extends ZListItem {
		protected String mTitle = null;
		protected int mTitleId = 0;
		
		public ZListSeparatorItem()
		{
			
		}
		public ZListSeparatorItem(String title)
		{
			mTitle = title;
		}

		public ZListSeparatorItem(int titleId)
		{
			mTitleId = titleId;
		}
		
		@Override
		public int getItemViewType() {
			return ItemViewType_Separator;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.listitem_separator, null);

			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
			
			return view;
		}

		/**
		 * A title string takes precedence over the resource id, where 0 means no resource.
		 */
		@Override
		public void refillView(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (mTitle != null)
				holder.title.setText(mTitle);
			else if (mTitleId != 0)
				holder.title.setText(mTitleId);
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public void onClick() {
			// do nothing
		}
		
		public class ViewHolder {
			public TextView title;
		}
	}
	
	public static abstract class ZListSingleLineItem extends ZListItem {
		protected String mTitle = null;
		protected String mDetail = null;
		protected int mTitleId = 0;
		protected int mDetailId = 0;
		
		public ZListSingleLineItem() {
			mTitle = null;
			mDetail = null;
			mTitleId = 0;
			mDetailId = 0;
		}
		public ZListSingleLineItem(String title, String detail) {
			mTitle = title;
			mDetail = detail;
		}
		
		public ZListSingleLineItem(int titleId, int detailId) {
			mTitleId = titleId;
			mDetailId = detailId;
		}

		public void setTitle(String title)
		{
			mTitle = title;
		}
		
		public void setDetail(String detail)
		{
			mDetail = detail;
		}
		
		@Override
		public int getItemViewType() {
			return ItemViewType_SingleLine;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline, null);
			View view = layout;
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.detail = (TextView) view.findViewById(R.id.detail);
			view.setTag(holder);
			
			return view;
		}

		@Override
		public void refillView(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// The empty-text fallback keeps a recycled row from showing the previous item's title.
			if (mTitle != null)
				holder.title.setText(mTitle);
			else if (mTitleId != 0)
				holder.title.setText(mTitleId);
			else 
				holder.title.setText("");
			
			// Each shown branch sets VISIBLE again because a recycled row may have been GONE
			// before; with no detail the title line stands alone.
			if (mDetail!= null) {
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(mDetail);
			}
			else if (mDetailId != 0) {
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(mDetailId);
			} else {
				holder.detail.setVisibility(View.GONE);
			}
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		private class ViewHolder {
			TextView title;
			TextView detail;
			View arrow;
		}
	}
	
	/**
	 * Uses the single-line layout under its own view type, so rows with the arrow hidden are never
	 * recycled into clickable rows.
	 */
	public static abstract class ZListSingleLineItemUnclickable extends ZListSingleLineItem {
		@Override
		public int getItemViewType() {
			return ItemViewType_SingleLine_Unclickable;
		}
		
		@Override
		public View getView(LayoutInflater inflater) {
			View view = super.getView(inflater);
			view.setEnabled(false);
			view.setClickable(false);
			// Giving the row its own listener makes the row consume taps, so they are not passed
			// on as list item clicks.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// do nothing
				}
			});
			
			// The layout must contain an arrow view, or findViewById returns null and this line
			// throws.
			view.findViewById(R.id.arrow).setVisibility(View.GONE);
			
			return view;
		}
		
		@Override
		public void onClick() {
			// do nothing
		}
	}

	public static abstract class ZListButtonItem extends ZListItem {
		private String mTitle = null;
		private int mTitleId = 0;
		
		public ZListButtonItem(int titleId) {
			mTitleId = titleId;
		}
		public ZListButtonItem(String title) {
			mTitle = title;
		}
		
		@Override
		public int getItemViewType() {
			return ItemViewType_Button;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.listitem_button, null);
			
			ViewHolder holder = new ViewHolder();
			holder.button = (Button) view.findViewById(R.id.button);
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZListButtonItem.this.onClick();
				}
			});
			view.setTag(holder);
			
			return view;
		}
		
		@Override
		public void refillView(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Bound again on each refill because a recycled button view still holds the listener
			// of the item that created it.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZListButtonItem.this.onClick();
				}
			});
			if (mTitle != null)
				holder.button.setText(mTitle);
			else if (mTitleId != 0)
				holder.button.setText(mTitleId);
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		private class ViewHolder {
			Button button;
		}
	}
	
	public static abstract class ZListSwitchItem extends ZListItem {
		protected String mTitle = null;
		protected int mTitleId = 0;
		/**
		 * Holds both the starting and the current switch state: user toggles update it, so later
		 * refills show the user's choice.
		 */
		protected boolean mSwitchInitValue = false;
		protected boolean mProgressing = false;
		
		public ZListSwitchItem(int titleId) {
			mTitleId = titleId;
		}
		public ZListSwitchItem(String title) {
			mTitle = title;
		}
		
		@Override
		public int getItemViewType() {
			return ItemViewType_Switch;
		}
		
		/**
		 * Subclasses may supply another layout, which must still contain the title, switch and
		 * progress bar ids read in getView.
		 */
		protected int getResourceId() {
			return R.layout.listitem_switch;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(getResourceId(), null);
			
			ViewHolder holder = new ViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.item_title);
			holder.switchBtn = (Switch) view.findViewById(R.id.item_switch);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.item_progressBar);
			view.setTag(holder);
			
			return view;
		}
		
		@Override
		public void refillView(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (mTitle != null)
				holder.titleView.setText(mTitle);
			else if (mTitleId != 0)
				holder.titleView.setText(mTitleId);
			
			// While progressing, the spinner shows and the switch is disabled until
			// setProgressing(false) and a later refill.
			if (mProgressing) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.switchBtn.setEnabled(false);
			} else {
				holder.progressBar.setVisibility(View.GONE);					
				holder.switchBtn.setEnabled(true);
			}
			
			// Clearing the listener first stops setChecked on a recycled switch from firing the
			// previous item's listener with this item's value.
			holder.switchBtn.setOnCheckedChangeListener(null);
			holder.switchBtn.setChecked(mSwitchInitValue);
			holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a real change reaches onSwitchChange; for example, a stored true and a
					// reported true do nothing.
					if (mSwitchInitValue != isChecked) {
						mSwitchInitValue = isChecked;
						onSwitchChange(isChecked);
					}
				}
			});
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		/**
		 * Only the field changes; visible rows update after notifyDataSetChanged.
		 */
		public void setSwitchInitValue(boolean value) {
			mSwitchInitValue = value;
		}
		
		public void setProgressing(boolean value) {
			mProgressing = value;
		}
		
		public abstract void onSwitchChange(boolean isChecked);
		
		@Override
		public void onClick() {
			// do nothing
		}
		
		class ViewHolder {
			TextView titleView;
			Switch switchBtn;
			ProgressBar progressBar;
		}
	}
	
	private ListView mListView = null;
	private ZListAdapter mAdapter = null;
	
	public ZListView(ListView listView, ArrayList<ZListItem> items, int itemViewTypesCount) {
		mAdapter = new ZListAdapter(listView.getContext(), items, itemViewTypesCount);
		listView.setAdapter(mAdapter);
		// The listener indexes the same list as the adapter, so positions map to the same items in
		// both.
		listView.setOnItemClickListener(new ZListItemClickListener(items));
		
		mListView = listView;
	}
	
	public ListView getListView() {
		return mListView;
	}

	public class ZListItemClickListener extends OnItemSingleClickListener {
		private ArrayList<ZListItem> mItems = null;
		
		public ZListItemClickListener(ArrayList<ZListItem> items) {
			mItems = items;
		}
		
		@Override
		public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
			ZListItem item = mItems.get(position);
			item.onClick();
		}
	}
	
	/**
	 * Needed after editing the items list or any item's fields, or visible rows keep their old
	 * content.
	 */
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
}
