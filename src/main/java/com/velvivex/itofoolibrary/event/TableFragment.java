/*
 * Shows an event form as a web page picked by template name and moves its data across the JS
 * bridge. onCreate finds the template name in the arguments or in the saved event, onViewCreated
 * loads that page, and callHandler pushes the saved form data and attachments into it. A save
 * pulls the form data and then the attachments back from the page in two chained async calls. It
 * holds them in mFormData and mFormAttachment until getEventInformation packs them into the event
 * and clears them.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.jsbridge.WVJBWebView;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TableFragment extends EventBaseWebViewFragment {
    private static final String TAG = TableFragment.class.getSimpleName();

    /**
     * Bundle key written by both newInstance variants and read back in onCreate.
     */
    private static final String ARG_KEY_TEMPLATE_NAME = "template_name";
    /**
     * readFormdata and readFormAttachment send stored values into the page; the two write handlers
     * are called with no data and answer with the page's current values.
     */
    private static final String JS_METHOD_READ_FORM_DATA = "readFormdata";
    private static final String JS_METHOD_READ_FORM_ATTACHMENT = "readFormAttachment";
    private static final String JS_METHOD_WRITE_FORM_DATA = "writeFormdata";
    private static final String JS_METHOD_WRITE_FORM_ATTACHMENT = "writeFormAttachment";

    private String mTemplateName;

    /**
     * Template definition looked up by name in onCreate; it stays null when no name is known, and
     * getEventName then falls back to the saved event.
     */
    private JSONObject mEventTemplate;

    //==========================================================================================
    // save data variables.
    //==========================================================================================
    private JSONObject mFormData, mFormAttachment;

    /**
     * Set from a save click until both bridge replies arrive or one fails, so repeated taps don't
     * start overlapping saves.
     */
    private boolean mIsSaving;

    /**
     * Packs the baby, event type, existing event and optional date into the arguments;
     * defaultTemplate may be null, and onCreate then looks for a template name in the event
     * itself.
     */
    public static TableFragment newInstance(int babyId, ItofooProtocol.BabyEvent eventType, EventInformation eventInfo, GregorianCalendar date, Fragment targetFragment, String defaultTemplate) {
        Bundle args = new Bundle();

        args.putInt("babyid", babyId);
        args.putInt("eventtype", eventType.getEvent());
        args.putParcelable("eventinfo", eventInfo);
        if(date != null)
            args.putSerializable("date", date);

        args.putString(ARG_KEY_TEMPLATE_NAME, defaultTemplate);
        TableFragment fragment = new TableFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);

        return fragment;
    }

    /**
     * Adds the template name to the arguments of the fragment built by the base factory.
     */
    public static TableFragment newInstance(String fragmentTag, int[] babyIds, ItofooProtocol.BabyEvent eventType, String template) {
        TableFragment fragment = (TableFragment)EventBaseFragment.newInstance(fragmentTag, babyIds, eventType);
        fragment.getArguments().putString(ARG_KEY_TEMPLATE_NAME, template);
        return fragment;
    }

    /**
     * Prefers the template's "eventname", then the saved event's "name", and returns null when
     * neither exists.
     */
    private String getEventName() {
        if(mEventTemplate != null && mEventTemplate.has("eventname")) {
            return mEventTemplate.optString("eventname");
        }
        else if(mEventInfo != null && mEventInfo._event != null && mEventInfo._event.has("name")) {
            return mEventInfo._event.optString("name");
        }
        else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTemplateName = getArguments().getString(ARG_KEY_TEMPLATE_NAME);
        // The argument wins; the saved event's "template" key is the fallback when editing an
        // existing entry.
        if(mTemplateName == null && mEventInfo != null && mEventInfo._event != null && mEventInfo._event.has("template")) {
            mTemplateName = mEventInfo._event.optString("template");
        }

        mEventTemplate = null;
        if(mTemplateName != null) {
            mEventTemplate = EventTemplate.sInstance.getTemplateDefineByName(mTemplateName);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.enableRightTextButton(mEventEditable);

        // Without a template there is no page to load, so the fragment removes itself.
        if(mTemplateName == null) {
            popSelfFragment();
        }
        else {
            String url = EventTemplate.formatTemplateUrl(mTemplateName);
            loadEventUrl(mWebView, url);
        }
    }

    @Override
    protected void callHandler() {
        super.callHandler();

        // Empty objects stand in when there is no saved event or no attachments, so a new entry
        // still sends the page an object.
        JSONObject data = new JSONObject(), attachment = new JSONObject();
        if(mEventInfo != null) {
            if(mEventInfo._event != null && mEventInfo._event.has("formdata")) {
                data = mEventInfo._event.optJSONObject("formdata");
            }
            if(mEventInfo._attachments != null) {
                attachment = mEventInfo._attachments;
            }
        }

        mWebView.callHandler(JS_METHOD_READ_FORM_DATA, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object o) {
                
            }
        });
        mWebView.callHandler(JS_METHOD_READ_FORM_ATTACHMENT, attachment, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object o) {
                
            }
        });
    }

    @Override
    public void onClickSave() {
        if(mIsSaving) {
            return;
        }
        mIsSaving = true;
        // First step of the save asks the page for its form data; any reply that is not a
        // JSONObject shows a toast and clears the guard.
        mWebView.callHandler(JS_METHOD_WRITE_FORM_DATA, null, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object o) {
                if(o == null || !(o instanceof JSONObject)) {
                    Toast.makeText(getActivity(), "Failed to get form data", Toast.LENGTH_SHORT).show();
                    mIsSaving = false;
                }
                else {
                    mFormData = (JSONObject) o;
                    // Attachments are requested only after the form data arrives, which keeps the
                    // two replies in order.
                    getFormAttachments();
                }
            }
        });
    }

    private void getFormAttachments() {
        mWebView.callHandler(JS_METHOD_WRITE_FORM_ATTACHMENT, null, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                Log.d(TAG, "handler = writeFormAttachment, onCallBack: data = " + data);
                if(data == null || !(data instanceof JSONObject)) {
                    Toast.makeText(getActivity(), "Failed to get form data", Toast.LENGTH_SHORT).show();
                    mIsSaving = false;
                }
                else {
                    mFormAttachment = (JSONObject) data;
                    // Both values are in hand at this point, so the guard is cleared before the
                    // base save runs.
                    mIsSaving = false;
                    TableFragment.super.onClickSave();
                }
            }
        });
    }

    /**
     * Builds the event JSON from the values collected by onClickSave. With Android's org.json,
     * putting a null value removes the key, so a missing name or template leaves that key out.
     */
    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();

        //==========================================================================================
        // 填充數據到此
        //==========================================================================================
        JSONObject event = new JSONObject();
        try {
            event.put("type", mEventType.getEvent());
            event.put("name", getEventName());
            event.put("template", mTemplateName);
            event.put("formdata", mFormData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When an event date is set, it is copied into the returned time.
        if (mEventDate != null) {
            ChoiceDateView.setCalendarWithDate(eventInfo._time, mEventDate);
        }
        eventInfo._event = event;
        eventInfo._attachments = mFormAttachment;

        // Cleared after use so a later call can't reuse a previous save's form data.
        mFormData = null;
        mFormAttachment = null;

        return eventInfo;
    }
}
