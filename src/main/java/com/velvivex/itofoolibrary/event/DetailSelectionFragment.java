/*
 * Shows a string-array resource as a checkable list and returns the checked entries to the target
 * fragment. newInstance packs the title, array and save-button resource ids into the arguments and
 * sets the target. onCreate reads those ids back, and onViewCreated sets up the title bar and the
 * adapter. The adapter keeps the checked strings in arrChecked; each tap toggles one string and
 * calls onCheckedChanged. Save passes the list to the target if it implements
 * IDetailSelectionCallback, then pops the fragment.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailSelectionFragment extends ZFragment {
    public static final String ARG_KEY_TITLE_ID = "arg_key_title_id";
    public static final String ARG_KEY_DETAIL_ARRAY_ID = "arg_key_detail_array_id";
    public static final String ARG_KEY_BUTTON_SAVE = "arg_key_button_save";

    int mTitleId;
    int mDetailArrId;
    int mButtonSaveId;
    ListView mListView;
    DetailSelectionAdapter mAdapter;

    public interface IDetailSelectionCallback {
        public void onDetailSelected(ArrayList<String> details);
    }

    public static DetailSelectionFragment newInstance(int title, int detailArrayId, int buttonSaveId, ZFragment target) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_TITLE_ID, title);
        args.putInt(ARG_KEY_DETAIL_ARRAY_ID, detailArrayId);
        args.putInt(ARG_KEY_BUTTON_SAVE, buttonSaveId);

        DetailSelectionFragment fragment = new DetailSelectionFragment();
        fragment.setArguments(args);
        // The target receives the result in onClickSave; the request code is always 0.
        fragment.setTargetFragment(target, 0);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The arguments are expected to come from newInstance, which stores all three ids.
        mTitleId = args.getInt(ARG_KEY_TITLE_ID);
        mDetailArrId = args.getInt(ARG_KEY_DETAIL_ARRAY_ID);
        mButtonSaveId = args.getInt(ARG_KEY_BUTTON_SAVE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(mTitleId);
        super.setRightTextButton(mButtonSaveId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });
        // Save starts disabled because nothing is checked yet; onCheckedChanged enables it once at
        // least one entry is checked.
        super.enableRightTextButton(false);

        mListView = (ListView) view.findViewById(R.id.list);

        mAdapter = new DetailSelectionAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onCheckedChanged() {
        enableRightTextButton(!mAdapter.arrChecked.isEmpty());
    }

    public void onClickSave() {
        // The adapter's own list is passed, not a copy.
        ArrayList<String> detail = mAdapter.arrChecked;

        ZFragment target = (ZFragment) getTargetFragment();
        // The cast comes before the instanceof test; with no target, null fails the test and only
        // the pop happens.
        if (target instanceof IDetailSelectionCallback) {
            ((IDetailSelectionCallback)target).onDetailSelected(detail);
        }

        popSelfFragment();
    }

    protected class DetailSelectionAdapter extends BaseAdapter {
        public ArrayList<String> arrList;
        /**
         * Holds checked strings in the order they were tapped, with no duplicates because each add
         * is guarded by contains. Equal strings in the array therefore share one checked state.
         */
        public ArrayList<String> arrChecked;

        public DetailSelectionAdapter() {
            arrList = new ArrayList<>();
            // The resource array is copied into an ArrayList that the adapter indexes by row
            // position.
            arrList.addAll(Arrays.asList(getResources().getStringArray(mDetailArrId)));

            arrChecked = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return arrList.size();
        }

        /**
         * Rows are read straight from arrList, so getItem and getItemId are not used for data.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Each new row view is inflated once and tagged with its holder; recycled views reuse
            // that holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);
                holder = new ViewHolder();

                holder.checkedTextView = (CheckedTextView) convertView;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new click listener is set on every bind, so a recycled view toggles the item at
            // its current position.
            holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkedTextView = (CheckedTextView) v;

                    String detail = arrList.get(position);

                    if (checkedTextView.isChecked()) {
                        checkedTextView.setChecked(false);
                        arrChecked.remove(detail);
                    } else {
                        checkedTextView.setChecked(true);
                        if (!arrChecked.contains(detail)) {
                            arrChecked.add(detail);
                        }
                    }

                    onCheckedChanged();
                }
            });
            holder.checkedTextView.setText(arrList.get(position));
            // The check mark is restored from arrChecked on every bind, because a recycled row may
            // still show another item's state.
            holder.checkedTextView.setChecked(arrChecked.contains(arrList.get(position)));

            return convertView;
        }


        public final class ViewHolder {
            public CheckedTextView checkedTextView;
        }
    }
}
