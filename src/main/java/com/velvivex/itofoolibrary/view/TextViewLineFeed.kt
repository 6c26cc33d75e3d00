/*
 * Draws a text view's content itself, wrapping it character by character at the view width and
 * optionally drawing one character range as a blue underlined link that reports taps. onDraw reads
 * the text, shortens it with ellipsizeString when ellipsizing is on, measures every character and
 * passes the widths to textLineFeed. textLineFeed draws each line and records a rectangle around
 * the link part of each line in rectList. onTouchEvent tests touch-down points against those
 * rectangles, so hits always reflect the last draw. setClickStartEnd, setClickTextListner and
 * setEllipsizeMode set this state.
 */
package com.velvivex.itofoolibrary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatTextView

class TextViewLineFeed @JvmOverloads constructor(context:Context,
                                                 attrs:AttributeSet? = null,
                                                 defStyle:Int = 0):
    AppCompatTextView(context, attrs, defStyle)
{

    /**
     * Set together with mMaxline and mIsMiddle by setEllipsizeMode; when true, onDraw shortens the
     * text to about mMaxline view widths before drawing.
     */
    var mIsEllipsize: Boolean = false
    var mMaxline:Int = 2
    var mIsMiddle:Boolean = false

    /**
     * Pen position for drawText: textX is the x offset within the current line, and textY is the
     * baseline, which starts at textSize and grows by lineHeight for each wrapped line.
     */
    private var textX:Float = 0F
    private var textY:Float = 0F

    /**
     * Character range from clickStart up to but not including clickEnd is drawn as a link; -1
     * means no range, and only setClickStartEnd changes these.
     */
    private var clickStart:Int = -1
    private var clickEnd:Int = -1
    private var clickTextListner:ClickTextListner? = null
    /**
     * Normal text color captured on each draw so the paint can be restored after the blue link
     * run.
     */
    private var mTextColor:Int = 0

    /**
     * Hit areas of the link, one per line it spans, rebuilt on every draw and read by
     * onTouchEvent.
     */
    private var rectList = ArrayList<RectF>()

    /**
     * super.onDraw is not called, so only textLineFeed paints the text; the paint is reset to the
     * current color without underline so state left by the previous pass does not carry over.
     */
    override fun onDraw(canvas:Canvas) {
        mTextColor = currentTextColor
        paint.color = currentTextColor
        paint.isUnderlineText = false
        var s = this.text.toString()
        // Click indices are later applied to s, the string as drawn, which may be the shortened
        // one.
        if (mIsEllipsize) s = ellipsizeString(s)
        val widths = FloatArray(s.length)
        paint.getTextWidths(s, widths)
        if (!TextUtils.isEmpty(s)) {
            textLineFeed(canvas, s, widths)
        }
    } // onDraw

    /**
     * 文字折行
     * @param canvas 画布
     * @param text 文字内容
     * @param widths 文字宽度陈列
     */
    private fun textLineFeed(canvas: Canvas, text: String, widths: FloatArray) {
        // 矩形陈列清空
        rectList.clear()

        // Widths are added truncated to Int; with width 100 and 30 px characters, at i=2 lineWidth
        // is 90 and 90+30 > 100, so the line holds characters 0 to 2 and curCount becomes 3.
        var lineWidth = 0   // 一行文字总宽度
        var preCount = 0    // 前字数
        var curCount = 0    // 当前字数
        textY = textSize  // Y座标

        // 总字数逐字数分解并判断
        for (i in widths.indices) {
            // 一行文字总宽度累加
            lineWidth += widths[i].toInt()
            // 加上下一字宽度超过显示文字显示框宽度 or 总字数达到最大字数判断
            if (i == widths.size - 1 || lineWidth + widths[i + 1].toInt() > width) {
                // 当前行结束于当前字，curCount等于当前数加一
                curCount = i + 1
                // Three cases per line: it starts at or before the link start, starts inside the
                // link, or starts after it; a rectangle is added only when the line holds part of
                // the link.
                if (clickStart > -1) {
                    // 点击文字在当前字数的范围前
                    if (preCount <= clickStart) {
                        textX = 0F
                        // The whole line ends before the link start, so it is drawn plain.
                        if (curCount < clickStart) {
                            val str = text.substring(preCount, curCount)
                            canvas.drawText(str, textX, textY, paint)
                        } else {
                            // 点击文字起始部分
                            val str = text.substring(preCount, clickStart)
                            canvas.drawText(str, textX, textY, paint)
                            // Moves the pen past the plain prefix by summing its float widths so
                            // the link starts right after it.
                            for (j in preCount until clickStart) {
                                textX += widths[j]
                            }
                            paint.color = Color.BLUE
                            paint.isUnderlineText = true
                            val rect = RectF()
                            rect.left = textX

                            // 点击文字结束部分在当前字数范围内
                            if (clickEnd <= curCount) {
                                // Link begins and ends on this line: draw it blue, restore the
                                // color, then draw the plain suffix after it.
                                val clickStr = text.substring(clickStart, clickEnd)
                                canvas.drawText(clickStr, textX, textY, paint)
                                paint.color = mTextColor
                                paint.isUnderlineText = false
                                for (j in clickStart until clickEnd) {
                                    textX += widths[j]
                                }
                                val suffixStr = text.substring(clickEnd, curCount)
                                canvas.drawText(suffixStr, textX, textY, paint)
                                // textX was not advanced past the suffix, so the hit area ends
                                // where the link text ends.
                                rect.right = textX
                            } else {
                                // Link runs past this line: the rest of the line is link, and the
                                // next line continues it through the branch below.
                                val clickStr = text.substring(clickStart, curCount)
                                canvas.drawText(clickStr, textX, textY, paint)
                                paint.color = mTextColor
                                paint.isUnderlineText = false
                                for (j in clickStart until curCount) {
                                    textX += widths[j]
                                }
                                rect.right = textX
                            }
                            // Hit rectangle spans from textSize above the baseline down to the
                            // baseline.
                            rect.top = textY - textSize
                            rect.bottom = textY
                            rectList.add(rect)
                        }
                    } else {
                        textX = 0F
                        // Line starts after clickStart but before clickEnd, so it opens with link
                        // text.
                        if (preCount < clickEnd) {
                            // 当前字数在点击文字范围
                            paint.color = Color.BLUE
                            paint.isUnderlineText = true
                            val rect = RectF()
                            rect.left = textX
                            // 点击文字结束部分在当前字数范围外
                            if (curCount < clickEnd) {
                                val str = text.substring(preCount, curCount)
                                canvas.drawText(str, textX, textY, paint)
                                paint.color = mTextColor
                                paint.isUnderlineText = false
                                for (j in preCount until curCount) {
                                    textX += widths[j]
                                }
                                rect.right = textX
                            } else {
                                // 点击文字结束部分在当前字数范围内
                                val clickStr = text.substring(preCount, clickEnd)
                                canvas.drawText(clickStr, textX, textY, paint)
                                paint.color = mTextColor
                                paint.isUnderlineText = false
                                for (j in preCount until clickEnd) {
                                    textX += widths[j]
                                }
                                val suffixStr = text.substring(clickEnd, curCount)
                                canvas.drawText(suffixStr, textX, textY, paint)
                                rect.right = textX
                            }
                            rect.top = textY - textSize
                            rect.bottom = textY
                            rectList.add(rect)
                        } else {
                            // 当前字数在点击文字范围后
                            val str = text.substring(preCount, curCount)
                            canvas.drawText(str, textX, textY, paint)
                        }
                    }
                } else {
                    // No link set: the whole line is drawn plain at x 0.
                    val str = text.substring(preCount, curCount)
                    canvas.drawText(str, 0f, textY, paint)
                }
                // 尚有后续文字则换行
                if (i < widths.size - 1) {
                    // 总宽度重设为零
                    lineWidth = 0
                    // Y座标改变
                    textY += lineHeight.toFloat()
                    // 改变当前字数为文字起始座标
                    preCount = curCount
                }

            }

        } // for

    } // textLineFeed

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Every rectangle that contains the point fires the listener once; the event then
            // always goes to the base class, whose result is returned.
            for (rect in rectList) {
                if (rect.contains(event.x, event.y)) {
                    if (clickTextListner != null) {
                        clickTextListner!!.clickText()
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    } // onTouchEvent

    /**
     * 設定點擊文字的範圍
     * @param start 範圍起始
     * @param end 範圍結束
     */
    fun setClickStartEnd(start: Int, end: Int) {
        // Pairs such as (3, 3) or (-1, 5) are ignored and keep the previous range; no redraw is
        // requested here.
        if (start > -1 && end > start) {
            this.clickStart = start
            this.clickEnd = end
        }
    } // setClickStartEnd

    /**
     * 回傳點擊範圍的文字
     */
    val clickText: String
        get() {
            // Reads the full, unshortened text and cuts the end at its length: text of length 10
            // with range 8 to 12 gives characters 8 and 9; with no range set it returns an empty
            // string.
            return if (clickStart > -1 && clickEnd > clickStart) {
                val text = this.text.toString()
                if (text.length >= clickEnd) {
                    text.substring(clickStart, clickEnd)
                } else {
                    text.substring(clickStart, text.length)
                }
            } else {
                ""
            }
        } // getClickText

    interface ClickTextListner {
        fun clickText()
    }

    fun setClickTextListner(click: ClickTextListner?) {
        clickTextListner = click
    }

    /**
     * maxline is stored for ellipsizeString and also passed to the base maxLines; nothing here
     * requests a redraw.
     */
    fun setEllipsizeMode(isEllipsize:Boolean, maxline:Int, isMiddle:Boolean) {
        mIsEllipsize = isEllipsize
        mMaxline = maxline
        maxLines = maxline
        mIsMiddle = isMiddle
    } // setEllipsizeMode

    /**
     * 文字省略號判斷
     */
    private fun ellipsizeString(str:String): String {
        // 是否超過最大行數
        if (paint.measureText(str) < mMaxline * width) {
            // Text narrower than mMaxline full lines is drawn as is; with width 200 and mMaxline
            // 2, text under 400 px stays unchanged.
            return str
        }

        var start:Int = 0
        val list = ArrayList<String>()

        // 分行後放入陣列
        while (start < str.length) {
            // breakText counts how many characters fit in one view width starting at start, and at
            // least one is taken; each piece becomes one line in the list.
            val breakCount = maxOf(1, paint.breakText(str, start, str.length, true, width.toFloat(), null))
            start += breakCount
            list.add(str.substring(start - breakCount, start))
        }

        // sub joins the first mMaxline-1 pieces untouched; sub2 is the piece that will carry the
        // dots.
        var sub:String = ""
        for (i in 0 until mMaxline - 1) {
            sub += list[i]
        }

        // 最後一行
        val sub2 = list[mMaxline - 1]

        // 中間判斷
        if (mIsMiddle) {
            // Middle mode: indexWidth measures sub2 from index length/2+2 to its end, which for a
            // 20-character sub2 is its last 8 characters.
            val indexWidth = paint.measureText(sub2.substring(minOf(sub2.length, (sub2.length/2)+2))).toInt()
            val twoSubStr = list[list.size-2] + list[list.size-1]
            // breakText measuring backwards counts how many trailing characters of the last two
            // pieces fit in indexWidth, so the tail of the text is kept.
            val endInt = paint.breakText(twoSubStr, 0, twoSubStr.length, false, indexWidth.toFloat(), null)

            // Keeps the first length/2-1 characters of sub2, 9 for a 20-character piece, then
            // joins them with the dots and the tail.
            var endStr1 = sub2.substring(0, maxOf(0, (sub2.length/2)-1))
            var endStr2 = twoSubStr.substring(twoSubStr.length-endInt)

            endStr1 += "..."
            endStr1 += endStr2

            return sub+endStr1
        } else {
            // End mode: drops the last three characters of sub2 and puts the dots in their place.
            var endStr = sub2.substring(0, sub2.length - 3)
            endStr += "..."
            return sub+endStr
        }

    } // ellipsizeString

} // TextViewLineFeed
