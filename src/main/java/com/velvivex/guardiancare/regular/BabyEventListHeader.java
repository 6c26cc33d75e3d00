/*
 * Builds and rebinds the header row that shows one day in the event list, using a view holder.
 * createHeaderView inflates the layout only when no recycled view is given, caches its child views
 * in a ViewHolderHeader kept as the root's tag, and installs click listeners once. Each call, new
 * or recycled, then rebinds the date title, the daily-read text, the visibility of the icons and
 * each child's tag from the given ISummaryHeader. The listeners read that tag at click time, so
 * they always act on the day bound last. formatDailyReadString builds the daily-read text from the
 * event's JSON.
 */
package com.velvivex.guardiancare.regular;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class BabyEventListHeader {

    public static View createHeaderView(View convertView,
                                        Activity activity, final ISummaryHeader summary) {

        ViewHolderHeader holder;
        // Listeners are attached only here, on a newly inflated view; they stay valid after reuse
        // because they capture no summary themselves.
        if (convertView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();

            convertView = inflater.inflate(R.layout.babyeventlist_item_header,
                    null);
            holder = new ViewHolderHeader();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.detail = (TextView) convertView.findViewById(R.id.detail);
            // Each listener looks up the ISummaryHeader that the last bind stored in the clicked
            // view's tag.
            holder.detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null tag, for example on the summary icon after onRecycle, turns the click
                    // into a no-op.
                    ISummaryHeader value = (ISummaryHeader)view.getTag();
                    if (value != null) {
                        // The day and its daily-read event are read again at click time, not at
                        // bind time.
                        value.onClickDailyReadEvent(value.getSummaryCalendar(), value.getDailyReadEvent());
                    }
                }
            });
            holder.evaluation = (ImageView)convertView.findViewById(R.id.evaluation);
            holder.evaluation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ISummaryHeader value = (ISummaryHeader)view.getTag();
                    if (value != null) {
                        value.onClickDailyReadEvent(value.getSummaryCalendar(), value.getDailyReadEvent());
                    }
                }
            });
            holder.alert = (ImageView) convertView
                    .findViewById(R.id.alert);
            holder.alert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ISummaryHeader value = (ISummaryHeader)view.getTag();
                    if (value != null) {
                        value.onClickAlert(value.getSummaryCalendar());
                    }
                }
            });
            holder.summary = (ImageView) convertView
                    .findViewById(R.id.summary);
            holder.summary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ISummaryHeader value = (ISummaryHeader)view.getTag();

                    if (value != null) {
                        value.onClickSummary(value.getSummaryCalendar());
                    }
                }
            });
            holder.see = (ImageButton)convertView.findViewById(R.id.see);
            holder.see.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ISummaryHeader value = (ISummaryHeader)view.getTag();
                    if (value != null) {
                        value.onClickSee(value.getSummaryCalendar());
                    }
                }
            });
            // The holder rides on the root view, so a recycled view skips inflation and
            // findViewById.
            convertView.setTag(holder);

        } else {
            // Assumes convertView came from this method; the adapter's separate header view type
            // ensures this.
            holder = (ViewHolderHeader) convertView.getTag();
        }

        // The daily-read event is queried on each bind, so the text follows the current data.
        final EventInformation dailyReadInfo = summary.getDailyReadEvent();

        GregorianCalendar showItem = summary.getSummaryCalendar();

        // The title is the day in the default locale's FULL date style, with weekday, day, month
        // and year spelled out.
        holder.title.setText(DateFormat.getDateInstance(DateFormat.FULL).format(showItem.getTime()));
        // When there is no confirmer data the text is null, and setText(null) leaves the field
        // empty.
        holder.detail.setText(formatDailyReadString(activity,dailyReadInfo));
        // GONE rather than INVISIBLE, so hidden icons take up no room in the row.
        holder.evaluation.setVisibility( summary.hasEvaluation()?View.VISIBLE:View.GONE);
        holder.alert.setVisibility( summary.isAlertVisible()?View.VISIBLE:View.GONE);
        holder.see.setVisibility( summary.isSeeVisible()?View.VISIBLE:View.GONE);

        holder.summary.setVisibility( summary.isSummaryVisible()?View.VISIBLE:View.GONE);

        // the click listeners read the current header back from the view tags
        holder.detail.setTag(summary);
        holder.evaluation.setTag(summary);
        holder.alert.setTag(summary);
        holder.summary.setTag(summary);
        holder.see.setTag(summary);
        return convertView;
    }


    public static final class ViewHolderHeader {
        TextView title;
        TextView detail;
        ImageView evaluation;
        ImageView alert;
        ImageView summary;
        ImageButton see;

        /**
         * Drops only the summary icon's tag, so its click does nothing until the next bind sets
         * the tag again.
         */
        public void onRecycle() {
            summary.setTag(null);
        }
    }

    public static String formatDailyReadString(Context context, EventInformation event) {
        // Stays null unless the event, its _event JSON and the confirmer object are all present.
        String result = null;
        if (event != null && event._event != null) {
            // The confirmer object is read from the event JSON; its replyrelation string, which
            // defaults to null, is passed to getGuardianRelation.
            JSONObject jo = Network.parseJSONObjectValue(event._event, "confirmer");
            if (jo != null) {
                String relation = Network.parseStringValue(jo, "replyrelation", null);
                // The relation label is put into the localized format string
                // daily_check_readtoday_detail.
                result = String.format(context.getString(R.string.daily_check_readtoday_detail), BabyUtility.getGuardianRelation(context, relation));
            }
        }
        return result;
    }


    /**
     * The getters are called again on every bind; the click methods receive the day bound to the
     * header.
     */
    public interface ISummaryHeader {

        GregorianCalendar getSummaryCalendar();
        EventInformation getDailyReadEvent();
        boolean hasEvaluation();
        boolean isAlertVisible();
        boolean isSeeVisible();
        boolean isSummaryVisible();

        /**
         * display is the day that getSummaryCalendar returns at click time.
         */
        void onClickDailyReadEvent(GregorianCalendar display, EventInformation ei);
        void onClickAlert(GregorianCalendar gc);
        void onClickSummary(GregorianCalendar gc);
        void onClickSee(GregorianCalendar gc);
    }
}
