/*
 * Shows one diary entry inside a pull-to-refresh scroll view and exports it. initDiary rebuilds
 * the content layout from mDiary: a photo pager with a page indicator (remote photos first, then
 * local attachments), a sharing note, the text and a location line. It also sets the title and the
 * previous/next button states. Pulling down or up, or the arrow buttons, move mIndexPath through
 * the sectioned list held by DiaryData.sInstance and rebuild the view. The more button opens a
 * menu that shares or copies the entry, emails or opens a PDF drawn by createPDF, or starts an
 * interlocution topic. createPDF and the share paths read the photo lists, views and colours that
 * initDiary sets up, so initDiary must have run first.
 */
package com.velvivex.guardiancare.diary;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.interlocution.ZChooseChildMenu;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.PageIndicator;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropFileUtils;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewDiaryFragment extends ZFragment implements ObservableScrollView.Callbacks, ZChooseChildMenu.IChooseChildCallback {

    /**
     * Bundle keys read in onCreate and rewritten by OnDiaryStateChanged; saveBundleArgs and
     * copyBundleArgs use the same keys.
     */
    private static final String DIARY_ARG_KEY_ID = "diaryid";
    private static final String DIARY_ARG_KEY_FROMWALL = "fromwall";
    /**
     * Tag under which onMoreMenu shows the export menu dialog.
     */
    private static final String CHOOSE_MENU_TAG = "DiaryExportMenu";

    /**
     * Entry being shown. gotoPrevious and gotoNext replace it, and it stays null when the
     * arguments carry id 0.
     */
    private DiaryData.DiaryEvent mDiary;
    /**
     * Section (header) and position (index) of mDiary in DiaryData.sInstance.mDiaryList.
     * Navigation edits these fields and then looks up mDiary from them.
     */
    private GroupIndex mIndexPath;
    /**
     * Passed to the editor by onClickEdit and onClickNew, and written back into the arguments when
     * the entry's state changes.
     */
    public boolean mbFromWall;

    private TextView mTextView_See;
    private TextView mTextView;
    private TextView mTextView_location;
    private ViewPager mViewPager;
    private PageIndicator mPageIndicator;

    private ImageButton mPrebtn;
    private ImageButton mNxtbtn;
    private ImageButton mAddbtn;
    private ImageButton mMorebtn;
    /**
     * Remote photo paths from the entry's "photo" array. Together with mLocalPhotos it forms one
     * photo sequence, with remote photos first, that the pager, the PDF and sharing all use.
     * Example: 2 remote and 3 local photos give positions 0-1 remote and 2-4 local, where local
     * index = position - 2.
     */
    private JSONArray mURLphotos;
    private ArrayList<String> mLocalPhotos;
    private SamplePagerAdapter mPagerAdapter;

    /**
     * Semicolon-separated per-photo ratios, width divided by height, since the height helpers
     * divide a width by them. initDiary sets this only when the entry has photos, and it is read
     * only while mViewPager exists.
     */
    private String mSizeinfo;
    /**
     * Current pager page. It picks the ratio for the pager height and is reset to 0 when moving to
     * another entry.
     */
    int mPhotoIndex;

    private LinearLayout mLayout;
    /**
     * Registered with DiaryData.sInstance in onViewCreated and removed again in onDestroyView.
     */
    private DiaryListChangeListener mDiaryListChangeListener;
    private ObserverableRefreshScrollView mRefreshScrollView;
    private ObservableScrollView mScrollView;

    /**
     * Create fragment
     */
    public static ViewDiaryFragment newInstance(Bundle bundle) {
        ViewDiaryFragment viewDiaryFragment = new ViewDiaryFragment();
        viewDiaryFragment.setArguments(bundle);
        return viewDiaryFragment;
    }

    /**
     * Builds the argument bundle that newInstance expects: the diary id and whether the view was
     * opened from the wall.
     */
    public static Bundle createArguments(int dairyid, boolean fromwall) {
        Bundle bundle = new Bundle();
        saveBundleArgs(bundle, dairyid, fromwall);
        return bundle;
    }

    /**
     * Writes into an existing bundle, replacing any id and flag already there.
     */
    public static void saveBundleArgs(Bundle bundle, int diaryId, boolean bFromWall) {
        bundle.putInt(DIARY_ARG_KEY_ID, diaryId);
        bundle.putBoolean(DIARY_ARG_KEY_FROMWALL, bFromWall);
    }

    /**
     * Copies both argument keys between bundles; a missing id becomes 0 and a missing flag false,
     * as Bundle getters default.
     */
    public static void copyBundleArgs(Bundle from, Bundle to) {
        to.putInt(DIARY_ARG_KEY_ID, from.getInt(DIARY_ARG_KEY_ID));
        to.putBoolean(DIARY_ARG_KEY_FROMWALL, from.getBoolean(DIARY_ARG_KEY_FROMWALL));
    }

    /**
     * Photo height based on half the screen: min(half height - 100, half width / ratio), with
     * ratio 1 when no size info exists for that index. Example on a 1080x1920 screen with ratio 1:
     * min(960 - 100, 540) = 540.
     */
    private int getExpImageHeight(int index) {
        double ratio = 1;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels/2;
        int screenWidth = displayMetrics.widthPixels/2;

        if( (mSizeinfo.length() > 0) ) {
            String[] sizeArr = mSizeinfo.split(";");
            if( (sizeArr.length > index) ) {
                ratio = Double.parseDouble(sizeArr[index]);
            }
        }
        screenHeight -=100;
        int height = Math.min(screenHeight, (int)(screenWidth/ratio));
        return height;
    }

    /**
     * Pager height for a photo: min(view height - 200, view width / ratio). The view's own size is
     * used once it is laid out; while its height is still 0, the display size is used instead.
     * Example: a 1080x1920 view with sizeinfo "1.5;0.75" gives min(1720, 720) = 720 for index 0
     * and min(1720, 1440) = 1440 for index 1.
     */
    private int getExpHeight(int index) {
        double ratio = 1;
        int viewHeight;
        double viewWidth;

        if( (mSizeinfo.length() > 0) ) {
            String[] sizeArr = mSizeinfo.split(";");
            // An index past the end of the list keeps ratio 1, so the pager is as tall as the view
            // is wide, capped at view height - 200.
            if( (sizeArr.length > index) ) {
                ratio = Double.parseDouble(sizeArr[index]);
            }
        }

        viewHeight = this.getView().getHeight();
        viewWidth = this.getView().getWidth();
        if( viewHeight <= 0 ) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            viewHeight = displayMetrics.heightPixels;
            viewWidth = displayMetrics.widthPixels;
        }
        viewHeight -=200;
        int height = Math.min(viewHeight, (int)(viewWidth/ratio));
        Log.i("diary", "expphotoheight:"+height);
        return height;
    }

    /**
     * Sets the pager height. A freshly created pager has no layout params yet, so full-width
     * params are built for it. An unchanged height returns early, so no new layout is requested.
     */
    private void updateViewPagerLayout(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
        if( lp == null ) {
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
        }
        else {
            if (lp.height == height) {
                return;
            }
            lp.height = height;
        }
        mViewPager.setLayoutParams(lp);
    }

    /**
     * Refills both photo lists from mDiary and returns their combined count. mLocalPhotos is
     * cleared first, so a new entry never keeps the previous entry's attachments. A missing
     * "photo" array is replaced by an empty one, so later length() calls always have an array.
     */
    private int initphotos() {
        mURLphotos = Network.parseJSONArrayValue(mDiary._event, "photo");
        if( (mURLphotos == null) ) {
            mURLphotos = new JSONArray();
        }
        mLocalPhotos.clear();
        // A null attachments list leaves mLocalPhotos empty.
        if( (mDiary.attachments != null) ) {
            for(int i=0; i < mDiary.attachments.size(); i++) {
                String fileName = mDiary.attachments.get(i);
                mLocalPhotos.add(fileName);
            }
        }
        return mURLphotos.length() + mLocalPhotos.size();
    }

    /**
     * Rebuilds all of mLayout's dynamic content for mDiary. Existing views are removed and nulled
     * first, so the creation blocks below always run and re-add the views in a fixed order: pager,
     * indicator, sharing note, text, location. It is called from onResume, from navigation and
     * from state changes.
     */
    private void initDiary() {
        // An entry that is still posting disables editing here, but the userid check further down
        // calls enableRightTextButton again, and that later call decides the final state.
        if( (mDiary._state == DiaryData.DiaryState.StatePosting) ) {
            enableRightTextButton(false);
        }
        else {
            enableRightTextButton(true);
        }

        // title
        String dateStr = DateFormat.getDateInstance(DateFormat.LONG).format(mDiary._time.getTime());
        String timeStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(mDiary._time.getTime());
        String weekday = new SimpleDateFormat("EEEE").format(mDiary._time.getTime());
        String strWeekDay = weekday + " " + timeStr;
        // Two-line title: the long date, then the weekday with the short time. The span shrinks
        // the newline and the second line to 70%. Example: a 14-character date and a 15-character
        // second line make 30 characters, with the span covering 14 to 30.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(dateStr + "\n" + strWeekDay);
        ssb.setSpan(new RelativeSizeSpan(0.7f), dateStr.length(),
                dateStr.length() + strWeekDay.length() + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        super.setCustomTitle(ssb, 2 /*MultiLine*/);

        boolean bfirst = false;
        boolean blast = false;
        // The entry is first at section 0, position 0 and last at the final position of the final
        // section. The arrows are disabled at those ends, matching the stop conditions in
        // gotoPrevious and gotoNext.
        if( (mIndexPath.index == 0) && (mIndexPath.header == 0) ) {
            bfirst = true;
        }
        int headercount = DiaryData.sInstance.mDiaryList.getGroupSectionCount();
        ArrayList<DiaryData.DiaryEvent> itemday = DiaryData.sInstance.mDiaryList.getDiariesBySetion(mIndexPath.header);
        int itemcount = itemday.size();
        if( (mIndexPath.header == (headercount-1)) && (mIndexPath.index == itemcount-1) ) {
            blast = true;
        }
        mPrebtn.setEnabled(!bfirst);
        mNxtbtn.setEnabled(!blast);

        // The old indicator listener and pager adapter are detached before the views are removed,
        // so the previous entry's pager no longer changes mPhotoIndex or the pager height.
        if( mPageIndicator != null ) {
            mPageIndicator.setOnPageChangeListener(null);
            mLayout.removeView(mPageIndicator);
            mPageIndicator = null;
        }
        if( mViewPager != null ) {
            mViewPager.setAdapter(null);
            mLayout.removeView(mViewPager);
            mViewPager = null;
        }
        if( mTextView != null ) {
            mLayout.removeView(mTextView);
            mTextView = null;
        }
        if( mTextView_See != null ) {
            mLayout.removeView(mTextView_See);
            mTextView_See = null;
        }
        if( mTextView_location != null ) {
            mLayout.removeView(mTextView_location);
            mTextView_location = null;
        }

        // The pager and indicator are built only when the entry has at least one photo. Otherwise
        // mViewPager stays null, which onScrollChanged checks before resizing.
        int localphoto = initphotos();
        if( (localphoto > 0) ) {
            // Read before getExpHeight below, because the height depends on the ratio stored for
            // mPhotoIndex.
            mSizeinfo = Network.parseStringValue(mDiary._event, "sizeinfo", "");
            //add photo
            mViewPager = new ViewPager(mLayout.getContext());
            mViewPager.removeAllViews();
            initimagelist();
            mPagerAdapter = new SamplePagerAdapter();
            mViewPager.setAdapter(mPagerAdapter);
            // Taps on the pager itself open the preview; each page view also gets its own tap
            // handler in SamplePagerAdapter.
            mViewPager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPhoto();
                }
            });

            // mPhotoIndex is 0 after navigation but is kept on a state change, so the height
            // matches the page the indicator starts on.
            int viewpagerheight = getExpHeight(mPhotoIndex);
            updateViewPagerLayout(viewpagerheight);
            mLayout.addView(mViewPager);

            if( (mURLphotos.length()+mLocalPhotos.size()) > 0 ) {
                mPageIndicator = new PageIndicator(mLayout.getContext());
                // The indicator is bound to the pager at mPhotoIndex and receives the page-change
                // events, which resize the pager for each photo.
                mPageIndicator.setViewPager(mViewPager, mPhotoIndex);
                mPageIndicator.setPageColor( getResources().getColor(R.color.lightgray) );
                mPageIndicator.setFillColor( getResources().getColor(R.color.actionbar_bg) );
                mPageIndicator.setRadius(12.0f);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        48);
                mPageIndicator.setLayoutParams(lparams);
                mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        Log.i("diary", "onPageScrolled, mPhotoIndex = "+mPhotoIndex + ", position = "+position + ", offset = " + positionOffset);
                        // Past halfway through a swipe the next page already counts as selected,
                        // so the height follows the incoming photo before the swipe settles.
                        // Example: position 2 with offset 0.6 selects page 3, while offset 0.4
                        // keeps page 2.
                        if( positionOffset > 0.5f ) {
                            onPageSelected(position+1);
                        }
                        else {
                            onPageSelected(position);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only a real change recomputes the height, since onPageScrolled calls
                        // this on every scroll frame.
                        if( mPhotoIndex != position ) {
                            mPhotoIndex = position;
                            int viewpagerheight = getExpHeight(mPhotoIndex);
                            updateViewPagerLayout(viewpagerheight);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                mLayout.addView(mPageIndicator);
            }
        }

        // When the entry's userid matches the logged-in user, editing stays on and the note shows
        // the see_all or see_self text depending on the "shared" flag. Otherwise editing is off
        // and the note shows the from_text string.
        int userid = Network.parseIntValue(mDiary._event, "userid", 0);
        boolean bshared = Network.parseBooleanExValue(mDiary._event, "shared", false);
        if( mTextView_See == null ) {
            mTextView_See = new TextView(mLayout.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.topMargin = 10;
            lp.bottomMargin = 10;
            lp.weight = 1;
            mTextView_See.setLayoutParams(lp);
            mTextView_See.setTextSize(15);
            mTextView_See.setTextColor( getResources().getColor(R.color.lightgray) );
            mLayout.addView(mTextView_See);
        }
        if( userid == Network.getInstance().getUserId() ) {
            enableRightTextButton(true);
            if( bshared ) {
                mTextView_See.setText(R.string.diary_share_guardian_see_all);
            }
            else {
                mTextView_See.setText(R.string.diary_share_guardian_see_self);
            }
        }
        else {
            enableRightTextButton(false);
            mTextView_See.setText(R.string.diary_share_guardian_from_text);
        }

        // diary text
        String content = Network.parseStringValue(mDiary._event, "content", "");
        if( mTextView == null ) {
            mTextView = new TextView(mLayout.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.weight = 1;
            mTextView.setLayoutParams(lp);
            mTextView.setTextSize(18);
            mLayout.addView(mTextView);
        }
        mTextView.setText(content);

        if( mTextView_location == null ) {
            mTextView_location = new TextView(mLayout.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            mTextView_location.setLayoutParams(lp);
            mLayout.addView(mTextView_location);
        }
        String strLocation = Network.parseStringValue(mDiary._event, "address", "");
        // 1024 is the default when a coordinate is absent, so comparing against it detects missing
        // values. When both coordinates exist and there is no address, a coordinate line is shown
        // instead. Example: latitude 31.23041 and longitude 121.47370 give "31.230° N,121.474° E".
        double logitude = Network.parseDoubleValue(mDiary._event, "longitude", 1024);
        double lantitude = Network.parseDoubleValue(mDiary._event, "latitude", 1024);
        if(logitude != 1024 && lantitude != 1024 && (strLocation.length() <= 0 ) ) {
            strLocation = String.format("%.3f\u00B0 N,%.3f\u00B0 E",lantitude,logitude);
        }
        mTextView_location.setText(strLocation);
        mTextView_location.setTextColor(getResources().getColor(R.color.actionbar_bg));
    }

    /**
     * Moves mIndexPath one entry back, crossing into the last entry of the previous section when
     * at position 0, then loads and shows that entry. At the very first entry it returns false and
     * changes nothing, which the pull-down handler reports. Example: header 2, index 0, with 4
     * entries in section 1, becomes header 1, index 3.
     */
    private boolean gotoPrevious() {
        Log.i("Diary", "gotoPrevious");
        if( (mIndexPath.index == 0) && (mIndexPath.header == 0) ) {
            return false;
        }

        if( (mIndexPath.index>0) ) {
            mIndexPath.index--;
        }
        else {
            int header = mIndexPath.header-1;
            ArrayList<DiaryData.DiaryEvent> itemday = DiaryData.sInstance.mDiaryList.getDiariesBySetion(header);
            int itemcount = itemday.size();
            mIndexPath.header = header;
            mIndexPath.index = itemcount-1;
        }

        mDiary = DiaryData.sInstance.mDiaryList.getDiaryByGroupIndex(mIndexPath);
        // A newly shown entry starts at its first photo.
        mPhotoIndex = 0;
        initDiary();
        return true;
    }

    /**
     * Moves one entry forward; from the last position of a section it goes to position 0 of the
     * next section. At the last entry of the last section it returns false. Example: header 0,
     * index 2 in a section of 3 becomes header 1, index 0.
     */
    private boolean gotoNext() {
        Log.i("Diary", "gotoNext");
        int headercount = DiaryData.sInstance.mDiaryList.getGroupSectionCount();
        ArrayList<DiaryData.DiaryEvent> itemday = DiaryData.sInstance.mDiaryList.getDiariesBySetion(mIndexPath.header);
        int itemcount = itemday.size();
        if( (mIndexPath.header == (headercount-1)) && (mIndexPath.index == itemcount-1) ) {
            return false;
        }

        if( (mIndexPath.index == itemcount-1) ) {
            mIndexPath.header++;
            mIndexPath.index = 0;
        }
        else {
            mIndexPath.index++;
        }

        mDiary = DiaryData.sInstance.mDiaryList.getDiaryByGroupIndex(mIndexPath);
        mPhotoIndex = 0;
        initDiary();
        return true;
    }


    /**
     * Shrinks the pager as the content scrolls up, reducing its height and adding the same amount
     * of top padding. Example: with a pager height of 720 and scrollY 100, the pager becomes 620
     * tall with 100 padding; from scrollY 720 on, it is no longer changed.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        int count = mScrollView.getHeight();
        if( scrollY >=0 && mViewPager != null ) {
            int height = mLayout.getHeight();
            Log.i("Diary", "onScrollChanged:"+scrollY + " scrollHeight:"+count+" contentHeight:"+height);
            // Near the bottom the pager is left as it is: this applies within 5 pixels of the end,
            // when the content is taller than the viewport. Example: content 2000 and viewport
            // 1200 return here for any scrollY above 795.
            if( height > count ) {
                if( (scrollY + count) > (height-5) ) {
                    return;
                }
            }
            int viewpagerheight = getExpHeight(mPhotoIndex);
            if( scrollY < viewpagerheight ) {
                updateViewPagerLayout(viewpagerheight - scrollY);
                mViewPager.setPadding(0, scrollY, 0, 0);
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
        Log.i("Diary", "onDownMotionEvent");
    }

    @Override
    public void onUpOrCancelMotionEvent() {
        Log.i("Diary", "onUpOrCancelMotionEvent");
    }

    private void onClickEdit() {
        /*
         * Open the diary editor for this entry
         */
        DiaryActivityHelper.startEditDiaryActivity(this, mDiary._diaryid, mbFromWall);
    }

    /**
     * Opens the preview with the local photos and the remote paths as separate lists, plus the
     * current page. Remote entries that throw on reading are left out. mPhotoIndex counts across
     * both lists, remote photos first.
     */
    private void onClickPhoto() {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i=0; i < mURLphotos.length(); i++) {
            try {
                urls.add(mURLphotos.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        DiaryActivityHelper.startPreviewDiaryActivity(this, mLocalPhotos, urls, null,null, mPhotoIndex, false);
    }

    private void onClickNew() {
        /*
         * Open the diary editor for a new entry
         */
        DiaryActivityHelper.startEditDiaryActivity(this, 0, mbFromWall);
    }

    /**
     * Handles only request code 2002. An OK result with a negative "addNew" extra passes that
     * value on as this activity's result and finishes the activity; any other result leaves the
     * view open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2002:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        int addnew = ((Intent) data).getIntExtra("addNew", 0);
                        if (addnew < 0) {
                            Intent reponseData = new Intent();
                            reponseData.putExtra("addNew", addnew);
                            getActionBarBaseActivity().setResult(Activity.RESULT_OK, reponseData);
                            getActionBarBaseActivity().finish();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Loads the entry from DiaryData.sInstance by the id in the arguments; with id 0, mDiary stays
     * null. mLocalPhotos is created here so that initphotos can clear and refill it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dairyid = getArguments().getInt(DIARY_ARG_KEY_ID, 0);
        if( dairyid != 0 ) {
            mDiary = DiaryData.sInstance.mDiaryList.eventWithID(dairyid);
        }
        mbFromWall = getArguments().getBoolean(DIARY_ARG_KEY_FROMWALL, false);
        mLocalPhotos = new ArrayList();
        mPhotoIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewdiary, null);
    }

    /**
     * Unregisters the diary delegate and detaches the refresh and scroll callbacks before dropping
     * the view references. The delayed refresh-complete runnables and the onResume runnable can
     * run after this, which is why they check for a null scroll view or a null view.
     */
    @Override
    public void onDestroyView() {
        DiaryData.sInstance.delDelegate(mDiaryListChangeListener);
        mDiaryListChangeListener = null;
        mRefreshScrollView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ScrollView>)null);
        mRefreshScrollView = null;
        mScrollView.setCallbacks((ObservableScrollView.Callbacks) null);
        mScrollView = null;
        mLayout = null;
        mPrebtn = null;
        mNxtbtn = null;
        mAddbtn = null;
        mMorebtn = null;
        super.onDestroyView();
    }

    /**
     * Registers for diary changes and wires the edit button, pull-to-refresh, scroll callbacks and
     * the bottom buttons. It then resolves mIndexPath for mDiary; the content itself is built
     * later, from onResume.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("Diary", "onViewCreated:"+view.getWidth() + " "+view.getHeight());
        mDiaryListChangeListener = new DiaryListChangeListener();
        DiaryData.sInstance.addDelegate(mDiaryListChangeListener);
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setRightTextButton(R.string.edit,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickEdit();
                    }
                });

        // Pull-down (start) and pull-up (end) labels are set separately through their own proxies.
        mRefreshScrollView = (ObserverableRefreshScrollView) view.findViewById(R.id.viewdiary_scrollView);
        ILoadingLayout startlabels = mRefreshScrollView
                .getLoadingLayoutProxy(true, false);
        startlabels.setPullLabel(getString(R.string.diary_pullupdate));// 刚下拉时，显示的提示
        startlabels.setReleaseLabel(getString(R.string.diary_pull));// 下拉到刷新时，显示的提示

        ILoadingLayout endlabels = mRefreshScrollView
                .getLoadingLayoutProxy(false, true);
        endlabels.setPullLabel(getString(R.string.diary_dragupdate));// 刚上拉时，显示的提示
        endlabels.setReleaseLabel(getString(R.string.diary_drag));// 上拉到刷新时，显示的提示

        // Pulling down shows the previous entry and pulling up shows the next. When there is none,
        // the failure label appears at once and the refresh completes after 800 ms, so the label
        // stays visible. Otherwise the refresh completes right away.
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                boolean isOK = gotoPrevious();
                if (!isOK) {
                    String label = getString(R.string.diary_pull_fail);// 刷新未返回数据时，显示的提示
                    ILoadingLayout startLabels = mRefreshScrollView
                            .getLoadingLayoutProxy(true, false);
                    startLabels.setImmediateLabel(label);
                    mRefreshScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if( mRefreshScrollView != null ) {
                                mRefreshScrollView.onRefreshComplete();
                            }
                        }
                    }, 800);
                    return;
                } else {
                    mRefreshScrollView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                boolean isOK = gotoNext();
                if (!isOK) {
                    String label = getString(R.string.diary_drag_fail);// 刷新未返回数据时，显示的提示
                    ILoadingLayout endLabels = mRefreshScrollView
                            .getLoadingLayoutProxy(false, true);
                    endLabels.setImmediateLabel(label);
                    mRefreshScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if( mRefreshScrollView != null ) {
                                mRefreshScrollView.onRefreshComplete();
                            }
                        }
                    }, 800);
                    return;
                } else {
                    mRefreshScrollView.onRefreshComplete();
                }
            }
        });

        // The scroll view inside the refresh wrapper reports scroll positions to onScrollChanged.
        mScrollView = (ObservableScrollView) mRefreshScrollView.getRefreshableView();
        mScrollView.setCallbacks(this);

        mLayout = (LinearLayout) view.findViewById(R.id.viewdiary_layout);
        mPrebtn = (ImageButton) view.findViewById(R.id.imageButton_pre);
        mPrebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoPrevious();
            }
        });
        mNxtbtn = (ImageButton) view.findViewById(R.id.imageButton_nxt);
        mNxtbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNext();
            }
        });
        mAddbtn = (ImageButton) view.findViewById(R.id.imageButton_new);
        mAddbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNew();
            }
        });
        mMorebtn = (ImageButton) view.findViewById(R.id.imageButton_more);
        mMorebtn.setImageResource(R.drawable.btn_drop);
        mMorebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Community permissions for all babies are requested before the menu opens, ahead
                // of the checks in shareToInterlocution and onChildChoose.
                CommunityPermission.getInstance().queryBabysCommunityPermit(BabyData.getInstance().getAllBabies());
                onMoreMenu();
            }
        });

        // Resolved after the views exist and before onResume's initDiary, which reads mIndexPath
        // for the arrow states.
        mIndexPath = DiaryData.sInstance.mDiaryList.getGroupIndexByData(mDiary);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initDiary is posted rather than called directly, and the runnable checks getView()
        // because the view may be gone by then. If the view is not laid out yet, getExpHeight
        // falls back to display metrics.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if( getView() != null ) {
                    initDiary();
                }
            }
        });
    }

    private void initimagelist() {
    }

    /**
     * Chooses one of two menu arrays depending on whether the entry has text. The copy item exists
     * only with text, so every later index shifts down by one without it. The case numbers must
     * stay in step with the item order of R.array.menu_export_diary and
     * R.array.menu_export_diary_without_content.
     */
    public void onMoreMenu() {
        String diaryText = Network.parseStringValue(mDiary._event, "content", "");
        if( !TextUtils.isEmpty(diaryText) ) {
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_export_diary, new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: //share
                            shareDiary();
                            break;
                        case 1: //copy
                            copyDiaryText();
                            break;
                        case 2: //email
                            emailPdfDiary();
                            break;
                        case 3: //pdf
                            openPDF();
                            break;
                        case 4:
                            shareToInterlocution();
                            break;
                    }
                }
            }).show(getFragmentManager(), CHOOSE_MENU_TAG);
        } else {
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_export_diary_without_content, new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: //share
                            shareDiary();
                            break;
                        case 1: //email
                            emailPdfDiary();
                            break;
                        case 2: //pdf
                            openPDF();
                            break;
                        case 3:
                            shareToInterlocution();
                            break;
                    }
                }
            }).show(getFragmentManager(), CHOOSE_MENU_TAG);
        }
    }

    /**
     * PDF page size and offsets in PDF points. Content lies between y = 64 and y = 960 and between
     * x = 64 and x = 704, and the border lines run from x = 32 to x = 736.
     */
    static int kPDFwidth = 768;
    static int kPDFheight = 1024;
    static int kcontentOffsetX = 64;
    static int kcontentOffsetY = 64;
    static int kBorderOffsetX = 32;

    /**
     * Vertical gap below the top line and between stacked photos.
     */
    static int kMargin = 8;

    /**
     * Starts page nPage and draws its frame: grey lines at y = 64 and y = 960, plus a footer
     * string near the bottom at baseline 984. A PdfDocument allows only one open page, so callers
     * finish the previous page first.
     */
    PdfDocument.Page newPDFPage(final PrintedPdfDocument document, int nPage) {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(kPDFwidth, kPDFheight, nPage).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        canvas.drawLine(kBorderOffsetX, kcontentOffsetY, kPDFwidth - kBorderOffsetX, kcontentOffsetY, paint);
        canvas.drawLine(kBorderOffsetX, kPDFheight - kcontentOffsetY, kPDFwidth - kBorderOffsetX, kPDFheight - kcontentOffsetY, paint);

        Paint textpaint = new Paint();
        // Uses the location text colour, so initDiary must already have created
        // mTextView_location.
        textpaint.setColor( mTextView_location.getCurrentTextColor() );
        textpaint.setTextSize(16);

        String pdfstr = getString(R.string.diary_itotoo_creat);
        // The footer width is summed per character to centre it. Example: a 300-point text starts
        // at (768 - 300) / 2 = 234, and text wider than the page starts at 0.
        int contentWidth = 0;
        for (int index = 0; index < pdfstr.length(); index++) {
            char c = pdfstr.charAt(index);
            final float[] widths = new float[1];
            textpaint.getTextWidths(String.valueOf(c), widths);
            final float width = widths[0];
            contentWidth += width;
        }
        if( contentWidth <= kPDFwidth ) {
            contentWidth = (kPDFwidth-contentWidth)/2;
        }
        else {
            contentWidth = 0;
        }
        canvas.drawText(pdfstr, 0, pdfstr.length(), contentWidth, kPDFheight-40, textpaint);
        return page;
    }

    /**
     * Draws the entry into a PDF and writes it as fileName + ".pdf" in the directory from
     * StorageUtility.getItofooCacheDirectory, returning that file. Layout runs top to bottom with
     * topoffset as the cursor: title, each photo, the wrapped text, then the address. Whenever the
     * next item would pass y = 960, the page is finished and a new one started. The document is
     * closed in finally whether or not writing succeeds.
     */
    File createPDF(String fileName) {
        File file = null;
        Context cxt = Network.getInstance().getAppContext();

        final PrintAttributes.Builder attributesBuilder = new PrintAttributes.Builder();
        attributesBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        attributesBuilder.setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5));

        final PrintedPdfDocument document = new PrintedPdfDocument(cxt, attributesBuilder.build());

        // The content box is 640 points wide and 896 points tall.
        int drawContentHeight = kPDFheight - kcontentOffsetY*2;
        int drawContentWidth = kPDFwidth - kcontentOffsetX*2;
        int pageIndex = 1;
        PdfDocument.Page page = newPDFPage(document, pageIndex);
        Canvas canvas = page.getCanvas();
        int topoffset = kcontentOffsetY + kMargin;

        Paint timepaint = new Paint();
        timepaint.setColor(getResources().getColor(R.color.actionbar_bg));
        timepaint.setTextSize(18);
        String timeStr = DateFormat.getDateInstance(DateFormat.LONG).format(mDiary._time.getTime()) + " " +
                DateFormat.getTimeInstance(DateFormat.SHORT).format(mDiary._time.getTime());
        // Title baseline at 72 + 20 = 92; the cursor then moves to 117.
        canvas.drawText(timeStr, kcontentOffsetX, topoffset+20, timepaint);
        topoffset += 45;

        for (int index = 0; index < mURLphotos.length()+mLocalPhotos.size(); index++) {
            // Photos are limited to 696 points tall (896 - 200).
            int imageheight = drawContentHeight-200;
            int orgimageheight = 0;
            int orgimagewidth = 0;
            Bitmap bitmap = null;
            if( (index < mURLphotos.length()) ) {
                String url = "";
                try {
                    url = mURLphotos.getString(index);
                } catch (JSONException e) {
                }
                // A remote photo is drawn only when the image loader's disk cache already holds
                // it, keyed by the SSL domain joined with the stored path.
                String Photo_URL = "";
                if (url.length() > 0) {
                    Photo_URL = String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
                }
                File targetFile = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache().get(Photo_URL);
                if( (targetFile != null) && (targetFile.exists()) ) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight. A height of 0 means no
                    // size was read, and the photo is skipped.
                    options.inJustDecodeBounds = true;
                    Uri fileuri = FileProviderUtility.fixUri(getActivity(), targetFile, null);
                    CropFileUtils.decodeImageFile(cxt, fileuri, options);
                    if( options.outHeight != 0 ) {
                        // The sample size is the larger of the height and width reduction factors,
                        // with a minimum of 2. Example: a 4000x3000 photo gives 3000 / 696 = 4 and
                        // 4000 / 640 = 6, so 6.
                        options.inSampleSize = Math.max(Math.max(options.outHeight / imageheight, options.outWidth / drawContentWidth), 2);
                        options.inJustDecodeBounds = false;
                        bitmap = CropFileUtils.decodeImageFile(cxt, fileuri, options);
                        // outWidth and outHeight now describe the decoded bitmap; only their ratio
                        // is used below.
                        orgimagewidth = options.outWidth;
                        orgimageheight = options.outHeight;
                    }
                }
            }
            else {
                String fileUri = mLocalPhotos.get(index-mURLphotos.length());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                CropFileUtils.decodeImageFile(cxt, Uri.parse(fileUri), options);
                if( options.outHeight != 0 ) {
                    // For local files, the smaller of the two factors is taken, again with a
                    // minimum of 2. Example: 4000x3000 gives min(4, 6) = 4.
                    options.inSampleSize = Math.max(Math.min(options.outHeight / imageheight, options.outWidth / drawContentWidth), 2);
                    options.inJustDecodeBounds = false;
                    bitmap = CropFileUtils.decodeImageFile(cxt, Uri.parse(fileUri), options);
                    orgimagewidth = options.outWidth;
                    orgimageheight = options.outHeight;
                }
            }
            if( bitmap != null ) {
                // Fits the photo to the 640-point width, then caps it at 696 tall keeping the
                // aspect ratio. Example: 1000x750 becomes 640x480. 750x1000 would be 853 tall, so
                // it is capped to 696 with width 696 * 750 / 1000 = 522, centred at x = (768 -
                // 522) / 2 = 123.
                int newimageheight = drawContentWidth * orgimageheight / orgimagewidth;
                int newimagewidth = drawContentWidth;
                if( newimageheight > imageheight ) {
                    newimageheight = imageheight;
                    newimagewidth = imageheight * orgimagewidth / orgimageheight;
                }

                // A photo that would pass the bottom content line moves to a new page, starting at
                // y = 72.
                if( (topoffset+newimageheight) > ((kPDFheight - kcontentOffsetY) ) ) {
                    document.finishPage(page);
                    pageIndex++;
                    page = newPDFPage(document, pageIndex);
                    canvas = page.getCanvas();
                    topoffset = kcontentOffsetY + kMargin;
                }
                Log.i("drawPDF", "photo " + index +":"+orgimagewidth+","+orgimageheight+"->"+newimagewidth + "," + newimageheight + " curPage="+pageIndex + " topoffset="+topoffset);
                int posX = (kPDFwidth-newimagewidth)/2;
                canvas.drawBitmap(bitmap, null, new Rect(posX, topoffset, kPDFwidth - posX, topoffset+newimageheight), null);
                topoffset += newimageheight+kMargin;
            }
        }
        topoffset += 20;

        Paint textpaint = new Paint();
        textpaint.setColor(mTextView.getCurrentTextColor());
        textpaint.setTextSize(16);
        Paint.FontMetrics fm = textpaint.getFontMetrics();
        // Line spacing is the font height from top to descent plus 4 points.
        int lineHeightText = (int) Math.ceil(fm.descent - fm.top) + 4;
        int lineWidth = 0;

        String strcontent = Network.parseStringValue(mDiary._event, "content", "");
        // Wraps the text into lines. The inner loop advances index until a newline, which is
        // consumed and ends the line, or until the next character would pass 640 points; that
        // character then starts the next line. Each line from begin to index is drawn at baseline
        // topoffset. Example: with characters about 9 points wide, roughly 71 fit on a line.
        for (int begin = 0, index = 0; (begin < strcontent.length()) && (index < strcontent.length()); begin= index) {
            for (; index < strcontent.length(); index++) {
                char c = strcontent.charAt(index);
                if( c == '\n' ) {
                    lineWidth = 0;
                    index++;
                    break;
                }
                final float[] widths = new float[1];
                textpaint.getTextWidths(String.valueOf(c), widths);
                final float width = widths[0];
                if( (lineWidth + width) > drawContentWidth ) {
                    lineWidth = 0;
                    break;
                }
                else {
                    lineWidth += width;
                }
            }
            // Text that continues on a new page starts at baseline 84 (64 + 20).
            if( (topoffset+lineHeightText) > ((kPDFheight - kcontentOffsetY)) ) {
                document.finishPage(page);
                pageIndex++;
                page = newPDFPage(document, pageIndex);
                canvas = page.getCanvas();
                topoffset = kcontentOffsetY + 20;
            }
            Log.i("drawPDF", "drawcontent: " + begin + "-" + index + " pageindex="+pageIndex);
            canvas.drawText(strcontent, begin, index, kcontentOffsetX, topoffset, textpaint);
            topoffset += lineHeightText;
        }

        // Same address fallback as in initDiary.
        String strLocation = Network.parseStringValue(mDiary._event, "address", "");
        double logitude = Network.parseDoubleValue(mDiary._event, "longitude", 1024);
        double lantitude = Network.parseDoubleValue(mDiary._event, "latitude", 1024);
        if(logitude != 1024 && lantitude != 1024 && (strLocation.length() <= 0 ) ) {
            strLocation = String.format("%.3f\u00B0 N,%.3f\u00B0 E",lantitude,logitude);
        }
        if( strLocation.length() > 0 ) {
            Paint linepaint = new Paint();
            linepaint.setColor(Color.GRAY);
            // A grey separator goes 10 below the text, and the address baseline 30 below that.
            topoffset += 10;
            canvas.drawLine(kBorderOffsetX, topoffset, kPDFwidth - kBorderOffsetX+10, topoffset, linepaint);
            Log.i("drawPDF", "address:"+strLocation);
            topoffset += 30;
            // the address is drawn here, the page break check uses a larger reserve below it
            int addressTop = topoffset;
            Paint addpaint = new Paint();
            addpaint.setColor( mTextView_location.getCurrentTextColor() );
            addpaint.setTextSize(16);

            topoffset += 32;
            // If the 32-point reserve passes y = 960, the address moves to a new page at baseline
            // 84.
            if( topoffset > (kPDFheight - kcontentOffsetY) ) {
                document.finishPage(page);
                pageIndex++;
                page = newPDFPage(document, pageIndex);
                canvas = page.getCanvas();
                addressTop = kcontentOffsetY+20;
            }
            canvas.drawText(strLocation, 0, strLocation.length(), kcontentOffsetX, addressTop, addpaint);
        }

        // The last page is finished before writeTo, since a page still open there is not allowed.
        document.finishPage(page);

        try {
            File dir = StorageUtility.getItofooCacheDirectory(cxt);
            String realfileName = fileName + ".pdf";
            file = new File(dir, realfileName);
            // An existing file with the same name is overwritten, so two exports with the same
            // product name and date share one file.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStream outputStream = new BufferedOutputStream(fOut);
            document.writeTo(outputStream);
            outputStream.flush();
            outputStream.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
        } finally {
            document.close();
        }

        return file;
    }

    /**
     * Builds the PDF named after the product name and the entry date (yyyy-MM-dd) and offers it
     * through a send chooser with that name as the subject. The grant flags let the receiving app
     * read the file URI.
     */
    void emailPdfDiary() {
        String itotoo_title = getString(R.string.export_product_name) + " ";
        String titleString = itotoo_title + new SimpleDateFormat("yyyy-MM-dd").format(mDiary._time.getTime());
        File file = createPDF(titleString);

        if(file != null) {
            Intent shareIntent = new Intent();
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleString);
            Uri uri =  FileProviderUtility.fixUri(this.getContext(),file,shareIntent);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/pdf");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        }
    }

    /**
     * Puts the entry text on the clipboard as plain text with an empty label. An entry without
     * text copies an empty string.
     */
    void copyDiaryText()
    {
            ClipboardManager cmb = (ClipboardManager) Network.getInstance().getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String strcontent = Network.parseStringValue(mDiary._event, "content", "");
            ClipData myClip = ClipData.newPlainText("", strcontent);
            cmb.setPrimaryClip(myClip);
    }

    /**
     * Builds the same PDF as emailPdfDiary and offers it to a viewer through a chooser.
     */
    void openPDF() {
        String itotoo_title = getString(R.string.export_product_name) + " ";
        String titleString = itotoo_title+new SimpleDateFormat("yyyy-MM-dd").format(mDiary._time.getTime());
        File file = createPDF(titleString);
        if(file != null) {
            Intent openIntent = new Intent();
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.setAction(Intent.ACTION_VIEW);
            Uri uri =  FileProviderUtility.fixUri(this.getContext(),file,openIntent);
            openIntent.setDataAndType(uri, "application/pdf");
            startActivity(Intent.createChooser(openIntent, getString(R.string.share)));
        }
    }

    /**
     * Sends the text, the subject and every photo it can reach in one ACTION_SEND_MULTIPLE
     * chooser. Remote photos are included only when found in the disk cache, using the copy from
     * copyCachePhoto when there is one and the cache file otherwise. Local file-scheme URIs go
     * through FileProviderUtility.fixUri, and other local URIs are added as they are.
     */
    void shareDiary() {
        String itotoo_title = getString(R.string.export_product_name) + " ";
        String titleString = itotoo_title + new SimpleDateFormat("yyyy-MM-dd").format(mDiary._time.getTime());
        String strcontent = Network.parseStringValue(mDiary._event, "content", "");

        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleString);
        shareIntent.putExtra(Intent.EXTRA_TEXT, strcontent);
        shareIntent.setType("image/*");

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (int index = 0; index < mURLphotos.length() + mLocalPhotos.size(); index++) {
            if( (index < mURLphotos.length()) ) {
                String url = "";
                try {
                    url = mURLphotos.getString(index);
                } catch (JSONException e) {
                }
                String Photo_URL = "";
                if (url.length() > 0) {
                    Photo_URL = String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
                }
                File targetFile = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache().get(Photo_URL);
                if( (targetFile != null) && (targetFile.exists()) ) {
                    ActionBarBaseActivity owner = getActionBarBaseActivity();
                    File newfile = ImageUtility.copyCachePhoto(owner, ImageUtility.getPhotoCacheImageLoader(owner), Photo_URL);
                    if (newfile != null) {
                        targetFile = newfile;
                    }
                    imageUris.add( FileProviderUtility.fixUri(this.getContext(), targetFile, shareIntent) );
                }
            }
            else {
                Uri uri = Uri.parse(mLocalPhotos.get(index - mURLphotos.length()));
                if (ImageDownloader.Scheme.ofUri(uri.toString()) == ImageDownloader.Scheme.FILE) {
                    File file = new File(uri.getPath());
                    uri = FileProviderUtility.fixUri(this.getContext(), file, shareIntent);
                }
                imageUris.add(uri);
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Returns the remote photo paths as a list, or null when there are none. Entries that throw
     * when read as strings are skipped.
     */
    ArrayList<String> getUrlArr() {
        if (mURLphotos.length() == 0)
            return null;
        ArrayList<String> retArr = new ArrayList(mURLphotos.length());
        for (int i = 0; i < mURLphotos.length(); i++) {
            String str = null;
            try {
                str = mURLphotos.getString(i);
            } catch (JSONException e) {
            }
            if (str != null)
                retArr.add(str);
        }
        return retArr;
    }

    /**
     * Starts an interlocution topic from the entry text, using a default title when the text is
     * empty. With exactly one baby, the permission is checked and a ChatFragment is pushed here
     * with both photo lists. With several babies, a chooser asks which one and onChildChoose
     * continues. With none, nothing happens.
     */
    void shareToInterlocution() {
        String diaryText = Network.parseStringValue(mDiary._event, "content", "");
        if (TextUtils.isEmpty(diaryText)) {
            diaryText = getString(R.string.share_diary_to_interlocution_default_title);
        }
        if( BabyData.getInstance().getBabyCount() == 1 ) { // Only one baby, start interlocution directly
            // check permit
            int baby_id = BabyData.getInstance().getBabyByIndex(0)._babyid;
            BabyInformation baby_info = BabyData.getInstance().getBabyById(baby_id);
            // A community id of 0 or less skips the permission check.
            if (baby_info._communityId > 0 && !CommunityPermission.getInstance().isCreateInterlocution(baby_info._communityId)) { // Permission deny
                ZDialogFragment.showAlert(ViewDiaryFragment.this,
                        R.string.interlocution_create_permission_tips,
                        "interlocution_create_permission_tips");
                return;
            }

            int topic_id = Interlocution.getInstance().startTopics(
                    baby_id,
                    "",
                    Mime.MIME_PLAN_TEXT.getMimeType(),
                    diaryText);
            ChatFragment chatFragment = ChatFragment.newInstance(
                    baby_id, topic_id,  true, null, mLocalPhotos, getUrlArr());
            pushZFragment(chatFragment);
            return;
        }
        ArrayList<BabyInformation> baby_info = BabyData.getInstance().getAllBabies();
        if (baby_info == null || baby_info.isEmpty()) {
            return;
        }
        int[] baby_array = new int[baby_info.size()];
        for (int i=0; i<baby_info.size(); ++i) {
            baby_array[i] = baby_info.get(i)._babyid;
        }
        ZChooseChildMenu chooseMenu = ZChooseChildMenu.newInstance(baby_array, this);
        chooseMenu.show(getFragmentManager(), "choose_child_menu");
    }

    /**
     * Continues shareToInterlocution for the chosen baby with the same permission check and topic
     * start. Instead of pushing a chat here, it adds the baby id, topic id and both photo lists to
     * this fragment's own arguments bundle. It returns that bundle as the "args" extra of an OK
     * result and finishes the activity.
     */
    @Override
    public void onChildChoose(int babyid) {
        // check permit
        BabyInformation baby_info = BabyData.getInstance().getBabyById(babyid);
        if (baby_info._communityId > 0 && !CommunityPermission.getInstance().isCreateInterlocution(baby_info._communityId)) { // Permission deny
            ZDialogFragment.showAlert(ViewDiaryFragment.this,
                    R.string.interlocution_create_permission_tips,
                    "interlocution_create_permission_tips");
            return;
        }
        String diaryText = Network.parseStringValue(mDiary._event, "content", "");
        if (TextUtils.isEmpty(diaryText)) {
            diaryText = getString(R.string.share_diary_to_interlocution_default_title);
        }
        int topic_id = Interlocution.getInstance().startTopics(
                babyid,
                "",
                Mime.MIME_PLAN_TEXT.getMimeType(),
                diaryText);

        Intent intent = new Intent();
        Bundle data = ViewDiaryFragment.this.getArguments();
        data.putInt("selected_baby_id", babyid);
        data.putInt("topic_id", topic_id);
        data.putStringArrayList("images", mLocalPhotos);
        data.putStringArrayList("imageurls", getUrlArr());
        intent.putExtra("args", data);
        ViewDiaryFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
        ViewDiaryFragment.this.getActivity().finish();
    }

    /**
     * Pages over the combined photo sequence, each page a new WebImageView that opens the preview
     * on tap. instantiateItem returns the view itself, so isViewFromObject is an identity check
     * and destroyItem removes that same view.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mURLphotos.length()+mLocalPhotos.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            Log.i("viewDiary", "instantiateItem " + position);
            WebImageView imageView = new WebImageView(container.getContext());
            imageView.setProgressRadius(container.getContext().getResources().getDimension(R.dimen.webimageview_radius)*2);
            imageView.setProgressFontSize(container.getContext().getResources().getDimension(R.dimen.webimageview_fontsize)*2);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("viewdiary", "onClick");
                    onClickPhoto();
                }
            });
            // Positions below the remote count load by path, and the rest map into mLocalPhotos.
            // Example: with 2 remote photos, position 3 is local photo 1.
            if( (position < mURLphotos.length()) ) {
                String url = "";
                try {
                    url = mURLphotos.getString(position);
                } catch (JSONException e) {
                }
                BabyUtility.displayPhotoImage(url, imageView);
            }
            else {
                String uri = mLocalPhotos.get(position-mURLphotos.length());
                BabyUtility.displayPhotoFile(uri, imageView);
            }
            container.addView(imageView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.i("viewDiary", "destroyItem " + position);
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class DiaryListChangeListener implements DiaryData.ToddlerCareDiaryDelegate {
        @Override
        public void onDiaryListChanged(int result, boolean fail) {
        }

        @Override
        public void onDeleteDiary(int result) {
        }

        @Override
        public void OnDiaryStateChanged(DiaryData.DiaryEvent entry) {
            // Matches by identity with the entry held in mDiary. On a match, the arguments are
            // rewritten with the entry's current id, so a fragment recreated from them finds the
            // same entry. The view is then rebuilt without resetting mPhotoIndex.
            if((mDiary != null) && (entry == mDiary) ) {
                final Bundle bundle = getArguments();
                bundle.putInt(DIARY_ARG_KEY_ID, entry._diaryid);
                bundle.putBoolean(DIARY_ARG_KEY_FROMWALL, mbFromWall);
                initDiary();
            }
        }
    }
}
