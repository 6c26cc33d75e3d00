/*
 * Shows the join-community screen for a baby event, a description built from a localized template
 * around the community name, with the text in parentheses coloured and the text in square brackets
 * made a link to a teaching video. A guide button opens the parents' user guide, and the settings
 * button opens a menu leading to push or sharing settings for mBabyId. Both links pick their CN
 * url when Network's country equals DOMAIN_REGION_CN, ignoring case.
 */
package com.velvivex.guardiancare.ui.regular

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvivex.guardiancare.R
import com.velvivex.guardiancare.setting.NotificationSetting
import com.velvivex.guardiancare.setting.SharedSettingFragment
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.event.EventBaseFragment
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.WebAppUtility

class JoinCommunityFragment : EventBaseFragment() {
	lateinit var btn_guide: Button
	lateinit var tv_desc: TextView

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.layout_join_community, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		super.setImageButton(R.layout.btn_setting) { joinSettingMenuDialog() }
		tv_desc = view.findViewById(R.id.tv_desc)
		btn_guide = view.findViewById(R.id.btn_guide)

		val _event = mEventInfo?._event
		val communityName = _event?.optString("communityname")
		val description = String.format(getString(R.string.join_community_info_desc), communityName)
		// Each index is taken after the earlier markers are removed, so it matches the final text,
		// assuming "(…)" comes before "[…]". For "Join (Sun) [video]": s=5, e=8, ts=9, te=14,
		// giving "Join Sun video" with "Sun" coloured and "video" clickable.
		val s = description.indexOf("(")
		var replaceStr = description.replace("(", "")
		val e = replaceStr.indexOf(")")
		replaceStr = replaceStr.replace(")", "")
		val ts = replaceStr.indexOf("[")
		replaceStr = replaceStr.replace("[", "")
		val te = replaceStr.indexOf("]")
		replaceStr = replaceStr.replace("]", "")
		val discription = SpannableString(replaceStr)
		discription.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.actionbar_bg)),
				s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		discription.setSpan(object : ClickableSpan() {
			override fun onClick(widget: View) {
				val url = if (Network.DOMAIN_REGION_CN.equals(Network.getInstance().country, true)) {
					getString(R.string.url_teaching_video_cn)
				} else {
					getString(R.string.url_teaching_video)
				}
				WebAppUtility.startBrowser(activity, url)
			}
		}, ts, te, Spannable.SPAN_COMPOSING)
		tv_desc.text = discription
		// Without LinkMovementMethod the ClickableSpan receives no taps.
		tv_desc.movementMethod = LinkMovementMethod.getInstance()

		btn_guide.setOnClickListener {
			val url = if (Network.DOMAIN_REGION_CN.equals(Network.getInstance().country, true)) {
				getString(R.string.url_user_guide_parents_cn)
			} else {
				getString(R.string.url_user_guide_parents)
			}
			WebAppUtility.startApp(activity, url)
		}
	}

	private fun joinSettingMenuDialog() {
		val itemsArrIds = intArrayOf(R.string.push_setting, R.string.share_setting)
		val dialog = ZDialogFragment.MenuDialogFragment.newInstance(0, itemsArrIds) { dialog, which ->
			dialog.dismiss()
			// which is a position in itemsArrIds, so each choice is matched by its string id
			// rather than by a hard-coded index.
			when (itemsArrIds[which]) {
				R.string.push_setting -> {
					pushZFragment(NotificationSetting.newInstance(mBabyId))
				}
				R.string.share_setting -> {
					pushZFragment(SharedSettingFragment.newInstance(mBabyId))
				}
			}
		}
		dialog.show(requireFragmentManager(), "join_setting_dialog")
	}
}
