/*
 * Shows the current user's account details: the name, the registration date and the number of days
 * since registration, with that number highlighted. The user info is looked up by the network
 * singleton's user id. If the registration time cannot be parsed, the date field keeps its layout
 * text and the day count shows 0. The top-right button calls jumpAccountSecurity, which does
 * nothing here and is open for subclasses to override.
 */
package com.velvivex.itofoolibrary.ui.setting

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.data.UserInfoList
import com.velvivex.itofoolibrary.network.Network

import java.text.SimpleDateFormat
import java.util.GregorianCalendar

open class AccountFragment : ZFragment() {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    lateinit var tv_account: TextView

    // 注册时间
    lateinit var tv_register_time: TextView

    // 疯狗天数
    lateinit var tv_itofoo_day: TextView

    // 认证账号
    lateinit var tv_verify_account: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.layout_setting_account, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        super.setBackButton()
        super.setCustomTitle(R.string.setting_account)

        super.setImageButton(R.layout.btn_info, View.OnClickListener {
            jumpAccountSecurity()
        })

        tv_register_time = view.findViewById<TextView>(R.id.tv_register_time)

        tv_account = view.findViewById<TextView>(R.id.tv_account)

        tv_itofoo_day = view.findViewById<TextView>(R.id.tv_itofoo_day)
        tv_verify_account = view.findViewById<TextView>(R.id.tv_verify_account)

        val userinfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().userId)
        var date = BabyEvent.parseDateTimeValue(userinfo.register_time)
        var dayOfItofoo = 0
        // Both timestamps are turned into whole days since the epoch before subtracting, and 1 is
        // added so that registering today counts as day 1; registering yesterday gives 2.
        if (date != null) {
            tv_register_time.text = dateFormat.format(date.time)

            //计算出入疯狗天数
            dayOfItofoo =
                (((GregorianCalendar().timeInMillis / (86400 * 1000) - (date.timeInMillis / (86400 * 1000))) + 1).toInt())
        }
        tv_account.text = Network.getInstance().userName
        var dayString = getString(R.string.setting_account_day_in_itofoo)
        var spannableString =
            SpannableString(String.format(dayString, dayOfItofoo))
        val colorSpan = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.actionbar_bg))
        // The highlight range comes from where %d sits in the unformatted template, which matches
        // the formatted text only while nothing before %d changes length. For example, the
        // template "Day %d" with 12 gives start 4 and end 6.
        var start = dayString.indexOf("%d")
        var end = start + dayOfItofoo.toString().length
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tv_itofoo_day.text = spannableString
    }

    open fun jumpAccountSecurity() {

    }
}
