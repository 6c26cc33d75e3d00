/*
 * Shows the account-cancellation screen. The text depends on the region and on the role passed in
 * through the arguments, with parts underlined, coloured red or made tappable to open a mail app.
 * A button asks for confirmation and then posts a cancellation request. newInstance must be used
 * so that onCreate can read the role before onViewCreated decides which tips to show and whether
 * the button appears. After confirmation, cancelAccount shows a blocking progress dialog and sends
 * the stored username and password; when the reply arrives it hides the progress and either logs
 * out or shows a toast chosen by the result code.
 */
package com.velvivex.itofoolibrary.ui.setting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.network.Network

import org.json.JSONException
import org.json.JSONObject

class AccountCancelFragment : ZFragment() {
    lateinit var scrollView: ScrollView

    lateinit var tv_cancel_info: TextView

    lateinit var tv_red_cancel_tips: TextView
    lateinit var tv_cancel_tips: TextView

    lateinit var btn_account_cancel: Button

    //缺省写死-如果换域名，以下地址需要改
    val email = "support@app.example"

    /**
     * One tappable span serves the email text in both the detail text and, for role 4, the bottom
     * tip, so both open the same mailto intent. A device with no mail app throws
     * ActivityNotFoundException, which is caught and only printed.
     */
    private val clickSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            try {
                val intent =
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        //"ds" the object of TextPaint class
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Colours the link with send_arrow_color and turns off the default link underline;
            // requireContext means this must only draw while the fragment is attached.
            ds.color = ContextCompat.getColor(requireContext(), R.color.send_arrow_color)
            ds.isUnderlineText = false
        }
    }

    companion object {
        const val ARG_KEY_ROLE_IDENTITY = "role_identity"
        /**
         * The role goes into the arguments bundle so it survives re-creation of the fragment;
         * onCreate reads it back.
         */
        fun newInstance(roleIdentity: Int): AccountCancelFragment {
            val fragment = AccountCancelFragment()
            val args = Bundle()
            args.putInt(ARG_KEY_ROLE_IDENTITY, roleIdentity)
            fragment.arguments = args
            return fragment
        }
    }

    var roleIdentity = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the role stays 0, which takes the default branch in onViewCreated: the
        // button is visible and the red tip is hidden.
        arguments?.let {
            roleIdentity = it.getInt(ARG_KEY_ROLE_IDENTITY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.layout_account_cancel, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        super.setBackButton()
        super.setCustomTitle(R.string.setting_account_cancel)

        scrollView = view.findViewById(R.id.scrollView);

        tv_cancel_info = view.findViewById(R.id.tv_cancel_info)
        var regionInfo: String
        var warningInfo: String
        // The country is compared with the CN region constant, ignoring case; a match picks the CN
        // detail and underline strings, and any other value, including a different case-free
        // mismatch, picks the general ones.
        if (Network.DOMAIN_REGION_CN.equals(Network.getInstance().country, true)) {
            regionInfo = getString(R.string.setting_account_cancel_detail_cn)
            warningInfo = getString(R.string.setting_account_cancel_warning_underline_cn)
        } else {
            regionInfo = getString(R.string.setting_account_cancel_detail)
            warningInfo = getString(R.string.setting_account_cancel_warning_underline)
        }
        // Each decoration below searches regionInfo for its target text and adds its span only
        // when the text is found, so an empty target or a missing substring leaves that part
        // plain. Only the first occurrence gets the span; if the red tip appears twice, only one
        // run turns red.
        var spannableString = SpannableString(regionInfo)
        if (warningInfo.isNotEmpty()) {
            var startIndex = regionInfo.indexOf(warningInfo)
            var length = warningInfo.length
            if (startIndex != -1) {
                var underlineSpan = UnderlineSpan()
                spannableString.setSpan(
                    underlineSpan,
                    startIndex,
                    startIndex + length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        // warningInfo is reused for the red-tip string; the underline span is already set, so
        // overwriting the variable does not change it.
        warningInfo = getString(R.string.setting_account_cancel_warning_tip)
        if (warningInfo.isNotEmpty()) {
            var startIndex = regionInfo.indexOf(warningInfo)
            var length = warningInfo.length
            if (startIndex != -1) {
                var colorSpan = ForegroundColorSpan(Color.RED)
                spannableString.setSpan(
                    colorSpan,
                    startIndex,
                    startIndex + length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        if (email.isNotEmpty()) {
            var startIndex = regionInfo.indexOf(email)
            var length = email.length
            if (startIndex != -1) {
                spannableString.setSpan(
                    clickSpan,
                    startIndex,
                    startIndex + length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        tv_cancel_info.text = spannableString
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; the fully
        // transparent highlight colour hides the background that would otherwise flash on a tap.
        tv_cancel_info.movementMethod = LinkMovementMethod.getInstance()
        tv_cancel_info.highlightColor = Color.parseColor("#00000000")

        tv_red_cancel_tips = view.findViewById(R.id.tv_red_cancel_tips);
        tv_cancel_tips = view.findViewById(R.id.tv_cancel_tips);
        btn_account_cancel = view.findViewById(R.id.btn_account_cancel)
        // Roles 3 and 4 see the red tip and no cancel button, so they cannot reach cancelAccount
        // from this screen; every other role gets the button and the general bottom tip.
        if (roleIdentity == 3 || roleIdentity == 4) {
            tv_red_cancel_tips.visibility = TextView.VISIBLE
            btn_account_cancel.visibility = Button.GONE
            if (roleIdentity == 3) {
                tv_red_cancel_tips.setText(R.string.setting_account_cancel_unit_bottom_redtip)
                tv_cancel_tips.setText(R.string.setting_account_cancel_unit_bottom_tip)
            } else {//非单位用户 管理员的子账号
                tv_red_cancel_tips.setText(R.string.setting_account_cancel_manager_bottom_redtip)
                // The role 4 bottom tip is built as a separate spannable with the same email span,
                // so its email is tappable too; regionInfo and spannableString are reused because
                // the detail text has already been assigned.
                regionInfo = getString(R.string.setting_account_cancel_manager_bottom_tip)
                spannableString =
                    SpannableString(regionInfo)
                if (regionInfo.indexOf(email) != -1) {
                    spannableString.setSpan(
                        clickSpan,
                        regionInfo.indexOf(email),
                        regionInfo.indexOf(email) + email.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                tv_cancel_tips.text = spannableString
                tv_cancel_tips.movementMethod = LinkMovementMethod.getInstance()
                tv_cancel_tips.highlightColor = Color.parseColor("#00000000")
            }
        } else {
            tv_red_cancel_tips.visibility = TextView.GONE
            btn_account_cancel.visibility = Button.VISIBLE
            tv_cancel_tips.setText(R.string.setting_account_cancel_bottom_tip)
        }
        // Nothing is sent until the user confirms; the negative button only closes the dialog.
        btn_account_cancel.setOnClickListener {
            ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name,
                R.string.setting_account_cancel_alert,
                object : ZDialogFragment.OnDialogButtonClickListener {
                    override fun doPositiveClick() {
                        cancelAccount()
                    }

                    override fun doNegativeClick() {

                    }
                }).show(requireFragmentManager(), "alert_account_cancel")
        }
    }

    /**
     * Sends the cancellation request; the progress dialog is shown first under a fixed tag so that
     * the callback can hide exactly that dialog.
     */
    private fun cancelAccount() {
        //弹出顶层的进度条
        ZDialogFragment.ZProgressDialogFragment.showProgress(
            fragmentManager,
            "progress_cancel_account",
            false
        )
        val postParam = JSONObject()
        try {
            postParam.put("username", Network.getInstance().userName)
            postParam.put("password", Network.getInstance().password)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        Network.getInstance().postDataTask(
            ItofooProtocol.RequestCommand.BANNED.command,
            "auth/banned",
            postParam
        ) { requestId, message, result, code ->
            runOnResume {
                // The reply is handled through runOnResume before the code touches the fragment
                // manager or the context, and the progress dialog is hidden whatever the code is.
                ZDialogFragment.ZProgressDialogFragment.hideProgress(
                    fragmentManager,
                    "progress_cancel_account"
                )
                // Code 0 logs out; 1115 and 1116 reuse the manager and unit red-tip strings as
                // toasts; any other code shows the general failure toast. The requestId, message
                // and result arguments are not used.
                when (code) {
                    0 -> {
                        Network.getInstance().logout()
                    }
                    1115 -> {
                        Toast.makeText(
                            requireContext(),
                            R.string.setting_account_cancel_manager_bottom_redtip,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    1116 -> {
                        Toast.makeText(
                            requireContext(),
                            R.string.setting_account_cancel_unit_bottom_redtip,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        Toast.makeText(
                            requireContext(),
                            R.string.operation_failure,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

}
