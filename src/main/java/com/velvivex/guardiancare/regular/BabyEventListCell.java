/*
 * Builds and refreshes one row of the baby event list. createCellView inflates the row layout once
 * and keeps its child views in a ViewHolderCell stored as the view's tag. It then fills the icon,
 * title, detail text, media thumbnail, lock icon and background from one EventInformation. The
 * detail line is built in stages, and each stage may overwrite or extend the text before it: a
 * per-type time range, the hidden-time override, daily statistics when dates are hidden, reply or
 * authorization status labels, and a final clear for old event versions. The holder also shows the
 * upload state and fills a user-defined template icon once that template has loaded.
 */
package com.velvivex.guardiancare.regular;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.event.AbsenceFragment;
import com.velvivex.guardiancare.setting.SharedSettingFragment;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own: createCellView works only on the view, event and list passed in, plus
 * the holder kept in the view's tag.
 */
public class BabyEventListCell {

    //取得時間(含日期格式字串)
    public static String getStanderDateTimeFormatString(Context context, GregorianCalendar time) {
        return Utility.getStanderDateFormatString(time) + " " + DateFormat.getTimeFormat(context).format(time.getTime());
    }

    //取得日期格式字串
    public static String getStanderDateFormatString(Context context, GregorianCalendar time) {
        return DateFormat.getDateFormat(context).format(time.getTime());
    }

    //取得時間(含時間格式字串)
    public static String getStanderTimeFormatString(Context context, GregorianCalendar time) {
        return DateFormat.getTimeFormat(context).format(time.getTime());
    }

    //取得時間(含附加資訊)
    public static String getDurationDateTimeFormatString(Context context, GregorianCalendar time) {
        return DateFormat.getMediumDateFormat(context).format(time.getTime()) + " " + DateFormat.getTimeFormat(context).format(time.getTime());
    }

    /**
     * Binds one row and returns it. view may be null, in which case a new row is inflated, or a
     * row returned earlier, whose tag must be a ViewHolderCell. activity must be a
     * FragmentActivity for the lock dialog and an ActionBarBaseActivity for its positive action.
     * When showDate is false, the detail shows time only, per-type statistics are added and
     * coloured backgrounds apply; in that mode eventList is scanned, so it must not be null.
     */
    public static View createCellView(View view, final Activity activity, final BabyInformation babyInfo, EventInformation event_info, boolean showDate, boolean isMonthSummary, ArrayList<EventInformation> eventList) {
        ViewHolderCell viewHolderCell;
        // Inflating with a null parent and keeping all child lookups in the tag means findViewById
        // runs only once per row instance; later binds of a recycled row reuse the holder.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.babyeventlist_item_cell, null);

            viewHolderCell = new ViewHolderCell();
            viewHolderCell.backgroundLayer = (LinearLayout) view.findViewById(R.id.backgroundLayer);
            viewHolderCell.img_lock = (ImageView) view.findViewById(R.id.img_lock);
            viewHolderCell.image = (ImageView) view.findViewById(R.id.image);
            viewHolderCell.title = (TextView) view.findViewById(R.id.title);
            viewHolderCell.detail = (TextView) view.findViewById(R.id.detail);
            viewHolderCell.videoDuration = (TextView) view.findViewById(R.id.video_duration);
            viewHolderCell.framePhoto = (FrameLayout) view.findViewById(R.id.framePhoto);
            viewHolderCell.photo = (RoundCornerImageView) view.findViewById(R.id.photo);
            viewHolderCell.localSave = (ImageView) view.findViewById(R.id.localSave);
            viewHolderCell.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            viewHolderCell.v_data_babyId = view.findViewById(R.id.data_babyid);
            viewHolderCell.v_data_event_info = view.findViewById(R.id.data_event_info);

            view.setTag(viewHolderCell);
        }
        else {
            // The tag must be the holder set in the branch above, otherwise this cast throws.
            viewHolderCell = (ViewHolderCell)view.getTag();
        }

        // The lock shows only for an event in the Normal state that has no community and is not
        // shared. Local or Posting events, shared events and community events all stay unlocked.
        // Example: communityId 0, shared false and state Normal give a visible lock.
        boolean isUnlock = true;
        if(event_info._communityId == 0 && event_info._shared == false && event_info._state == EventInformation.EventState.Normal){
            isUnlock = false;
        }
        viewHolderCell.img_lock.setVisibility(isUnlock ? View.INVISIBLE : View.VISIBLE);
        // The listener is replaced on every bind, so babyInfo in the closure always belongs to the
        // row's current event. An INVISIBLE view receives no touches, so it only fires while the
        // lock is shown.
        viewHolderCell.img_lock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_unshared_alert, R.string.ok, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener()
                {
                    @Override
                    public void doPositiveClick()
                    {
                        // The positive choice opens the sharing settings of this baby; the cast
                        // requires the host activity to be an ActionBarBaseActivity, or it throws
                        // ClassCastException.
                        ActionBarBaseActivity baseActivity = (ActionBarBaseActivity) activity;
                        baseActivity.pushZFragment(SharedSettingFragment.newInstance(babyInfo._babyid));
                    }

                    @Override
                    public void doNegativeClick()
                    {
                    }
                }).show(((FragmentActivity) activity).getSupportFragmentManager(), "event_unshared_alert");
            }
        });

        // valueOf maps the integer _type to the protocol enum. The icon depends only on that type;
        // the title also uses the baby and the event data.
        viewHolderCell.image.setImageDrawable(Event.getEventImageDrawable(activity, ItofooProtocol.BabyEvent.valueOf(event_info._type)));
        viewHolderCell.title.setText(Event.getAttributeDescriptionString(activity, ItofooProtocol.BabyEvent.valueOf(event_info._type), babyInfo, event_info));

        // This default detail is the event time. The type-specific branches below overwrite it
        // where they apply, so it remains for unhandled types and whenever the event JSON is
        // missing.
        if (showDate) {
            viewHolderCell.detail.setText(getStanderDateTimeFormatString(activity, event_info._time));
        }
        else {
            viewHolderCell.detail.setText(getStanderTimeFormatString(activity, event_info._time));
        }

        // Every media view starts hidden so a recycled row never keeps the previous event's
        // thumbnail; updateEventState later shows what the current state and hasPhoto require.
        viewHolderCell.framePhoto.setVisibility(View.GONE);
        viewHolderCell.photo.setVisibility(View.GONE);
        viewHolderCell.localSave.setVisibility(View.GONE);
        viewHolderCell.progressBar.setVisibility(View.GONE);

        // put dirty data to cell
        viewHolderCell.v_data_babyId.setTag(babyInfo);
        // These tags let holder callbacks such as onTemplateChanged find which baby and event the
        // row shows now, because the row may have been rebound after a request started.
        viewHolderCell.v_data_event_info.setTag(event_info);

        //睡覺的時間
        if(event_info._type == ItofooProtocol.BabyEvent.SLEEP.getEvent()) {
            // Sleep detail becomes start~end followed by the duration in parentheses. Both ends
            // are read from time1 and time2 in the event JSON, and the duration text comes from
            // SleepFragment for those two times.
            if(event_info._event != null) {
                GregorianCalendar time1 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "time1"));
                GregorianCalendar time2 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "time2"));

                StringBuilder sb = new StringBuilder();
                sb.append(getStanderTimeFormatString(activity, time1));
                sb.append("~");
                sb.append(getStanderTimeFormatString(activity, time2));

                sb.append("(").append(SleepFragment.formatSleepDurationBetween(activity,time1, time2)).append(")");
                viewHolderCell.detail.setText(sb.toString());
            }
        }
        //親職假
        else if(event_info._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
            if(event_info._event != null) {
                GregorianCalendar time1 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "time1"));
                GregorianCalendar time2 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "time2"));
                // A missing version defaults to 1, which selects the older leave layout; a missing
                // wholeday defaults to false.
                int version = Network.parseIntValue(event_info._event, "version", 1);
                boolean wholeday = Network.parseBooleanExValue(event_info._event, "wholeday", false);

                // The older leave layout shows dates only. Each end is compared with the current
                // year on its own: an end in the current year prints as MM/dd, any other end as
                // yyyy/MM/dd.
                if(version < EventVersion.EV_ASK_FOR_LEAVE_V2){
                    GregorianCalendar today = new GregorianCalendar();
                    boolean isThisYear1 = (time1.get(GregorianCalendar.YEAR) == today.get(GregorianCalendar.YEAR));
                    boolean isThisYear2 = (time2.get(GregorianCalendar.YEAR) == today.get(GregorianCalendar.YEAR));

                    String str = "";
                    if (isThisYear1) {
                        str += formatMonthDay(activity, time1);
                    }
                    else {
                        str += formatYearMonthDay(activity, time1);
                    }

                    str += "~";
                    if (isThisYear2) {
                        str += formatMonthDay(activity, time2);
                    }
                    else {
                        str += formatYearMonthDay(activity, time2);
                    }

                    viewHolderCell.detail.setText(str);
                }
                else{
                    GregorianCalendar[] time = new GregorianCalendar[2];
                    time[0] = time1;
                    time[1] = time2;
                    // Whole-day leave shows a single MM/dd when both ends fall on the same day.
                    // Otherwise it adds ~end, and the end uses the locale's medium date format
                    // when its year differs from the start's.
                    if(wholeday){
                        String time_str = formatMonthDay(activity, time[0]);
                        if(!CalendarUtility.isSameDay(time[0], time[1])){
                            time_str += "~";
                            if(time[0].get(GregorianCalendar.YEAR) == time[1].get(GregorianCalendar.YEAR)){
                                time_str += formatMonthDay(activity, time[1]);
                            }
                            else{
                                time_str += DateFormat.getMediumDateFormat(activity).format(time[1].getTime());
                            }
                        }

                        viewHolderCell.detail.setText(time_str);
                    }
                    else{
                        // Leave with hours always shows both ends as MM/dd HH:mm. An end in a
                        // different year than the start switches to medium date plus device time
                        // format, so its year appears.
                        String time_str = formatMonthDayTime(activity, time[0]);
                        time_str += "~";
                        if(time[0].get(GregorianCalendar.YEAR) == time[1].get(GregorianCalendar.YEAR)){
                            time_str += formatMonthDayTime(activity, time[1]);
                        }
                        else{
                            time_str += getDurationDateTimeFormatString(activity, time[1]);
                        }
                        viewHolderCell.detail.setText(time_str);
                    }
                }
            }
        }
        //缺席
        else if(event_info._type == ItofooProtocol.BabyEvent.ABSENCE.getEvent()){
            if(event_info._event != null){
                // Absence times are read as a two-element array under the key time by
                // AbsenceFragment's parser. The detail then follows the same start~end rule as
                // leave with hours.
                GregorianCalendar[] time = AbsenceFragment.parseTimeArray2(event_info._event, "time");
                String time_str = formatMonthDayTime(activity, time[0]);
                time_str += "~";
                if(time[0].get(GregorianCalendar.YEAR) == time[1].get(GregorianCalendar.YEAR)){
                    time_str += formatMonthDayTime(activity, time[1]);
                }
                else{
                    time_str += getDurationDateTimeFormatString(activity, time[1]);
                }
                viewHolderCell.detail.setText(time_str);
            }

        }
        //哺乳
        else if(event_info._type == ItofooProtocol.BabyEvent.BREAST.getEvent()) {
            if(event_info._event != null) {
                // The event time is treated as the end of the nursing session. It is cloned before
                // the shift so that _time itself is not changed.
                GregorianCalendar time1 = (GregorianCalendar) event_info._time.clone();
                JSONObject durationJson = Network.parseJSONObjectValue(event_info._event, "duration");
                if(durationJson != null){
                    long duration = 0;
                    // Only one side's seconds are used: left when present, otherwise right. If
                    // both are missing, duration stays 0 and both ends of the range show the same
                    // time.
                    if(durationJson.has("left")) {
                        duration = Network.parseLongValue(durationJson, "left", 0);
                    }
                    else if(durationJson.has("right")) {
                        duration = Network.parseLongValue(durationJson, "right", 0);
                    }

                    GregorianCalendar time2 = (GregorianCalendar) time1.clone();
                    // Subtracting the seconds gives the start. Example: _time 10:30 with left 600
                    // gives time2 10:20, so the detail reads 10:20~10:30.
                    time2.add(GregorianCalendar.SECOND, (int) -duration);

                    StringBuilder sb = new StringBuilder();
                    sb.append(getStanderTimeFormatString(activity, time2));
                    sb.append("~");
                    sb.append(getStanderTimeFormatString(activity, time1));
                    viewHolderCell.detail.setText(sb.toString());
                }
            }
        }
        //廣播
        else if(event_info._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
            // Broadcast detail is a date range from the event time to endtime. The endtime key
            // must exist and parse, otherwise the default time text stays. The end shows its year
            // only when it differs from the start's year.
            if(event_info._event != null && event_info._event.has("endtime")) {
                GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "endtime"));
                if(endTime != null) {
                    GregorianCalendar[] time = new GregorianCalendar[2];
                    time[0] = event_info._time;
                    time[1] = endTime;

                    String timeStr = formatMonthDay(activity, time[0]);
                    timeStr += "~";
                    if (time[0].get(GregorianCalendar.YEAR) == time[1].get(GregorianCalendar.YEAR)) {
                        timeStr += formatMonthDay(activity, time[1]);
                    }
                    else {
                        timeStr += formatYearMonthDay(activity, time[1]);
                    }

                    viewHolderCell.detail.setText(timeStr);
                }
            }
        }
        else if (event_info._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
            if (event_info._event != null) {
                // Survey.parse turns the event JSON into a model. Without a model nothing changes.
                // Without endTime the default time text stays, but the voted label below can still
                // be appended.
                com.velvivex.itofoo.eventparse.Survey survey = com.velvivex.itofoo.eventparse.Survey.parse(event_info._event);
                if(survey != null && survey.qModel != null)
                {
                    if(survey.qModel.endTime != null){
                        GregorianCalendar[] time = new GregorianCalendar[2];
                        time[0] = event_info._time;
                        time[1] = survey.qModel.endTime;

                        String timeStr = formatMonthDay(activity, time[0]);
                        timeStr += "~";
                        if (time[0].get(GregorianCalendar.YEAR) == time[1].get(GregorianCalendar.YEAR)) {
                            timeStr += formatMonthDay(activity, time[1]);
                        }
                        else {
                            timeStr += formatYearMonthDay(activity, time[1]);
                        }

                        viewHolderCell.detail.setText(timeStr);
                    }

                    // A voted survey gets a result label appended after a space. Activity models
                    // report join or reject from intention.join, and yes/no models report agree or
                    // disagree from intention.agree; a null intention counts as 0. Any other model
                    // keeps the plain voted text.
                    if (com.velvivex.itofoo.eventparse.Questionnaire.isVoted(survey.qModel))
                    {
                        Context ctx = view.getContext();
                        String labelResultText = ctx.getString(R.string.event_survey_voted);
                        if(survey.qModel instanceof com.velvivex.itofoo.eventparse.Questionnaire.ActivityModel){
                            com.velvivex.itofoo.eventparse.Questionnaire.ActivityModel activityQModel = (com.velvivex.itofoo.eventparse.Questionnaire.ActivityModel)survey.qModel;
                            boolean isJoined = (activityQModel.intention != null)?(activityQModel.intention.join != 0):false;
                            labelResultText = String.format(ctx.getString(R.string.event_survey_voted_result), isJoined ? ctx.getString(R.string.event_survey_join) : ctx.getString(R.string.event_survey_reject));
                        }else if(survey.qModel instanceof com.velvivex.itofoo.eventparse.Questionnaire.YesOrNoModel){
                            com.velvivex.itofoo.eventparse.Questionnaire.YesOrNoModel yesOrNoQModel = (com.velvivex.itofoo.eventparse.Questionnaire.YesOrNoModel) survey.qModel;
                            boolean isAgree = (yesOrNoQModel.intention != null)?(yesOrNoQModel.intention.agree != 0):false;
                            labelResultText = String.format(ctx.getString(R.string.event_survey_voted_result),  isAgree ? ctx.getString(R.string.event_survey_agree) : ctx.getString(R.string.event_survey_deagree));
                        }
                        @SuppressLint("ResourceAsColor") int color = Color.rgb(82, 189, 205);
                        String note_content = viewHolderCell.detail.getText().toString();
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                        stringBuilder.append(note_content);
                        stringBuilder.append(" ").append(labelResultText);
                        // The span starts at the old text length plus one, so the separating space
                        // stays uncoloured and only the label takes the accent colour. Passing the
                        // builder itself to setText keeps the span, which toString would drop.
                        stringBuilder.setSpan(new ForegroundColorSpan(color), note_content.length()+1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        viewHolderCell.detail.setText(stringBuilder);
                    }
                }
            }
        }
        else if(event_info._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
            // A charge period needs both the time1 and time2 keys and both values to parse. The
            // end shows its year only when it differs from the start's year.
            if(event_info._event != null && event_info._event.has("time1") && event_info._event.has("time2")) {
                GregorianCalendar time1 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "time1"));
                GregorianCalendar time2 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event_info._event, "time2"));
                if(time1 != null && time2 != null) {
                    GregorianCalendar[] time = new GregorianCalendar[2];
                    time[0] = time1;
                    time[1] = time2;

                    String timeStr = formatMonthDay(activity, time1);
                    timeStr += "~";
                    if (time[0].get(GregorianCalendar.YEAR) == time[1].get(GregorianCalendar.YEAR)) {
                        timeStr += formatMonthDay(activity, time[1]);
                    }
                    else {
                        timeStr += formatYearMonthDay(activity, time[1]);
                    }

                    viewHolderCell.detail.setText(timeStr);
                }
            }

            // Runs independently of the period block. stateindex 2 appends the payment-finished
            // label in the accent colour even when no period was set, in which case it follows the
            // default time text. A missing stateindex reads as 0.
            if (event_info._event != null && Network.parseIntValue(event_info._event, "stateindex", 0) == 2) {
                @SuppressLint("ResourceAsColor") int color = Color.rgb(82, 189, 205);
                String note_content = viewHolderCell.detail.getText().toString();
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(note_content);
                stringBuilder.append(" ").append(view.getContext().getString(R.string.event_charge_pay_finish));
                stringBuilder.setSpan(new ForegroundColorSpan(color), note_content.length() + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolderCell.detail.setText(stringBuilder);
            }

        }
        else if(event_info._type == ItofooProtocol.BabyEvent.REMINDER.getEvent()) {
            // Reminders, join-in and the three authorization types start with empty detail text.
            // Later steps may still append status labels, giving text that begins with a space.
            viewHolderCell.detail.setText(null);
        }
        else if(event_info._type == ItofooProtocol.BabyEvent.JOININ.getEvent()){
            viewHolderCell.detail.setText(null);
        }
        else if(event_info._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent() ||
                event_info._type == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent() ||
                event_info._type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()){
            viewHolderCell.detail.setText(null);
        }

        //事件不需要顯示時間
        if((event_info._type == ItofooProtocol.BabyEvent.BATH.getEvent()         //入浴
                || event_info._type == ItofooProtocol.BabyEvent.CLEANNOSE.getEvent()   //鼻腔清潔
                || event_info._type == ItofooProtocol.BabyEvent.CUTNAIL.getEvent()     //剪指甲
                || event_info._type == ItofooProtocol.BabyEvent.BRUSHTEETH.getEvent()  //刷牙
                || event_info._type == ItofooProtocol.BabyEvent.WASHHAND.getEvent()     //洗手
                || event_info._type == ItofooProtocol.BabyEvent.WASHFACE.getEvent()     //洗臉
                || event_info._type == ItofooProtocol.BabyEvent.CLEANHIP.getEvent()     //臀部清潔
                || event_info._type == ItofooProtocol.BabyEvent.DEFECATEV2.getEvent()     //排便
                || event_info._type == ItofooProtocol.BabyEvent.POTTYTRAINING.getEvent()     //如廁訓練
                || event_info._type == ItofooProtocol.BabyEvent.SLEEP.getEvent())     //睡眠
        && event_info._event != null && event_info._event.has("showtime") && !Network.parseBooleanExValue(event_info._event, "showtime", false)){
            // Applies only to the listed care types, and only when the event JSON has a showtime
            // key set to false; a missing key keeps the time. For sleep this also discards the
            // range built above.
            viewHolderCell.detail.setText("");
        }

        //不顯示時間的顯示列表的統計資訊
        if(!showDate) {
            // Each statistic appears once, on the first event of its type in eventList. Example:
            // three DRINKMILK events with vol 120, 90 and a missing vol (optInt reads 0) give 210
            // on the first of them.
            if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.DRINKMILK) {
                EventInformation firstEvent = null;
                int sumValue = 0;
                for (EventInformation event_info2 : eventList) {
                    if(event_info2._type != event_info._type)
                        continue;

                    if(firstEvent == null)
                        firstEvent = event_info2;

                    JSONObject event = event_info2._event;
                    sumValue += event.optInt("vol");
                }

                // This is an identity comparison, so eventList must hold the very EventInformation
                // objects bound to the rows, not copies.
                if(event_info == firstEvent) {
                    Resources resources = view.getResources();
                    String sum = String.format(resources.getString(R.string.event_statistic_milk), sumValue);
                    String noteContent = viewHolderCell.detail.getText().toString();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(noteContent).append(" ").append(sum);
                    viewHolderCell.detail.setText(stringBuilder.toString());
                }
            }
            else if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.BREAST) {
                EventInformation firstEvent = null;
                int leftSec = 0;
                int sumValue = 0;
                // isLess1Min stays true unless some single session reaches 60 seconds. Sessions
                // without a duration object are skipped in the sum, but the first one still
                // becomes firstEvent.
                boolean isLess1Min = true;
                for (EventInformation event_info2 : eventList) {
                    if(event_info2._type != event_info._type)
                        continue;

                    if(firstEvent == null)
                        firstEvent = event_info2;

                    JSONObject event = event_info2._event;
                    JSONObject durationJson = event.optJSONObject("duration");
                    if(durationJson == null){
                        continue;
                    }

                    // Left and right seconds are added here, unlike the time range above, which
                    // takes only one side. Each session is floored to whole minutes before
                    // summing. Example: sessions of 90 s and 150 s give 1 + 2 = 3 minutes.
                    leftSec = durationJson.optInt("left") + durationJson.optInt("right");
                    if(leftSec >= 60){
                        isLess1Min = false;
                    }
                    sumValue += leftSec/60;
                }

                if(event_info == firstEvent){
                    Resources resources = view.getResources();
                    String sum;
                    if(isLess1Min) {
                        sum = resources.getString(R.string.event_nurse_less_then_one_minute);
                    }
                    else {
                        // The minute total is split into hours and remaining minutes. Hours print
                        // only when above zero. min is never negative, so the minute part always
                        // prints. Example: 125 minutes give 2 with the hour title and then 5 with
                        // the minute title; 120 gives 2 hours then 0 minutes.
                        long hour = sumValue/60;
                        long min = sumValue%60;
                        String hourTitle = resources.getString(R.string.event_nurse_hour);
                        String minTitle = resources.getString(R.string.event_nurse_min);
                        sum = "";
                        {
                            if (hour > 0) {
                                sum += String.format("%d", hour) + hourTitle;
                            }
                            if (min >= 0) {
                                sum += String.format("%d", min) + minTitle;
                            }
                        }
                    }

                    String noteContent = viewHolderCell.detail.getText().toString();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(noteContent).append(" ").append(String.format(resources.getString(R.string.event_statistic_breast), sum));
                    viewHolderCell.detail.setText(stringBuilder.toString());
                }
            }
            else if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.DEFECATEV2)
            {
                EventInformation firstEvent = null;
                int totalCount = 0;
                for (EventInformation event_info2 : eventList) {
                    // Both the old DEFECATE type and DEFECATEV2 are counted, but the total is
                    // shown only on the first DEFECATEV2 event. Example: a list of DEFECATE,
                    // DEFECATEV2, DEFECATEV2 counts 3 and shows it on the second event.
                    if(event_info2._type != ItofooProtocol.BabyEvent.DEFECATE.getEvent() && event_info2._type != ItofooProtocol.BabyEvent.DEFECATEV2.getEvent())
                        continue;

                    if(firstEvent == null) {
                        if (event_info2._type == ItofooProtocol.BabyEvent.DEFECATEV2.getEvent()) {
                            firstEvent = event_info2;
                        }
                    }

                    totalCount += 1;
                }

                if(event_info == firstEvent){
                    Resources resources = view.getResources();
                    String sum = String.format(resources.getString(R.string.event_statistic_defecate), totalCount);
                    String noteContent = viewHolderCell.detail.getText().toString();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(noteContent).append(" ").append(sum);
                    viewHolderCell.detail.setText(stringBuilder.toString());
                }
            }
            else if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.DIAPER)
            {
                EventInformation firstEvent = null;
                int totalCount = 0;
                int onlyCheckCount = 0;
                // Counts every diaper event and, separately, those with a non-zero onlycheck
                // value. Both numbers fill the diaper statistic string shown on the first diaper
                // event.
                for (EventInformation event_info2 : eventList) {
                    if(event_info2._type != event_info._type)
                        continue;

                    if(firstEvent == null)
                        firstEvent = event_info2;

                    JSONObject event = event_info2._event;
                    if(Network.parseIntValue(event, "onlycheck", 0) != 0) {
                        onlyCheckCount += 1;
                    }

                    totalCount += 1;
                }

                if(event_info == firstEvent){
                    Resources resources = view.getResources();
                    String sum = String.format(resources.getString(R.string.event_statistic_diaper), totalCount, onlyCheckCount);
                    String noteContent = viewHolderCell.detail.getText().toString();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(noteContent).append(" ").append(sum);
                    viewHolderCell.detail.setText(stringBuilder.toString());
                }
            }
        }

        // Reply status for needs, report and broadcast events. needreply with a non-empty
        // replyrelation appends the needs-reply label in the accent colour. needreply with an
        // empty or missing relation appends the optional-reply label in the event type's colour.
        if(event_info._type == ItofooProtocol.BabyEvent.NEEDS.getEvent()
                || event_info._type == ItofooProtocol.BabyEvent.REPORT.getEvent()
                || event_info._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()){
            if(event_info._event != null) {
                //添加必要回覆回條
                boolean needReply = Network.parseBooleanExValue(event_info._event, "needreply", false);
                String replyRelation = Network.parseStringValue(event_info._event, "replyrelation", null);
                if (needReply && !TextUtils.isEmpty(replyRelation))
                {
                    @SuppressLint("ResourceAsColor") int color = Color.rgb(82, 189, 205);

                    String note_content = viewHolderCell.detail.getText().toString();
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    stringBuilder.append(note_content);
                    stringBuilder.append(" ").append(view.getContext().getString(R.string.event_need_replied));
                    stringBuilder.setSpan(new ForegroundColorSpan(color), note_content.length() + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    viewHolderCell.detail.setText(stringBuilder);
                }else if (needReply && TextUtils.isEmpty(replyRelation))
                {
                    Event.EventObject eventObject = Event.getEventObjectByTypeNonNull(ItofooProtocol.BabyEvent.valueOf(event_info._type));

                    int textColor;
                    String note_content = viewHolderCell.detail.getText().toString();
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    stringBuilder.append(note_content);
                    stringBuilder.append(" ").append(view.getContext().getString(R.string.event_need_ifreply));
                    // In single-colour mode every type uses the medicine-authorization colour
                    // resource; otherwise the type's own colour resource from its EventObject is
                    // used.
                    int colorID = (Event.isSingleColor ? R.color.event_color_medicine_auth : eventObject.getColor());
                    textColor = view.getContext().getResources().getColor(colorID);
                    stringBuilder.setSpan(new ForegroundColorSpan(textColor), note_content.length() + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    viewHolderCell.detail.setText(stringBuilder);
                }
            }
        }else if(EventOperation.isGuardianAuthType(event_info._type))
        {
            if(event_info._event != null)
            {
                // An event counts as canceled only when a canceled object with an id key exists. A
                // confirmer key on an event that is not canceled triggers the status label.
                JSONObject canceled = event_info._event.optJSONObject("canceled");
                boolean isCanceled = canceled != null && canceled.has("id");
                if(event_info._event.has("confirmer") && !isCanceled){
                    @SuppressLint("ResourceAsColor") int color = Color.rgb(82, 189, 205);

                    String note_content = viewHolderCell.detail.getText().toString();
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    stringBuilder.append(note_content);
                    // Medicine authorization v2 gets the needs-confirm label. Leave shows edited
                    // when a modifier key exists and needs-reply otherwise. Every other
                    // authorization type shows needs-reply.
                    if(event_info._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()){
                        stringBuilder.append(" ").append(view.getContext().getString(R.string.event_need_confirm));
                    }else if(event_info._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()){
                        if(event_info._event.has("modifier"))
                            stringBuilder.append(" ").append(view.getContext().getString(R.string.event_state_edit));
                        else
                            stringBuilder.append(" ").append(view.getContext().getString(R.string.event_need_replied));
                    }else{
                        stringBuilder.append(" ").append(view.getContext().getString(R.string.event_need_replied));
                    }
                    stringBuilder.setSpan(new ForegroundColorSpan(color), note_content.length() + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    viewHolderCell.detail.setText(stringBuilder);

                    // Medicine authorizations can also get a finished label, decided by how many
                    // explain entries and their instructions are signed.
                    if(event_info._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()
                            || event_info._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()){
                        JSONArray explain_array = event_info._event.optJSONArray("explain");

                        // explains not added by the teacher, and those of them fully signed
                        int sumTeacherAdded = 0;
                        int sumTeacherSigned = 0;
                        // teacher-added explains with instructions, and those of them fully signed
                        int sumInstruction = 0;
                        int sumInstructiongSigned = 0;
                        int sumWithoutInstruction = 0;

                        // A missing or empty explain array leaves every counter at zero, which
                        // reaches the final else below and counts as signed.
                        if(explain_array != null && explain_array.length() > 0){
                            for (int i = 0; i < explain_array.length(); i++) {
                                JSONObject explain = explain_array.optJSONObject(i);
                                if(explain == null)
                                    continue;

                                JSONArray instruction = explain.optJSONArray("instruction");
                                // An explain counts as teacher-added when teacheradded is non-zero
                                // or when it has no instructions. Only the other explains increase
                                // sumTeacherAdded.
                                boolean isTeacherAdded = ((explain.optInt("teacheradded") != 0) || (instruction == null) || (instruction.length() == 0));
                                if (!isTeacherAdded) {
                                    sumTeacherAdded += 1;
                                }

                                int sumInstruction2 = 0;
                                int sumInstructionSigned2 = 0;
                                if(instruction != null && instruction.length() > 0){
                                    for (int j = 0; j < instruction.length(); j++) {
                                        // Every slot counts toward the total, including null ones,
                                        // which then skip the signed check; a null instruction
                                        // therefore keeps its explain from being fully signed.
                                        sumInstruction2 += 1;
                                        JSONObject instruction_info = instruction.optJSONObject(j);
                                        if (instruction_info == null)
                                            continue;

                                        boolean no_feed = Network.parseBooleanExValue(instruction_info, "nofeed", false);
                                        boolean hasSigner = instruction_info.has("signer");

                                        // An instruction is done when nofeed is true or when a
                                        // signer key exists, whatever its value.
                                        if(no_feed || hasSigner) {
                                            sumInstructionSigned2 += 1;
                                        }
                                    }
                                }

                                // Teacher-added explains are split into those without instructions
                                // and those with some. An explain with instructions counts as
                                // signed only when every instruction is done, and the same rule
                                // applies to the other explains.
                                if(isTeacherAdded){
                                    if(sumInstruction2 == 0){
                                        sumWithoutInstruction += 1;
                                    }
                                    else {
                                        sumInstruction += 1;
                                        if (sumInstruction2 == sumInstructionSigned2) {
                                            sumInstructiongSigned += 1;
                                        }
                                    }
                                }
                                else if (sumInstruction2 == sumInstructionSigned2) {
                                    sumTeacherSigned += 1;
                                }
                            }
                        }

                        // Expired means the current moment is after the calendar that
                        // BabyEvent.getIntDate derives from the event time. Teacher-added explains
                        // need this before the row counts as finished.
                        boolean isExpired = new GregorianCalendar().after(BabyEvent.getIntDate(event_info._time, false));

                        boolean isSigned = false;
                        // Four cases. With only non-teacher-added explains, all must be signed.
                        // With only teacher-added ones, at least one must have instructions, none
                        // may lack them, all must be signed and the event must be expired. With
                        // both kinds, every non-teacher-added explain must be signed and then
                        // either all instructed ones are signed plus expiry, or just expiry when
                        // none has instructions. With neither, it counts as signed. Example: two
                        // non-teacher-added explains with one signed give 2 > 1, so not signed.
                        if(sumTeacherAdded > 0 && sumInstruction  + sumWithoutInstruction == 0){
                            isSigned = (sumTeacherAdded == sumTeacherSigned);
                        }
                        else if(sumTeacherAdded == 0 && sumInstruction  + sumWithoutInstruction > 0){
                            isSigned = ((sumInstruction != 0) && (sumWithoutInstruction == 0) && (sumInstruction == sumInstructiongSigned) && isExpired);
                        }
                        else if(sumTeacherAdded > 0 && sumInstruction  + sumWithoutInstruction > 0){
                            if(sumTeacherAdded > sumTeacherSigned){
                                isSigned = false;
                            }
                            else{
                                if(sumInstruction > 0) {
                                    isSigned = ((sumInstruction == sumInstructiongSigned) && isExpired);
                                }
                                else {
                                    isSigned = isExpired;
                                }
                            }
                        }
                        else{
                            isSigned = true;
                        }

                        // The finished label extends the same builder that already holds the
                        // status label. noteContent is read back from the TextView, so it equals
                        // the builder's text, and the new black span covers only the appended
                        // label.
                        if(isSigned) {
                            int textColor = view.getContext().getResources().getColor(R.color.black);
                            String noteContent = viewHolderCell.detail.getText().toString();
                            stringBuilder.append(" ").append(view.getContext().getString(R.string.event_medicine_authorization_finish));
                            stringBuilder.setSpan(new ForegroundColorSpan(textColor), noteContent.length() + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            viewHolderCell.detail.setText(stringBuilder);
                        }
                    }
                }
                else if(isCanceled){
                    // A canceled medicine authorization replaces the whole detail with the
                    // canceled status. A canceled leave appends the cancel label as plain text and
                    // keeps its dates. Other canceled types keep their text.
                    if(event_info._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()
                            || event_info._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) {
                        viewHolderCell.detail.setText(R.string.event_medicine_canceled_status);
                    }
                    else if(event_info._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()){
                        String noteContent = viewHolderCell.detail.getText().toString();
                        noteContent += " " + view.getContext().getString(R.string.event_state_cancel);
                        viewHolderCell.detail.setText(noteContent);
                    }
                }

            }
        }

        // Coloured backgrounds apply only in the time-only list mode. Each listed type has its own
        // drawable unless single-colour mode is on, and all other types get the plain list item
        // background. In date mode the background is not set here.
        if(!showDate) {
            if(event_info._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
                if (!Event.isSingleColor) {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_questionnaire);
                } else {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
                }
            }
            else if(event_info._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
                if (!Event.isSingleColor) {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_broadcast);
                } else {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
                }
            }
            else if(event_info._type == ItofooProtocol.BabyEvent.NEEDS.getEvent()) {
                if (!Event.isSingleColor) {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_needs);
                } else {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
                }
            }
            else if(event_info._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
                if (!Event.isSingleColor) {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_charge);
                } else {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
                }
            }
            else if(event_info._type == ItofooProtocol.BabyEvent.REMINDER.getEvent()) {
                if (!Event.isSingleColor) {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_reminder);
                } else {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
                }
            }
            else if(event_info._type == ItofooProtocol.BabyEvent.JOININ.getEvent()){
                if (!Event.isSingleColor) {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_joinin);
                } else {
                    viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
                }
            } else {
                viewHolderCell.backgroundLayer.setBackgroundResource(R.drawable.listitem_background);
            }
        }

        // Runs after every text step, so an event that Event reports as an old version always ends
        // with empty detail, whatever was built above.
        if (Event.sInstance.isOldEventVersion(event_info._event)) {
            viewHolderCell.detail.setText(null);
        }

        // hasPhoto is passed to updateEventState at the end to decide whether the photo frame and
        // image show.
        boolean hasPhoto = false;

        if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.PHOTO || ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.VIDEO) {
            // A remote URL from the first entry of the photo array wins. A local attachment is
            // used only when that array is missing or empty. A getString failure is only logged
            // and leaves hasPhoto false.
            JSONArray photoArray = Network.parseJSONArrayValue(event_info._event, "photo");
            if(photoArray != null && photoArray.length() > 0) {
                String photoUrl = null;
                try {
                    photoUrl = photoArray.getString(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (photoUrl != null) {
                    BabyUtility.displayPhotoImage(photoUrl, viewHolderCell.photo);
                    hasPhoto = true;
                }
            }
            else if(event_info._attachments != null) {
                //目前應該只有photo與video才會用到
                if(ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.PHOTO){
                    // Local photo events take the first path from getAttachments. Video events
                    // take the photo key of the attachments JSON, and an empty or missing key
                    // shows nothing.
                    ArrayList<String> attachments = event_info.getAttachments();
                    if(attachments != null && !attachments.isEmpty()){
                        String photoPath = attachments.get(0);
                        BabyUtility.displayPhotoFile(photoPath, viewHolderCell.photo);
                        hasPhoto = true;
                    }
                }
                else {
                    String photoPath = event_info._attachments.optString("photo");
                    if (!TextUtils.isEmpty(photoPath)) {
                        BabyUtility.displayPhotoFile(photoPath, viewHolderCell.photo);
                        hasPhoto = true;
                    }
                }
            }
        }

        if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.ACTIVITY)
        {
            // Finds the first media entry, across all activities in order, that has a non-empty
            // path. A remote mediaurl is shown with displayPhotoImage and sets hasPhoto; a local
            // medialocalpath is shown with displayPhotoFile.
            JSONArray activitiesArray = Network.parseJSONArrayValue(event_info._event, "activities");

            if(activitiesArray != null && activitiesArray.length() > 0) {

                String mediaPath = null;
                boolean isLocalMedia = false;

                label:
                for (int i = 0; i < activitiesArray.length(); i++) {
                    JSONObject activitiesInfo = activitiesArray.optJSONObject(i);
                    if(activitiesInfo == null)
                        continue;

                    JSONArray mediaArray = activitiesInfo.optJSONArray("media");

                    if(mediaArray != null && mediaArray.length() > 0){
                        for (int j = 0; j < mediaArray.length(); j++) {
                            JSONObject mediaInfo = mediaArray.optJSONObject(j);

                            if(mediaInfo != null){
                                // Within one media entry a mediaurl key takes precedence: if it
                                // exists but is empty, that entry's medialocalpath is not checked
                                // and the search moves to the next entry.
                                if(mediaInfo.has("mediaurl")){
                                    String path = mediaInfo.optString("mediaurl");
                                    if(!TextUtils.isEmpty(path)){
                                        mediaPath = path;
                                        isLocalMedia = false;
                                    }
                                }
                                else if(mediaInfo.has("medialocalpath")){
                                    String path = mediaInfo.optString("medialocalpath");
                                    if(!TextUtils.isEmpty(path)){
                                        mediaPath = path;
                                        isLocalMedia = true;
                                    }
                                }
                            }

                            // The labelled break leaves both loops at the first hit, so later
                            // media never replace the chosen one.
                            if(mediaPath != null){
                                break label;
                            }
                        }
                    }

                    if(mediaPath != null){
                        break label;
                    }
                }

                if(mediaPath != null){
                    if(!isLocalMedia){
                        BabyUtility.displayPhotoImage(mediaPath, viewHolderCell.photo);
                        hasPhoto = true;
                    }
                    else{
                        BabyUtility.displayPhotoFile(mediaPath, viewHolderCell.photo);
                    }
                }
            }
        }else if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.COURSE
            || ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.LEARNINGZONE)
        {
            // Course and learning-zone events run the same first-media search over the items array
            // instead of activities.
            JSONArray activitiesArray = Network.parseJSONArrayValue(event_info._event, "items");

            if(activitiesArray != null && activitiesArray.length() > 0) {

                String mediaPath = null;
                boolean isLocalMedia = false;

                label:
                for (int i = 0; i < activitiesArray.length(); i++) {
                    JSONObject activitiesInfo = activitiesArray.optJSONObject(i);
                    if(activitiesInfo == null)
                        continue;

                    JSONArray mediaArray = activitiesInfo.optJSONArray("media");

                    if(mediaArray != null && mediaArray.length() > 0){
                        for (int j = 0; j < mediaArray.length(); j++) {
                            JSONObject mediaInfo = mediaArray.optJSONObject(j);

                            if(mediaInfo != null){
                                if(mediaInfo.has("mediaurl")){
                                    String path = mediaInfo.optString("mediaurl");
                                    if(!TextUtils.isEmpty(path)){
                                        mediaPath = path;
                                        isLocalMedia = false;
                                    }
                                }
                                else if(mediaInfo.has("medialocalpath")){
                                    String path = mediaInfo.optString("medialocalpath");
                                    if(!TextUtils.isEmpty(path)){
                                        mediaPath = path;
                                        isLocalMedia = true;
                                    }
                                }
                            }

                            if(mediaPath != null){
                                break label;
                            }
                        }
                    }

                    if(mediaPath != null){
                        break label;
                    }
                }

                if(mediaPath != null){
                    if(!isLocalMedia){
                        BabyUtility.displayPhotoImage(mediaPath, viewHolderCell.photo);
                        hasPhoto = true;
                    }
                    else{
                        BabyUtility.displayPhotoFile(mediaPath, viewHolderCell.photo);
                    }
                }
            }
        }

        // Null means no duration badge. A VIDEO event without a duration key gets 0, which still
        // shows 00:00.
        Integer videoDuration = null;
        if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.VIDEO) {
            videoDuration = Network.parseIntValue(event_info._event, "duration", 0);
        }

        if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.REPORT) {
            // Request for getting thumbnail when attachments exists
            JSONArray attachmentsArray = Network.parseJSONArrayValue(event_info._event, "attachments");
            // Only the first attachment is examined. An image shows its src; a video shows its
            // thumb and puts its duration in the badge. Other MIME types leave the thumbnail
            // unset.
            if(attachmentsArray != null && attachmentsArray.length() > 0){
                JSONObject attachmentsInfo = attachmentsArray.optJSONObject(0);
                Mime mime = Media.getMimeTypeByMediaObject(attachmentsInfo);
                if(Media.isMimeImage(mime)){
                    Media.displayToWebImageView(attachmentsInfo.optString("src"), viewHolderCell.photo);
                    hasPhoto = true;
                }else if(Media.isMimeVideo(mime)){
                    Media.displayToWebImageView(attachmentsInfo.optString("thumb"), viewHolderCell.photo);
                    videoDuration = attachmentsInfo.optInt("duration");
                    hasPhoto = true;
                }
            }
        }

        if (videoDuration != null) {
            viewHolderCell.videoDuration.setVisibility(View.VISIBLE);
            // Seconds become zero-padded minutes and seconds, and hours are not split out.
            // Example: 125 gives 02:05 and 3725 gives 62:05.
            viewHolderCell.videoDuration.setText(String.format("%02d:%02d", videoDuration / 60, videoDuration % 60));
        }
        else {
            viewHolderCell.videoDuration.setVisibility(View.GONE);
        }

        // A user-defined event shows its template icon at once when the template text is already
        // cached. Otherwise a query for that template name starts, and onTemplateChanged fills in
        // the icon later.
        if (ItofooProtocol.BabyEvent.valueOf(event_info._type) == ItofooProtocol.BabyEvent.USERDEFINE) {
            String temp_name = event_info._event.optString("template");
            String temp = EventTemplate.sInstance.getTemplateByName(temp_name);
            if(TextUtils.isEmpty(temp)){
                EventTemplate.sInstance.startQuery(temp_name);
            }
            else{
                viewHolderCell.displayTemplateIcon(temp);
            }
        }

        // Called last because it sets the final visibility of the photo frame, the upload spinner
        // and the local-save button from the event state, replacing the reset done earlier.
        viewHolderCell.updateEventState(babyInfo, event_info, hasPhoto);

        return view;
    }

    /**
     * Keeps a row's child views so binding skips repeated lookups. As the template delegate, it
     * refreshes the icon of whichever event the row shows when a template finishes loading.
     */
    public final static class ViewHolderCell implements EventTemplate.ITemplateDelegate {
        LinearLayout backgroundLayer;
        ImageView img_lock;
        ImageView image;
        TextView title;
        TextView detail;
        TextView videoDuration;
        FrameLayout framePhoto;
        RoundCornerImageView photo;
        ImageView localSave;
        ProgressBar progressBar;

        //dirty data
        View v_data_babyId;
        /**
         * Neither view shows content; their tags hold the currently bound BabyInformation and
         * EventInformation.
         */
        View v_data_event_info;

        /**
         * Normal shows the photo frame only when a thumbnail was set. Local shows the frame with
         * the local-save button instead of the photo. Posting shows the spinner, and the photo
         * only if one exists. Other states keep the hidden views from the reset in createCellView.
         */
        void updateEventState(final BabyInformation babyInfo, final EventInformation information, boolean hasPhoto) {
            switch (information._state) {
                case Normal:
                    if (hasPhoto) {
                        framePhoto.setVisibility(View.VISIBLE);
                        photo.setVisibility(View.VISIBLE);
                    }
                    else {
                        framePhoto.setVisibility(View.GONE);
                        photo.setVisibility(View.GONE);
                    }
                    localSave.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case Local:
                    framePhoto.setVisibility(View.VISIBLE);
                    photo.setVisibility(View.GONE);
                    localSave.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // Tapping the local-save button shows a resend hint toast and asks BabyEvent
                    // to submit the event again for this baby.
                    localSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(BaseApplication.sharedApplication(), R.string.send_failture_local_save_resend_tips, Toast.LENGTH_SHORT).show();
                            BabyEvent.sInstance.checkAndSubmitEvent(babyInfo._babyid, information);
                        }
                    });
                    break;
                case Posting:
                    framePhoto.setVisibility(View.VISIBLE);
                    photo.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
                    localSave.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Clears the image to the placeholder and hides it, so a reused row does not show the old
         * picture while a new one loads.
         */
        public void onRecycle() {
            photo.setImageURL("", R.drawable.photos, R.drawable.photos_broken);
            photo.setVisibility(View.INVISIBLE);
        }

        /**
         * The template is JSON text. Only a non-empty icon value is loaded:
         * BabyUtility.formatPhotoUrl turns it into the address that the cached image loader
         * fetches into the type icon.
         */
        void displayTemplateIcon(String temp) {
            JSONObject temp_obj = Network.parseJSONObject(temp);
            if(temp_obj != null && temp_obj.has("icon"))
            {
                String icon_url = temp_obj.optString("icon");
                if(!TextUtils.isEmpty(icon_url)) {
                    ImageUtility.getPhotoCacheImageLoader(image.getContext())
                            .displayImage(BabyUtility.formatPhotoUrl(icon_url), image);
                }
            }
        }

        @Override
        public void onTemplateChanged(String name) {
            // The row may show a different event than when the query started. It only acts when
            // the event now tagged is user-defined and its template name matches the one that
            // changed, ignoring case.
            Object obj = v_data_event_info.getTag();
            if(obj == null || !(obj instanceof EventInformation))
                return;

            EventInformation info = (EventInformation)obj;
            if(info._type != ItofooProtocol.BabyEvent.USERDEFINE.getEvent() || !name.equalsIgnoreCase(info._event.optString("template")))
                return;

            // An empty template leaves the icon as createCellView set it.
            String temp = EventTemplate.sInstance.getTemplateByName(name);
            if(!TextUtils.isEmpty(temp))
                displayTemplateIcon(temp);
        }
    }

    /**
     * Uses a fixed pattern with 24-hour time and the default locale, so the output ignores the
     * device's 12/24-hour setting that the DateFormat helpers above follow. A new formatter is
     * created on every call, so no formatter state is shared between calls.
     */
    public static String formatMonthDayTime(Context context, GregorianCalendar time) {
        return (new SimpleDateFormat("MM/dd HH:mm")).format(time.getTime());
    }

    /**
     * Used for range ends that need their year shown next to month and day.
     */
    public static String formatYearMonthDay(Context context, GregorianCalendar time) {
        return (new SimpleDateFormat("yyyy/MM/dd")).format(time.getTime());
    }

    /**
     * Used for range ends without a time or a year.
     */
    public static String formatMonthDay(Context context, GregorianCalendar time) {
        return (new SimpleDateFormat("MM/dd")).format(time.getTime());
    }

}
