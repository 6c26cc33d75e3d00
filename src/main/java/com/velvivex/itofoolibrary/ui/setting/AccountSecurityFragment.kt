/*
 * Shows the account-security settings screen, turning the support email inside an info text into a
 * tappable mail link and guarding account cancellation behind a password check. When the view is
 * created, the fragment binds its views, builds the linked text and starts an asynchronous role
 * lookup that fills roleIdentity. Tapping the cancel row opens a text dialog, and a correct
 * password pushes AccountCancelFragment with that identity.
 */
package com.velvivex.itofoolibrary.ui.setting

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.ToastUtil

import org.json.JSONObject

/**
 * 账号安全
 */
open class AccountSecurityFragment : ZFragment() {

    lateinit var tv_delete_community: TextView
    lateinit var ll_delete_community: LinearLayout
    lateinit var line_delete_community: View

    lateinit var tv_info: TextView
    lateinit var ll_account_cancel: LinearLayout

    /**
     * Starts at 0 and is also set to 0 when the role response lacks userinfo; a failed request
     * leaves the value unchanged.
     */
    var roleIdentity = 0

    /**
     * Used both to find the link range in the info text and to build the mailto URI, so it must
     * match the text in the string resource exactly.
     */
    val email = "support@company.example"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_account_security, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setBackButton()
        setCustomTitle(R.string.setting_account_security)

        tv_delete_community = view.findViewById(R.id.tv_delete_community)
        ll_delete_community = view.findViewById(R.id.ll_delete_community)
        line_delete_community = view.findViewById(R.id.line_delete_community)

        tv_info = view.findViewById(R.id.tv_info)
        ll_account_cancel = view.findViewById(R.id.ll_account_cancel)

        //点击邮箱
        val str = getString(R.string.setting_account_security_info)
        val spannableString = SpannableString(str)

        // The span covers the first occurrence of the email in the info string; for example, if
        // the email starts at index 20 and is 23 characters long, the span runs from 20 to 43,
        // with the end excluded.
        spannableString.setSpan(
            clickSpan, str.indexOf(email),
            str.indexOf(email) + email.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        tv_info.text = spannableString
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the span draws
        // but clicks do nothing.
        tv_info.movementMethod = LinkMovementMethod.getInstance()
        tv_info.highlightColor = Color.parseColor("#00000000")

        //注销账号
        ll_account_cancel.setOnClickListener {
            showVerifyPasswordDialog()
        }

        queryRole()
    }

    private fun showVerifyPasswordDialog() {
        // A role of 0 triggers another lookup, but the request is asynchronous, so the dialog
        // opens at once and uses whatever value the field holds when the user confirms.
        if (roleIdentity == 0) {
            queryRole()
        }
        val dialog = ZDialogFragment.ZTextDialogFragment.newInstance(
            R.string.app_name,
            R.string.resetpwd_button,
            R.string.setting_account_verify_input_tip,
            object : ZDialogFragment.OnTextDialogButtonClickListener {
                override fun doPositiveClick(text: String) {
                    // Input that is blank or only whitespace shows a toast and returns without
                    // navigating.
                    if (TextUtils.isEmpty(text.trim())) {
                        ToastUtil.showCenter(R.string.setting_input_password)
                        return
                    }

                    // The trimmed input is compared with the password cached by Network, with no
                    // request to the server.
                    if (text.trim() == Network.getInstance().password) {
                        pushZFragment(AccountCancelFragment.newInstance(roleIdentity))
                    } else {
                        ToastUtil.showCenter(R.string.setting_account_errpassword)
                    }
                }

                override fun doNegativeClick() {

                }
            })

        // Once the dialog is shown, the tip is right-aligned and made into a link to password
        // reset, and the input field is masked; the safe calls skip any view whose id is not
        // found.
        dialog.setShowListener { di ->
            val text_tip = (di as Dialog).findViewById<TextView>(R.id.text_tip)
            text_tip?.gravity = Gravity.RIGHT

            val string = getString(R.string.resetpwd_button)
            val spannableString = SpannableString(string)

            // The span covers the whole label, from 0 to its length, so a tap anywhere on the tip
            // text triggers it.
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    di.dismiss()
                    //跳转修改密码
                    jumpResetPassword()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(requireContext(), R.color.send_arrow_color)
                    ds.isUnderlineText = false
                }
            }, 0, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            text_tip?.text = spannableString
            text_tip?.movementMethod = LinkMovementMethod.getInstance()
            text_tip?.highlightColor = Color.parseColor("#00000000")

            val text_edit = (di).findViewById<TextView>(R.id.text_edit)
            text_edit?.transformationMethod = PasswordTransformationMethod.getInstance()
        }

        dialog.show(requireFragmentManager(), "dialog_verify_password")
    }

    private fun queryRole() {
        val url = "${Network.getInstance().domainSSLService}/auth/role"
        // The callback only updates roleIdentity when errorCode is 0.
        Network.getInstance().httpMethodGet(url, null) { _, httpResult, errorCode ->
            if (errorCode == 0) {
                val resData: JSONObject? = httpResult?.optJSONObject("userinfo")
                roleIdentity = resData?.optInt("identity") ?: 0
            }
        }
    }

    //点击邮箱
    private val clickSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            try {
                // ACTION_SENDTO with a mailto URI targets email apps; if no app can handle it, the
                // exception is caught and only logged.
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                startActivity(i)
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // The color comes from the send_arrow_color resource, and the underline is removed;
            // requireContext needs the fragment to be attached when the span is drawn.
            ds.color = ContextCompat.getColor(requireContext(), R.color.send_arrow_color) //设置颜色
            ds.isUnderlineText = false
        }
    }

    //跳转修改密码
    open fun jumpResetPassword() {
    }
}
