/*
 * Shows one baby's stay in a community. It builds colored HTML summaries from an experience JSON
 * passed in the fragment arguments, then fetches growth and attendance figures from the server to
 * fill the rest. newInstance stores the baby id and the experience JSON. onCreate reads them back
 * and looks up the baby. onViewCreated binds the views, writes the date and day-count text, wires
 * two clickable links and calls queryExperienceDetail, whose successful response reaches
 * updateData. Both getColorSpanned overloads turn per-argument colors into font tags and parse the
 * result as HTML.
 */
package com.velvivex.guardiancare.ui.regular

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.velvivex.guardiancare.R
import com.velvivex.guardiancare.regular.BabyData
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.common.BaseFragment
import com.velvivex.itofoolibrary.common.WebImageView
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.Applications
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.data.BabyInformation
import com.velvivex.itofoolibrary.event.AllPhotosFragment
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.BabyUtility
import com.velvivex.itofoolibrary.util.WebAppUtility
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import org.json.JSONException
import org.json.JSONObject

class ExperienceDetailFragment : ZFragment() {
    var babyId = 0
    lateinit var babyInfo: BabyInformation
    var isGraduate = false
    private lateinit var tv_baby_graduate: TextView
    private lateinit var divider_graduate: View
    private lateinit var tv_name: TextView
    private lateinit var iv_photo: WebImageView
    private lateinit var tv_community_time: TextView
    private lateinit var tv_join_community_info: TextView
    private lateinit var tv_height_weight: TextView
    private lateinit var divider_info: View
    private lateinit var tv_arrive_leave: TextView
    private lateinit var tv_info_more: TextView
    /**
     * Formats the start and end dates as year-month-day; no locale or time zone is given, so the
     * device defaults apply.
     */
    val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Stays an empty object if there are no arguments or the JSON fails to parse, so later
     * optString and optInt calls return their defaults ("" and 0).
     */
    var mExperience: JSONObject = JSONObject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            babyId = args.getInt(ARG_KEY_BABY_ID)
            // babyInfo is lateinit and is only assigned here, so it is set only when arguments
            // exist.
            babyInfo = BabyData.getInstance().getBabyById(babyId)
            val experienceData = args.getString(ARG_KEY_EXPERIENCE)
            try {
                mExperience = JSONObject(experienceData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_experience_detail, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setBackButton()
        val communityName = mExperience.optString("communityname")
        super.setCustomTitle(communityName)
        tv_baby_graduate = view.findViewById(R.id.tv_baby_graduate)
        divider_graduate = view.findViewById(R.id.divider_graduate)
        tv_name = view.findViewById(R.id.tv_name)
        iv_photo = view.findViewById(R.id.image)
        tv_community_time = view.findViewById(R.id.tv_community_time)
        tv_join_community_info = view.findViewById(R.id.tv_join_community_info)
        tv_height_weight = view.findViewById(R.id.tv_height_weight)
        divider_info = view.findViewById(R.id.divider_info)
        tv_arrive_leave = view.findViewById(R.id.tv_arrive_leave)
        tv_info_more = view.findViewById(R.id.tv_info_more)
        val startTime = BabyEvent.parseDateTimeValue(mExperience?.optJSONObject("starttime"))
        var endTime = BabyEvent.parseDateTimeValue(mExperience?.optJSONObject("endtime"))
        // A stay counts as finished exactly when an end time parses; otherwise the end is taken as
        // now, for the day count below.
        isGraduate = (endTime != null)
        if (endTime == null) {
            endTime = GregorianCalendar()
        }
        if (isGraduate) {
            tv_baby_graduate.visibility = View.VISIBLE
            divider_graduate.visibility = View.VISIBLE
            tv_baby_graduate.text = getColorSpanned(arrayOf("#33BED1"), R.string.experience_baby_graduate_text, babyInfo._name)
            // The finished-stay text takes six arguments: name, start date, age at start,
            // community, end date and age at end; only the two dates are highlighted.
            tv_join_community_info.text = getColorSpanned(
                arrayOf(null, "#33BED1", null, null, "#33BED1", null),
                R.string.experience_community_info_graduate,
                babyInfo._name,
                sdf.format(startTime.time),
                babyInfo.getAgeByTimeNoBracket(getResources(), startTime),
                communityName,
                sdf.format(endTime.time),
                babyInfo.getAgeByTimeNoBracket(getResources(), endTime)
            )

        } else {
            // A positive department id selects the text variant with a fifth argument, the
            // department name, which falls back to "" when null.
            if (babyInfo._departmentId > 0) {
                tv_baby_graduate.visibility = View.GONE
                divider_graduate.visibility = View.GONE
                tv_join_community_info.text = getColorSpanned(
                    arrayOf(null, "#33BED1", null, null, null),
                    R.string.experience_community_department_info,
                    babyInfo._name,
                    sdf.format(startTime.time),
                    babyInfo.getAgeByTimeNoBracket(resources, startTime),
                    communityName,
                    babyInfo._departmentName?:"")
            } else {
                tv_baby_graduate.visibility = View.GONE
                divider_graduate.visibility = View.GONE
                tv_join_community_info.text = getColorSpanned(
                    arrayOf(null, "#33BED1", null, null),
                    R.string.experience_community_info,
                    babyInfo._name,
                    sdf.format(startTime.time),
                    babyInfo.getAgeByTimeNoBracket(resources, startTime),
                    communityName)
            }
        }
        tv_name.text = babyInfo._name
        BabyUtility.displayBabyImageView(babyInfo, iv_photo)
        // Each timestamp is cut to whole days since the epoch (UTC), and the difference is counted
        // inclusively. For example, start on day 19000 and end on day 19002 gives 19002 - 19000 +
        // 1 = 3.
        val intervalDay = (endTime.getTimeInMillis()/(24*60*60*1000)-startTime.getTimeInMillis()/(24*60*60*1000)+1)
        tv_community_time.text = getColorSpanned(arrayOf("#33BED1"), R.string.experience_community_day_count, intervalDay)

        // The resource text marks the photo link with ( ) and the statistics link with [ ]. Each
        // index is taken after the earlier markers are stripped, so it points into the final text.
        // For example, "See (photos) and [stats]" gives photos 4..10 and stats 15..20 in "See
        // photos and stats". This needs each marker once, with the parenthesised part first.
        val info_more_text = getString(R.string.experience_community_more)
        val start_photo = info_more_text.indexOf("(", 0, false)
        val info_photo_text = info_more_text.replace("(", "", false)
        val end_photo = info_photo_text.indexOf(")", 0, false)
        val info_json_text = info_photo_text.replace(")", "", false)
        val start_json = info_json_text.indexOf("[", 0, false)
        val info_links_text = info_json_text.replace("[", "", false)
        val end_json = info_links_text.indexOf("]", 0, false)
        val linkClicker = SpannableString(info_links_text.replace("]", "", false))
        // Opens the all-photos list for this baby, filtered to the photo event.
        val clickPhotosSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                // 点击事件处理
                pushZFragment(
                    AllPhotosFragment.newInstance(
                        AllPhotosFragment.createArguments(
                            ItofooProtocol.BabyEvent.PHOTO.getEvent(), babyId, null, null, 0, true
                        ),
                        this@ExperienceDetailFragment
                    )
                )
            }
        }

        val clickJsonSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                // Looks up the baby's statistics web app and launches it with a route built from
                // the baby id, the name and the community id.
                val babyApp: JSONObject? = Applications.getAppJSONObject(babyInfo._applications, "webappeventstatistics")
                var params: JSONObject? = JSONObject()
                try {
                    // 获取 mCommunityId 的值
                    val communityId = mExperience.optString("communityid");
                    // 构建 JSON 对象
                    params?.put("evolutionurl", "webapp/webappeventstatistics/index.html#/tab/list/eventsta/" + babyInfo._babyid + "/" + babyInfo._name + "/" + communityId)
                } catch (e: JSONException) {
                    e.printStackTrace();
                }
                WebAppUtility.startHybridAppByAppJSON(activity, babyApp, params)
            }
        }
        // Span ends are exclusive, which matches the index of the closing marker before it was
        // removed.
        linkClicker.setSpan(clickPhotosSpan, start_photo, end_photo, Spanned.SPAN_COMPOSING)
        linkClicker.setSpan(clickJsonSpan, start_json, end_json, Spanned.SPAN_COMPOSING)
        tv_info_more.text = linkClicker
        // Without LinkMovementMethod, the TextView does not forward taps to the ClickableSpans.
        tv_info_more.movementMethod = LinkMovementMethod.getInstance()
        queryExperienceDetail()
    }

    /**
     * Wraps argument i in a font tag when colors[i] is not null, and otherwise uses its toString,
     * so a null argument becomes "null". colors needs at least as many entries as args. For
     * example, colors ["#33BED1"] with args [5] yields <font color='#33BED1'>5</font>, which is
     * inserted into the resource and then parsed as legacy HTML.
     */
    fun getColorSpanned(colors: Array<out String?>, resId: Int, vararg args: Any?): Spanned {
        val numColors = args.size
        val stringColors = arrayOfNulls<Any>(numColors)
        for (i in 0 until numColors) {
            stringColors[i] = ""
        }
        for (i in 0 until numColors) {
            if (colors[i] != null) {
                stringColors[i] = "<font color='" + colors[i] + "'>" + args[i] + "</font>"
            } else {
                stringColors[i] = args[i].toString()
            }
        }
        val temp = getString(resId, *stringColors.copyOf(numColors))
        return HtmlCompat.fromHtml(temp, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Same as the overload above, but it formats a literal text with String.format instead of a
     * string resource.
     */
    fun getColorSpanned(colors: Array<out String?>, text: String, vararg args: Any?): Spanned {
        val numColors = args.size
        val stringColors = arrayOfNulls<Any>(numColors)
        for (i in 0 until numColors) {
            stringColors[i] = ""
        }
        for (i in 0 until numColors) {
            if (colors[i] != null) {
                stringColors[i] = "<font color='" + colors[i] + "'>" + args[i] + "</font>"
            } else {
                stringColors[i] = args[i].toString()
            }
        }
        val temp = String.format(text, *stringColors.copyOf(numColors))
        return HtmlCompat.fromHtml(temp, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Fills the growth and attendance lines from the detail response.
     */
    fun updateData(jsonObject: JSONObject) {
        val growth = jsonObject.optJSONObject("growths")
        val start = growth?.optJSONObject("start")
        val end = growth?.optJSONObject("end")
        // Growth is shown only when both the start and end records exist.
        if (start != null && end != null) {
            tv_height_weight.visibility = View.VISIBLE
            divider_info.visibility = View.VISIBLE
            // A missing tall or weight value reads as 0.0 and shows as "0.0 cm" or "0.0 kg".
            val startTall = start.optDouble("tall", 0.0)
            val startWeight = start.optDouble("weight", 0.0)
            val endTall = end.optDouble("tall", 0.0)
            val endWeight =end.optDouble("weight", 0.0)
            // Order is start height, end height, start weight, end weight; each is formatted to
            // one decimal with the default locale.
            tv_height_weight.text = getColorSpanned(
                arrayOf("#FFFF00","#FFFF00","#FFFF00","#FFFF00"),
                R.string.experience_community_height_weight,
                String.format("%.1f cm", startTall),
                String.format("%.1f cm", endTall),
                String.format("%.1f kg", startWeight),
                String.format("%.1f kg", endWeight)
            )
        } else {
            tv_height_weight.visibility = View.GONE
            divider_info.visibility = View.GONE
        }


        val arrivalMom=jsonObject.optInt("arrival_mom",0)
        val leaveMom=jsonObject.optInt("leave_mom",0)
        val arrivalDad=jsonObject.optInt("arrival_dad",0)
        val leaveDad=jsonObject.optInt("leave_dad",0)
        val photo=jsonObject.optInt("photo",0)
        val video=jsonObject.optInt("video",0)
        // With any arrival or leave count, the attendance text and the photo/video text are joined
        // into one format with seven arguments.
        if ((arrivalMom+leaveMom+arrivalDad+leaveDad)>0){
            var photo_video = getString(R.string.experience_community_photo_video)
            // The photo/video text's placeholders 1 and 2 are renumbered to 6 and 7, so they pick
            // up photo and video from the joined argument list.
            photo_video=photo_video.replace("%1","%6",false)
            photo_video=photo_video.replace("%2","%7",false)
            tv_arrive_leave.text = getColorSpanned(
                arrayOf(null, "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00", "#FFFF00"),
                getString(R.string.experience_community_arrive_leave)+photo_video,
                babyInfo._name,arrivalMom,leaveMom,arrivalDad,leaveDad,photo,video)
        }else{
            // With no attendance counts, only the photo/video text is shown, with its own
            // placeholders 1 and 2.
            tv_arrive_leave.text = getColorSpanned(
                arrayOf("#FFFF00", "#FFFF00"),
                getString(R.string.experience_community_photo_video),
                photo,video)
        }



    }

    fun queryExperienceDetail() {
        val experienceId = mExperience.optInt("id")
        // Shows a progress dialog under a tag; the callback hides it with the same tag.
        ZDialogFragment.ZProgressDialogFragment.showProgress(fragmentManager, "query_experience_detail_progress", false)
        // Fills the baby and experience ids into the path template; a missing experience id
        // becomes 0.
        var url = Network.getInstance().domainSSLService + "/v1" + "/baby/{babyid}/experiencedetail/{experienceid}/"
        url = url.replace("{babyid}", "$babyId", false)
        url = url.replace("{experienceid}", "$experienceId", false)
        // The callback is handed to runOnResume before the progress dialog is hidden and the views
        // are updated.
        Network.getInstance().jsonMethodGet(url, null) { _, result, errorcode ->
            runOnResume(
                BaseFragment.DoItOnResume {
                    ZDialogFragment.ZProgressDialogFragment.hideProgress(fragmentManager, "query_experience_detail_progress")
                    // Only a zero error code updates the views; any other code just hides the
                    // progress dialog.
                    if (errorcode==0) {
                        val body = Network.parseJSONObject(result)
                        updateData(body!!)
                    }
                })
        }
    }
    companion object {
        private const val ARG_KEY_BABY_ID = "baby_id"
        private const val ARG_KEY_EXPERIENCE="experience"

        @JvmStatic
        fun newInstance(babyId: Int, experience: JSONObject): ExperienceDetailFragment {
            val args = Bundle()
            args.putInt(ARG_KEY_BABY_ID, babyId)
            args.putString(ARG_KEY_EXPERIENCE, experience.toString())
            val fragment = ExperienceDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
