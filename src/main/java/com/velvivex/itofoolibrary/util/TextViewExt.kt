/*
 * Helpers that put clickable spans and trimmed text into a TextView. setClickableSpan removes
 * pairs of marker strings from the text and attaches a ClickableSpan over each enclosed part.
 * setTermsPolicyString builds two such spans, for "[...]" and "(...)", which open a terms or
 * privacy page. setTermsPolicy loads its text from a string resource. setSuffixEllipsize measures
 * with the view's Paint to keep a suffix visible.
 */
package com.velvivex.itofoolibrary.util

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.WebViewActivity
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.network.Network.DOMAIN_REGION_CN

/**
 * 設定TextView的ClickableSpan，配合[tripleArray]參數切分[res]字串好處理。
 *
 * @param res:      整體的字串
 * @param offset:   起始位置，配合[res]好回推index
 * @param tripleArray:  ClickableSpan設定的分割字串。
 */
fun TextView.setClickableSpan(
    res: String, offset: Int,
    tripleArray: Array<Triple<String, String, ClickableSpan>>
) {
    // Only the text after offset is searched; the part before it is kept as is.
    val reString = res.substring(offset)
    var restString = reString
    val pairs: Array<Pair<Int, Int>> = Array(tripleArray.size) { Pair(0, 0) }

    // 重複切割字串求出index.
    for (i in tripleArray.indices) {
        // Example: res "Read [Terms] and (Policy)", offset 0. Step 0: "[" is at 5, and after
        // removing it "]" is at 10, giving span 5-10 = "Terms". Step 1, in "Read Terms and
        // (Policy)": "(" is at 15 and ")" at 21. Indices are taken in the already stripped text,
        // so they match the final string, provided the markers appear in the text in array order.
        val firstIndex = restString.indexOf(tripleArray[i].first)
        var firstReplace = restString.replaceFirst(tripleArray[i].first, "")
        val lastIndex = firstReplace.indexOf(tripleArray[i].second)
        restString = firstReplace.replaceFirst(tripleArray[i].second, "")

        // Offset is added back because the indices are relative to the substring.
        pairs[i] = Pair(firstIndex + offset, lastIndex + offset)
    }

    // 最終的字串。
    val showText = res.substring(0, offset) + restString

    val spannableString = SpannableString(showText)
    for (j in pairs.indices) {
        // 設定ClickableSpan.
        spannableString.setSpan(tripleArray[j].third, pairs[j].first,
                pairs[j].second, Spanned.SPAN_COMPOSING)
    }

    this.let {
        // 設定給TextView
        it.text = spannableString
        // Without LinkMovementMethod, ClickableSpan.onClick never receives touches.
        it.movementMethod = LinkMovementMethod.getInstance() //开始响应点击事件
    }
}

/**
 * 設定[使用條款 | 隱私政策]
 *
 * @param stringId:  預設為[read_agree_use_terms_privacy_policy]
 */
@JvmOverloads
fun TextView.setTermsPolicy(
    stringId: Int =
        R.string.read_agree_use_terms_privacy_policy
) {
    // Offset 0 means the whole resource string is searched for markers.
    setTermsPolicyString(this.resources.getString(stringId), 0)
}

/**
 * 設定[使用條款 | 隱私政策]
 *
 * @param showText:  顯示的字串。
 * @param offset:  起始位置。
 */
fun TextView.setTermsPolicyString(
    showText: String,
    offset: Int
) {
    // Connectivity and region are checked at click time, not when the span is created.
    val termsSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val context = this@setTermsPolicyString.context
            val resources = this@setTermsPolicyString.resources
            if (Network.isNetworkConnected()) {
                // The country is compared with DOMAIN_REGION_CN ignoring case; any other value
                // selects the non-CN resource.
                val id = if (DOMAIN_REGION_CN.equals(
                        Network.getInstance().country,
                        true
                    )
                )
                    R.string.url_use_terms_cn
                else R.string.url_use_terms

                WebAppUtility.startApp(
                    context,
                    resources.getString(id)
                )
            } else {
                // Offline, a bundled asset page is opened in WebViewActivity, with title, url and
                // app_type passed in the Bundle.
                val bundle = Bundle()
                if (DOMAIN_REGION_CN.equals(
                        Network.getInstance().country,
                        true
                    )
                ) {
                    bundle.putString("title", "使用条款")
                    bundle.putString("url", "file:///android_asset/useterms/useterms_cn.html")
                } else {
                    bundle.putString("title", "使用條款")
                    bundle.putString("url", "file:///android_asset/useterms/useterms_tw.html")
                }
                bundle.putString("app_type", "app")
                WebViewActivity.startWebViewActivity(context, bundle)
            }
        }
    }
    // Same flow as termsSpan, but with the privacy-policy URLs and asset pages.
    val privacySpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val context = this@setTermsPolicyString.context
            val resources = this@setTermsPolicyString.resources
            if (Network.isNetworkConnected()) {
                val id = if (DOMAIN_REGION_CN.equals(
                        Network.getInstance().country,
                        true
                    )
                )
                    R.string.url_privacy_policy_cn
                else R.string.url_privacy_policy

                WebAppUtility.startApp(
                    context,
                    resources.getString(id)
                )
            } else {
                val bundle = Bundle()
                if (DOMAIN_REGION_CN.equals(
                        Network.getInstance().country,
                        true
                    )
                ) {
                    bundle.putString("title", "隐私权政策")
                    bundle.putString("url", "file:///android_asset/useterms/privacy_cn.html")
                } else {
                    bundle.putString("title", "隱私權政策")
                    bundle.putString("url", "file:///android_asset/useterms/privacy_tw.html")
                }
                bundle.putString("app_type", "app")
                WebViewActivity.startWebViewActivity(context, bundle)
            }
        }
    }
    // "[...]" marks the terms link and "(...)" the privacy link; both markers are stripped from
    // the shown text.
    setClickableSpan(
        showText, offset,
        arrayOf(
            Triple("[", "]", termsSpan),
            Triple("(", ")", privacySpan)))
}

/**
 * 設定TextView左右佈局的文字，當字串過長時，會插入"..."。
 *
 * @param text:      預顯示在TextView左邊的文字。
 * @param suffix:  預顯示在TextView右邊的文字。
 */
fun TextView.setSuffixEllipsize(text: String, suffix: String) {
    // width is the laid-out width, so this should run after layout.
    val textWidth = this.paint.measureText(text)
    val suffixWidth = this.paint.measureText(suffix)
    // Example: width 100, suffix 20 px, "..." 10 px; breakText counts how many leading characters
    // fit in 70 px, and the text is cut there before "..." and the suffix are appended.
    if (textWidth + suffixWidth > this.width) {
        val ellipsis = "..."
        val ellipsisWidth = this.paint.measureText(ellipsis)
        this.setText(
            text.substring(
                0,
                this.paint.breakText(
                    text, 0, text.length,
                    true, this.width - suffixWidth - ellipsisWidth, null
                )
            ) +
                    ellipsis + suffix
        )
    } else {
        this.setText(text + suffix)
    }
}
