/*
 * Builder collects Items in the order they are added, each a view built in code, together with a
 * layout and a listener. build passes them to the private constructor, which registers the menu
 * with the layout, adds each view and gives each a click handler that reports the item's id and
 * then collapses the menu. expand and collapse forward to the layout and call the listener's
 * onMenuExpand or onMenuCollapse from its completion callbacks. clear undoes the attachment.
 */
package com.velvivex.itofoolibrary.filtermenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.util.WidgetUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring menu shown in a FilterMenuLayout: an icon item (a photo, with a hidden edit button) in the
 * centre and the other items around it. Items keep the order they were added in, and a click on
 * one reports the id it was added with.
 */
public class FilterMenu {

    public interface OnMenuChangeListener {
        void onMenuItemClick(View view, int id);

        void onMenuExpand();

        void onMenuCollapse();
    }

    public static class Item {
        final int id;
        final View view;

        Item(int id, View view) {
            this.id = id;
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    private final List<Item> mItems;
    private FilterMenuLayout mMenuLayout;
    private OnMenuChangeListener mListener;

    /**
     * Without a layout no views are added and no click handlers are set, and expand and collapse
     * return at once.
     */
    private FilterMenu(List<Item> items, FilterMenuLayout layout, OnMenuChangeListener listener) {
        mItems = items;
        mMenuLayout = layout;
        mListener = listener;
        if (mMenuLayout != null) {
            // Registered first, so a touch on the layout outside every item can collapse through
            // this menu.
            mMenuLayout.setMenu(this);
            for (final Item item : mItems) {
                mMenuLayout.addView(item.view);
                item.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onMenuItemClick(v, item.id);
                        }
                        // Collapse comes after the report, so the listener sees the click while
                        // the menu is still open.
                        collapse(true);
                    }
                });
            }
        }
    }

    public List<Item> getItems() {
        // The live list, not a copy; clear empties it.
        return mItems;
    }

    public FilterMenuLayout getMenuLayout() {
        return mMenuLayout;
    }

    public void expand(boolean animated) {
        if (mMenuLayout == null) {
            return;
        }
        // The layout runs this only when its animation ends without being cancelled, so a collapse
        // started during expansion suppresses onMenuExpand.
        mMenuLayout.expand(animated, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onMenuExpand();
                }
            }
        });
    }

    public void collapse(boolean animated) {
        // An already hidden menu returns early, so onMenuCollapse is not reported for a menu that
        // is not open.
        if (mMenuLayout == null || mMenuLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        mMenuLayout.collapse(animated, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onMenuCollapse();
                }
            }
        });
    }

    /**
     * Detaches the items and the listener; the menu is not usable afterwards.
     */
    public void clear() {
        if (mMenuLayout != null) {
            mMenuLayout.removeAllViews();
            mMenuLayout.setMenu(null);
            mMenuLayout = null;
        }
        // This list is the Builder's own list, so clearing it also empties the Builder; building
        // again from the same Builder gives an empty menu.
        mItems.clear();
        mListener = null;
    }

    public static class Builder {
        private final Context mContext;
        private final List<Item> mItems = new ArrayList<Item>();
        private FilterMenuLayout mLayout;
        private OnMenuChangeListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The centre item: the photo at url (placeholder while loading or without url) and an edit
         * button (R.id.edit) that stays hidden until the caller shows it.
         */
        public Builder addIcon(int id, String url, int placeholder) {
            // The centre photo is 72 dp square, larger than the 40 dp ring icons.
            int size = WidgetUtility.dp2px(mContext, 72);
            FrameLayout view = new FrameLayout(mContext);
            WebImageView photo = new WebImageView(mContext);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImageURL(url, placeholder, placeholder);
            view.addView(photo, new FrameLayout.LayoutParams(size, size));
            ImageButton edit = new ImageButton(mContext);
            edit.setId(R.id.edit);
            edit.setImageResource(android.R.drawable.ic_menu_edit);
            edit.setBackgroundColor(0);
            // Hidden by default; the caller can find it by R.id.edit in the item's view and show
            // it.
            edit.setVisibility(View.GONE);
            view.addView(edit, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
            // The layout centres child 0, so addIcon must be called before any addItem.
            mItems.add(new Item(id, view));
            return this;
        }

        /**
         * A ring item: icon on the bg drawable, with the title under it in at most two lines of
         * the item's width.
         */
        public Builder addItem(int id, int icon, int title, int bg) {
            // The 40 dp icon sits above a 60 dp wide title, and the layout sizes its ring cells
            // after the largest such item.
            int size = WidgetUtility.dp2px(mContext, 40);
            LinearLayout view = new LinearLayout(mContext);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView image = new ImageView(mContext);
            image.setImageResource(icon);
            image.setBackgroundResource(bg);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.addView(image, new LinearLayout.LayoutParams(size, size));
            TextView text = new TextView(mContext);
            text.setText(title);
            text.setTextColor(0xffffffff);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(10);
            text.setMaxLines(2);
            view.addView(text, new LinearLayout.LayoutParams(WidgetUtility.dp2px(mContext, 60),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            mItems.add(new Item(id, view));
            return this;
        }

        public Builder attach(FilterMenuLayout layout) {
            mLayout = layout;
            return this;
        }

        public Builder withListener(OnMenuChangeListener listener) {
            mListener = listener;
            return this;
        }

        public FilterMenu build() {
            // Hands over the Builder's own list rather than a copy.
            return new FilterMenu(mItems, mLayout, mListener);
        }
    }
}
