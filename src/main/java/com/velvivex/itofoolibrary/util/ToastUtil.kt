/*
 * Shows toasts through the application context from BaseApplication.sharedApplication(). Each
 * method returns the Toast it showed, or null when that context is null. The showCenter variants
 * also center the toast on screen. @JvmOverloads gives Java callers versions without duration,
 * which then defaults to LENGTH_SHORT.
 */
package com.velvivex.itofoolibrary.util

import android.view.Gravity
import android.widget.Toast
import com.velvivex.itofoolibrary.BaseApplication

/**
 * 統一管裡Toast顯示。
 */
object ToastUtil {

    @JvmOverloads
    fun show(resId: Int, duration: Int = Toast.LENGTH_SHORT): Toast? {
        // Uses the application context rather than an Activity, so callers need no context of
        // their own.
        val context = BaseApplication.sharedApplication()
        return context?.let {
            Toast.makeText(context, resId, duration).apply {
                show()
            }
        }
    }

    @JvmOverloads
    fun show(text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast? {
        val context = BaseApplication.sharedApplication()
        return context?.let {
            Toast.makeText(context, text, duration).apply {
                show()
            }
        }
    }

    @JvmOverloads
    fun showCenter(resId: Int, duration: Int = Toast.LENGTH_SHORT): Toast? {
        val context = BaseApplication.sharedApplication()
        return context?.let {
            Toast.makeText(context, resId, duration).apply {
                // Gravity must be set before show() to take effect for this toast.
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        }
    }

    @JvmOverloads
    fun showCenter(text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast? {
        val context = BaseApplication.sharedApplication()
        return context?.let {
            Toast.makeText(context, text, duration).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        }
    }

}
