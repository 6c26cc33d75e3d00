/*
 * Shows a daily report event with a rich-text note, up to nine attached media, a date view with
 * its button hidden, a reply-acknowledgement flow and a likes/comments bar. onViewCreated creates
 * the export helper and the child media selector once. resetUI then installs a fresh UIAggregate,
 * whose parse, initWidget and flush overrides read the event JSON, bind the views and refresh
 * them. The More menu's Send and Open items both ask the server for the report file path and pass
 * it to the export helper, with a delegate that picks the failure alert. Like and comment state
 * lives in the shared PhotoCommentData singleton, which is cleared when the fragment is destroyed.
 */
package com.velvivex.guardiancare.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.common.MultiMediaSelectorV2;
import com.velvivex.itofoolibrary.common.StateButton;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeView;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.EventModelTemplate;
import com.velvivex.itofoolibrary.event.PhotoCommentDetailFragment;
import com.velvivex.itofoolibrary.event.PhotoCommentFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.setting.ExportHelper;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.wasabeef.helper.RichEditorHelper;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends EventModelTemplate {

    /**
     * Routes export failures back to the owning fragment. The constructor accepts only a
     * ReportFragment, and each delegate casts mFragment back to that type.
     */
    static private class ReportExportHelper extends ExportHelper {
        public ReportExportHelper(ReportFragment mgrObj, int babyId,
                                  boolean showDialog) {
            super(mgrObj, babyId, showDialog);
        }

        /**
         * Set by onClickOpenPdf. A failure shows the open-failed alert through onSendFileFailed,
         * unless the helper already reports it is destroyed.
         */
        public class ReportOpenFileDelegate extends ExportOpenFileDelegate {
            @Override
            public void onExportFileFailed(int errCode) {
                // Once the helper is destroyed, the fragment may be gone, so the failure is
                // dropped instead of calling into it.
                if (isDestroyed())
                    return;

                ((ReportFragment) mFragment).onSendFileFailed();
            }
        }

        /**
         * Set by onClickSendPdf. A failure shows the generic export-failed alert through
         * onExportFileFailed.
         */
        public class ReportSendFileDelegate extends ExportSendFileDelegate {
            @Override
            public void onExportFileFailed(int errCode) {
                if (isDestroyed())
                    return;

                ((ReportFragment) mFragment).onExportFileFailed();
            }
        }
    }

    /**
     * Kept across view recreation: onViewCreated builds it only when it is still null, always with
     * its progress dialog enabled.
     */
    ReportExportHelper mExportHelper;
    MultiMediaSelectorV2 mMultiMediaSelectorV2;
    /**
     * HTML of the report note. It is filled from the event only while empty and then replaced on
     * every editor change, and it lives on the fragment, so it survives each resetUI.
     */
    private String mRichNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.event_report, null);
        return retView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The right bar is restored first; the More button is added only for an existing event,
        // because the export request needs mEventInfo's event and community ids.
        super.restoreBarRight();

        if (mEventInfo != null) {
            super.setImageButton(R.layout.btn_more, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickMore();
                }
            });
        }
        // Reused when the view is recreated, so the delegate set by the last menu choice stays
        // attached.
        if (mExportHelper == null) {
            mExportHelper = new ReportExportHelper(this, mBabyId, true);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment manager may already hold a restored selector under this tag; reusing
        // it keeps a second selector from being added to the container.
        mMultiMediaSelectorV2 = (MultiMediaSelectorV2) fragmentManager.findFragmentByTag("MultiMediaSelector");
        if (mMultiMediaSelectorV2 == null) {
            mMultiMediaSelectorV2 = MultiMediaSelectorV2.newInstance();
            // Caps the attachments at nine.
            mMultiMediaSelectorV2.setMaxMediaCount(9);
            mMultiMediaSelectorV2.setCustomTitle(mTitleId);
            mMultiMediaSelectorV2.setBabyid(mBabyId);
            mMultiMediaSelectorV2.setEventInfo(mEventInfo);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.add(R.id.multi_image_selector, mMultiMediaSelectorV2, "MultiMediaSelector");
            trans.commit();
            // Runs the add at once so the selector is attached before setMediaList and the click
            // listener are applied to it.
            fragmentManager.executePendingTransactions();
            if (mEventInfo != null && mEventInfo._event != null) {
                // The media list is taken from the event JSON's "attachments" array.
                mMultiMediaSelectorV2.setMediaList(Network.parseJSONArrayValue(mEventInfo._event, "attachments"));
                // In read-only mode, tapping a media item opens ViewPhotoActivity at that item's
                // position, with the whole event passed through the bundle.
                if (!mEventEditable) {
                    mMultiMediaSelectorV2.setOnClickMediaListener(new MultiMediaSelectorV2.OnClickMediaListener() {
                        @Override
                        public void onClickMedia(int pos) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), ViewPhotoActivity.class);
                            Bundle bundle = new Bundle();
                            ViewPhotoFragment.saveBundleArgs(bundle, mBabyId, mEventInfo, pos, isSearchResult());
                            intent.putExtra("args", bundle);
                            startActivity(intent);
                        }
                    });
                }
            }
        }
        // Applied on every view creation, including to a reused selector, so the editable state
        // follows mEventEditable.
        if (mMultiMediaSelectorV2 != null) {
            mMultiMediaSelectorV2.setEditable(mEventEditable);
        }
        resetUI();
    }

    private void onClickMore() {
        // Items are picked by index in R.array.menu_send_open_pdf_more: 0 is Send, 1 is Open, and
        // any other index does nothing.
        ZDialogFragment.MenuDialogFragment menuDialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_send_open_pdf_more,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:// Send
                            {
                                // The export runs only from onGranted, so a denied storage
                                // permission means no request and no progress dialog.
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        onClickSendPdf();
                                    }
                                });
                            }
                            break;
                            case 1:// Open
                            {
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        onClickOpenPdf();
                                    }
                                });
                            }
                            break;
                        }
                    }
                }
        );
        menuDialog.show(getFragmentManager(), "menu_report_more");
    }

    private void onClickSendPdf() {
        // The delegate must be set before the download starts, because it decides which failure
        // alert the helper's result leads to.
        mExportHelper.setOnExportDelegate(mExportHelper.new ReportSendFileDelegate());
        downloadTodayReport();
    }

    private void onClickOpenPdf() {
        mExportHelper.setOnExportDelegate(mExportHelper.new ReportOpenFileDelegate());
        downloadTodayReport();
    }

    /**
     * Asks the community API for today's report of this event, then hands the returned path to the
     * export helper. The "export_dialog" progress is shown here and hidden here only on failure;
     * on success it is left to the helper.
     */
    private void downloadTodayReport() {
        String url = Network.getInstance().getDomainSSLService() + "/v1/event/stat/todayreport/";
        // Relies on mEventInfo being non-null, which holds because the More menu is only offered
        // when it exists.
        int communityId = mEventInfo._communityId;
        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("id", mEventInfo._eventId));
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "export_dialog", true);
        Network.getInstance().jsonCommunityAppGet(communityId, url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long syncId, String strErr, int nRet) {
                if (nRet == 0) {
                    JSONObject response;
                    try {
                        // On success, strErr carries the response body. A parse failure hides the
                        // progress dialog and stops.
                        response = new JSONObject(strErr);
                        String fileUrlBase64 = response.optString("url");
                        // The "url" field is a path joined onto the SSL domain; for example
                        // "/r/today.pdf" becomes the domain followed by "/r/today.pdf". A missing
                        // field gives an empty string, so only the domain is used.
                        String url = Network.getInstance().getDomainSSLService() + fileUrlBase64;
                        // File type 1 with a date range that starts at mEventDate and has no end.
                        mExportHelper.downLoadFileWithTypeUrl(url, 1, new GregorianCalendar[]{mEventDate, null});
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "export_dialog");
                    }
                } else {
                    ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "export_dialog");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared comment cache so the next event screen does not show this event's
        // likes and comments.
        PhotoCommentData.getInstance().clear();
    }

    @Override
    protected void resetUI() {
        // A new aggregate on each reset drops the old widget references and reply flags, so parse
        // and initWidget start from the current mEventInfo.
        mCurrentData = new UIAggregate();
        super.resetUI();
    }

    /**
     * Per-reset UI state: reply flags, the comment bar views and the rich editor helper. Its
     * overrides read the event JSON, bind views and refresh visibility.
     */
    public class UIAggregate extends EventModelBaseTemplate.UIData {
        LinearLayout layoutNeedReplyNotice;
        LinearLayout layoutReplyRead;
        StateButton replyRead;
        Button btnSendReply;
        TextView tv_thumbs_up, tv_comment, tv_thumbs_up_count, tv_comment_count;
        RelativeLayout rl_comment;
        LinearLayout ll_detail;
        /**
         * True only when there is no event, i.e. a new report; flush then hides all reply UI.
         */
        boolean bInit;
        boolean bNeedReply;
        /**
         * Guardian relation stored when a reply was sent. Non-empty means the reply was already
         * sent.
         */
        String strReplyRelation;
        RichEditorHelper mRichEditorHelper;

        /**
         * The date view's image button is hidden. modifyDateTime ignores changes made while the
         * base template is resetting, so programmatic fills do not overwrite dateTime.
         */
        public Unit_ChoiceDateTimeView unitChoiceDateTimeView = new Unit_ChoiceDateTimeView() {
            @Override
            public void initWidget(View view, int resId) {
                choiceDateTimeView = (ChoiceDateTimeView) view
                        .findViewById(resId);
                choiceDateTimeView.getImageButton().setVisibility(View.GONE);
            }

            @Override
            public void modifyDateTime(GregorianCalendar dateTime) {
                if (mReseting)
                    return;
                this.dateTime = dateTime;
            }
        };

        @Override
        public void parse(EventInformation eventInfo) {
            // With no event, the date comes from the event date and the screen starts in
            // new-report mode.
            if (eventInfo == null) {
                unitChoiceDateTimeView.initDateFromEventDate();
                bInit = true;
                bNeedReply = true;
                return;
            }

            unitChoiceDateTimeView.initDateFromInformation(eventInfo);
            // Only filled while empty, so a note typed before a resetUI (after a sent reply, for
            // example) is kept. The plain note's newlines become <br>, e.g. "a\nb" becomes
            // "a<br>b", and that is used only when "richnote" is absent.
            if (TextUtils.isEmpty(mRichNote)) {
                String note = Network
                        .parseStringValue(eventInfo._event, "note", "");
                note = note.replaceAll("\n", "<br>");
                mRichNote = Network.parseStringValue(eventInfo._event, "richnote", note);
            }
            bInit = false;
            bNeedReply = false;
            // A missing "needreply" key leaves bNeedReply false.
            if (eventInfo._event != null
                    && eventInfo._event.has("needreply")) {
                bNeedReply = Network.parseBooleanExValue(eventInfo._event,
                        "needreply", false);
            }

            strReplyRelation = Network.parseStringValue(eventInfo._event,
                    "replyrelation", null);
        }

        @Override
        public void writeTo(EventInformation eventInfo) {
            // Assigns the same JSONObject reference, so later puts on eventInfo._event are also
            // seen through mEventInfo._event.
            eventInfo._event = mEventInfo._event;
        }

        @Override
        public void initWidget(View view) {
            unitChoiceDateTimeView.initWidget(view, R.id.choiceDateTimeView);
            layoutNeedReplyNotice = (LinearLayout) view
                    .findViewById(R.id.layoutNeedReplyNotice);
            btnSendReply = (Button) view
                    .findViewById(R.id.sendReply);
            layoutReplyRead = (LinearLayout) view
                    .findViewById(R.id.layoutReplyRead);
            replyRead = (StateButton) view.findViewById(R.id.replyRead);
            rl_comment = (RelativeLayout) view.findViewById(R.id.rl_comment);
            tv_thumbs_up = view.findViewById(R.id.tv_thumbs_up);
            tv_comment = view.findViewById(R.id.tv_comment);
            // The comment label is replaced with the reply text.
            tv_comment.setText(R.string.reply);
            tv_thumbs_up_count = view.findViewById(R.id.tv_thumbs_up_count);
            tv_comment_count = view.findViewById(R.id.tv_comment_count);
            ll_detail = view.findViewById(R.id.ll_detail);
            // Reused if initWidget runs again on this aggregate; a reset builds a new aggregate
            // and so a new helper.
            if (mRichEditorHelper == null) {
                mRichEditorHelper = new RichEditorHelper();
            }
            RichEditor mEditor = (RichEditor) view.findViewById(R.id.richeditor);
            // Loads mRichNote into the editor. Each edit stores the new HTML and recomputes
            // whether the right text button is enabled.
            mRichEditorHelper.init(getActivity(), mEditor, null, false)
                    .setPlaceholder(getString(R.string.event_report))
                    .setHtml(mRichNote)
                    .setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                        @Override
                        public void onTextChange(String text) {
                            mRichNote = text;
                            updateRelationShip();
                        }
                    });
            // A double tap shows the note in large font, only if the editor has text.
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    final CharSequence editable = mRichEditorHelper.getText();
                    if (editable.length() > 0) {
                        TextUtility.showLargeFont(getActivity(), editable.toString(), mBabyId);
                    }
                    return true;
                }
            });
            // Only events the detector reports as handled are consumed; the rest, such as single
            // taps, still reach the editor.
            mEditor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            BabyInformation baby;
            // A baby id of 0 skips link handling in the editor.
            if (mBabyId != 0) {
                baby = BabyList.getInstance().getBabyById(mBabyId);
                TextUtility.richClickWebAppURL(baby, mEditor);
            }
            // First pass runs before any comment data is loaded; initCommentData runs this check
            // again once data arrives.
            isShowRLComment();

            // Wrapped in ViewOneClickHelper. onClickSendReply re-enables the button itself on
            // every path that does not end in a successful submit.
            btnSendReply
                    .setOnClickListener(new ViewOneClickHelper(btnSendReply) {
                        @Override
                        public void onClick(View view) {
                            onClickSendReply(this);
                        }
                    }.getOneClickListener());
            tv_thumbs_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Network.isNetworkConnected()) {
                        Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Outside the GuardianCare app, an expired community auth shows the auth
                    // dialog instead of changing the like.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()
                            && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                        return;
                    }
                    // The tag holds the current user's like comment id. A missing tag or 0 means
                    // not liked, so the tap adds a like; any other id deletes that like.
                    Object obj = tv_thumbs_up.getTag();
                    int likeId = 0;
                    if (obj != null) {
                        likeId = (int) obj;
                    }
                    if (likeId == 0) {
                        addThumbsUp(mEventInfo._eventId, "comment/like");
                    } else {
                        deleteThumbsUp(mEventInfo._eventId, likeId, "comment/like");
                    }
                }
            });
            tv_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()
                            && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                        return;
                    }
                    // Opens the comment screen for this event, with the baby id and the event info
                    // in the bundle.
                    Bundle bundle = new Bundle();
                    bundle.putInt("babyid", mBabyId);
                    bundle.putParcelable("event_info", mEventInfo);
                    pushZFragment(PhotoCommentFragment.newInstance(bundle, ReportFragment.this));
                }
            });
            ll_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("babyid", mBabyId);
                    bundle.putParcelable("event_info", mEventInfo);
                    pushZFragment(PhotoCommentDetailFragment.newInstance(bundle, ReportFragment.this));
                }
            });
        }

        @Override
        public void unInitWidget() {
        }

        @Override
        public void flush() {
            // The date view is flushed before the early return, so new reports still show their
            // date.
            unitChoiceDateTimeView.flush();

            if (bInit) {
                layoutNeedReplyNotice.setVisibility(View.GONE);
                layoutReplyRead.setVisibility(View.GONE);
                return;
            }

            // Example: if bNeedReply is true and strReplyRelation is "mother", the notice and read
            // row show and the send button hides. With an empty relation, the send button shows
            // and the read row hides.
            boolean bHaveReply = !TextUtils.isEmpty(strReplyRelation);
            if (bNeedReply) {
                layoutNeedReplyNotice.setVisibility(View.VISIBLE);
                btnSendReply.setVisibility(bHaveReply ? View.GONE : View.VISIBLE);
                layoutReplyRead.setVisibility(bHaveReply ? View.VISIBLE : View.GONE);
                if (bHaveReply) {
                    replyRead.setText(formatRead());
                }
            } else {
                layoutNeedReplyNotice.setVisibility(View.GONE);
                layoutReplyRead.setVisibility(View.GONE);
            }
            // Cached comment data is shown directly; otherwise an existing event triggers a query,
            // whose success fills the bar later.
            if (PhotoCommentData.getInstance().mCommentData != null) {
                initCommentData();
            } else {
                if (mEventInfo != null) {
                    queryComment(mEventInfo._eventId);
                }
            }
        }

        @Override
        public void updateRelationShip() {
            // When editable, the right button is enabled only while the note has text. When
            // read-only, the date button and the right button are disabled.
            if (mEventEditable) {
                enableRightTextButton(mRichEditorHelper.getText().length() > 0);
            } else {
                unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setClickable(false);
                enableRightTextButton(false);
            }
        }

        private String formatRead() {
            // Fills the reply-info string with the display text for the stored guardian relation.
            return String.format(getString(R.string.event_report_replyinfo_guardian),
                    BabyUtility.getGuardianRelation(getActionBarBaseActivity(), strReplyRelation));
        }

        private void queryComment(final int eventId) {
            // The result is applied through runOnResume so views are touched only while resumed;
            // only nRet 0 refreshes the bar.
            PhotoCommentData.getInstance().queryComment(eventId, new Network.OnOpResult() {
                @Override
                public void onOpResult(long syncId, String strErrMsg, JSONObject jsonObj, final int nRet) {
                    runOnResume(new DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (nRet == 0) {
                                initCommentData();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Posts a like with empty content. On success the icon turns selected, the tag takes the
         * returned commentid for a later delete, and counts are re-queried. Code 1093 shows a
         * no-permission toast; other failures are silent.
         */
        private void addThumbsUp(final int eventId, String routePath) {
            PhotoCommentData.getInstance().addComment(eventId, routePath, "", new Network.OnOpResult() {
                @Override
                public void onOpResult(long syncId, String strErrMsg, JSONObject jsonObj, final int nRet) {
                    runOnResume(new DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (nRet == 0) {
                                tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like_selected), null, null, null);
                                int likeId = jsonObj.optInt("commentid");
                                tv_thumbs_up.setTag(likeId);
                                queryComment(eventId);
                            } else if (nRet == 1093) {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Deletes the like by its comment id. On success the icon resets, the tag becomes 0 and
         * counts are re-queried. Code 1093 shows the no-permission toast.
         */
        private void deleteThumbsUp(final int eventId, int likeId, String routePath) {
            PhotoCommentData.getInstance().deleteComment(likeId, routePath, new Network.OnOpResult() {
                @Override
                public void onOpResult(long syncId, String strErrMsg, JSONObject jsonObj, final int nRet) {
                    runOnResume(new DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (nRet == 0) {
                                tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like), null, null, null);
                                tv_thumbs_up.setTag(0);
                                queryComment(eventId);
                            } else if (nRet == 1093) {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Hides the bar for a missing event, a community id of 0 or less, or an unknown baby. For
         * the baby's own community, the bar shows only if report comments are allowed. For another
         * community, it shows only when comments exist, with the comment button hidden.
         */
        private void isShowRLComment() {
            if (mEventInfo == null || mEventInfo._communityId <= 0) {
                rl_comment.setVisibility(View.GONE);
                return;
            }
            // Looks the baby up in BabyData, while link handling and reply sending use BabyList.
            BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
            if (baby == null) {
                rl_comment.setVisibility(View.GONE);
                return;
            }
            if (baby._communityId == mEventInfo._communityId) {
                //本人已关联
                if (!baby.isReportComment()) {
                    rl_comment.setVisibility(View.GONE);
                    return;
                }
                tv_comment.setVisibility(View.VISIBLE);
                rl_comment.setVisibility(View.VISIBLE);
            } else {
                //他人家长已关联
                JSONObject commentObj = PhotoCommentData.getInstance().mCommentData;
                JSONArray jArrayThumbsup = null;
                JSONArray jArrayComment = null;
                if (commentObj != null) {
                    jArrayThumbsup = commentObj.optJSONArray("likes");
                    jArrayComment = commentObj.optJSONArray("contents");
                }
                if (jArrayComment != null && jArrayComment.length() > 0) {
                    tv_comment.setVisibility(View.GONE);
                    rl_comment.setVisibility(View.VISIBLE);
                } else {
                    rl_comment.setVisibility(View.GONE);
                }
            }
        }

        private void initCommentData() {
            // Guards against callbacks arriving after the fragment is detached, since getResources
            // would need a host.
            if (!isAdded()) {
                return;
            }
            JSONObject commentObj = PhotoCommentData.getInstance().mCommentData;
            JSONArray jArrayThumbsup = null;
            JSONArray jArrayComment = null;
            if (commentObj != null) {
                jArrayThumbsup = commentObj.optJSONArray("likes");
                jArrayComment = commentObj.optJSONArray("contents");
            }
            if (jArrayThumbsup != null && jArrayThumbsup.length() > 0) {
                if (tv_thumbs_up != null) {
                    // Example: three likes show "3". The loop stops at the first like whose userid
                    // equals the logged-in user, and that like marks the icon as selected.
                    tv_thumbs_up_count.setText(jArrayThumbsup.length() + "");
                    JSONObject jObj = null;
                    for (int i = 0; i < jArrayThumbsup.length(); i++) {
                        JSONObject temp = jArrayThumbsup.optJSONObject(i);
                        int userId = temp.optInt("userid");
                        if (userId == Network.getInstance().getUserId()) {
                            jObj = temp;
                            break;
                        }
                    }
                    if (jObj != null) {
                        tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like_selected), null, null, null);
                        int likeId = jObj.optInt("commentid");
                        tv_thumbs_up.setTag(likeId);
                    } else {
                        tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like), null, null, null);
                        tv_thumbs_up.setTag(0);
                    }
                }
            } else {
                if (tv_thumbs_up != null) {
                    tv_thumbs_up_count.setText("");
                    tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like), null, null, null);
                    tv_thumbs_up.setTag(0);
                }
            }
            // With no comments the count is blanked instead of showing 0.
            if (jArrayComment != null && jArrayComment.length() > 0) {
                if (tv_comment_count != null) {
                    tv_comment_count.setText(jArrayComment.length() + "");
                }
            } else {
                if (tv_comment_count != null) {
                    tv_comment_count.setText("");
                }
            }

            // Re-checked here because the other-community rule depends on the comment list that
            // just loaded.
            isShowRLComment();
        }
    }

    /**
     * The do/while(false) lets each failed check break out to the final re-enable of the button. A
     * submitted request returns early and leaves re-enabling to its callback.
     */
    private void onClickSendReply(ViewOneClickHelper viewOneClick) {
        do {
            if (!Network.getInstance().isLoginOK())
                break;

            final EventInformation eventInfo = getEventInformation();
            if (eventInfo == null)
                break;

            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            String replyRelation = null;
            if (baby != null)
                replyRelation = baby.getRelation();

            try {
                // Falls back to "guardian" when the baby is not found or has no relation.
                if (replyRelation == null)
                    replyRelation = "guardian";
                eventInfo._event.put("replyrelation", replyRelation);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }

            // This progress dialog cannot be cancelled; it is hidden in the callback whatever the
            // result.
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "TAG_SEND_REPLY_PROGRESS", false);
            BabyEvent.sInstance.submitEditEvent(mBabyId, eventInfo, new Network.OnOpResult() {
                @Override
                public void onOpResult(long syncId, String strErr, JSONObject jsonObj, final int nRet) {
                    runOnResume(new DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "TAG_SEND_REPLY_PROGRESS");
                            if (nRet == 0) {
                                // On success, the sent event becomes mEventInfo and the UI is
                                // rebuilt, so flush now sees the reply relation and shows the read
                                // row.
                                mEventInfo = eventInfo;
                                resetUI();
                            } else {
                                // On failure the send button is enabled again and an alert
                                // explains the reply failed.
                                viewOneClick.setEnable(true);
                                ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_need_reply_fail)
                                        .show(getFragmentManager(), "TAG_SEND_REPLY_FAIL");
                            }
                        }
                    });
                }
            });
            return;
        } while (false);
        viewOneClick.setEnable(true);
    }

    /**
     * Reached from the Send delegate. When not resumed, the alert is queued to run on resume
     * instead of being shown now.
     */
    private void onExportFileFailed() {
        if (!isResumed()) {
            DoItOnResume doItOnResume = new DoItOnResume() {
                @Override
                public void doIt() {
                    mExportHelper.showAlert(R.string.export_failed_tips);
                }
            };
            addDoItOnResumeJob(doItOnResume);
            return;
        }
        mExportHelper.showAlert(R.string.export_failed_tips);
    }

    /**
     * Reached from the Open delegate and shows the open-failed text. When not resumed, it is
     * queued the same way as the export alert.
     */
    private void onSendFileFailed() {
        if (!isResumed()) {
            DoItOnResume doItOnResume = new DoItOnResume() {
                @Override
                public void doIt() {
                    mExportHelper.showAlert(R.string.open_failed_tips);
                }
            };
            addDoItOnResumeJob(doItOnResume);
            return;
        }
        mExportHelper.showAlert(R.string.open_failed_tips);
    }
}
