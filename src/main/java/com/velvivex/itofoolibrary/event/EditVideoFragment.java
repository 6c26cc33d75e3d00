/*
 * Lets the user add a caption and date to a video event and save it. The event is either a new
 * video for one baby, a new video for several babies at once, or an existing event being edited.
 * onCreate reads the arguments and then any saved state. onViewCreated either starts compressing a
 * new video or fills the editor from the existing event. The VideoCompressor callback reaches
 * onVideoCompressed, which shows a size confirmation dialog before switching to the edit layout.
 * Done goes through submitVideoEventData, which builds the event JSON, passes it to BabyEvent and
 * then finishes the hosting activity.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.DateTimePickerFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.video.Config;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoCompressor;
import com.velvivex.itofoolibrary.video.VideoViewFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditVideoFragment  extends ZFragment
                                    implements DateTimePickerFragment.IDateTimePickerHandler
{
    /**
     * Keys for the saved-instance bundle only, written in onSaveInstanceState and read back at the
     * end of onCreate.
     */
    private static final String ARG_KEY_DELETED_PHOTOS = "deleted_photos";
    private static final String ARG_KEY_URL_PHOTOS = "url_photos";
    private static final String ARG_KEY_VIDEO_URI = "video_uri";
    private static final String ARG_KEY_VIDEO_COMPRESSED_URI = "video_compressed_uri";

    /**
     * Argument keys written by newInstance and createArguments and read in onCreate.
     */
    protected static final String ARG_KEY_BABY_ID = "babyid";
    protected static final String ARG_KEY_EVENT = "event";
    protected static final String ARG_KEY_URI = "uri";
    protected static final String ARG_KEY_BABIES_ID = "babies";
    protected static final String ARG_KEY_BABIES_TITLE = "title";

    /**
     * mVideoUri is the picked source video. mVideoCompressedUri stays null until compression
     * succeeds, and onViewCreated uses that null to decide whether to compress again or go
     * straight to editing.
     */
    protected Uri mVideoUri = null;
    protected Uri mVideoCompressedUri = null;
    /**
     * Thumbnail file for the new video. It is not put in the saved state, so startEditVideo
     * derives it again from the compressed video when it is null.
     */
    protected File mThumbnail = null;

    /**
     * Zero means no single baby. Each baby-specific branch then falls through to the batch path
     * that uses mBabies.
     */
    protected int mBabyId;

    protected int mBabies[];
    protected String mBabiesTitle;
    /**
     * Non-null only when editing an existing event. onCreate reads it from the arguments only when
     * mBabyId is non-zero.
     */
    protected EventInformation mEventInfo;

    /**
     * Has the same string value as ARG_KEY_EVENT_DATE, but it is only used in the saved-instance
     * bundle, never in the arguments.
     */
    private static final String ARG_KEY_DATE = "date";
    /**
     * Event date that gets saved. It starts as the event's time, the argument date or now, and is
     * replaced by the picker through onDateTimeChanged.
     */
    private GregorianCalendar mCurDate;
    private ArrayList<String> mDeletedPhoto;
    private ArrayList<String> mUrlPhotos;// for edit, init from eventinfo

    private EditText mEditText;
    protected WebImageView mVideoMicroThumbnail;
    private ImageView mVideoThumbnail;
    private ImageButton mImageBtnTime;
    /**
     * Date passed in the arguments. Only its year, month and day are copied into mCurDate.
     */
    private GregorianCalendar mInitDate;
    private View mLayoutCompress;
    private View mLayoutEdit;

    private boolean mInitinalized = false;

    protected static final String ARG_KEY_EVENT_DATE = "date";

    private void startBabyProfileActivity(int nBabyId)
    {
        BaseApplication.sharedApplication().getStrategy().showBabyProfile(getActivity(), nBabyId);
    }

    public EditVideoFragment(){

    }

    /**
     * Wraps a bundle, typically one built by one of the createArguments overloads.
     */
    public static EditVideoFragment newInstance(Bundle args) {
        EditVideoFragment iFoo = new EditVideoFragment();
        iFoo.setArguments(args);
        return iFoo;
    }
    /**
     * No date is passed here, so onCreate starts mCurDate at the current time.
     */
    public static EditVideoFragment newInstance(int nBabyId,Uri videoUri) {

        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, nBabyId);
        args.putParcelable(ARG_KEY_URI, videoUri);

        EditVideoFragment iFoo = new EditVideoFragment();
        iFoo.setArguments(args);
        return iFoo;
    }

    /**
     * The event is only picked up when nBabyId is non-zero. With an id of 0 the fragment behaves
     * as if no event were given.
     */
    public static Bundle createArguments(int nBabyId, EventInformation event, GregorianCalendar dateTime){
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, nBabyId);
        args.putParcelable(ARG_KEY_EVENT, event);
        if(dateTime != null)
            args.putSerializable(ARG_KEY_EVENT_DATE, dateTime);
        return args;
    }

    public static Bundle createArguments(int nBabyId, Uri videoUri, GregorianCalendar dateTime) {

        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, nBabyId);
        args.putParcelable(ARG_KEY_URI, videoUri);
        if(dateTime != null)
            args.putSerializable(ARG_KEY_EVENT_DATE, dateTime);
        return args;
    }

    /**
     * Leaves the baby id out, so mBabyId reads as 0 and every later branch takes the batch path.
     * The title is only used to build the action-bar title.
     */
    public static Bundle createArguments(String title,int[] nBabyIds,Uri videoUri, GregorianCalendar dateTime) {

        Bundle args = new Bundle();
        args.putString(ARG_KEY_BABIES_TITLE, title);
        args.putIntArray(ARG_KEY_BABIES_ID,nBabyIds);
        args.putParcelable(ARG_KEY_URI, videoUri);
        if(dateTime != null)
            args.putSerializable(ARG_KEY_EVENT_DATE, dateTime);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mDeletedPhoto = new ArrayList<String>();
        mUrlPhotos = new ArrayList<String>();

        // Arguments come first. Saved state, read further down, then overrides the fields it
        // holds.
        Bundle args = getArguments();
        if(null != args){
            mBabyId = args.getInt(ARG_KEY_BABY_ID, 0);
            mVideoUri = args.getParcelable(ARG_KEY_URI);
            mBabies = args.getIntArray(ARG_KEY_BABIES_ID);
            mBabiesTitle = args.getString(ARG_KEY_BABIES_TITLE);
            // The event argument is ignored unless a single baby id is set.
            if (mBabyId != 0) {
                mEventInfo = args.getParcelable(ARG_KEY_EVENT);
            }
            mInitDate = (GregorianCalendar) args.getSerializable(ARG_KEY_EVENT_DATE);
        }

        if(mEventInfo != null){
            // Copies the event's time into mCurDate and its photo URLs into mUrlPhotos, which must
            // already exist.
            initevents();
        }else{
            mCurDate = new GregorianCalendar();
            if(mInitDate != null)
            {
                // Only the calendar day is taken from the argument date, so the time of day stays
                // at the moment the fragment was created.
                int year = mInitDate.get(Calendar.YEAR);
                int month = mInitDate.get(Calendar.MONTH);
                int day = mInitDate.get(Calendar.DATE);

                mCurDate.set(year, month, day);
            }
        }

        // After recreation the restored values replace everything derived above, including the
        // lists created at the start of this method.
        if (savedInstanceState != null) {
            mCurDate = (GregorianCalendar) savedInstanceState.getSerializable(ARG_KEY_DATE);
            mVideoUri = savedInstanceState.getParcelable(ARG_KEY_VIDEO_URI);
            mVideoCompressedUri = savedInstanceState.getParcelable(ARG_KEY_VIDEO_COMPRESSED_URI);
            mDeletedPhoto = savedInstanceState.getStringArrayList(ARG_KEY_DELETED_PHOTOS);
            mUrlPhotos = savedInstanceState.getStringArrayList(ARG_KEY_URL_PHOTOS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own root layout parameters are not applied
        // against the container.
        return inflater.inflate(R.layout.event_editvideo, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        {
            // custom title
            super.setCustomTitle(R.string.main_entry_video);

            // back button
            super.setBackButton();

            // right text button
            super.setRightTextButton(R.string.done, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    onClickDone();
                }
            });

            // A single baby shows that baby's title. A batch shows a combined title built from
            // mBabiesTitle and the video entry name.
            if (mBabyId != 0) {
                BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
                if(baby !=null) {
                    super.setCustomTitle(baby.getTitle(getActivity()), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            }
            else
            {
                if(mBabies!=null && !TextUtils.isEmpty(mBabiesTitle)) {
                    super.setCustomTitle(getString(R.string.batch_event_title, mBabiesTitle, getString(R.string.main_entry_video)));
                }
            }
            // The date title is set last, after the baby or batch title.
            if(mCurDate != null)
                super.setCustomTitle(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mCurDate.getTime()));
        }


        mEditText = (EditText) view.findViewById(R.id.extractEditText_photo);
        TextUtility.applyTextSizeSetting(mEditText);

        mImageBtnTime = (ImageButton) view.findViewById(R.id.imageButton_time);
        mImageBtnTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onClickTime();
            }
        });

        mVideoThumbnail = (ImageView) view.findViewById(R.id.video_thumbnail);
        mVideoMicroThumbnail = (WebImageView)view.findViewById(R.id.video);

        // A single baby opens ViewVideoActivity with request code 1001. For a freshly compressed
        // video it passes the thumbnail and compressed URI; when editing, mVideoCompressedUri is
        // null and the stored event is passed instead. A batch plays the compressed file directly,
        // and nothing happens before compression finishes.
        mVideoMicroThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mBabyId!=0) {
                    if (mVideoCompressedUri != null) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), ViewVideoActivity.class);
                        i.putExtra("args", VideoViewFragment.createArguments(mBabyId, FileProviderUtility.fixUri(getActivity(),mThumbnail,null).toString(), mVideoCompressedUri.toString()));
                        startActivityForResult(i, 1001);
                    } else {
                        Intent i = new Intent();
                        i.setClass(getActivity(), ViewVideoActivity.class);
                        i.putExtra("args", VideoViewFragment.createArguments(mBabyId, mEventInfo, 2));
                        startActivityForResult(i, 1001);
                    }
                }
                else if(mBabies != null)
                {
                    if (mVideoCompressedUri != null) {
                        FileUtils.playVideo(getActivity(), mVideoCompressedUri);
                    }
                }
            }
        });
        mLayoutCompress = view.findViewById(R.id.layout_compress);
        mLayoutEdit = view.findViewById(R.id.layout_edit);

        // There are three entry paths. A new video that is not compressed gets a thumbnail and
        // starts compressing. A video already compressed before recreation goes straight to
        // editing. An existing event shows its first photo and its caption.
        if (mVideoUri != null) {
            if (mVideoCompressedUri == null) {
                mThumbnail = MediaStoreUtility.getVideoThumbnail(mVideoUri);
                // Without a thumbnail the video is treated as unreadable, so the fragment pops
                // itself and returns before any compression starts.
                if (mThumbnail == null) {
                    popSelfFragment();
                    Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    mVideoThumbnail.setImageURI(FileProviderUtility.fixUri(getActivity(), mThumbnail, null));
                    // The Done button is enabled here, but startCompressVideo disables it again
                    // right away through showCompressLayout. It stays disabled until the edit
                    // layout is shown.
                    updateSaveBtnState();
                    startCompressVideo();
                }
            } else {
                startEditVideo();
            }
        } else if(mEventInfo!=null) {
            showEditLayout();
            JSONArray photoArray = Network.parseJSONArrayValue(mEventInfo._event, "photo");
            // The caption is filled in only inside this branch, so an event whose photo array is
            // missing or empty opens with an empty text box.
            if (photoArray != null && photoArray.length() > 0) {
                // If reading the first entry throws, the empty URL is passed to setImageURL.
                String photoUrl = "";
                try {
                    photoUrl = photoArray.getString(0);
                    photoUrl = BabyUtility.formatPhotoUrl(photoUrl);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                mVideoMicroThumbnail.setPadding(0,0,0,0);
                mVideoMicroThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mVideoMicroThumbnail.setImageURL(photoUrl,-1,-1);
                String content = Network.parseStringValue(mEventInfo._event, "content", "");
                mEditText.setText(content);
                mEditText.setSelection(content.length());
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Builds the same baby or batch title as onViewCreated but without the date.
     */
    @Override
    public void resetCustomTitle() {
        if (mBabyId != 0) {
            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            if(baby !=null) {
                super.setCustomTitle(baby.getTitle(getActivity()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
        else
        {
            if(mBabies!=null && !TextUtils.isEmpty(mBabiesTitle)) {
                super.setCustomTitle(getString(R.string.batch_event_title, mBabiesTitle, getString(R.string.main_entry_video)));
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is read back under the same key in onCreate.
        outState.putSerializable(ARG_KEY_DATE, mCurDate);
        outState.putParcelable(ARG_KEY_VIDEO_URI, mVideoUri);
        outState.putParcelable(ARG_KEY_VIDEO_COMPRESSED_URI, mVideoCompressedUri);
        outState.putStringArrayList(ARG_KEY_DELETED_PHOTOS, mDeletedPhoto);
        outState.putStringArrayList(ARG_KEY_URL_PHOTOS, mUrlPhotos);
    }

    private void updateSaveBtnState()
    {
        enableRightTextButton(true);
    }

    private int getURLphotoNum()
    {
        return mUrlPhotos==null?0:mUrlPhotos.size();
    }
    
    /**
     * Adds each photo entry's string form in order. A JSONException stops the loop and keeps the
     * entries added so far.
     */
    private void initevents(){
        mCurDate = mEventInfo._time;
        JSONArray photoArray = Network.parseJSONArrayValue(mEventInfo._event, "photo");
        if (photoArray != null){
            try{
                for (int i=0;i<photoArray.length();i++){
                    mUrlPhotos.add(photoArray.get(i).toString());
                }
            } catch ( JSONException jsonException)
            {
            }
        }
    }
    //
    // On clicks
    //
    private void onClickDone() {

        // An existing event that has an id and a "key" field first goes through a confirmation
        // dialog. Anything else is submitted right away, with Done disabled beforehand, and the
        // activity is then finished.
        if(mEventInfo != null && mEventInfo._eventId > 0  &&
            mEventInfo._event != null &&
                mEventInfo._event.has("key")){

            saveModifiedAll();

        }else {
            enableRightTextButton(false);
            submitVideoEventData();
            getActivity().finish();
        }
    }
    /**
     * propertyObj becomes the event's _event JSON and content becomes its _attachments. When
     * editing, content stays empty and the media fields are copied from the stored event. For a
     * new video, the photo and video go into content and only the duration goes into propertyObj.
     */
    private void submitVideoEventData(){
        JSONObject propertyObj = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            String text = mEditText.getText().toString();
            text = (text == null ? "" : text);
            propertyObj.put("content", text);
            if(mEventInfo!=null){
                // A field missing from the stored event is simply left out of the payload; the
                // remaining fields are still copied.
                propertyObj.put("duration", mEventInfo._event.opt("duration"));
                propertyObj.put("photo", mEventInfo._event.opt("photo"));
                propertyObj.put("video", mEventInfo._event.opt("video"));
                propertyObj.put("key", mEventInfo._event.opt("key"));
            }
            else
            {
                // The new-video path needs mVideoCompressedUri to be set. This holds because Done
                // is only enabled in the edit layout, which a new video reaches after compression.
                propertyObj.put("duration", VideoCapture.getVideoDuration(getActivity(),mVideoCompressedUri));
                content.put("photo", FileProviderUtility.fixUri(getActivity(), mThumbnail,null));
                content.put("video", mVideoCompressedUri.toString());
            }

        }catch (JSONException e){

        }
        // Event id 0 means a new event goes to addEvent; otherwise editEvent receives both the old
        // and the new version. The id is then returned to the caller under "eventId".
        if(mBabyId != 0) {
            EventInformation eventinfo = getEventInformation();
            eventinfo._attachments = content;
            eventinfo._event = propertyObj;
            // in case, event.getTime may be modified by user.
            eventinfo._time = mCurDate;
            if (eventinfo._eventId == 0)
                BabyEvent.sInstance.addEvent(mBabyId, eventinfo);
            else
                BabyEvent.sInstance.editEvent(mBabyId, mEventInfo,eventinfo);
            setResult(eventinfo._eventId);
        }
        else if(mBabies != null){
            // In a batch, only new events (id 0) are written. A random UUID key is put into
            // propertyObj, which is already the event's _event, before the clones are made, so
            // every baby's copy carries the same key.
            EventInformation eventinfo = getEventInformation();
            eventinfo._attachments = content;
            eventinfo._event = propertyObj;
            // in case, event.getTime may be modified by user.
            eventinfo._time = mCurDate;
            if (eventinfo._eventId == 0) {
                String key = UUID.randomUUID().toString();
                try {
                    propertyObj.put("key", key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

               // One clone per baby, in the same order as mBabies, which is the order
               // addMultiEvent receives both arrays in.
               EventInformation[] events = new EventInformation[mBabies.length];
                for(int i = 0;i < mBabies.length; i++)
                {
                    events[i] = (EventInformation)eventinfo.clone();
                }

                BabyEvent.sInstance.addMultiEvent(mBabies, events);
            }
            // The batch result carries RESULT_OK with no data intent, unlike setResult, which
            // attaches the event id.
            getActionBarBaseActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Asks with a confirmation dialog before saving. Only the positive button saves and finishes.
     * The negative button just dismisses and leaves the editor open.
     */
    private void saveModifiedAll() {
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(mTitleId,R.string.event_broadcast_save_all, null);
        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                dlg.dismiss();
                doSaveModified();
            }

            @Override
            public void doNegativeClick() {
                dlg.dismiss();
            }
        });
        dlg.show(getFragmentManager(), "tag_save_modified_all");
    }

    /**
     * When not logged in it returns without saving or closing, so the user stays in the editor.
     */
    private void doSaveModified(){
        if(!Network.getInstance().isLoginOK())
            return;

        submitVideoEventData();
        getActivity().finish();
    }

    /**
     * Builds a fresh Local video event. It copies the id and clones the times from mEventInfo so
     * that later changes never touch the original object, and falls back to id 0 and the current
     * time for a new event. submitVideoEventData then replaces _time with mCurDate.
     */
    public EventInformation getEventInformation()
    {
        EventInformation event = new EventInformation();
        event._eventId = mEventInfo != null ? mEventInfo._eventId : 0;
        event._type = ItofooProtocol.BabyEvent.VIDEO.getEvent();
        event._time = mEventInfo != null ? (GregorianCalendar)mEventInfo._time.clone() : null;
        event._modifyTime = mEventInfo != null && mEventInfo._modifyTime != null ? (GregorianCalendar)mEventInfo._modifyTime.clone() : null;
        event._createTime = mEventInfo != null && mEventInfo._createTime != null ? (GregorianCalendar)mEventInfo._createTime.clone() : null;
        event._state = EventInformation.EventState.Local;

        if(event._time == null)
            event._time = new GregorianCalendar();
        return event;
    }

    /**
     * The id is nested in a bundle under "args" rather than placed directly in the intent extras.
     */
    private void setResult(int key)
    {
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("eventId", key);
        i.putExtra("args", bundle);
        getActionBarBaseActivity().setResult(Activity.RESULT_OK, i);
    }
    
    /**
     * Passes this fragment as the handler, so the chosen value comes back through
     * onDateTimeChanged.
     */
    private void onClickTime()
    {
        pushZFragment(DateTimePickerFragment.newInstance(mCurDate, this));
    }

    @Override
    public void onDateTimeChanged(GregorianCalendar cal) {
        // The new date is stored as-is and used as the event time on the next submit.
        mCurDate = cal;
        super.setCustomTitle(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mCurDate.getTime()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard only opens in the edit layout. When the input method is not yet active for
        // the field, the call is posted to run after the current layout pass.
        if (mLayoutEdit.getVisibility() == View.VISIBLE) {// when editing, show keyboard
            if (!mEditText.isFocused())
                mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (imm.isActive(mEditText))
                    imm.showSoftInput(mEditText, 0);
                else
                    mEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mEditText, 0);
                        }
                    });
            }
        }
    }

    /**
     * Shows the progress layout, which disables Done, then starts compressing in the background.
     */
    private void startCompressVideo() {
        showCompressLayout();
        compressVideo(mVideoUri);
    }

    private void startEditVideo() {
        showEditLayout();
        // mThumbnail is null after recreation because it is not saved, so it is derived again from
        // the compressed file. If that also fails, the preview keeps its default image.
        if (mThumbnail == null) {
            mThumbnail = MediaStoreUtility.getVideoThumbnail(mVideoCompressedUri);
        }
        if (mThumbnail != null) {
            mVideoMicroThumbnail.setPadding(0,0,0,0);
            mVideoMicroThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mVideoMicroThumbnail.setImageURI(FileProviderUtility.fixUri(getActivity(),mThumbnail,null));
        }
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
    }

    /**
     * Compressing and editing layouts are mutually exclusive. The Done button is enabled only
     * together with the edit layout.
     */
    private void showCompressLayout() {
        mLayoutEdit.setVisibility(View.GONE);
        mLayoutCompress.setVisibility(View.VISIBLE);
        enableRightTextButton(false);
    }

    private void showEditLayout() {
        mLayoutCompress.setVisibility(View.GONE);
        mLayoutEdit.setVisibility(View.VISIBLE);
        enableRightTextButton(true);
    }

    /**
     * Divides by 1024 while the value is strictly over 1024, at most three times. For example,
     * 5242880 bytes becomes 5120 KB and then "5.0 MB". Exactly 1024 stays "1024.0 bytes", and
     * larger sizes stop at GB, so 2048 GB is shown as-is. The decimal separator follows the
     * default locale.
     */
    private String filesize2String(long fileSize) {

        double value = fileSize;
        String[] SIZE = new String[]{"bytes", "KB", "MB", "GB"};
        int i = 0;

        while(i< 3 && value > 1024) {
            value /= 1024;

            i++;
        }

        return String.format("%1$.1f %2$s", value, SIZE[i]);
    }
    private void showConfirmDlg() {
        // The size in the message is read from the compressed file on disk.
        String path = VideoCapture.getPath(getActivity(), mVideoCompressedUri);
        File videoFile = new File(path);

        String msg = String.format(getString(R.string.video_compressed_confirm), filesize2String(videoFile.length()));

        ZDialogFragment.ZAlertOkCancelFragment frag = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, msg, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                // Accepting switches to editing and opens the keyboard after a 500 ms delay. The
                // delayed task checks getActivity because the fragment may have been detached in
                // the meantime.
                startEditVideo();
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.requestFocus();
                mEditText.requestFocusFromTouch();
                mEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null)
                        {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mEditText, 0);
                        }
                    }
                }, 500);
            }

            @Override
            public void doNegativeClick() {
                // Declining closes the whole activity without saving the event.
                getActivity().finish();
            }
        });

        frag.show(getFragmentManager(), "confirmdialog");
    }
    /**
     * Runs from the compressor callback, possibly after the fragment has been detached, hence the
     * early return.
     */
    private void onVideoCompressed(final String compressedPath) {
        if (getActivity() == null) {
            return;
        }
        mVideoCompressedUri = FileProviderUtility.fixUri(getActivity(),new File(compressedPath),null);
        // show confirm dialog
        if (!isResumed()) {
            // wait until back to foreground
            addDoItOnResumeJob(new BaseFragment.DoItOnResume() {

                @Override
                public void doIt() {
                    showConfirmDlg();
                }
            });
        } else {
            showConfirmDlg();
        }
    }

    private void compressVideo(final Uri videoUri) {
        // Each run writes to a new file supplied by Config.
        final String destPath = Config.getNewCompressedFile(getActivity()).getPath();
        new VideoCompressor(
                getActivity(),
                videoUri,
                destPath,
                new VideoCompressor.ProgressObserver() {

                    private static final String TAG_VIDEO_COMPRESSOR = "TAG_VIDEO_COMPRESSOR";

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEnd(Boolean success) {
                        // Only success moves on. On failure the compress layout stays visible with
                        // Done disabled, and the toast is skipped when the fragment is detached.
                        if (success) {
                            Log.i("BaseFragment-LifeCycle", "video compressed successfully: " + destPath);
                            onVideoCompressed(destPath);
                        } else {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), R.string.video_compress_failure, Toast.LENGTH_LONG).show();
                            Log.i("BaseFragment-LifeCycle", "video compressed failure: " + destPath);
                        }
                    }
                })
                .execute();
    }
}
