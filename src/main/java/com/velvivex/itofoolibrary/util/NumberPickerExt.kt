/*
 * Extensions that reach into a TimePicker's view tree to find its hour, minute and AM/PM
 * NumberPickers and the EditText inside each, so that hours and minutes typed into those fields
 * are reported. getPickerEdit finds a picker's EditText and getPickerTriple finds the pickers.
 * setOnEditTimeChangedListener and getEditTimeSetListener call getPickerTriple first and then
 * getPickerEdit. In 12-hour view both of them turn the typed hour into a 0-23 hour using the AM/PM
 * picker's value.
 */
package com.velvivex.itofoolibrary.util

import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TimePicker
import android.widget.TimePicker.OnTimeChangedListener

/**
 * Extension
 */
fun NumberPicker.getPickerEdit(): EditText? {
    // Only direct children are checked, in index order, and the first EditText wins; with no
    // children or no EditText child the result is null.
    val count = this.childCount
    for (i in 0 until count) {
        val child = this.getChildAt(i)
        if (child is EditText) {
            return child
        }
    }
    return null
}

/**
 * 由于 TimePicker 版本定制的差异性，获取时、分、Am、Pm 的 NumberPicker 及时间 EditText 用返回值 Triple(mAmPmSpinner, mHourSpinner, mMinuteSpinner) 区分
 */
fun TimePicker.getPickerTriple(): Triple<NumberPicker?, NumberPicker?, NumberPicker?> {
    // Any role that the layout does not supply stays null in the returned Triple.
    var mAmPmSpinner: NumberPicker? = null
    var mHourSpinner: NumberPicker? = null
    var mMinuteSpinner: NumberPicker? = null
    // 参考 TimePicker 的代码可以得知其第一个 child 是 LinearLayout，也就是其最外层的那个 View
    val layout = this.getChildAt(0) as LinearLayout
    val count = layout.childCount
    for (i in 0 until count) {
        // NumberPicker extends LinearLayout, so the !is NumberPicker test keeps the AM/PM picker
        // out of this branch; only nested plain layouts are searched for the hour and minute
        // pickers.
        if (layout.getChildAt(i) !is NumberPicker && layout.getChildAt(i) is LinearLayout) {
            val childLayout = layout.getChildAt(i) as LinearLayout
            val childCount = childLayout.childCount
            for (j in 0 until childCount) {
                val child = childLayout.getChildAt(j)
                if (child is NumberPicker) {
                    // Roles come from discovery order across all nested layouts: the first
                    // NumberPicker found becomes hour, the second minute, and any later ones are
                    // ignored.
                    if (mHourSpinner == null) {
                        // 这里只拿第一个 NumberPicker，即对应 Hour 的 NumberPicker
                        mHourSpinner = childLayout.getChildAt(j) as NumberPicker
                    } else if (mMinuteSpinner == null) {
                        mMinuteSpinner =
                            childLayout.getChildAt(j) as NumberPicker;
                    }
                }
            }

        } else if (layout.getChildAt(i) is NumberPicker) {
            // A NumberPicker sitting directly in the outer layout is taken as AM/PM; if there are
            // several, the last one wins. Blocking descendant focus keeps its inner field from
            // taking focus.
            mAmPmSpinner = layout.getChildAt(i) as NumberPicker
            mAmPmSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS)
        }
    }

    // Callers destructure in this order: AM/PM, hour, minute.
    return Triple(mAmPmSpinner, mHourSpinner, mMinuteSpinner)
}

/**
 * 设置带编辑功能的 OnTimeChangedListener
 */
fun TimePicker.setOnEditTimeChangedListener(listener: OnTimeChangedListener) {
    // 先调用一下原有的方法，保证时、分、Am、Pm 的 NumberPicker 的正常运行
    this.setOnTimeChangedListener(listener)

    // The given listener is registered first, so the picker's own changes are still reported; the
    // watchers below add reports for typed text.
    val (mAmPmSpinner, mHourSpinner, mMinuteSpinner) = this.getPickerTriple()

    // 上面分别获取到了 时、分、AmPm NumberPicker 对象，接下来获取其 内部的 EditText
    val mHourEditText: EditText? = mHourSpinner?.getPickerEdit()
    val mMinuteEditText: EditText? = mMinuteSpinner?.getPickerEdit()
    // The watcher fires on every edit, so partial input such as "1" before "12" is reported as
    // well.
    mHourEditText?.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // 由于时间从0-24小时，且需要触发系统回调需要两个参数都要有效，这里时间设置要注意一下
            if (!TextUtils.isEmpty(s)) {
                try {
                    // Non-numeric text throws NumberFormatException, which the catch below
                    // absorbs, so no callback is made.
                    var hourOfDay = Integer.valueOf(s.toString())
                    // 当处于12小时制时，需要多做一步处理
                    if (!this@setOnEditTimeChangedListener.is24HourView) {
                        if (mAmPmSpinner != null) {
                            // 此时为am，hourOfDay 取值为 0-12，所以需要取余一下处理
                            if (mAmPmSpinner.value == 0) {
                                // Value 0 is treated as AM: "12" becomes 0 and "7" stays 7;
                                // otherwise PM: "12" stays 12 and "3" becomes 15. If no AM/PM
                                // picker was found, the typed hour passes through unchanged.
                                hourOfDay %= 12
                            } else {// 此时为pm， hourOfDay 取值也为 0-12，需要转化为12-24，所以加12小时
                                hourOfDay = (hourOfDay % 12) + 12
                            }
                        }
                    }
                    // 触发外部回调监听
                    listener.onTimeChanged(this@setOnEditTimeChangedListener, hourOfDay, minute)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    })

    mMinuteEditText?.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // 由于这里 minute 的取值是 0-60 ,hourOfDay 由于小时制的不同取值也不同，所以不需要多做处理
            if (!TextUtils.isEmpty(s)) {
                try {
                    // The typed minute is passed on without a range check, paired with the
                    // picker's committed hour rather than the hour field's text.
                    var minute = Integer.valueOf(s.toString())
                    // 触发外部回调监听
                    listener.onTimeChanged(
                        this@setOnEditTimeChangedListener,
                        this@setOnEditTimeChangedListener.hour,
                        minute
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    })
}


/**
 * 获取带编辑功能的 OnTimeSetListener
 */
fun TimePickerDialog.OnTimeSetListener.getEditTimeSetListener(): TimePickerDialog.OnTimeSetListener {
    // The returned listener wraps the receiver: when the time is set, it reads the text fields so
    // that typed but uncommitted values are used.
    return object : TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {

            var inputHourOfDay = hourOfDay
            var inputMinute = minute
            // With a null view, the dialog's own hourOfDay and minute are forwarded unchanged.
            view?.let {
                try {
                    val timePicker = it
                    val (mAmPmSpinner, mHourSpinner, mMinuteSpinner) = timePicker.getPickerTriple()

                    // 上面分别获取到了 时、分、AmPm NumberPicker 对象，接下来获取其 内部的 EditText
                    val mHourEditText: EditText? = mHourSpinner?.getPickerEdit()
                    val mMinuteEditText: EditText? = mMinuteSpinner?.getPickerEdit()

                    // If a field is missing, toString on null gives "null"; that fails to parse,
                    // and the catch keeps the dialog's values.
                    val hour = mHourEditText?.text.toString()
                    val minute = mMinuteEditText?.text.toString()
                    // 被输入正确的值的时候我们取输入框内的时间，并把他赋值给 timePicker，否则补处理
                    if (!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(minute)) {
                        var hour = Integer.valueOf(hour)
                        var min = Integer.valueOf(minute)
                        // 当处于12小时制时，需要多做一步处理
                        if (!timePicker.is24HourView) {
                            if (mAmPmSpinner != null) {
                                // 此时为am，hourOfDay 取值为 0-12，所以需要取余一下处理
                                if (mAmPmSpinner.value == 0) {
                                    hour %= 12
                                } else {// 此时为pm， hourOfDay 取值也为 0-12，需要转化为12-24，所以加12小时
                                    hour = (hour % 12) + 12
                                }
                            }
                        }
                        inputHourOfDay = hour
                        inputMinute = min
                        // Writing back makes the picker's state match the values reported below.
                        timePicker.hour = inputHourOfDay
                        timePicker.minute = inputMinute
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // 通知外部 onTimeSetListener
            this@getEditTimeSetListener.onTimeSet(view, inputHourOfDay, inputMinute)
        }
    }
}
