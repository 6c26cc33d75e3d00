/*
 * Builds a ListView whose rows are mixed item objects: each ZListItem supplies its own layout, row
 * type, enabled flag and click behaviour, and a single ZListAdapter routes the ListView's
 * callbacks to them. The ZListView constructor attaches the adapter, item-click, item-long-click
 * and recycler listeners to the given ListView. For each row, getView reuses the convertView the
 * ListView hands over, or else asks the item to inflate a new view carrying a ViewHolder tag. It
 * then records the view on the item and calls refillView to bind the item's data. Items keep that
 * view reference until the row goes to the scrap heap, so click handlers that reach into mItemView
 * act only while the row is attached. The caller owns the item list and calls notifyDataSetChanged
 * after changing it.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;

import jp.wasabeef.richeditor.RichEditor;

public class ZListView implements AbsListView.RecyclerListener {

    /**
     * Row type ids returned by getItemViewType. The ListView keeps one pool of recycled views per
     * id, so a view is only handed back to an item of the same type. No constant uses 21 or 22,
     * and the largest id is 23, so a list holding a badge-detail row needs a type count of at
     * least 24.
     */
    public static final int ItemViewType_Separator = 0;
    public static final int ItemViewType_SingleLine = 1;
    public static final int ItemViewType_SingleLine_Unclickable = 2;
    public static final int ItemViewType_Button = 3;
    public static final int ItemViewType_Switch = 4;
    public static final int ItemViewType_ProgressDetail = 5;
    public static final int ItemViewType_SingleLine_Badge = 6;
    public static final int ItemViewType_SingleLine_Detail = 7;
    public static final int ItemViewType_EditText_SingleLine = 8;
    public static final int ItemViewType_EditText_MultiLine = 9;
    public static final int ItemViewType_TwoButton = 10;
    public static final int ItemViewType_TextView = 11;
    public static final int ItemViewType_SeparatorIcon = 12;
    public static final int ItemViewType_WebImage_Detail = 13;
    public static final int ItemViewType_Two_Button = 14;
    public static final int ItemViewType_EditText_DoubleTap = 15;
    public static final int ItemViewType_RichEditor = 16;
    public static final int ItemViewType_SignatureLayer = 17;
    public static final int ItemViewType_TextChecked = 18;
    public static final int ItemViewType_CheckboxText = 19;
    public static final int ItemViewType_Custom = 20;
    public static final int ItemViewType_SingleLine_BadgeDetail = 23;

    /**
     * Created in the constructor and set to null by clear; every delegating method here assumes it
     * is still set.
     */
    private ZListAdapter mAdapter;
    /**
     * Kept for the header-count lookups in the click listeners and for clear; null after clear.
     */
    private ListView mListView;

    /**
     * nItemViewTypes becomes getViewTypeCount and must be greater than every type id any listed
     * item returns, because the ListView indexes its recycle pools by that id. The list reference
     * is handed to the adapter as is, so later edits by the caller are seen by the adapter.
     */
    public ZListView(ListView listView, ArrayList<ZListItem> list, int nItemViewTypes) {
        mAdapter = new ZListAdapter(listView.getContext(), list, nItemViewTypes);
        listView.setAdapter(mAdapter);
        // The listeners are inner classes of the adapter, so they are created through the adapter
        // instance and read its mItems directly.
        listView.setOnItemClickListener(mAdapter.new ZListItemClickListener());
        listView.setOnItemLongClickListener(mAdapter.new ZListItemLongClickListener());
        // Registering this object lets onMovedToScrapHeap drop the item-to-view link when a row
        // scrolls away.
        listView.setRecyclerListener(this);
        mListView = listView;
    }

    public void clear()
    {
        // Detaches the adapter, item-click listener and recycler listener from the ListView, then
        // drops both references. Afterwards getListView returns null and notifyDataSetChanged must
        // not be called, since mAdapter is null.
        mListView.setAdapter(null);
        mListView.setOnItemClickListener(null);
        mListView.setRecyclerListener(null);
        mListView = null;
        mAdapter = null;
    }

    public ListView getListView()
    {
        return mListView;
    }

    public void notifyDataSetChanged()
    {
        // Called after the caller adds, removes or edits items in the shared list, so the ListView
        // re-reads the count and rebinds visible rows through getView.
        mAdapter.notifyDataSetChanged();
    }

    // Release the items still bound to a view that went to the scrap heap
    @Override
    public void onMovedToScrapHeap(View view) {
        // Compares by identity against every item rather than stopping at the first match, so any
        // item still pointing at this view is released. The cost is linear in the item count for
        // each scrapped view.
        for (ZListItem item : mAdapter.mItems) {
            if (item.getItemView() == view) {
                item.onRecycle();
            }
        }
    }

    /**
     * Non-static, so its listeners can reach the enclosing ZListView's mListView. Every per-row
     * decision (view, type, enabled state, click) is handed to the item at that position.
     */
    public class ZListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * The caller's list itself. getCount, getItem, the click listeners and onMovedToScrapHeap
         * all read it, so changes show up at the next layout pass or notifyDataSetChanged.
         */
        private ArrayList<ZListItem> mItems;
        /**
         * Returned by getViewTypeCount and fixed for the adapter's lifetime.
         */
        private int mItemViewTypesCount;

        public ZListAdapter(Context context, ArrayList<ZListItem> items, int nItemViewTypes) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
            mItemViewTypesCount = nItemViewTypes;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the ZListItem itself; an out-of-range position throws
            // IndexOutOfBoundsException from ArrayList.get.
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so an item's id shifts when rows are inserted or
            // removed before it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ZListItem ziItem = mItems.get(position);

            // A non-null convertView comes from the pool for this row's type, so its tag already
            // holds the holder class that this item's refillView casts to. Only a null convertView
            // costs an inflation.
            View view = convertView;
            if (view == null) {
                view = ziItem.getView(mInflater);
            }
            // 保存生成的所有view
            ziItem.mItemView = view;
            // Binding runs on every call, whether the view is new or reused, so refillView must
            // write every field it relies on rather than assume a fresh layout.
            ziItem.refillView(view);

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Delegates to the item, so an item's type has to stay the same while it is listed;
            // otherwise a view from another pool could be handed back for it.
            return mItems.get(position).getItemViewType();
        }

        @Override
        public int getViewTypeCount() {
            return mItemViewTypesCount;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions outside the list return false, so the ListView treats them as unclickable.
            // Inside the range the item decides, for example a separator returns false.
            if (position < 0 || position >= mItems.size()) {
                return false;
            } else {
                return mItems.get(position).isEnabled();
            }
        }

        /**
         * Maps an item-click position to the item and calls its onClick.
         */
        public class ZListItemClickListener extends OnItemSingleClickListener {
            @Override
            public void onItemSingleClick(AdapterView<?> parent, View v, int position, long id) {
                // ListView positions count header views first. With 1 header and 3 items,
                // positions 1 to 3 map to items 0 to 2, while position 0 (the header) and position
                // 4 (a footer) return without action.
                if (position < mListView.getHeaderViewsCount()
                        || (position >= (mListView.getHeaderViewsCount() + mItems.size()))) {
                    return;
                }

                // The item index is the raw position minus the header count.
                ZListItem zItem = mItems.get(position - mListView.getHeaderViewsCount());
                zItem.onClick();
            }
        }

        public class ZListItemLongClickListener implements AdapterView.OnItemLongClickListener {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same header and footer filtering as the click listener; returning false
                // for those rows leaves the long press unconsumed.
                if (position < mListView.getHeaderViewsCount()
                        || (position >= (mListView.getHeaderViewsCount() + mItems.size()))) {
                    return false;
                }

                ZListItem zItem = mItems.get(position - getListView().getHeaderViewsCount());
                // The item's boolean is returned unchanged as the ListView's long-click result.
                return zItem.onLongClick();
            }

        }

    }

    // Item
    public static abstract class ZListItem {

        /**
         * The view this item was last bound to. The adapter's getView sets it, and onRecycle
         * clears it when that view is scrapped, so subclasses reading it in onClick must allow for
         * null.
         */
        protected View mItemView;

        /**
         * Must return one of the ItemViewType constants below the adapter's type count, and must
         * not change while the item is listed.
         */
        public abstract int getItemViewType();

        public abstract boolean isEnabled();

        public abstract void onClick();

        /**
         * Called only when no convertView of this type is available. Implementations inflate their
         * layout and store a ViewHolder as the view's tag for refillView to read.
         */
        public abstract View getView(LayoutInflater inflater);

        /**
         * Called on every display, on a view that may have been inflated by a different item of
         * the same type, so it copies this item's state into the tagged holder.
         */
        public abstract void refillView(View view);

        // 长按
        // 返回true，不处理click事件
        public boolean onLongClick() {
            return false;
        }

        public View getItemView() {
            return mItemView;
        }

        /**
         * Called from onMovedToScrapHeap; it only drops the reference and leaves the view itself
         * untouched.
         */
        public void onRecycle() {
            mItemView = null;
        }

    }

    // Separator Item
    public static class ZListSeparatorItem extends ZListItem {

        /**
         * Title sources: a non-null string takes precedence over the resource id, and an id of 0
         * means no resource.
         */
        protected String mTitle;
        protected int mTitleId;

        public ZListSeparatorItem() {
            this.mTitle = null;
            this.mTitleId = 0;
        }

        public ZListSeparatorItem(int titleId) {
            this.mTitle = null;
            this.mTitleId = titleId;
        }

        public ZListSeparatorItem(String title) {
            this.mTitleId = 0;
            this.mTitle = title;
        }

        @Override
        public boolean isEnabled() {
            // Disabled, so the adapter reports separators as unselectable and the ListView
            // delivers them no item clicks.
            return false;
        }

        @Override
        public void onClick() {
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_Separator;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            // Inflated without a parent, so the layout's root width and height attributes are not
            // used; the ListView supplies its own layout params when it adds the row.
            View view = inflater.inflate(R.layout.listitem_separator, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // With a string title such as "Settings", that text is shown; otherwise a non-zero id
            // is resolved as a string resource.
            if (mTitle != null) {
                holder.title.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.title.setText(mTitleId);
            }
        }

        public class ViewHolder {
            public TextView title;
        }

    }

    // Button Item
    public static abstract class ZListButtonItem extends ZListItem {

        /**
         * Same string-over-id rule as the separator. The fields are private and have no setters,
         * so the title is fixed at construction.
         */
        private String mTitle;
        private int mTitleId;

        // id
        public ZListButtonItem(int titleId) {
            this.mTitle = null;
            this.mTitleId = titleId;
        }

        // 字符串
        public ZListButtonItem(String title) {
            this.mTitleId = 0;
            this.mTitle = title;
        }

        @Override
        public boolean isEnabled() {
            return true;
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
            // Binds the button to the item that inflated the view.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZListButtonItem.this.onClick();
                }
            });
            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Rebinds on each display, because a recycled view still carries a listener that calls
            // the item that inflated it; after this line, taps reach the item now shown.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZListButtonItem.this.onClick();
                }
            });

            if (mTitle != null) {
                holder.button.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.button.setText(mTitleId);
            }
        }

        public final class ViewHolder {
            public Button button;
        }

    }

    // TwoButton Item
    public static abstract class ZListTwoButtonItem extends ZListItem {

        /**
         * Each button has its own string or id, chosen with the same string-over-id rule.
         */
        private String mTitle1;
        private String mTitle2;
        private int mTitleId1;
        private int mTitleId2;

        public ZListTwoButtonItem(int titleId1, int titleId2) {
            this.mTitle1 = null;
            this.mTitle2 = null;
            this.mTitleId1 = titleId1;
            this.mTitleId2 = titleId2;
        }

        public ZListTwoButtonItem(String title1, String title2) {
            this.mTitleId1 = 0;
            this.mTitleId2 = 0;
            this.mTitle1 = title1;
            this.mTitle2 = title2;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Called from the listeners set in getView, with the Button that was tapped, so the
         * subclass can act on that button directly.
         */
        public abstract void onClickButton1(Button button);
        public abstract void onClickButton2(Button button);

        @Override
        public int getItemViewType() {
            return ItemViewType_Two_Button;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            View view = inflater.inflate(R.layout.listitem_button_two, null);

            // Final so the anonymous listeners can pass the holder's buttons to the abstract
            // callbacks.
            final ViewHolder holder = new ViewHolder();
            holder.button1 = (Button) view.findViewById(R.id.button1);
            holder.button2 = (Button) view.findViewById(R.id.button2);
            holder.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZListTwoButtonItem.this.onClickButton1(holder.button1);
                }
            });
            holder.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZListTwoButtonItem.this.onClickButton2(holder.button2);
                }
            });
            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (mTitle1 != null) {
                holder.button1.setText(mTitle1);
            } else if (mTitleId1 != 0) {
                holder.button1.setText(mTitleId1);
            }
            if (mTitle2 != null) {
                holder.button2.setText(mTitle2);
            } else if (mTitleId2 != 0) {
                holder.button2.setText(mTitleId2);
            }
        }

        public class ViewHolder {
            public Button button1;
            public Button button2;
        }

    }

    // Switch Item
    public static abstract class ZListSwitchItem extends ZListItem {

        /**
         * Title uses the string-over-id rule.
         */
        protected String mTitle;
        protected int mTitleId;

        /**
         * Holds the switch state. It is written by setSwitchInitValue and by user toggles, read by
         * isChecked, and applied to the switch on each bind.
         */
        protected boolean mSwitchInitValue;
        /**
         * When true, refillView shows the progress bar and disables the switch. It takes effect at
         * the next bind, for example after notifyDataSetChanged.
         */
        protected boolean mProgressing;

        public ZListSwitchItem(int titleId) {
            this.mTitle = null;
            this.mTitleId = titleId;

            mSwitchInitValue = false;
            mProgressing = false;
        }

        public ZListSwitchItem(String title) {
            this.mTitleId = 0;
            this.mTitle = title;

            mSwitchInitValue = false;
            mProgressing = false;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
        }

        /**
         * Called only when the switch moves to a value different from the stored one, after
         * mSwitchInitValue has already been updated.
         */
        public abstract void onSwitchChange(boolean isChecked);

        @Override
        public int getItemViewType() {
            return ItemViewType_Switch;
        }

        /**
         * Overridable layout; a replacement must still contain item_title, item_switch and
         * item_progressBar views of the types cast to in getView.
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

            if (mTitle != null) {
                holder.titleView.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.titleView.setText(mTitleId);
            }

            // Disabling the switch while progressing blocks toggles until setProgressing(false) is
            // followed by a rebind.
            if (mProgressing) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.switchBtn.setEnabled(false);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.switchBtn.setEnabled(true);
            }

            // The listener is cleared before setChecked, so binding a recycled view does not fire
            // the previous item's listener with a programmatic change.
            holder.switchBtn.setOnCheckedChangeListener(null);
            holder.switchBtn.setChecked(mSwitchInitValue);
            holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reports only real changes. For example, with the stored value false and the
                    // user turning the switch on, the value becomes true and onSwitchChange(true)
                    // runs once; setting the same value again is ignored.
                    if (mSwitchInitValue != isChecked) {
                        mSwitchInitValue = isChecked;
                        onSwitchChange(isChecked);
                    }
                }
            });
        }

        /**
         * Changes only the stored value; the switch shows it after the next refillView.
         */
        public void setSwitchInitValue(boolean v) {
            mSwitchInitValue = v;
        }

        public boolean isChecked() {
            return mSwitchInitValue;
        }

        public void setProgressing(boolean progressing) {
            mProgressing = progressing;
        }

        public class ViewHolder {
            public TextView titleView;
            public Switch switchBtn;
            public ProgressBar progressBar;
        }

    }

    // ProgressDetail Item
    public static abstract class ZListProgressDetailItem extends ZListItem {

        /**
         * No constructor sets these, so subclasses fill them. mTitleId must name a string resource
         * by bind time, since refillView passes it straight to setText.
         */
        protected int mTitleId;
        protected String mDetail;
        protected boolean mIsProgressing;

        /**
         * Holder of the view this item most recently inflated or bound; onRecycle does not clear
         * it.
         */
        protected ViewHolder mViewHolder;

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_ProgressDetail;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            View view = inflater.inflate(R.layout.listitem_progress_detail, null);

            ViewHolder holder = new ViewHolder();
            mViewHolder = holder;
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.detail = (TextView) view.findViewById(R.id.detail);

            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            mViewHolder = holder;

            holder.title.setText(mTitleId);
            // GONE removes the bar from the layout when nothing is in progress.
            holder.progressBar.setVisibility(mIsProgressing ? View.VISIBLE : View.GONE);
            // A null detail shows as empty text.
            holder.detail.setText(mDetail);
        }

        public final class ViewHolder {
            ProgressBar progressBar;
            TextView detail;
            TextView title;
        }

    }

    // SingleLineBadge Item
    public static abstract class ZListSingleLineBadgeItem extends ZListSingleLineItem {

        /**
         * Starts false, so no badge is shown until setBadge(true) is followed by a rebind.
         */
        protected boolean mHasBadge = false;

        public void setBadge(boolean badge) {
            mHasBadge = badge;
        }

        /**
         * Distinct from ItemViewType_SingleLine because this row uses a different layout and
         * holder class, so the two kinds must not share recycled views.
         */
        @Override
        public int getItemViewType() {
            return ItemViewType_SingleLine_Badge;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            // The badge layout holds title, detail, badge and arrow; the inherited refillView
            // fills title and detail.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline_badge_detail, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.badge = (ImageView) layout.findViewById(R.id.badgeView);
            // This holder declares its own arrow field, which hides the parent holder's arrow. The
            // next line therefore also stores the ImageView in the inherited field, read through a
            // ZListSingleLineItem.ViewHolder reference.
            holder.arrow = (ImageView) layout.findViewById(R.id.arrow);
            ((ZListSingleLineItem.ViewHolder) holder).arrow = holder.arrow;

            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            // The parent binding fills title and detail, hiding the detail when there is none;
            // this method then toggles only the badge and leaves the arrow alone.
            super.refillView(view);

            ViewHolder holder = (ViewHolder) view.getTag();

            // GONE collapses the badge, so the row lays out as if it had none.
            holder.badge.setVisibility(mHasBadge ? View.VISIBLE : View.GONE);
        }

        /**
         * The arrow is typed as an ImageView here, so subclasses can change its picture.
         */
        public class ViewHolder extends ZListSingleLineItem.ViewHolder {
            public ImageView badge;
            public ImageView arrow;
        }

    }

    // SingleLineBadgeDetail Item
    public static abstract class ZListSingleLineBadgeDetailItem extends ZListSingleLineDetailItem {

        protected boolean mHasBadge;

        /**
         * The implicit parent constructor leaves titles and details unset (null and 0) until a
         * subclass or setter fills them.
         */
        public ZListSingleLineBadgeDetailItem() {
            mHasBadge = false;
        }

        public void setBadge(boolean badge) {
            mHasBadge = badge;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_SingleLine_BadgeDetail;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            // Same layout as the badge item, but this holder has no arrow field of its own, so the
            // ImageView goes into the inherited View-typed arrow that
            // ZListSingleLineDetailItem.refillView shows or hides.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline_badge_detail, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.badge = (ImageView) layout.findViewById(R.id.badgeView);
            holder.arrow = (ImageView) layout.findViewById(R.id.arrow);

            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            // The detail parent's refillView sets title and detail, blank when unset, and applies
            // isArrowShown to the arrow; the badge is handled after it.
            super.refillView(view);

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.badge.setVisibility(mHasBadge ? View.VISIBLE : View.GONE);
        }

        public class ViewHolder extends ZListSingleLineItem.ViewHolder {
            public ImageView badge;
        }

    }

    // SingleLineDetail Item
    public static abstract class ZListSingleLineDetailItem extends ZListSingleLineItem {

        /**
         * Leaves title and detail unset through the parent's no-argument constructor.
         */
        public ZListSingleLineDetailItem() {
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_SingleLine_Detail;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline_detail, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            // Kept as a plain View since only its visibility is changed.
            holder.arrow = layout.findViewById(R.id.arrow);

            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Unlike the single-line parent, an unset title or detail is written as an empty
            // string and the detail stays visible, so a recycled view never keeps another item's
            // text.
            if (mTitle != null) {
                holder.title.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.title.setText(mTitleId);
            } else {
                holder.title.setText("");
            }

            if (mDetail != null) {
                holder.detail.setText(mDetail);
            } else if (mDetailId != 0) {
                holder.detail.setText(mDetailId);
            } else {
                holder.detail.setText("");
            }

            holder.arrow.setVisibility(isArrowShown() ? View.VISIBLE : View.GONE);
        }

        /**
         * Overridable; returning false hides the arrow on each bind.
         */
        public boolean isArrowShown() {
            return true;
        }

    }

    // WebImageDetail Item
    public static class ZListWebImageDetailItem extends ZListItem {

        /**
         * Photo sources, tried in order: remote URL, then local file path, then a placeholder
         * drawable.
         */
        protected String mUrlPhoto = null;
        protected String mLocalPhoto = null;
        protected String mTitle;
        protected String mDetail;
        /**
         * Text follows the string-over-id rule, with an empty string when neither is set.
         */
        protected int mTitleId;
        protected int mDetailId;

        public ZListWebImageDetailItem() {
            mTitle = null;
            mDetail = null;
            mTitleId = 0;
            mDetailId = 0;
        }

        public ZListWebImageDetailItem(int titleId, int detailId) {
            mTitle = null;
            mDetail = null;
            mTitleId = titleId;
            mDetailId = detailId;
        }

        public ZListWebImageDetailItem(String title, String detail) {
            mTitleId = 0;
            mDetailId = 0;
            mTitle = title;
            mDetail = detail;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setDetail(String detail) {
            mDetail = detail;
        }

        /**
         * Takes effect at the next bind; a non-empty URL wins over any local file that is also
         * set.
         */
        public void setUrlPhoto(String url) {
            mUrlPhoto = url;
        }

        public void setLocalPhoto(String localFile) {
            mLocalPhoto = localFile;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {

        }

        @Override
        public int getItemViewType() {
            return ItemViewType_WebImage_Detail;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            // Several looked-up views (iv_topmost, the choice frame and buttons, framePhoto,
            // im_answer, draft, hasNewMsg) are not changed by refillView in this class; they are
            // only made reachable through the holder.
            View view = inflater.inflate(R.layout.listitem_webimage_title_detail_arrow, null);

            ViewHolder holder = new ViewHolder();
            holder.iv_topmost = (ImageView) view.findViewById(R.id.iv_topmost);
            holder.frameChoice = (FrameLayout) view.findViewById(R.id.frameChoice);
            holder.choiceRadioButton = (RadioButton) view.findViewById(R.id.choiceRadioButton);
            holder.choiceCheckBox = (CheckBox) view.findViewById(R.id.choiceCheckBox);
            holder.framePhoto = (FrameLayout) view.findViewById(R.id.framePhoto);
            holder.photo = (RoundCornerImageView) view.findViewById(R.id.photo);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.detail = (TextView) view.findViewById(R.id.detail);
            holder.im_answer = (ImageView) view.findViewById(R.id.im_answer);
            holder.draft = (ImageView) view.findViewById(R.id.draft);
            holder.hasNewMsg = (ImageView) view.findViewById(R.id.hasnewmsg);
            holder.arrow = view.findViewById(R.id.arrow);

            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // 图片
            if (!TextUtils.isEmpty(mUrlPhoto)) {
                // The stored URL passes through BabyUtility.formatPhotoUrl before it is handed to
                // the loader together with the target image view.
                String url = BabyUtility.formatPhotoUrl(mUrlPhoto);
                BabyUtility.displayPhotoUrl(url, holder.photo);
            } else if (!TextUtils.isEmpty(mLocalPhoto)) {
                BabyUtility.displayPhotoFile(mLocalPhoto, holder.photo);
            } else {
                // Resetting to the placeholder when there is no photo keeps a recycled row from
                // showing the previous item's picture.
                holder.photo.setImageDrawable(view.getResources().getDrawable(R.drawable.btn_addphoto));
            }

            // 文字
            if (mTitle != null) {
                holder.title.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.title.setText(mTitleId);
            } else {
                holder.title.setText("");
            }

            if (mDetail != null) {
                holder.detail.setText(mDetail);
            } else if (mDetailId != 0) {
                holder.detail.setText(mDetailId);
            } else {
                holder.detail.setText("");
            }

            // Same arrow rule as the detail item: the arrow is visible unless isArrowShown is
            // overridden to return false.
            holder.arrow.setVisibility(isArrowShown() ? View.VISIBLE : View.GONE);
        }

        public boolean isArrowShown() {
            return true;
        }

        public class ViewHolder {
            public ImageView iv_topmost;
            public FrameLayout frameChoice;
            public RadioButton choiceRadioButton;
            public CheckBox choiceCheckBox;
            public FrameLayout framePhoto;
            public RoundCornerImageView photo;
            public TextView title;
            public TextView detail;
            public ImageView im_answer;
            public ImageView draft;
            public ImageView hasNewMsg;
            public View arrow;
        }

    }

    // SeparatorIcon Item
    public static class ZListSeparatorIconItem extends ZListItem {

        /**
         * Title uses the string-over-id rule.
         */
        protected String mTitle;
        protected int mTitleId;

        public ZListSeparatorIconItem() {
            this.mTitle = null;
            this.mTitleId = 0;
        }

        public ZListSeparatorIconItem(int titleId) {
            this.mTitle = null;
            this.mTitleId = titleId;
        }

        public ZListSeparatorIconItem(String title) {
            this.mTitleId = 0;
            this.mTitle = title;
        }

        @Override
        public boolean isEnabled() {
            // Unlike the plain separator, this row is enabled, so a tap reaches onClick, which
            // does nothing in this class.
            return true;
        }

        @Override
        public void onClick() {
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_SeparatorIcon;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            View view = inflater.inflate(R.layout.listitem_separator_icon, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            // The icon is only looked up; this class sets no listener or image on it.
            holder.icon = (ImageButton) view.findViewById(R.id.icon);
            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (mTitle != null) {
                holder.title.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.title.setText(mTitleId);
            }
        }

        public class ViewHolder {
            public TextView title;
            public ImageButton icon;
        }

    }

    // TextView Item
    public static abstract class ZListTextViewItem extends ZListItem {

        /**
         * A value of 0 in any of these means leave the layout default: no text change, no colour
         * change, no size change.
         */
        protected int mTitleId;
        protected int mColor;
        protected float mFontSize;

        // 构造函数
        public ZListTextViewItem(int titleId, int color, float fontSize) {
            mTitleId = titleId;
            mColor = color;
            mFontSize = fontSize;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TextView;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_textview, null);

            ViewHolder holder = new ViewHolder();

            holder.textView = (TextView) layout.findViewById(R.id.title);
            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (mTitleId != 0) {
                holder.textView.setText(mTitleId);
            }
            // Because 0 is the skip value, a colour int of 0 (fully transparent) cannot be applied
            // through this item.
            if (mColor != 0) {
                holder.textView.setTextColor(mColor);
            }
            if (mFontSize != 0) {
                // setTextSize(float) reads the value as scaled pixels; for example, 16f gives
                // 16sp.
                holder.textView.setTextSize(mFontSize);
            }
        }

        public final class ViewHolder {
            public TextView textView;
        }

    }

    // EditText with Single Line Item
    public static abstract class ZListEditTextSingleLineItem extends ZListItem {

        /**
         * Like the multi-line and rich-editor items, this class supplies only the type, layout and
         * holder, and leaves isEnabled, onClick and refillView to subclasses.
         */
        @Override
        public int getItemViewType() {
            return ItemViewType_EditText_SingleLine;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_edittext_singleline, null);

            ViewHolder holder = new ViewHolder();

            // The holder exposes the EditText so a subclass's refillView can set or read its text.
            holder.editText = (EditText) layout.findViewById(R.id.editText);
            layout.setTag(holder);

            return layout;
        }

        public final class ViewHolder {
            public EditText editText;
        }

    }

    // EditText with MultiLine Item
    public static abstract class ZListEditTextMultiLineItem extends ZListItem {

        @Override
        public int getItemViewType() {
            return ItemViewType_EditText_MultiLine;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            // Separate layout and type from the single-line version, so each kind recycles only
            // its own views.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_edittext_multiline, null);

            ViewHolder holder = new ViewHolder();

            holder.editText = (EditText) layout.findViewById(R.id.editText);
            layout.setTag(holder);

            return layout;
        }

        public final class ViewHolder {
            public EditText editText;
        }

    }

    // RichEditor with MultiLine Item
    public static abstract class ZListRichEditorItem extends ZListItem {

        @Override
        public int getItemViewType() {
            return ItemViewType_RichEditor;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_richeditor, null);

            ViewHolder holder = new ViewHolder();

            // The RichEditor widget from the richeditor library is looked up like any other view.
            holder.richEditor = (RichEditor) layout.findViewById(R.id.richeditor);
            layout.setTag(holder);

            return layout;
        }

        public final class ViewHolder {
            public RichEditor richEditor;
        }

    }

    // EditText with double tap check Item
    public static abstract class ZListEditTextDoubleTapItem extends ZListItem {

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_EditText_DoubleTap;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_edittext_doubletap, null);

            ViewHolder holder = new ViewHolder();

            holder.editText = (EditText) layout.findViewById(R.id.editText);
            holder.doubleTapTip = (TextView) layout.findViewById(R.id.doubleTapTip);
            // The listener receives the edit text and 0, and is attached once when the row is
            // inflated.
            holder.editText.setOnClickListener(new TextUtility.DoubleClickListener(holder.editText, 0));

            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.doubleTapTip.setVisibility(isDoubleTapTipVisible() ? View.VISIBLE : View.GONE);
        }

        /**
         * Asked on every bind: true shows doubleTapTip, false removes it with GONE.
         */
        public abstract boolean isDoubleTapTipVisible();

        public final class ViewHolder {
            public EditText editText;
            public TextView doubleTapTip;
        }

    }

    // CheckedTextView
    public static abstract class ZListTextCheckedItem extends ZListItem {

        /**
         * mChecked is the source of truth for the check mark; views copy it on bind, and both tap
         * paths flip it.
         */
        protected String mTitle;
        protected String mDetail;
        protected boolean mChecked;

        public ZListTextCheckedItem(String title, String detail) {
            mTitle = title;
            mDetail = detail;
            mChecked = false;
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
        }

        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Called after mChecked has already been flipped, so isChecked inside it returns the new
         * state.
         */
        protected abstract void onCheckedChanged();

        @Override
        public int getItemViewType() {
            return ItemViewType_TextChecked;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_checked, null);

            ViewHolder holder = new ViewHolder();

            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.checked = (CheckedTextView) layout.findViewById(R.id.checkedTextView);
            // CheckedTextView does not toggle itself when clicked, so the listener sets the
            // opposite of mChecked, then flips the field and notifies the subclass.
            holder.checked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CheckedTextView) view).setChecked(!mChecked);
                    mChecked = !mChecked;
                    onCheckedChanged();
                }
            });
            // A tap elsewhere on the row goes to onClick, which toggles through mItemView.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZListTextCheckedItem.this.onClick();
                }
            });
            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.title.setText(mTitle);
            holder.checked.setText(mDetail);
            holder.checked.setChecked(mChecked);
        }

        @Override
        public void onClick() {
            // Needs the bound view: if the row was recycled (mItemView is null) or carries no
            // holder, the tap changes nothing and onCheckedChanged is not called.
            if (mItemView != null) {
                ViewHolder holder = (ViewHolder) mItemView.getTag();
                if (holder != null) {
                    // The view is updated before the field flips, so both end at the new value.
                    // For example, with mChecked false the mark is turned on, then mChecked
                    // becomes true.
                    holder.checked.setChecked(!mChecked);
                    mChecked = !mChecked;
                    onCheckedChanged();
                }
            }
        }

        public final class ViewHolder {
            public TextView title;
            public CheckedTextView checked;
        }

    }

    // CheckBox
    public static abstract class ZListCheckboxTextItem extends ZListItem {

        /**
         * Must be a string resource id, since refillView passes it to setText without a zero
         * check.
         */
        protected int mTitleId;
        protected boolean mChecked;

        public ZListCheckboxTextItem(int titleId) {
            mTitleId = titleId;
            mChecked = false;
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
        }

        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Called after mChecked has been flipped, so isChecked returns the new state.
         */
        protected abstract void onCheckedChanged();

        @Override
        public int getItemViewType() {
            return ItemViewType_CheckboxText;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_checkbox_text, null);

            ViewHolder holder = new ViewHolder();

            holder.checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
            // CheckBox toggles itself before this listener runs, and onClick then sets it to
            // !mChecked, which is the same new value. For example, when mChecked is false, the box
            // turns on, setChecked(true) keeps it on, and mChecked becomes true.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZListCheckboxTextItem.this.onClick();
                }
            });
            // Taps on the rest of the row take the same path as taps on the box.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZListCheckboxTextItem.this.onClick();
                }
            });
            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.checkbox.setText(mTitleId);
            holder.checkbox.setChecked(mChecked);
        }

        @Override
        public void onClick() {
            // isEnabled returns true in this class, so this check only matters for subclasses that
            // override it to disable the row.
            if (isEnabled() && mItemView != null) {
                ViewHolder holder = (ViewHolder) mItemView.getTag();
                if (holder != null) {
                    holder.checkbox.setChecked(!mChecked);
                    mChecked = !mChecked;
                    onCheckedChanged();
                }
            }
        }

        /**
         * Static, unlike the other holders, so it holds no reference to the item that created it.
         */
        public final static class ViewHolder {
            public CheckBox checkbox;
        }

    }

    // SingleLine Unclickable Item
    public static abstract class ZListSingleLineItemUnclickable extends ZListSingleLineItem {

        /**
         * Has its own type id because getView below hides the arrow and changes click state on the
         * inflated view, and such views must not be recycled into clickable single-line rows.
         */
        @Override
        public int getItemViewType() {
            return ItemViewType_SingleLine_Unclickable;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            // Builds the normal single-line layout and holder first, then adjusts the root view.
            View view = super.getView(inflater);

            view.setEnabled(false);
            view.setClickable(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // The arrow is hidden once, at inflation. The parent's refillView never touches it, so
            // it stays hidden whenever the view is reused.
            view.findViewById(R.id.arrow).setVisibility(View.GONE);

            return view;
        }

        /**
         * Overridden as empty, so adapter item clicks do nothing for this row.
         */
        @Override
        public void onClick() {
        }

    }

    // SingleLine Item
    public static abstract class ZListSingleLineItem extends ZListItem {

        /**
         * String values win over ids. With neither set, the title is blank and the detail view is
         * hidden.
         */
        protected String mTitle;
        protected String mDetail;
        protected int mTitleId;
        protected int mDetailId;

        /**
         * An id of 0 means unset.
         */
        public ZListSingleLineItem(int titleId, int detailId) {
            mTitle = null;
            mDetail = null;
            mTitleId = titleId;
            mDetailId = detailId;
        }

        public ZListSingleLineItem(String title, String detail) {
            mTitleId = 0;
            mDetailId = 0;
            mTitle = title;
            mDetail = detail;
        }

        public ZListSingleLineItem() {
            mTitle = null;
            mDetail = null;
            mTitleId = 0;
            mDetailId = 0;
        }

        /**
         * Setters take effect at the next bind and override any id.
         */
        public void setTitle(String title) {
            mTitle = title;
        }

        public void setDetail(String detail) {
            mDetail = detail;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_SingleLine;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            // Also inflated without a parent. The arrow is looked up, but this class's refillView
            // never changes its visibility.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.arrow = layout.findViewById(R.id.arrow);

            layout.setTag(holder);

            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (mTitle != null) {
                holder.title.setText(mTitle);
            } else if (mTitleId != 0) {
                holder.title.setText(mTitleId);
            } else {
                holder.title.setText("");
            }

            // Visibility is set on every branch because a recycled view may have had its detail
            // hidden by an earlier item. For example, binding an item with detail "3" after one
            // with no detail makes the hidden detail visible again.
            if (mDetail != null) {
                holder.detail.setVisibility(View.VISIBLE);
                holder.detail.setText(mDetail);
            } else if (mDetailId != 0) {
                holder.detail.setVisibility(View.VISIBLE);
                holder.detail.setText(mDetailId);
            } else {
                holder.detail.setVisibility(View.GONE);
            }
        }

        public class ViewHolder {
            public TextView title;
            public TextView detail;
            public View arrow;
        }

    }
    // SignatureLayer Item
    public static abstract class ZListSignatureLayerItem extends ZListItem {

        /**
         * Must be set before the row is bound, since refillView reads it without a null check.
         */
        public SinglePhotoModel signatureModel;

        @Override
        public int getItemViewType() {
            return ItemViewType_SignatureLayer;
        }

        @Override
        public View getView(LayoutInflater inflater) {

            View view = inflater.inflate(R.layout.medicine_authorization_signature_layer, null);

            ViewHolder holder = new ViewHolder();
            // signBackgroundLayout is looked up but is not changed by refillView.
            holder.signBackgroundLayout = (LinearLayout) view.findViewById(R.id.signBackgroundLayout);
            holder.signTip = (TextView) view.findViewById(R.id.signTip);
            holder.signLayout = (LinearLayout) view.findViewById(R.id.signLayout);
            holder.signPhoto = (WebImageView) view.findViewById(R.id.signPhoto);
            view.setTag(holder);

            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // When a photo exists, the tip is hidden and the signature area is shown, with a
            // remote targetPhoto preferred over targetLocalFile. INVISIBLE rather than GONE keeps
            // each part's space, so switching between the two states does not change the row's
            // layout.
            if (signatureModel.hasPhoto()) {
                holder.signTip.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(signatureModel.targetPhoto)) {
                    BabyUtility.displayPhotoImage(signatureModel.targetPhoto, holder.signPhoto);
                } else if (!TextUtils.isEmpty(signatureModel.targetLocalFile)) {
                    BabyUtility.displayPhotoFile(signatureModel.targetLocalFile, holder.signPhoto);
                }
                holder.signLayout.setVisibility(View.VISIBLE);
            } else {
                holder.signTip.setVisibility(View.VISIBLE);
                holder.signLayout.setVisibility(View.INVISIBLE);
            }
        }

        public final class ViewHolder {
            public LinearLayout signBackgroundLayout;
            public TextView signTip;
            public LinearLayout signLayout;
            public WebImageView signPhoto;
        }

    }

}
