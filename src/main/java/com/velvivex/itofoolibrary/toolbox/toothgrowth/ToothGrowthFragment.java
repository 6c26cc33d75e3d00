/*
 * Shows and edits the dates on which each of a baby's 20 teeth appeared, as a list of ten rows
 * that each hold two tooth ids. Records live in the ToothGrowth singleton: onCreate starts a
 * query, and the query, update and delete callbacks all call updateRecords, which copies the
 * store's list into mToothGrowthRecords and redraws the list. Tapping a tooth opens a date picker;
 * the chosen date goes to updateToothGrowthDate while a per-tooth flag shows a spinner until the
 * update callback clears it. A delete mode toggled from the action bar shows close icons on teeth
 * that have a date, and confirming one deletes that record.
 */
package com.velvivex.itofoolibrary.toolbox.toothgrowth;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.internal.ViewCompat;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.ToothGrowth;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.GuardianCareService;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Registers itself as an observer only between onViewCreated and onDestroyView, so callbacks
 * arrive only while mZListView exists.
 */
public class ToothGrowthFragment extends ZFragment implements
        ToothGrowth.UpdateToothGrowthDateObserver, ToothGrowth.QueryToothGrowthDateObserver,
        ToothGrowth.DeleteToothGrowthDateObserver {
    /**
     * Key under which newInstance stores the baby id and onCreate reads it back.
     */
    private static final String ARG_KEY_BABY_ID = "babyId";
    private ZListView mZListView;
    /**
     * Stays 0 when no argument is given, and then no query is started.
     */
    private int mBabyId;
    // indexed by tooth id (1..20)
    boolean[] mUpdatingFlags = new boolean[21];

    /**
     * A nonzero result other than 1091 shows a toast; 1091 passes silently. The toast picks add or
     * edit by whether the store still holds a record for that baby and tooth, so a tooth with no
     * saved date reports a failed add.
     */
    @Override
    public void onUpdateToothGrowthDateRes(ToothGrowth.ToothGrowthRecord data, int result) {
        // Clears the spinner flag before the redraw in updateRecords, so the progress bar hides
        // whatever the result.
        setUpdatingFlag(data.getToothId(), false);
        if (result != 0) {
            if (result != 1091) {
                ToothGrowth.ToothGrowthRecord toothGrowthRecord = ToothGrowth.getInstance().getToothGrowthRecord(
                        data.getBabyId(),
                        data.getToothId());
                if (toothGrowthRecord == null) {
                    Toast.makeText(getActivity(), R.string.tooth_growth_add_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.tooth_growth_edit_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        updateRecords();
    }

    /**
     * Refreshes on every query result, success or not, so the list always mirrors what the store
     * currently holds.
     */
    @Override
    public void onQueryToothGrowthDateRes(int result, int resultCode) {
        updateRecords();
    }

    /**
     * On a nonzero result nothing changes, so the list keeps its old rows and delete mode stays
     * on.
     */
    @Override
    public void onDeleteToothGrowthDateRes(int result) {
        if (result == 0) {
            updateRecords();
            // Leaves delete mode and puts the delete button back after each successful delete.
            onClickCancel();
        }
    }

    /**
     * Describes one list row: a title string, a colour resource for the id badges, and the two
     * tooth ids it shows side by side.
     */
    private static class ToothGrowthItemData {
        public ToothGrowthItemData(int resTitle, int resColor, int toothId1, int toothId2) {
            this.resTitle = resTitle;
            this.resColor = resColor;
            this.toothId1 = toothId1;
            this.toothId2 = toothId2;
        }

        int resTitle;
        int resColor;
        int toothId1;
        int toothId2;
    }

    /**
     * Builds the fragment with the baby id in its arguments so onCreate can read it back.
     */
    public static ToothGrowthFragment newInstance(int babyId) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyId);
        ToothGrowthFragment fragment = new ToothGrowthFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to 0 when the key is missing, which skips the query below.
            mBabyId = bundle.getInt(ARG_KEY_BABY_ID, 0);
            if (mBabyId != 0) {
                // Starts the asynchronous query before any view exists; its result comes back
                // through onQueryToothGrowthDateRes once the observers are registered.
                ToothGrowth.getInstance().queryToothGrowthDate(mBabyId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the layout's root layout parameters come from whatever
        // container later adds the view.
        return inflater.inflate(R.layout.tooth_growth, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 加入Actionbar
        setCustomTitle(R.string.tooth_growth_title);
        // Replaces the plain title with the baby's own title, which opens that baby's profile
        // through the router service for whichever app is running.
        super.setCustomTitle(
                BabyList.getInstance().getBabyById(mBabyId).getTitle(getActionBarBaseActivity()),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                            AppRouter.get().service(GuardianCareService.class).jump2BabyProfile(ToothGrowthFragment.this, mBabyId);
                        } else {
                            AppRouter.get().service(ToddlerCareService.class).jump2BabyProfile(ToothGrowthFragment.this, mBabyId);
                        }
                    }
                });

        setBackButton();
        // Puts the delete image button on the action bar; onClickCancel installs this same button
        // again on leaving delete mode.
        super.setImageButton(R.layout.btn_delete2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickDelete();
            }

        });

        // 加入相關資料
        ListView listView = (ListView) view.findViewById(R.id.list);
        // The list must exist before updateRecords below and before the observers register,
        // because every callback calls mZListView.notifyDataSetChanged.
        mZListView = new ZListView(listView, mItems, 1);
        // Clears first so that a view rebuilt later does not append a second set of ten rows.
        mItems.clear();
        for (ToothGrowthItemData data : mArrItemDate) {
            mItems.add(new ZListToothGrowthItem(data));
        }

        updateRecords();

        try {

            ToothGrowth.getInstance().registerQueryToothGrowthDateObserver(
                    this);
            ToothGrowth.getInstance().registerUpdateToothGrowthDateObserver(
                    this);
            ToothGrowth.getInstance().registerDeleteToothGrowthDateObserver(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets every spinner flag when the view is rebuilt, so a flag left set for an update
        // whose callback came after the old view was gone does not show a spinner forever.
        for (int i = 0; i < mUpdatingFlags.length; i++) {
            mUpdatingFlags[i] = false;
        }

    }

    /**
     * Unregisters all three observers before the view goes away, so no callback touches a list
     * that no longer exists.
     */
    @Override
    public void onDestroyView() {
        try {

            ToothGrowth.getInstance().unregisterQueryToothGrowthDateObserver(
                    this);
            ToothGrowth.getInstance()
                    .unregisterUpdateToothGrowthDateObserver(this);
            ToothGrowth.getInstance().unregisterDeleteToothGrowthDateObserver(
                    this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    /**
     * Takes the store's current list for this baby as the cache that getToothGrowthRecord
     * searches, then redraws every row from it.
     */
    private void updateRecords() {
        mToothGrowthRecords = ToothGrowth.getInstance().getBabyToothGrowthDate(
                mBabyId);
        mZListView.notifyDataSetChanged();
    }

    /**
     * Linear search of the cached records; returns null when the cache is unset or the tooth has
     * no record.
     */
    private ToothGrowth.ToothGrowthRecord getToothGrowthRecord(int toothId) {
        if (mToothGrowthRecords == null) {
            return null;
        }
        for (ToothGrowth.ToothGrowthRecord record : mToothGrowthRecords) {
            if (record.getToothId() == toothId) {
                return record;
            }
        }
        return null;
    }

    /**
     * Ids outside 0..20 are ignored rather than indexing past the array.
     */
    private void setUpdatingFlag(int toothId, boolean flag) {
        if (toothId >= 0 && toothId < mUpdatingFlags.length) {
            mUpdatingFlags[toothId] = flag;
        }
    }

    /**
     * Reports false for out-of-range ids, so no spinner shows for them.
     */
    private boolean getUpdatingFlag(int toothId) {
        if (toothId >= 0 && toothId < mUpdatingFlags.length) {
            return mUpdatingFlags[toothId];
        } else {
            return false;
        }
    }

    /**
     * Pre-selects the tooth's saved date, or today's date when it has none, and passes the
     * birthday on to the picker.
     */
    private void setToothGrowthDate(final int toothId) {
        ToothGrowth.ToothGrowthRecord record = getToothGrowthRecord(toothId);
        Calendar preSelected;
        if (record != null) {
            preSelected = record.getDate();
        } else {
            preSelected = GregorianCalendar.getInstance();
        }
        final Calendar finalBirthDay;
        BabyInformation babyInformation = BabyList.getInstance().getBabyById(
                mBabyId);
        if (babyInformation != null) {
            finalBirthDay = babyInformation._born;
        } else {
            finalBirthDay = null;
        }
        ZDialogFragment.ZDatePickerFragment.newInstance(preSelected, finalBirthDay, null, new ZDialogFragment.OnDatePickerFinishListener() {

            @Override
            public void onDateSet(int year, int month, int day) {
                // Only year, month and day are set, so the calendar keeps the current time of day.
                // The month goes straight into Calendar.MONTH, which counts from 0, so the picker
                // must report months the same way.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.set(GregorianCalendar.YEAR, year);
                calendar.set(GregorianCalendar.MONTH, month);
                calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
                //驗證輸入時間是否比寶寶生日還早
                if (calendar.before(finalBirthDay)) {
                    return;
                }
                //更新牙齒生長時間
                ToothGrowth.ToothGrowthRecord record = new ToothGrowth.ToothGrowthRecord(
                        mBabyId, toothId, calendar);
                // Sets the flag before the request so the redraw two lines down shows the spinner;
                // onUpdateToothGrowthDateRes clears it.
                setUpdatingFlag(toothId, true);
                ToothGrowth.getInstance().updateToothGrowthDate(record);
                mZListView.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
            }
        }).show(getFragmentManager(), "choose_date");
    }

    /**
     * One list row. getView builds the widgets and listeners once, and refillView rebinds them to
     * this row's two teeth each time the list redraws.
     */
    public class ZListToothGrowthItem extends ZListView.ZListItem {
        ToothGrowthItemData mItemData;

        public ZListToothGrowthItem(ToothGrowthItemData data) {
            super();
            mItemData = data;
        }

        public class ViewHolder {
            public TextView title;
            public LinearLayout textArea1;
            public LinearLayout textArea2;
            public TextView date1;
            public TextView age1;
            public TextView id1;
            public TextView date2;
            public TextView age2;
            public TextView id2;
            public ImageView close1;
            public ImageView close2;
            public ProgressBar progress1;
            public ProgressBar progress2;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View convertView = inflater.inflate(
                    R.layout.tooth_growth_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.textViewTitle);
            viewHolder.textArea1 = (LinearLayout) convertView
                    .findViewById(R.id.text_area1);
            viewHolder.textArea2 = (LinearLayout) convertView
                    .findViewById(R.id.text_area2);
            viewHolder.date1 = (TextView) convertView.findViewById(R.id.date1);
            viewHolder.date2 = (TextView) convertView.findViewById(R.id.date2);
            viewHolder.age1 = (TextView) convertView.findViewById(R.id.age1);
            viewHolder.age2 = (TextView) convertView.findViewById(R.id.age2);
            viewHolder.id1 = (TextView) convertView.findViewById(R.id.id1);
            viewHolder.id2 = (TextView) convertView.findViewById(R.id.id2);
            viewHolder.close1 = (ImageView) convertView.findViewById(R.id.close1);
            viewHolder.close2 = (ImageView) convertView.findViewById(R.id.close2);
            viewHolder.progress1 = (ProgressBar) convertView.findViewById(R.id.progress1);
            viewHolder.progress2 = (ProgressBar) convertView.findViewById(R.id.progress2);

            // Shared by both text areas. The tooth id comes from the view's tag, which refillView
            // sets, so a reused view always opens the tooth it currently shows.
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In the app that is not the guardian-care one, an expired authorisation shows
                    // the auth dialog and blocks the edit.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(ToothGrowthFragment.this.getActivity());
                        return;
                    }
                    int toothId = (int) v.getTag();
                    setToothGrowthDate(toothId);
                }
            };

            viewHolder.textArea1.setOnClickListener(clickListener);
            viewHolder.textArea2.setOnClickListener(clickListener);

            View.OnClickListener closeListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int toothId = (int) v.getTag();
                    showDeleteToothDialog(toothId);
                }

            };

            viewHolder.close1.setOnClickListener(closeListener);
            viewHolder.close2.setOnClickListener(closeListener);

            // Stores the holder on the root view so refillView can find the widgets without
            // looking them up again.
            convertView.setTag(viewHolder);
            return convertView;
        }

        @Override
        public void refillView(View view) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            viewHolder.title.setText(mItemData.resTitle);
            // Tags must be Integer values because the click listeners unbox them with an (int)
            // cast.
            viewHolder.textArea1.setTag(mItemData.toothId1);
            viewHolder.textArea2.setTag(mItemData.toothId2);
            viewHolder.close1.setTag(mItemData.toothId1);
            viewHolder.close2.setTag(mItemData.toothId2);

            viewHolder.id1.setText(String.format("%d", mItemData.toothId1));
            viewHolder.id2.setText(String.format("%d", mItemData.toothId2));

            FragmentActivity context = getActivity();

            ToothGrowth.ToothGrowthRecord toothGrowthRecord1 = getToothGrowthRecord(mItemData.toothId1);
            if (toothGrowthRecord1 != null) {
                viewHolder.date1.setText(toothGrowthRecord1.getDateString(context));
                viewHolder.age1.setText(toothGrowthRecord1.getAge(context));
            } else {
                viewHolder.date1.setText("");
                viewHolder.age1.setText("");
            }
            // A close icon shows only in delete mode and only on a tooth that has a record, so a
            // tooth with no date cannot be chosen for deletion.
            if (isDeleteMode && toothGrowthRecord1 != null) {
                viewHolder.close1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.close1.setVisibility(View.GONE);
            }

            ToothGrowth.ToothGrowthRecord toothGrowthRecord2 = getToothGrowthRecord(mItemData.toothId2);
            if (toothGrowthRecord2 != null) {
                viewHolder.date2.setText(toothGrowthRecord2.getDateString(context));
                viewHolder.age2.setText(toothGrowthRecord2.getAge(context));
            } else {
                viewHolder.date2.setText("");
                viewHolder.age2.setText("");
            }
            if (isDeleteMode && toothGrowthRecord2 != null) {
                viewHolder.close2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.close2.setVisibility(View.GONE);
            }

            // Turns off the date-editing taps while in delete mode so a tap cannot open the picker
            // and the delete dialog at once.
            if (isDeleteMode) {
                viewHolder.textArea1.setEnabled(false);
                viewHolder.textArea2.setEnabled(false);
            } else {
                viewHolder.textArea1.setEnabled(true);
                viewHolder.textArea2.setEnabled(true);
            }

            // Shows a spinner for each tooth whose update is still waiting on its callback.
            if (getUpdatingFlag(mItemData.toothId1)) {
                viewHolder.progress1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progress1.setVisibility(View.GONE);
            }
            if (getUpdatingFlag(mItemData.toothId2)) {
                viewHolder.progress2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progress2.setVisibility(View.GONE);
            }

            // Both id badges share one oval drawable in the row's colour.
            int color = getResources().getColor(mItemData.resColor);
            ShapeDrawable sdDraw = new ShapeDrawable(new OvalShape());
            // 設定畫筆的顏色
            sdDraw.getPaint().setColor(color);
            ViewCompat.setBackground(viewHolder.id1, sdDraw);
            ViewCompat.setBackground(viewHolder.id2, sdDraw);
        }

        /**
         * Reports the row itself as not enabled; taps are handled by the listeners on the text
         * areas and close icons.
         */
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public int getItemViewType() {
            return 1;
        }

        @Override
        public void onClick() {
        }

    }

    /**
     * Applies the same auth check as editing, then swaps the delete button for a cancel text
     * button and redraws to show the close icons.
     */
    private void onClickDelete() {
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
            return;
        }
        super.setRightTextButton(R.string.cancel,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onClickCancel();
                    }

                });

        isDeleteMode = true;
        mZListView.notifyDataSetChanged();
    }

    /**
     * Restores the delete image button and redraws without close icons, with taps to edit turned
     * back on. It also runs after each successful delete.
     */
    private void onClickCancel() {
        super.setImageButton(R.layout.btn_delete2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickDelete();
            }

        });
        isDeleteMode = false;
        mZListView.notifyDataSetChanged();
    }

    private void showDeleteToothDialog(final int toothId) {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                R.string.tooth_delete_title, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        // Reloads the records from the store before searching, so the lookup uses
                        // its latest contents rather than the cached list.
                        mToothGrowthRecords = ToothGrowth.getInstance().getBabyToothGrowthDate(mBabyId);
                        ToothGrowth.ToothGrowthRecord record = null;
                        for (ToothGrowth.ToothGrowthRecord r : mToothGrowthRecords) {
                            if (r.getToothId() == toothId) {
                                record = r;
                                break;
                            }
                        }
                        // If the tooth has no record, nothing is sent and only the redraw below
                        // runs.
                        if (record != null) {
                            ToothGrowth.getInstance().deleteToothGrowthDate(record);
                        }
                        mZListView.notifyDataSetChanged();
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                }
        ).show(getFragmentManager(), "tooth_delete_dialog");
    }

    /**
     * Read by every refillView call, so it must be changed before notifyDataSetChanged for the new
     * mode to show.
     */
    private boolean isDeleteMode = false;

    /**
     * Null until the first updateRecords; getToothGrowthRecord treats null as having no records.
     */
    ArrayList<ToothGrowth.ToothGrowthRecord> mToothGrowthRecords;
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
    /**
     * Ten rows covering tooth ids 1 to 20 in consecutive pairs, with each colour shared by two
     * rows. For example, the third row shows ids 5 and 6 in tooth_growth_2, and id 20 is why
     * mUpdatingFlags has 21 slots.
     */
    ToothGrowthItemData[] mArrItemDate = new ToothGrowthItemData[]{
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_1, R.color.tooth_growth_1, 1, 2),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_2, R.color.tooth_growth_1, 3, 4),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_3, R.color.tooth_growth_2, 5, 6),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_4, R.color.tooth_growth_2, 7, 8),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_5, R.color.tooth_growth_3, 9, 10),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_6, R.color.tooth_growth_3, 11, 12),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_7, R.color.tooth_growth_4, 13, 14),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_8, R.color.tooth_growth_4, 15, 16),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_9, R.color.tooth_growth_5, 17, 18),
            new ToothGrowthItemData(R.string.tooth_growth_tooth_name_10, R.color.tooth_growth_5, 19, 20)
    };
}
