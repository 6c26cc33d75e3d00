/*
 * Shows a survey event as a list of rows and lets the user submit a reply, using one of three
 * handlers picked by the survey's subtype: an attendance reply with adult and kid counts, a
 * yes-or-no reply, or a customized poll with options, per-option messages and an optional
 * signature. onCreate calls initListItems, which creates the handler; the handler appends its rows
 * to the inherited mItems and keeps unsent answers in its own local intention object. Sending asks
 * for confirmation, attaches that intention to the parsed Survey, encodes it into a clone of
 * mEventInfo and submits it through BabyEvent. The result either closes the screen or shows an
 * alert and rebuilds the list. Signature results come back through onActivityResult, then
 * onSigned, then the handler, then the signature row.
 */
package com.velvivex.guardiancare.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.event.SurveyCustomizedTextFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the library SurveyFragment of the same simple name, so the fully qualified name is
 * needed wherever that parent's own nested row types are meant. It uses mBaseParse, mEventInfo,
 * mItems, mZListView, mEndTimeItem and mBabyId from the parent.
 */
public class SurveyFragment extends com.velvivex.itofoolibrary.event.SurveyFragment {
    /**
     * Lower and upper bounds passed to the integer dialogs that edit the adult and kid counts, so
     * a count can be anything from 0 to 99999.
     */
    private final static int EDITOR_INTEGER_MIN = 0;
    private final static int EDITOR_INTEGER_MAX = 99999;
    /**
     * The same tag is passed when showing and when hiding the send progress dialog, so the hide
     * call in each result handler finds the dialog that sendReply opened.
     */
    private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
    /**
     * Every alert from showAlert uses this tag, whether it reports expiry, a bad count or a failed
     * send.
     */
    private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";

    /**
     * The handler for the current subtype. It stays null when the subtype is not recognized, and
     * onViewCreated and onSigned check for that case.
     */
    BaseModelInteractive mModelInteractive;

    /**
     * Selects whether a count row in the attendance handler reads and edits the adult count or the
     * kid count.
     */
    enum SurveyListItemType {
        Adlt,
        Kid
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because initListItems reads mBaseParse as a Survey right away.
        super.onCreate(savedInstanceState);

        // The rows are built here, before any view exists, so that onViewCreated can tell from
        // mModelInteractive whether the subtype was recognized.
        initListItems();
    }

    @Override
    public void onDestroyView() {
        // The image viewer was attached to the activity's frame layout, not to this fragment's
        // view, so it has to be hidden here or it would stay on screen after the fragment's view
        // is gone.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }
        super.onDestroyView();
    }

    private void initListItems() {
        // Reset first so that a rebuild from refreshUI with an unknown subtype does not keep the
        // previous handler.
        mModelInteractive = null;
        // The subtype is compared without regard to case, so "Activity" and "activity" both select
        // the attendance handler.
        if (((Survey) mBaseParse).subtype.equalsIgnoreCase("activity")) {
            mModelInteractive = this.new ActivityModelInteractive();
        } else if (((Survey) mBaseParse).subtype.equalsIgnoreCase("yesorno")) {
            mModelInteractive = this.new YesOrNoModelInteractive();
        } else if (((Survey) mBaseParse).subtype.equalsIgnoreCase("customized")) {
            mModelInteractive = this.new CustomizedModelInteractive();
        } else {
            // Unknown subtype.
            return;
        }

        // Each handler appends to mItems. refreshUI clears the list before it calls this method,
        // so rows are never added twice.
        mModelInteractive.initListItems();
    }

    /**
     * Base for the three subtype handlers. Subclasses build their rows and keep the note text. The
     * row classes nested here call back into the abstract methods, so one note row and one
     * signature row work for every subtype. onSigned does nothing unless a subclass overrides it.
     */
    abstract class BaseModelInteractive {
        protected abstract void initListItems();
        abstract boolean isNoteEditable();
        abstract String getNoteText();
        abstract void modifyNote(String text);
        void onSigned(Uri mediaUri, String localPhotoPath){}

        /**
         * A read-only row that shows the reply already submitted, such as join or reject. Its
         * detail text uses the given color and a 20-point size, and a color or size of 0 leaves
         * the list's default in place.
         */
        public class ZListVotedStateItem extends ZListView.ZListSingleLineDetailItem {
            protected float mFontSize;
            protected int mColor;

            ZListVotedStateItem(int detailId, int color) {
                mTitleId = R.string.event_survey_voted;
                mDetailId = detailId;
                mColor = color;
                mFontSize = 20;
            }

            @Override
            public void refillView(View view) {
                super.refillView(view);
                ZListView.ZListSingleLineItem.ViewHolder holder = (ZListView.ZListSingleLineItem.ViewHolder) view.getTag();
                if (mColor != 0) {
                    holder.detail.setTextColor(mColor);
                }
                if (mFontSize != 0) {
                    holder.detail.setTextSize(mFontSize);
                }

                // The background is set again on every refill because list rows are reused, and a
                // reused view could still carry another row's background.
                view.setBackgroundColor(getResources().getColor(R.color.listitem_background));
            }

            /**
             * The row does nothing when tapped and shows no arrow, because a submitted reply
             * cannot be changed from this screen.
             */
            @Override
            public void onClick() {}
            @Override
            public boolean isArrowShown() { return false; }
        }

        /**
         * A non-interactive text row, used to show that the survey has expired. The color and the
         * 20-point size go to the library text row.
         */
        public class ZListJoinStateItem extends ZListView.ZListTextViewItem {
            public ZListJoinStateItem(int textId, int color) {
                super(textId, color, 20.0F);
            }

            @Override
            public void refillView(View view) {
                super.refillView(view);
                view.setBackgroundColor(getResources().getColor(R.color.listitem_background));
            }

            @Override
            public void onClick() {}
        }

        /**
         * The editable note row. It shows getNoteText and writes every keystroke back through
         * modifyNote into the handler's local intention.
         */
        public class ZListNoteItem extends ZListView.ZListEditTextDoubleTapItem {
            @Override
            public void refillView(View view) {
                super.refillView(view);
                ZListView.ZListEditTextDoubleTapItem.ViewHolder holder = (ZListView.ZListEditTextDoubleTapItem.ViewHolder) view.getTag();

                // The text is set before the listener is added, so filling the field here does not
                // itself call modifyNote.
                holder.editText.setText(getNoteText());
                holder.editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change replaces the whole note in the local intention. The change
                        // is not sent until sendReply encodes the intention.
                        modifyNote(s.toString());
                    }
                });

                TextUtility.applyTextSizeSetting(holder.editText);
                holder.editText.setHint(R.string.event_survey_note);

                // After a reply has been submitted or the survey has ended, the field becomes
                // read-only. isDoubleTapTipVisible then shows the double-tap tip instead.
                if (!isNoteEditable()) {
                    EventBaseFragment.applyEditTextReadOnly(holder.editText, mBabyId);
                }

                EventBaseFragment.applyTextViewInListViewStyle(holder.editText, mZListView.getListView());
            }

            @Override
            public void onClick() {}

            @Override
            public boolean isDoubleTapTipVisible() {
                return !isNoteEditable();
            }
        }

        /**
         * A row that displays the signature photo of signatureModel. Tapping the thumbnail opens
         * it in the full-screen image viewer.
         */
        public class ZListSignatureItem extends ZListView.ZListSignatureLayerItem {
            public ZListSignatureItem(SinglePhotoModel signatureModel) {
                this.signatureModel = signatureModel;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void onClick() {}

            @Override
            public void refillView(View view) {
                super.refillView(view);
                ViewHolder holder = (ViewHolder) view.getTag();

                holder.signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebImageView webImageView = holder.signPhoto;
                        // Nothing happens until the thumbnail has finished loading, and nothing
                        // happens while the viewer is already open, so a second tap cannot open
                        // the viewer a second time.
                        if (!webImageView.isLoadingCompleted()) {
                            return;
                        }
                        
                        if (ChatMessageImageViewer.isShowing()) {
                            return;
                        }

                        Drawable drawable;
                        RectF startBounds;
                        drawable = webImageView.getDrawable().mutate();
                        String url = BabyUtility.formatPhotoUrl(signatureModel.targetPhoto);
                        File cacheFile = webImageView.getCacheFile(url);
                        // If the full image is on disk and not empty, it is loaded synchronously
                        // into the thumbnail view, and the drawable is taken again so that the
                        // viewer starts from that image rather than from the earlier one.
                        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                            Bitmap bitmap = webImageView.getImageLoader().loadImageSync(url);
                            webImageView.setImageBitmap(bitmap);
                            drawable = webImageView.getDrawable().mutate();
                        }

                        FrameLayout rootView = getActionBarBaseActivity().getFrameLayout();
                        float[] surfaceLeftAndTop = new float[]{0, 0};
                        // Converts the thumbnail's position into the root frame's coordinates. For
                        // a view at (40, 300) in the root that is 200 wide and 100 high,
                        // startBounds becomes (40, 300, 240, 400), and the viewer animates from
                        // that rectangle.
                        ChatMessageImageViewer.descendantLocationToLocal(webImageView, rootView, surfaceLeftAndTop);
                        startBounds = new RectF(surfaceLeftAndTop[0], surfaceLeftAndTop[1], surfaceLeftAndTop[0] + webImageView.getWidth(), surfaceLeftAndTop[1] + webImageView.getHeight());

                        ChatMessageImageViewer.showImageViewer(rootView, drawable, startBounds);
                    }
                });
            }
        }

        /**
         * A signature row the user can edit. Its click listener replaces the viewer listener of
         * the parent row, and it receives the result of the signature screen through onSigned.
         * Subclasses decide in onSignChanged how the list reacts.
         */
        public abstract class  ZListSignatureClickableItem extends ZListSignatureItem
                implements SignatureFragment.ISignatureCallback {
            abstract void onSignChanged();

            public ZListSignatureClickableItem(SinglePhotoModel signatureModel) {
                super(signatureModel);
            }

            @Override
            public void onSigned(Uri fileUri, String previewImageLocalPath) {
                // A result can arrive after the row's view has been recycled or before it has been
                // bound. In that case nothing is changed, not even the model.
                if (getItemView() == null) {
                    return;
                }

                ViewHolder holder = (ViewHolder) getItemView().getTag();
                if (holder == null) {
                    return;
                }

                // A remote signature that is being replaced is moved into targetDeletedPhoto and
                // cleared from targetPhoto, so the model then holds only the new local file or
                // nothing.
                if (!TextUtils.isEmpty(signatureModel.targetPhoto)) {
                    signatureModel.targetDeletedPhoto = signatureModel.targetPhoto;
                    signatureModel.targetPhoto = null;
                }
                // A null Uri means no signature, for example when the result came back without
                // data. The tip is shown again, the image is cleared and targetLocalFile becomes
                // null, so hasPhoto no longer counts it.
                if (fileUri == null) {
                    holder.signTip.setVisibility(View.VISIBLE);
                    holder.signPhoto.setImageBitmap(null);
                    holder.signLayout.setVisibility(View.INVISIBLE);

                    signatureModel.targetLocalFile = null;
                } else {
                    holder.signTip.setVisibility(View.INVISIBLE);
                    BabyUtility.displayPhotoFile(fileUri.toString(), holder.signPhoto);
                    holder.signLayout.setVisibility(View.VISIBLE);

                    signatureModel.targetLocalFile = fileUri.toString();
                }
                // Called in both branches. In the customized handler this refreshes the list, so
                // the OK button checks the signature again.
                onSignChanged();
            }

            @Override
            public void refillView(View view) {
                // super.refillView installs the viewer listener first. The listener set below then
                // replaces it on the same layout, so a tap opens the editor instead.
                super.refillView(view);
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri photoFileUri = null;
                        // Order of the checks: the remote signature first, then a local file, then
                        // a blank pad. A remote signature is passed to the editor only if its file
                        // is in the disk cache. Otherwise the editor opens with a null Uri.
                        if (!TextUtils.isEmpty(signatureModel.targetPhoto)) {
                            String url = BabyUtility.formatPhotoUrl(signatureModel.targetPhoto);
                            File cacheFile = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication()).getDiskCache().get(url);
                            if (cacheFile != null && cacheFile.exists()) {
                                // The cached file is turned into a Uri through FileProviderUtility
                                // before it is handed to the signature activity.
                                photoFileUri = FileProviderUtility.fixUri(holder.signBackgroundLayout.getContext(), cacheFile, null);
                            }

                            startSignatureActivity(photoFileUri);
                        } else if (!TextUtils.isEmpty(signatureModel.targetLocalFile)) {
                            photoFileUri = Uri.parse(signatureModel.targetLocalFile);
                            startSignatureActivity(photoFileUri);
                        } else {
                            SignatureActivity.startForResult(SurveyFragment.this, null, false);
                        }
                    }
                });
            }
        }

    }

    /**
     * Handles attendance surveys. The user sets adult and kid counts, may add a note, and then
     * joins or rejects. After voting, the row values come from the model's submitted intention,
     * and before voting they come from mLocalIntention.
     */
    private class ActivityModelInteractive extends BaseModelInteractive {
        /**
         * Holds the unsent answer. It exists only when mEventInfo is not null, and it is created
         * again each time the list is rebuilt, so refreshUI drops any counts or note not yet sent.
         */
        Questionnaire.ActivityModel.Intention mLocalIntention;

        ZListSingleItem mSingleAdlt;
        ZListSingleItem mSingleKid;
        ZListNoteItem mNoteItem;

        private Questionnaire.ActivityModel getActivityModel() {
            return (Questionnaire.ActivityModel) ((Survey)mBaseParse).qModel;
        }

        @Override
        protected void initListItems() {
            mItems.add(SurveyFragment.this.new ZListSubjectItem());
            mItems.add(SurveyFragment.this.new ZListRichContentItem());
            mEndTimeItem = SurveyFragment.this.new ZListEndTimeItem();
            mItems.add(mEndTimeItem);

            if (mEventInfo != null) {
                mLocalIntention = getActivityModel().new Intention();

                mSingleAdlt = new ZListSingleItem(SurveyListItemType.Adlt);
                mSingleKid = new ZListSingleItem(SurveyListItemType.Kid);

                mNoteItem = new ZListNoteItem();
                mItems.add(mSingleAdlt);
                mItems.add(mSingleKid);
                mItems.add(mNoteItem);

                // The last row is chosen in this order: a submitted reply shows its result, in the
                // action bar color for join or in red for reject; an expired survey shows the
                // expired text; otherwise the join and reject buttons appear.
                if (isVoted()) {
                    if (isVotedJoin()) {
                        mItems.add(new ZListVotedStateItem(R.string.event_survey_join, getResources().getColor(R.color.actionbar_bg)));
                    } else {
                        mItems.add(new ZListVotedStateItem(R.string.event_survey_reject, Color.RED));
                    }
                } else {
                    if (isExpired()) {
                        mItems.add(new ZListJoinStateItem(R.string.event_survey_expired, Color.RED));
                    } else {
                        // Commit join.
                        mItems.add(new ZListCommitJoin());
                    }
                }
            }
        }

        /**
         * A count row for adults or kids. Its detail text is the count formatted into the
         * join-people string, and tapping it opens an integer editor while the reply is still
         * open.
         */
        public class ZListSingleItem  extends ZListView.ZListSingleLineDetailItem {
            private SurveyListItemType mType;
            public ZListSingleItem(SurveyListItemType type) {
                super();
                mType = type;

                switch (mType) {
                    case Adlt:
                        mTitleId = R.string.event_survey_adult;
                        // The count comes from getAdltNums, so after voting the row shows the
                        // submitted count and before voting it shows the local one, which starts
                        // from a new Intention's default.
                        mDetail = String.format(getString(R.string.event_survey_join_people_num), getAdltNums());
                        break;
                    case Kid:
                        mTitleId = R.string.event_survey_kid;
                        mDetail = String.format(getString(R.string.event_survey_join_people_num), getKidNums());
                        break;
                }
            }

            @Override
            public void refillView(View view) {
                super.refillView(view);
            }

            @Override
            public void onClick() {

                // Once voted or expired the row is read-only. isArrowShown applies the same test,
                // so the arrow and the tap handling agree.
                if (isVoted() || isExpired()) {
                    return;
                }

                switch (mType) {
                    case Adlt:
                    {
                        ZDialogFragment.ZEditIntegerDialogFragment editIntegerFragment = ZDialogFragment.ZEditIntegerDialogFragment.newInstance(mTitleId, getAdltNums(), EDITOR_INTEGER_MIN, EDITOR_INTEGER_MAX);
                        editIntegerFragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick(String inputText) {
                                int adltNums = 0;
                                try {
                                    // Text that cannot be parsed leaves the count at 0. For
                                    // example, "3" sets the detail to the formatted 3 and
                                    // adultNums to 3, while an unparsable entry sets both to 0.
                                    adltNums = Integer.valueOf(inputText);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                // mDetail is set before changeAdltNums refills the row, so the
                                // refill shows the new number.
                                mDetail = String.format(getString(R.string.event_survey_join_people_num), adltNums);
                                changeAdltNums(adltNums);
                            }

                            @Override
                            public void doNegativeClick() {}
                        });
                        editIntegerFragment.show(getFragmentManager(), "edit_number_dialog");
                    }
                    break;

                    case Kid:
                    {
                        ZDialogFragment.ZEditIntegerDialogFragment editIntegerFragment = ZDialogFragment.ZEditIntegerDialogFragment.newInstance(mTitleId, getKidNums(), EDITOR_INTEGER_MIN, EDITOR_INTEGER_MAX);
                        editIntegerFragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick(String inputText) {
                                int kidNums = 0;
                                try {
                                    kidNums = Integer.valueOf(inputText);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                mDetail = String.format(getString(R.string.event_survey_join_people_num), kidNums);
                                changeKidNums(kidNums);
                            }

                            @Override
                            public void doNegativeClick() {}
                        });
                        editIntegerFragment.show(getFragmentManager(), "edit_number_dialog");
                    }
                    break;
                }
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean isArrowShown() {
                return !isVoted() && !isExpired();
            }
        }

        /**
         * The join and reject buttons. Each sets the join flag on the local intention and then
         * goes to onClickSend with the button that was pressed, which is disabled while the send
         * is in progress.
         */
        public class ZListCommitJoin extends ZListView.ZListTwoButtonItem {
            public ZListCommitJoin() {
                super(R.string.event_survey_join, R.string.event_survey_reject);
            }

            @Override
            public void refillView(View view) {
                super.refillView(view);
                ViewHolder holder = (ViewHolder) view.getTag();

                // Blue for the first button (join) and red for the second (reject). The
                // backgrounds are set on every refill because the views are reused.
                holder.button1.setBackgroundResource(R.drawable.button_drawable_blue);
                holder.button2.setBackgroundResource(R.drawable.button_drawable_red);
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onClickButton1(Button button) {
                // 1 means join. sendReply also reads this flag, and when it is 0 it clears both
                // counts before encoding.
                mLocalIntention.join = 1;
                onClickSend(button);
            }

            @Override
            public void onClickButton2(Button button) {
                mLocalIntention.join = 0;
                onClickSend(button);
            }
        }

        @Override
        boolean isNoteEditable() {
            return !isVoted() && !isExpired();
        }

        @Override
        String getNoteText() {
            // The submitted note wins once a reply exists, so edits typed into the read-only field
            // never replace what was sent.
            if (getActivityModel().intention != null) {
                return getActivityModel().intention.note;
            }

            return mLocalIntention.note;
        }

        @Override
        void modifyNote(String text) {
            mLocalIntention.note = text;
        }

        private boolean isVoted() {
            // A reply counts as submitted exactly when the model carries an intention. sendReply
            // sets that intention before submitting.
            return getActivityModel().intention != null;
        }

        /**
         * Precondition: isVoted() is true, because intention is read here without a null check.
         * initListItems calls it only inside the isVoted() branch.
         */
        private boolean isVotedJoin() {
            return getActivityModel().intention.join == 1;
        }

        private int getAdltNums() {
            if (getActivityModel().intention != null) {
                return getActivityModel().intention.adultNums;
            }

            return mLocalIntention.adultNums;
        }

        private int getKidNums() {
            if (getActivityModel().intention != null) {
                return getActivityModel().intention.babyNums;
            }

            return mLocalIntention.babyNums;
        }

        /**
         * If the row is bound to a view, it is refilled in place. Otherwise the whole list is told
         * to redraw, so the new count appears either way.
         */
        private void changeAdltNums(int nums) {
            mLocalIntention.adultNums = nums;
            if (mSingleAdlt.getItemView() != null) {
                mSingleAdlt.refillView(mSingleAdlt.getItemView());
            } else {
                mZListView.notifyDataSetChanged();
            }
        }

        private void changeKidNums(int nums) {
            mLocalIntention.babyNums = nums;
            if (mSingleKid.getItemView() != null) {
                mSingleKid.refillView(mSingleKid.getItemView());
            } else {
                mZListView.notifyDataSetChanged();
            }
        }

        /**
         * The disabled state of the button guards against a second tap. Every early exit below
         * re-enables it, and so do cancelling the dialog and a failed send. A successful send does
         * not re-enable it, because the screen is closed.
         */
        protected void onClickSend(final Button button) {
            if (!button.isEnabled()) return;
            button.setEnabled(false);

            // Expiry is checked again at send time because the survey may have ended while the
            // screen was open. refreshUI then rebuilds the list, which replaces the buttons with
            // the expired row.
            if (isExpired()) {
                refreshUI();
                showAlert(R.string.event_survey_expired);

                button.setEnabled(true);
                return;
            }

            // Joining with 0 adults and 0 kids is refused. Rejecting is allowed with any counts,
            // since sendReply sets them to 0 anyway.
            if (mLocalIntention.join == 1 && mLocalIntention.adultNums == 0 && mLocalIntention.babyNums == 0) {
                showAlert(R.string.event_survey_illegal_num);

                button.setEnabled(true);
                return;
            }

            ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                    R.string.app_name,
                    R.string.event_survey_check_tips,
                    new ZDialogFragment.OnDialogButtonClickListener() {
                        @Override
                        public void doPositiveClick() {
                            sendReply(button);
                        }

                        @Override
                        public void doNegativeClick() {
                            button.setEnabled(true);
                        }
                    }
            ).show(getFragmentManager(), "survey_check_tips");
        }

        /**
         * Builds and submits the edited event. It stops without a request, and re-enables the
         * button, when the network reports no login or the clone of the event info is null.
         */
        private void sendReply(final Button button) {
            if (!Network.getInstance().isLoginOK()) {
                button.setEnabled(true);
                return;
            }

            final EventInformation info = (EventInformation) mEventInfo.clone();
            if (info == null) {
                button.setEnabled(true);
                return;
            }

            // The vote time is always the moment of sending, taken from the device clock.
            mLocalIntention.voteTime = new GregorianCalendar();
            if (mLocalIntention.join == 0) {
                mLocalIntention.adultNums = 0;
                mLocalIntention.babyNums = 0;
            }

            // Attaches the local answer to the parsed survey before encoding it. From this point
            // isVoted() reports true for this handler.
            getActivityModel().intention = mLocalIntention;

            JSONObject json = ((Survey)mBaseParse).encodeProtocol();
            try {
                // The encoded survey is given the type field of the original event JSON. A
                // JSONException here is only logged, and the submit goes ahead.
                json.put("type", info._event.opt("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the clone receives the new JSON. mEventInfo is replaced only in the 1070 branch
            // below.
            info._event = json;
            // Passing false as the third argument shows the progress dialog in a non-cancelable
            // mode until the result handler hides it with the same tag.
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
            BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                @Override
                public void onOpResult(long requestId, String url, JSONObject json, final int error) {
                    // All handling of the result runs inside runOnResume, including hiding the
                    // progress dialog, closing the screen and showing alerts.
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                            // On success, an event not dated today leads to the jump alert, which
                            // names the event's date and closes the screen when either button is
                            // pressed. An event dated today closes the screen at once.
                            if (error == 0) {
                                if (!isTodaySurvey()) {
                                    showSurveyTodayJump();
                                } else {
                                    popSelfFragment();
                                }
                            } else {
                                button.setEnabled(true);
                                int res;

                                if (error == 1070) {
                                    // The guardian activity vote is already submited.
                                    mEventInfo = info;
                                    mBaseParse = Survey.parse(info._event);
                                    refreshUI();
                                }

                                // Error codes 1070, 1075 and 1076 each have their own message. Any
                                // other nonzero code gets the generic send-failed message.
                                switch (error) {
                                    case 1070:
                                        res = R.string.event_survey_guardian_already_replyed;
                                        break;
                                    case 1075:
                                        res = R.string.event_modify_1075;
                                        break;
                                    case 1076:
                                        res = R.string.event_modify_1076;
                                        break;
                                    default:
                                        res = R.string.event_survey_guardian_send_failed;
                                        break;
                                }

                                showAlert(res);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Handles agree-or-disagree surveys. It follows the same row, send and result steps as the
     * attendance handler, but has no count rows and no count check.
     */
    private class YesOrNoModelInteractive extends BaseModelInteractive {
        /**
         * The unsent answer: the agree flag and the note. It is created again on every rebuild,
         * like the attendance handler's intention.
         */
        Questionnaire.YesOrNoModel.Intention mLocalIntention;

        ZListNoteItem mNoteItem;

        private Questionnaire.YesOrNoModel getYesOrNoModel() {
            return (Questionnaire.YesOrNoModel) ((Survey)mBaseParse).qModel;
        }

        @Override
        protected void initListItems() {
            mItems.add(SurveyFragment.this.new ZListSubjectItem());
            mItems.add(SurveyFragment.this.new ZListRichContentItem());
            mEndTimeItem = SurveyFragment.this.new ZListEndTimeItem();
            mItems.add(mEndTimeItem);

            if (mEventInfo != null) {
                mLocalIntention = getYesOrNoModel().new Intention();

                mNoteItem = new ZListNoteItem();
                mItems.add(mNoteItem);

                // The agree text is shown in the action bar color and the disagree text in red. An
                // expired survey without a reply shows the expired row, and an open survey shows
                // the two buttons.
                if (isVoted()) {
                    if (isVotedJoin()) {
                        mItems.add(new ZListVotedStateItem(R.string.event_survey_agree, getResources().getColor(R.color.actionbar_bg)));
                    } else {
                        mItems.add(new ZListVotedStateItem(R.string.event_survey_deagree, Color.RED));
                    }
                } else {
                    if (isExpired()) {
                        mItems.add(new ZListJoinStateItem(R.string.event_survey_expired, Color.RED));
                    } else {
                        // Commit join.
                        mItems.add(new ZListCommitJoin());
                    }
                }
            }
        }

        public class ZListCommitJoin extends ZListView.ZListTwoButtonItem {
            public ZListCommitJoin() {
                super(R.string.event_survey_agree, R.string.event_survey_deagree);
            }

            @Override
            public void refillView(View view) {
                super.refillView(view);
                ViewHolder holder = (ViewHolder) view.getTag();

                holder.button1.setBackgroundResource(R.drawable.button_drawable_blue);
                holder.button2.setBackgroundResource(R.drawable.button_drawable_red);
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onClickButton1(Button button) {
                // 1 means agree and 0 means disagree. isVotedJoin reads the same field from the
                // submitted intention.
                mLocalIntention.agree = 1;
                onClickSend(button);
            }

            @Override
            public void onClickButton2(Button button) {
                mLocalIntention.agree = 0;
                onClickSend(button);
            }
        }

        @Override
        boolean isNoteEditable() {
            return !isVoted() && !isExpired();
        }

        @Override
        String getNoteText() {
            if (getYesOrNoModel().intention != null) {
                return getYesOrNoModel().intention.note;
            }

            return mLocalIntention.note;
        }

        @Override
        void modifyNote(String text) {
            mLocalIntention.note = text;
        }

        private boolean isVoted() {
            return getYesOrNoModel().intention != null;
        }

        /**
         * Precondition: isVoted() is true, because the submitted intention is read without a null
         * check.
         */
        private boolean isVotedJoin() {
            return getYesOrNoModel().intention.agree == 1;
        }

        /**
         * The same guard as in the attendance handler: the button's disabled state blocks a
         * repeated tap, expiry is checked again, and then the user confirms. There is no check on
         * the reply's content.
         */
        protected void onClickSend(final Button button) {
            if (!button.isEnabled()) return;
            button.setEnabled(false);

            if (isExpired()) {
                refreshUI();
                showAlert(R.string.event_survey_expired);

                button.setEnabled(true);
                return;
            }

            ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                    R.string.app_name,
                    R.string.event_survey_check_tips,
                    new ZDialogFragment.OnDialogButtonClickListener() {
                        @Override
                        public void doPositiveClick() {
                            sendReply(button);
                        }

                        @Override
                        public void doNegativeClick() {
                            button.setEnabled(true);
                        }
                    }
            ).show(getFragmentManager(), "survey_check_tips");
        }

        private void sendReply(final Button button) {
            if (!Network.getInstance().isLoginOK()) {
                button.setEnabled(true);
                return;
            }

            final EventInformation info = (EventInformation) mEventInfo.clone();
            if (info == null) {
                button.setEnabled(true);
                return;
            }

            // Unlike the attendance handler, nothing is cleared for a disagree reply, so the note
            // is sent as typed.
            mLocalIntention.voteTime = new GregorianCalendar();

            getYesOrNoModel().intention = mLocalIntention;

            // Encoded with encodeProtocol, and only the original type field is copied across.
            JSONObject json = ((Survey)mBaseParse).encodeProtocol();
            try {
                json.put("type", info._event.opt("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            info._event = json;
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
            BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                @Override
                public void onOpResult(long requestId, String url, JSONObject json, final int error) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                            if (error == 0) {
                                if (!isTodaySurvey()) {
                                    showSurveyTodayJump();
                                } else {
                                    popSelfFragment();
                                }
                            } else {
                                button.setEnabled(true);
                                int res;

                                // As with the attendance reply, 1070 makes the submitted clone the
                                // current event and rebuilds the list from a new parse, so the
                                // voted state is shown.
                                if (error == 1070) {
                                    // The guardian reply is already submitted.
                                    mEventInfo = info;
                                    mBaseParse = Survey.parse(info._event);
                                    refreshUI();
                                }

                                switch (error) {
                                    case 1070:
                                        res = R.string.event_survey_guardian_already_replyed;
                                        break;
                                    case 1075:
                                        res = R.string.event_modify_1075;
                                        break;
                                    case 1076:
                                        res = R.string.event_modify_1076;
                                        break;
                                    default:
                                        res = R.string.event_survey_guardian_send_failed;
                                        break;
                                }

                                showAlert(res);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Handles customized polls. It shows the choice type and one row per alternative with a single
     * or multiple choice control, an optional message per alternative, the note, and, when the
     * poll asks for it, a signature row. The OK button stays disabled until the answer is
     * complete.
     */
    private class CustomizedModelInteractive extends BaseModelInteractive {
        /**
         * The unsent answer: chosen keys, a message for each key, the note, the vote time and the
         * signature model. initListItems seeds it from a submitted intention when there is one.
         */
        Questionnaire.CustomizedModel.Intention mLocalIntention;

        ZListNoteItem mNoteItem;
        /**
         * Set only when the poll needs a signature and the survey is voted or still open. It stays
         * null for a poll without a signature.
         */
        ZListSignatureItem mSignItem;

        @Override
        void onSigned(Uri mediaUri, String localPhotoPath) {
            // Only an editable signature row takes the result. A read-only row from a submitted
            // reply ignores it.
            if (mSignItem instanceof ZListSignatureClickableItem) {
                ((ZListSignatureClickableItem) mSignItem).onSigned(mediaUri, localPhotoPath);
            }
        }

        /**
         * Returns true only when the model is a CustomizedModel whose poll options exist and ask
         * for a signature. A missing options object counts as no signature.
         */
        boolean isNeedSign() {
            if (((Survey) mBaseParse).qModel instanceof Questionnaire.CustomizedModel) {
                Questionnaire.CustomizedModel customizedModel = (Questionnaire.CustomizedModel) ((Survey) mBaseParse).qModel;
                if (customizedModel.pollOptions != null && customizedModel.pollOptions.needsign) {
                    return true;
                }
            }

            return false;
        }

        private Questionnaire.CustomizedModel getCustomizedModel() {
            return (Questionnaire.CustomizedModel) ((Survey)mBaseParse).qModel;
        }

        /**
         * Returns "single" when the options or their type are missing, so a poll without a type
         * behaves as single choice.
         */
        private String getChoiceType() {
            if (((Survey) mBaseParse).qModel instanceof Questionnaire.CustomizedModel) {
                Questionnaire.CustomizedModel customizedModel = (Questionnaire.CustomizedModel) ((Survey) mBaseParse).qModel;
                if (customizedModel.pollOptions != null && customizedModel.pollOptions.type != null) {
                    return customizedModel.pollOptions.type;
                }
            }

            return "single";
        }

        /**
         * Returns null when the poll has no options. Callers skip the alternative rows, and
         * getAlternativeByKey returns null in that case.
         */
        private ArrayList<Questionnaire.CustomizedModel.PollOptions.Alternative> getAlternativeArray() {
            if (((Survey) mBaseParse).qModel instanceof Questionnaire.CustomizedModel) {
                Questionnaire.CustomizedModel customizedModel = (Questionnaire.CustomizedModel) ((Survey) mBaseParse).qModel;
                if (customizedModel.pollOptions != null) {
                    return customizedModel.pollOptions.items;
                }
            }

            return null;
        }

        /**
         * A single alternative with a remote photo makes this true. createItemByData then shows
         * the photo frame on every row, so either all rows have the frame or none do.
         */
        private boolean isAlternativeHasPhoto(ArrayList<Questionnaire.CustomizedModel.PollOptions.Alternative> alternatives) {
            for (Questionnaire.CustomizedModel.PollOptions.Alternative alternative : alternatives) {
                if (alternative.photo != null && !TextUtils.isEmpty(alternative.photo.targetPhoto)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        boolean isNoteEditable() {
            return !isVoted() && !isExpired();
        }

        @Override
        String getNoteText() {
            if (getCustomizedModel().intention != null) {
                return getCustomizedModel().intention.note;
            }

            return mLocalIntention.note;
        }

        @Override
        void modifyNote(String text) {
            mLocalIntention.note = text;
        }

        /**
         * Prefers the submitted intention's messages. The local messages are returned only before
         * voting, and null when neither exists.
         */
        JSONObject getMessages() {
            if (getCustomizedModel().intention != null) {
                return getCustomizedModel().intention.messages;
            } else if (mLocalIntention != null) {
                return mLocalIntention.messages;
            } else {
                return null;
            }
        }

        /**
         * optString returns an empty string for a missing key, and a missing messages object gives
         * null. Callers use TextUtils.isEmpty, which treats both the same way.
         */
        String getMessageBykey(String key) {
            JSONObject messages = getMessages();
            if (messages == null) {
                return null;
            } else {
                return messages.optString(key);
            }
        }

        /**
         * Writes only to the local intention and creates its messages object the first time. A
         * submitted intention is never changed here.
         */
        void setMessageBykey(String key, String message) {
            try {
                if (mLocalIntention.messages == null) {
                    mLocalIntention.messages = new JSONObject();
                }
                mLocalIntention.messages.put(key, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void initListItems() {
            // The rows are added in this order: subject, content, end time, the choice-type row,
            // the alternatives header, one row per alternative, then, when mEventInfo exists, the
            // note, the optional signature and the OK button or the expired row.
            mItems.add(SurveyFragment.this.new ZListSubjectItem());
            mItems.add(SurveyFragment.this.new ZListRichContentItem());
            mEndTimeItem = SurveyFragment.this.new ZListEndTimeItem();
            mItems.add(mEndTimeItem);

            // A row from the library SurveyFragment, named in full because this class has no such
            // row type of its own. It shows the multiple label only when the type is "multiple",
            // and the single label otherwise.
            mItems.add(new com.velvivex.itofoolibrary.event.SurveyFragment.ZListSingleItem(R.string.event_survey_choice_types) {
                @Override
                public String getDetailString() {
                    if ("multiple".equalsIgnoreCase(getChoiceType())) {
                        return getString(R.string.event_survey_choice_type_multiple);
                    } else {
                        return getString(R.string.event_survey_choice_type_single);
                    }
                }

                @Override
                public void onClick() {}
            });

            // The alternatives header. The add icon is set and then hidden, because alternatives
            // cannot be added from this screen.
            mItems.add(new ZListView.ZListSeparatorIconItem(R.string.event_survey_alternative) {
                @Override
                public View getView(LayoutInflater layoutInflater) {
                    View view = super.getView(layoutInflater);
                    view.setBackgroundColor(getResources().getColor(R.color.grouptable_bg));
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.icon.setImageResource(R.drawable.btn_listadd);
                    holder.icon.setVisibility(View.GONE);
                    return view;
                }
            });

            ArrayList<Questionnaire.CustomizedModel.PollOptions.Alternative> alternatives = getAlternativeArray();
            if (alternatives != null) {
                // Worked out once for the whole list, so each row's photo frame follows the same
                // rule.
                boolean isAlternativeHasPhoto = isAlternativeHasPhoto(alternatives);
                for (int i = 0; i < alternatives.size(); i++) {
                    mItems.add(createItemByData(alternatives.get(i), isAlternativeHasPhoto));
                }
            }

            if (mEventInfo != null) {
                mLocalIntention = getCustomizedModel().new Intention();
                Questionnaire.CustomizedModel.Intention intention = getCustomizedModel().intention;
                if (intention != null) {
                    if (intention.choices != null) {
                        // The submitted choices are copied into a new array by encoding and
                        // parsing them, rather than shared. Later edits to the local choices
                        // therefore leave the submitted array untouched. The vote time and the
                        // signature model are shared, not copied.
                        mLocalIntention.choices = Network.parseJSONArray(Network.encodeJSONArray(intention.choices));
                    }
                    mLocalIntention.voteTime = intention.voteTime;
                    mLocalIntention.signatureModel = intention.signatureModel;
                }

                mNoteItem = new ZListNoteItem();
                mItems.add(mNoteItem);

                boolean needSign = isNeedSign();
                // A poll that needs a signature but has no signature model gets one created here.
                // The rows below then always have a model to show.
                if (needSign && mLocalIntention.signatureModel == null) {
                    mLocalIntention.createSignatureModel();
                }
                // After voting, the signature row is read-only, so tapping it only opens the
                // viewer, and no button is added. For an open poll, the signature row is editable
                // and the OK button follows.
                if (isVoted()) {
                    if (needSign) {
                        mSignItem = createSignatureLayerItem(mLocalIntention.signatureModel, false);
                        mItems.add(mSignItem);
                    }
                } else {
                    if (isExpired()) {
                        mItems.add(new ZListJoinStateItem(R.string.event_survey_expired, Color.RED));
                    } else {
                        if (needSign) {
                            mSignItem = createSignatureLayerItem(mLocalIntention.signatureModel, true);
                            mItems.add(mSignItem);
                        }

                        mItems.add(new ZListView.ZListButtonItem(R.string.ok) {
                            @Override
                            public void refillView(View view) {
                                super.refillView(view);
                                ZListView.ZListButtonItem.ViewHolder holder = (ZListView.ZListButtonItem.ViewHolder) view.getTag();
                                // The button is enabled only when at least one choice is set and,
                                // for a poll that needs a signature, the signature model has a
                                // photo. onClickChoice and onSignChanged both redraw the list, so
                                // this is checked again after each change.
                                boolean enabled = true;
                                boolean hasChoice = mLocalIntention.choices != null && mLocalIntention.choices.length() > 0;
                                if (needSign) {
                                    if (!hasChoice || !mSignItem.signatureModel.hasPhoto()) {
                                        enabled = false;
                                    }
                                } else {
                                    if (!hasChoice) {
                                        enabled = false;
                                    }
                                }

                                holder.button.setEnabled(enabled);
                            }

                            @Override
                            public void onClick() {
                                // The tap on the row is passed on to onClickSend with the bound
                                // button, whose disabled state then blocks a repeated send. A row
                                // without a button holder does nothing.
                                View view = getItemView();
                                Object obj = view.getTag();
                                if (obj != null && obj instanceof ZListView.ZListButtonItem.ViewHolder) {
                                    ZListView.ZListButtonItem.ViewHolder holder = (ZListView.ZListButtonItem.ViewHolder) obj;
                                    onClickSend(holder.button);
                                }
                            }
                        });
                    }
                }

            }
        }

        /**
         * Returns an editable row, which opens the signature pad and redraws the list after
         * signing, when voteAble is true, and a viewer-only row otherwise.
         */
        private ZListSignatureItem createSignatureLayerItem(SinglePhotoModel signatureModel, boolean voteAble) {
            ZListSignatureItem item;
            if (voteAble) {
                item = new ZListSignatureClickableItem(signatureModel) {

                    @Override
                    void onSignChanged() {
                        mZListView.notifyDataSetChanged();
                    }
                };
            } else {
                item = new ZListSignatureItem(signatureModel);
            }

            return item;
        }

        /**
         * Builds the row for one alternative. Its controls carry the alternative's key as a tag,
         * and each listener uses that key to find the alternative, so the choice, photo, title and
         * message taps all refer to the same alternative.
         */
        private ZListView.ZListWebImageDetailItem createItemByData(final Questionnaire.CustomizedModel.PollOptions.Alternative alternative, boolean isAlternativeHasPhoto) {
            ZListWebImageSingleItem item = new ZListWebImageSingleItem(alternative.key, alternative.text) {
                @Override
                public boolean isArrowShown() {
                    // The arrow marks alternatives that accept a message, that is, those whose
                    // leavemsg is 1.
                    return alternative.leavemsg == 1;
                }

                @Override
                public void onClick() {}

                @Override
                public boolean onLongClick() {
                    return false;
                }

                @Override
                public View getView(LayoutInflater layoutInflater) {
                    View view = super.getView(layoutInflater);

                    final ViewHolder holder = (ViewHolder) view.getTag();

                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Choices are fixed once a reply is submitted or the survey has ended,
                            // even though the controls can still be tapped.
                            if (isVoted() || isExpired()) {
                                return;
                            }

                            Object choiceKey = v.getTag();
                            if (choiceKey != null && choiceKey instanceof String) {
                                String key = (String) choiceKey;
                                if (v instanceof CheckBox) {
                                    CheckBox checkBox = (CheckBox) v;
                                    // Unchecking a checkbox first clears that alternative's
                                    // message. A multiple-choice answer therefore never keeps a
                                    // message for an alternative that is no longer chosen.
                                    if (!checkBox.isChecked()) {
                                        setMessageBykey(alternative.key, "");
                                    }
                                    onClickChoice(checkBox.isChecked(), getAlternativeByKey(key));
                                } else if (v instanceof RadioButton) {
                                    // The radio button is already checked when the user taps it
                                    // again, so the previous choice state decides the outcome: a
                                    // chosen key is cleared, and any other key is chosen.
                                    if (isAlternativeKeyChoiced(alternative.key)) {
                                        // Clicking the selected radio button clears the choice.
                                        onClickChoice(false, getAlternativeByKey(key));
                                    } else {
                                        onClickChoice(((RadioButton) v).isChecked(), getAlternativeByKey(key));
                                    }
                                }
                            }
                        }
                    };

                    holder.choiceRadioButton.setOnClickListener(onClickListener);
                    holder.choiceCheckBox.setOnClickListener(onClickListener);

                    holder.framePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object photoKey = v.getTag();
                            if (photoKey != null && photoKey instanceof String) {
                                String key = (String) photoKey;
                                onClickPhoto(v, getAlternativeByKey(key));
                            }
                        }
                    });

                    holder.title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the title opens the alternative's full text on its own
                            // screen, whether or not the poll is still open.
                            onClickItem(getAlternativeByKey(getKey()));
                        }
                    });

                    holder.detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The message hint opens the editor only while a reply can still be
                            // edited. The answer icon below always calls onClickDetail, which
                            // shows a read-only alert once the reply is closed.
                            if (isNoteEditable()) {
                                onClickDetail(getAlternativeByKey(getKey()));
                            }
                        }
                    });

                    holder.im_answer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickDetail(getAlternativeByKey(getKey()));
                        }
                    });
                    return view;
                }

                @Override
                public void refillView(View view) {
                    super.refillView(view);

                    ViewHolder holder = (ViewHolder) view.getTag();
                    // The key is stored as a tag again on every refill, because a reused view may
                    // still carry another alternative's key, and the click listeners read it from
                    // the tag.
                    holder.framePhoto.setTag(getKey());
                    holder.frameChoice.setTag(getKey());
                    holder.choiceRadioButton.setTag(getKey());
                    holder.choiceCheckBox.setTag(getKey());

                    holder.frameChoice.setVisibility(View.VISIBLE);
                    boolean enabled = !isVoted() && !isExpired();

                    holder.choiceRadioButton.setEnabled(enabled);
                    holder.choiceCheckBox.setEnabled(enabled);
                    // Only one of the two controls is visible at a time. Both are checked or
                    // unchecked from the local choices, so switching the type would still show the
                    // right state.
                    if (isAlternativeTypeSingle()) {
                        holder.choiceRadioButton.setVisibility(View.VISIBLE);
                        holder.choiceCheckBox.setVisibility(View.GONE);
                    } else {
                        holder.choiceRadioButton.setVisibility(View.GONE);
                        holder.choiceCheckBox.setVisibility(View.VISIBLE);
                    }

                    if (isAlternativeKeyChoiced(getKey())) {
                        holder.choiceRadioButton.setChecked(true);
                        holder.choiceCheckBox.setChecked(true);
                    } else {
                        holder.choiceRadioButton.setChecked(false);
                        holder.choiceCheckBox.setChecked(false);
                    }

                    holder.framePhoto.setVisibility(isAlternativeHasPhoto ? View.VISIBLE : View.GONE);
                    // With no message, the hint text is shown, and with a message, the answer icon
                    // is shown. The check uses getMessageBykey, so after voting it follows the
                    // submitted messages.
                    if (TextUtils.isEmpty(getMessageBykey(alternative.key))) {
                        holder.detail.setVisibility(View.VISIBLE);
                        holder.im_answer.setVisibility(View.GONE);
                    } else {
                        holder.detail.setVisibility(View.GONE);
                        holder.im_answer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public String getDetailString() {
                    boolean emptyMessage = TextUtils.isEmpty(getMessageBykey(alternative.key));
                    // The note hint is shown only for alternatives that accept a message and have
                    // none yet. Every other case shows an empty detail.
                    if (alternative.leavemsg == 1) {
                        if (emptyMessage) {
                            return getString(R.string.event_survey_note);
                        } else {
                            return "";
                        }
                    }
                    return "";
                }
            };

            // A remote photo wins over a local file. An alternative with neither keeps the row
            // without a photo.
            if (alternative.photo != null) {
                if (!TextUtils.isEmpty(alternative.photo.targetPhoto)) {
                    item.setUrlPhoto(alternative.photo.targetPhoto);
                }  else if (!TextUtils.isEmpty(alternative.photo.targetLocalFile)) {
                    item.setLocalPhoto(alternative.photo.targetLocalFile);
                }
            }

            return item;
        }

        /**
         * Matches keys without regard to case and returns the first match. It returns null when
         * there are no options or no key matches, and callers such as onClickChoice check for
         * that. The key itself must not be null.
         */
        private Questionnaire.CustomizedModel.PollOptions.Alternative getAlternativeByKey(String key) {
            ArrayList<Questionnaire.CustomizedModel.PollOptions.Alternative> alternatives = getAlternativeArray();
            if (alternatives != null) {
                for (Questionnaire.CustomizedModel.PollOptions.Alternative alternative : alternatives) {
                    if (key.equalsIgnoreCase(alternative.key)) {
                        return alternative;
                    }
                }
            }

            return null;
        }

        private void onClickChoice(boolean isChecked, Questionnaire.CustomizedModel.PollOptions.Alternative alternative) {
            if (alternative == null || alternative.key == null) {
                return;
            }

            boolean isAlternativeTypeSingle = isAlternativeTypeSingle();
            boolean isAlternativeKeyChoiced = isAlternativeKeyChoiced(alternative.key);

            // Single choice: the choices always become exactly this key. Choosing a new key keeps
            // only its own message. Tapping the chosen key with isChecked false clears both
            // choices and messages. Tapping the chosen key with isChecked true, as onClickDetail
            // does, leaves the choice in place.
            if (isAlternativeTypeSingle) {
                JSONArray newJsonArray = new JSONArray();
                newJsonArray.put(alternative.key);
                mLocalIntention.choices = newJsonArray;

                if (!isAlternativeKeyChoiced && isChecked && mLocalIntention.messages != null) {
                    String message = mLocalIntention.messages.optString(alternative.key);
                    // Single selection, keep only the message of this alternative.
                    mLocalIntention.messages = new JSONObject();
                    try {
                        mLocalIntention.messages.put(alternative.key, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (isAlternativeKeyChoiced && !isChecked) {
                    // It happens when choiceRadioButton is selected and clicked.
                    mLocalIntention.choices = null;
                    mLocalIntention.messages = null;
                }
            } else {
                // Multiple choice builds the toggled list: every other key is kept, and this key
                // is appended only if it was not chosen. For example, with choices [a, b],
                // unchecking b gives [a], and checking c gives [a, b, c].
                JSONArray newJsonArray = new JSONArray();
                if (mLocalIntention.choices != null && mLocalIntention.choices.length() > 0) {
                    for (int i = 0; i < mLocalIntention.choices.length(); i++) {
                        String choiceKey = mLocalIntention.choices.optString(i);
                        if (!alternative.key.equalsIgnoreCase(choiceKey)) {
                            newJsonArray.put(choiceKey);
                        }
                    }
                }

                if (!isAlternativeKeyChoiced) {
                    newJsonArray.put(alternative.key);
                }

                // The toggled list is applied only when the requested state differs from the
                // current one. Calling with isChecked true for a key already chosen, as
                // onClickDetail does, therefore keeps it chosen instead of removing it.
                if (isChecked != isAlternativeKeyChoiced) {
                    mLocalIntention.choices = newJsonArray;
                }
            }

            // The whole list is redrawn because a single-choice change also unchecks other rows,
            // and the OK button must check the choices again.
            mZListView.notifyDataSetChanged();
        }

        private void onClickPhoto(View view, Questionnaire.CustomizedModel.PollOptions.Alternative alternative) {
            // Does nothing unless the alternative has a key and a photo. Only a remote photo URL
            // is passed to the preview, so a photo that exists only as a local file opens the
            // preview with an empty list.
            if (alternative == null || alternative.key == null || alternative.photo == null || !alternative.photo.hasPhoto()) {
                return;
            }

            ArrayList<String> photoUrls = new ArrayList<String>();
            if (!TextUtils.isEmpty(alternative.photo.targetPhoto)) {
                photoUrls.add(alternative.photo.targetPhoto);
            }

            Intent intent = new Intent();
            intent.setClass(getActivity(), PreviewPhotoActivity.class);
            intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(null, photoUrls, null, 0));
            startActivityForResult(intent, 1003);
        }

        private void onClickDetail(final Questionnaire.CustomizedModel.PollOptions.Alternative alternative) {
            if (isNoteEditable()) {
                // Editable case: saving a message also chooses the alternative. Since
                // onClickChoice is called with true, an alternative that is already chosen stays
                // chosen.
                ZDialogFragment.ZEditTextDialogFragment textFragment = ZDialogFragment.ZEditTextDialogFragment.newInstance(R.string.event_survey_note, getMessageBykey(alternative.key));
                textFragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick(String inputText) {
                        setMessageBykey(alternative.key, inputText);
                        onClickChoice(true, getAlternativeByKey(alternative.key));
                        mZListView.notifyDataSetChanged();
                    }

                    @Override
                    public void doNegativeClick() {}
                });

                textFragment.show(getFragmentManager(), "dlg_input_detail");
            } else {
                // Read-only case: the message is shown in an alert, and an alternative with no
                // message does nothing.
                if (!TextUtils.isEmpty(getMessageBykey(alternative.key))) {
                    ZDialogFragment.ZAlertDialogFragment textFragment = ZDialogFragment.ZAlertDialogFragment.newInstance(getMessageBykey(alternative.key), null);
                    textFragment.show(getFragmentManager(), "dlg_text_detail");
                }
            }
        }

        private void onClickItem(Questionnaire.CustomizedModel.PollOptions.Alternative alternative) {
            SurveyCustomizedTextFragment textFragment = SurveyCustomizedTextFragment.newInstance(alternative.text, false, null);
            pushZFragment(textFragment);
        }

        /**
         * Only the type "single", in any case, counts as single choice. Every other type uses the
         * checkbox and toggle path.
         */
        private boolean isAlternativeTypeSingle() {
            return "single".equalsIgnoreCase(getChoiceType());
        }

        /**
         * Case-insensitive search of the local choices, so the rows show the local answer. Before
         * voting, that answer is what the user is editing. After voting, it is the copy made in
         * initListItems.
         */
        private boolean isAlternativeKeyChoiced(String key) {
            if (mLocalIntention.choices != null) {
                for (int i = 0; i < mLocalIntention.choices.length(); i++) {
                    if (key.equalsIgnoreCase(mLocalIntention.choices.optString(i))) {
                        return true;
                    }
                }
            }

            return false;
        }

        private boolean isVoted() {
            return getCustomizedModel().intention != null;
        }

        /**
         * The same guard and confirmation as the other handlers. The completeness check is done by
         * the OK button's enabled state, not here.
         */
        protected void onClickSend(final Button button) {
            if (!button.isEnabled()) return;
            button.setEnabled(false);

            if (isExpired()) {
                refreshUI();
                showAlert(R.string.event_survey_expired);

                button.setEnabled(true);
                return;
            }

            ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                    R.string.app_name,
                    R.string.event_survey_check_tips,
                    new ZDialogFragment.OnDialogButtonClickListener() {
                        @Override
                        public void doPositiveClick() {
                            sendReply(button);
                        }

                        @Override
                        public void doNegativeClick() {
                            button.setEnabled(true);
                        }
                    }
            ).show(getFragmentManager(), "survey_check_tips");
        }

        private void sendReply(final Button button) {
            if (!Network.getInstance().isLoginOK()) {
                button.setEnabled(true);
                return;
            }

            final EventInformation info = (EventInformation) mEventInfo.clone();
            if (info == null) {
                button.setEnabled(true);
                return;
            }

            // Set at send time from the device clock, replacing the vote time that initListItems
            // copied from an earlier reply.
            mLocalIntention.voteTime = new GregorianCalendar();

            getCustomizedModel().intention = mLocalIntention;
            // Encoded with encodeProtocolAndLocalData, unlike the other two handlers, and both the
            // original type and event_version are copied into the new JSON. A JSONException is
            // only logged.
            JSONObject json = ((Survey)mBaseParse).encodeProtocolAndLocalData();
            try {
                json.put("type", info._event.opt("type"));
                json.put("event_version", info._event.opt("event_version"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            info._event = json;
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
            BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                @Override
                public void onOpResult(long requestId, String url, JSONObject json, final int error) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                            if (error == 0) {
                                if (!isTodaySurvey()) {
                                    showSurveyTodayJump();
                                } else {
                                    popSelfFragment();
                                }
                            } else {
                                button.setEnabled(true);
                                int res;

                                // As in the other handlers, 1070 makes the submitted clone the
                                // current event and rebuilds the list from it.
                                if (error == 1070) {
                                    // The guardian reply is already submitted.
                                    mEventInfo = info;
                                    mBaseParse = Survey.parse(info._event);
                                    refreshUI();
                                }

                                switch (error) {
                                    case 1070:
                                        res = R.string.event_survey_guardian_already_replyed;
                                        break;
                                    case 1075:
                                        res = R.string.event_modify_1075;
                                        break;
                                    case 1076:
                                        res = R.string.event_modify_1076;
                                        break;
                                    default:
                                        res = R.string.event_survey_guardian_send_failed;
                                        break;
                                }

                                showAlert(res);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Compares the device clock with the survey's end time. A survey ending at 18:00 counts as
     * expired from any moment after 18:00.
     */
    private boolean isExpired() {
        return new GregorianCalendar().after(((Survey) mBaseParse).qModel.endTime);
    }

    private boolean isTodaySurvey(){
        // A null event time counts as not today; a successful send then closes the screen, as
        // there is no date for the date-jump alert.
        if (mEventInfo._time != null) {
            return CalendarUtility.isToday(mEventInfo._time);
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A library call on the parent fragment, made each time the view is created.
        restoreBarRight();

        // For an unknown subtype this class adds no rows, so the list is empty and shows the
        // survey_unknown view instead.
        if (mModelInteractive == null) {
            View emptyView = view.findViewById(R.id.survey_unknown);
            mZListView.getListView().setEmptyView(emptyView);
        }
    }

    private void showAlert(int resId) {
       ZDialogFragment.ZAlertViewFragment.newInstance(resId)
                .show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
    }

    /**
     * Clears the rows and runs the subtype choice again. This creates a new handler with a new
     * local intention, so edits not yet sent are dropped. It is used when a send finds the survey
     * expired and after a 1070 result.
     */
    private void refreshUI() {
        mItems.clear();
        initListItems();

        mZListView.notifyDataSetChanged();
    }

    /**
     * Opens the signature pad preloaded with the given Uri. The pad's result comes back through
     * onActivityResult.
     */
    public void startSignatureActivity(Uri photoUri) {
        SignatureActivity.startForResultWithUri(this, photoUri, null, false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4001 carries the signature result and is handled here without calling
        // super. A result that is not OK is ignored. Every other request code goes to the parent.
        if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                Uri mediaUri = null;
                String localPhotoPath = null;
                // With no data, both values stay null, and the editable signature row treats a
                // null Uri as an empty signature.
                if (data != null) {
                    // The result bundle holds the signature Uri under "signature" and a string
                    // under "note".
                    Bundle bundle = data.getBundleExtra("args");
                    mediaUri = (Uri) bundle.getParcelable("signature");
                    localPhotoPath = bundle.getString("note");
                }

                onSigned(mediaUri, localPhotoPath);
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the result to the current handler. Only the customized handler overrides onSigned, so
     * for the other subtypes the result is dropped.
     */
    public void onSigned(Uri mediaUri, String localPhotoPath) {
        if (mModelInteractive != null) {
            mModelInteractive.onSigned(mediaUri, localPhotoPath);
        }
    }

    private void showSurveyTodayJump(){
        // Without an event date there is nothing to name in the alert, so the screen is simply
        // closed.
        GregorianCalendar calendar = mEventInfo._time;
        if (calendar == null) {
            popSelfFragment();
            return;
        }
        String strFormat = getString(R.string.event_survey_alert_jump_to_date);
        String strWeek = getString(CalendarUtility.getWeekString(calendar));
        // Calendar.MONTH counts from 0, so 1 is added. An event on a Tuesday, 5 March gives month
        // 3 and day 5, which are formatted with the weekday string into the alert text.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        strFormat = String.format(strFormat, strWeek, month, day);

        // Both buttons close the screen. The alert only tells the user which date the reply
        // belongs to.
        ZDialogFragment.ZAlertDialogFragment.newInstance(strFormat, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();
            }

            @Override
            public void doNegativeClick() {
                popSelfFragment();
            }
        }).show(getFragmentManager(), "event_survey_alert_jump_to_date");
    }
}
