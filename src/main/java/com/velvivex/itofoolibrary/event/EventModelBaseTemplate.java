/*
 * Provides reusable building blocks for event editing fragments: abstract inner units, each tying
 * one Android widget (text field, picker, segment control, switch, checked list, dialog or
 * signature area) to a plain field. Most widget units follow the same cycle. A load method fills
 * the field from an EventInformation, initWidget finds the view under a root view and installs a
 * listener, flush pushes the field into the widget, and the listener hands user changes to an
 * abstract modify method that the subclass implements. The units are non-static inner classes, so
 * they read the fragment's shared state (mBabyId, mEventDate, mTitleId, mEventEditable) and open
 * dialogs through its fragment manager. UIData groups the units of one screen and writes the
 * result back into the event's JSON. The checked-list units add trailing free-text rows for else
 * and note after the option rows.
 */
package com.velvivex.itofoolibrary.event;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because every unit below is a non-static inner class, a unit can only be created from an
 * instance of a concrete subclass of this fragment, and it reads that fragment's fields at call
 * time.
 */
public abstract class EventModelBaseTemplate extends EventBaseFragment
{
    /**
     * 编辑界面相关代码请封装至{@code UIData}
     */
    public abstract class UIData
    {
        /**
         * 是否在重置数据，值为true时，不回调各种重置
         */
        public boolean mReseting;

        /**
         * 从事件到界面的绑定
         * <p/>
         * 所有的绑定关系都在这个函数里体现，包括隐式的控件显示属性等各种绑定
         */
        public abstract void updateRelationShip();

        /**
         * 初始化所有控件
         * <p/>
         * 包括控件的响应事件等
         *
         * @param body view，应该是 mainLayout 或者 ZDialogFragment 的root，总之不是控件本身，用于 findViewById
         */
        public abstract void initWidget(View body);

        /**
         * 分离所有控件，如果出现字段移至其他 Unit 请及时在这里清理掉监听
         */
        public void unInitWidget()
        {
        }

        /**
         * 锁定数据，编辑数据但不响应事件修改
         */
        public void lock()
        {
            // Only sets the flag; nothing in this class reads mReseting, so the lock takes effect
            // only where a subclass's listener code checks it.
            mReseting = true;
        }

        /**
         * 解锁数据
         */
        public void unlock()
        {
            mReseting = false;
        }

        /**
         * 刷新数据
         */
        public abstract void flush();

        /**
         * 将界面数据写入事件
         */
        public void writeTo(EventInformation event)
        {
            // A fresh object is built and assigned below, so any keys the event's previous _event
            // held are dropped; an override that calls this method must add its own keys after the
            // call.
            JSONObject json = new JSONObject();
            try
            {
                // Stores the fragment's current event type, from mEventType.getEvent(), under the
                // key "type".
                json.put("type", mEventType.getEvent());
            } catch (JSONException e)
            {
                // On failure the exception is only printed, and the object is still stored below,
                // possibly without "type".
                e.printStackTrace();
            }
            // Replaces the whole JSON object of the event rather than merging into it.
            event._event = json;
        }

        /**
         * 界面初始化数据来自原始事件
         * <p/>
         * 所有除了 {@code updateRelationShip} 触发的数据都应该在这里体现出来
         *
         * @param event 原始事件
         */
        public void parse(EventInformation event)
        {
        }
    }

    /**
     * 事件数据
     */
    public abstract static class EventData
    {
        public EventData()
        {
        }

        public EventData(EventInformation event)
        {
            this();
            // parse runs inside this constructor, before a subclass's own field initializers run,
            // so a subclass field that has an initializer is set back to that value after parse
            // has stored into it.
            parse(event);
        }

        /**
         * Override point for reading the event's JSON into subclass fields; the base version
         * stores nothing into the object.
         */
        protected void parse(EventInformation event)
        {
            JSONObject jsonEvent = event._event;
        }
    }

    //!---------与界面分离的通用代码----------!//
    /**
     * Unit_TextDialog
     */
    public abstract class Unit_TextDialog
    {
        /**
         * 文字
         */
        public String strText;

        /**
         * Subclasses fill strText from the event here, so showDialog opens prefilled with the
         * saved text.
         */
        public abstract void initDataFromInformation(EventInformation event);

        public void showDialog()
        {
            // The dialog is titled with the fragment's mTitleId and prefilled with strText;
            // strText itself changes only when the subclass does so in modifyText.
            ZDialogFragment.ZEditTextDialogFragment dialog = ZDialogFragment.ZEditTextDialogFragment.newInstance(mTitleId, strText);
            ZDialogFragment.OnTextDialogButtonClickListener listener = new ZDialogFragment.OnTextDialogButtonClickListener()
            {
                @Override
                public void doPositiveClick(String value)
                {
                    // Only a confirmed value reaches the subclass; the negative button leaves
                    // strText and the event untouched.
                    modifyText(value);
                }

                @Override
                public void doNegativeClick()
                {
                }
            };
            dialog.setListener(listener);
            // Shown through getFragmentManager under the class's simple name as tag, so the
            // fragment must be attached at this point.
            dialog.show(getFragmentManager(), Unit_TextDialog.class.getSimpleName());
        }

        /**
         * 修改事件文字
         *
         * @param strText 修改的文字
         */
        public abstract void modifyText(String strText);
    }

    /**
     * Unit_MultiTextDialog
     */
    public abstract class Unit_MultiTextDialog
    {
        /**
         * 文字
         */
        public String strText;

        public abstract void initDataFromInformation(EventInformation event);

        public void showDialog()
        {
            // Same flow as Unit_TextDialog.showDialog; only the dialog type and the fragment tag
            // differ.
            ZDialogFragment.ZEditTextMultiDialogFragment dialog = ZDialogFragment.ZEditTextMultiDialogFragment.newInstance(mTitleId, strText);
            ZDialogFragment.OnTextDialogButtonClickListener listener = new ZDialogFragment.OnTextDialogButtonClickListener()
            {
                @Override
                public void doPositiveClick(String value)
                {
                    modifyText(value);
                }

                @Override
                public void doNegativeClick()
                {
                }
            };
            dialog.setListener(listener);
            dialog.show(getFragmentManager(), Unit_MultiTextDialog.class.getSimpleName());
        }

        /**
         * 修改事件文字
         *
         * @param strText 修改的文字
         */
        public abstract void modifyText(String strText);
    }

    /**
     * Unit_ListView
     */
    public abstract class Unit_ListView
    {
        //!------------界面UI------------*//
        /**
         * listView
         */
        public ListView listView;

        //!-----------List数据------------*//
        /**
         * Adapter
         */
        public BaseAdapter mAdapter;

        /**
         * 构造函数
         */
        public Unit_ListView()
        {
            // Called from the constructor, before subclass field initializers run; mAdapter has no
            // initializer, so the adapter assigned here is kept, and adapters built here must read
            // subclass fields lazily, as the adapters below do inside getCount and getView.
            initAdapter();
        }

        /**
         * 初始化 mAdapter
         */
        public abstract void initAdapter();

        public void initDataFromInformation(EventInformation event)
        {
        }

        /**
         * initWidget
         */
        public void initWidget(View body, int listViewID)
        {
            // flush dereferences listView, so this must run before it; notifyChanged needs only
            // the adapter, which exists from construction.
            listView = (ListView) body.findViewById(listViewID);
        }

        /**
         * 设置 listView 的 Adapter
         */
        public void flush()
        {
            // Attaches the adapter once; later data changes reach the list through notifyChanged
            // rather than through another flush.
            listView.setAdapter(mAdapter);
        }

        /**
         * notifyChanged
         */
        public void notifyChanged()
        {
            // Makes the list re-query getCount and getView; call it after changing any list the
            // adapter reads.
            mAdapter.notifyDataSetChanged();
        }
    }

    //!----------------控件封装--------------------!//
    /**
     * Unit_Segment
     */
    public abstract class Unit_Segment
    {
        //!---------界面数据---------!//
        /**
         * 控件
         */
        public SegmentControl segment;

        /**
         * 数据结构
         */
        public int index = 0;

        public abstract void initDataFromInformation(EventInformation in);

        /**
         * initWidget
         */
        public void initWidget(View body, int resIdSegment)
        {
            /**
             * 事件选择改变
             */
            RadioGroup.OnCheckedChangeListener segmentChangedListener =
                    new RadioGroup.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i)
                        {
                            // The checked radio id is turned into a position by
                            // getSegmentCheckedIdIndex; this local shadows the field, which is not
                            // updated here, so only modifyIndex receives the new value.
                            int index = getSegmentCheckedIdIndex(radioGroup, i);
                            modifyIndex(index);
                        }
                    };

            segment = (SegmentControl) body.findViewById(resIdSegment);
            // The listener stays on the control for its lifetime; this unit has no unInitWidget to
            // remove it.
            segment.setOnCheckedChangeListener(segmentChangedListener);
        }

        /**
         * segment数据initWidget
         */
        public void flush()
        {
            // Selects the segment at the stored index; index starts at 0, so a unit that was never
            // loaded shows the first segment.
            segmentSelectItem(segment, index);
        }

        /**
         * 修改index
         */
        public abstract void modifyIndex(int newIndex);
    }

    /**
     * Unit_EditText
     */
    public abstract class Unit_EditText
    {
        //!---------界面数据---------!//
        /**
         * 控件
         */
        public EditText editText;
        /**
         * 链接数据结构
         */
        public String textContent;

        //!----------同步方法-----------!//
        /**
         * 文字变化监听
         */
        public TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs on every change, including text set by flush, and always passes the whole
                // current text rather than just the changed span.
                modifyText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };

        /**
         * 界面 and 数据联通
         * 界面所需要修改的数据
         */
        public abstract void modifyText(String newText);

        /**
         * 界面 and 数据联通
         * 请注意子类中调用 initWidgets
         *
         * @param body      root view
         * @param resIdText id
         */
        public void initWidget(View body, int resIdText)
        {
            editText = (EditText) body.findViewById(resIdText);

            // The watcher is attached before any text is set, so a later flush also reaches
            // modifyText.
            editText.addTextChangedListener(textWatcher);

            // All Linkify categories are detected, and setLinksClickable(false) keeps the view
            // from installing its default link movement method, so the custom one set below
            // handles link taps instead.
            editText.setAutoLinkMask(Linkify.ALL);
            editText.setLinksClickable(false);
            // The baby is looked up from the fragment's mBabyId when the widget is initialised.
            BabyInformation assignBaby = BabyList.getInstance().getBabyById(mBabyId);
            editText.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(assignBaby));

            // Clicks on the field go to DoubleClickListener, built with the same field and baby
            // id.
            editText.setOnClickListener(new TextUtility.DoubleClickListener(editText, mBabyId));

            // The user's text size setting is applied once, at init time.
            TextUtility.applyTextSizeSetting(editText);
        }

        public abstract void initDataFromInformation(EventInformation in);

        /**
         * 同步界面的 text 为最新数据
         */
        public void flush()
        {
            // Setting the text fires textWatcher, so modifyText is called back with textContent.
            editText.setText(textContent);
        }

        /**
         * 当整个编辑页面销毁，请第一时间调用这个函数解除绑定，避免出现内存泄露
         */
        public void unInitWidget()
        {
            // Only the text watcher is removed; the click listener and movement method set in
            // initWidget stay on the view.
            editText.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Unit_EditText2
     */
    public abstract class Unit_EditText2
    {
        /**
         * 控件
         */
        public EditText editText;
        /**
         * 链接数据结构
         */
        public String textContent;

        /**
         * 文字变化监听
         */
        public TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                modifyText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };

        /**
         * 界面 and 数据联通
         * 请注意子类中调用 initWidgets
         *
         * @param body      root view
         * @param resIdText id
         */
        public void initWidget(View body, int resIdText)
        {
            // Same setup as Unit_EditText.initWidget, but without the double-click listener and
            // without applying the text size setting.
            editText = (EditText) body.findViewById(resIdText);
            editText.addTextChangedListener(textWatcher);

            editText.setAutoLinkMask(Linkify.ALL);
            editText.setLinksClickable(false);
            BabyInformation assignBaby = BabyList.getInstance().getBabyById(mBabyId);
            editText.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(assignBaby));
        }

        public abstract void initDataFromInformation(EventInformation in);

        /**
         * 同步界面的 text 为最新数据
         */
        public void flush()
        {
            // As in Unit_EditText, this setText also reaches modifyText through the watcher.
            editText.setText(textContent);
        }

        /**
         * 当整个编辑页面销毁，请第一时间调用这个函数解除绑定，避免出现内存泄露
         */
        public void unInitWidget()
        {
            editText.removeTextChangedListener(textWatcher);
        }

        /**
         * 界面 and 数据联通
         * 界面所需要修改的数据
         */
        public abstract void modifyText(String newText);
    }

    /**
     * Unit_EditableEditText
     * <p/>
     * 可编辑时显示 EditText，只读时显示 TextView
     */
    public abstract class Unit_EditableEditText
    {
        /**
         * 双击提示
         */
        public TextView doubleTapTip;
        /**
         * 编辑控件
         */
        public EditText editText;
        /**
         * 是否可编辑
         */
        public boolean editable;
        /**
         * 外层布局
         */
        public FrameLayout editableFrameLayer;
        /**
         * 只读布局
         */
        public LinearLayout readOnlyLayer;
        /**
         * 文字内容
         */
        public String textContent;
        /**
         * 只读显示控件
         */
        public TextView textView;

        /**
         * 文字变化监听
         */
        public TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                modifyText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };

        /**
         * 初始化控件
         *
         * @param body            root view
         * @param resIdFrame      外层布局 id
         * @param resIdReadOnly   只读布局 id
         */
        public void initWidget(View body, int resIdFrame, int resIdReadOnly)
        {
            // The EditText, read-only TextView and tip are looked up by fixed ids inside the
            // frame, and only the frame and read-only layer take ids from the caller, so the
            // frame's layout must contain R.id.editText, R.id.textView and R.id.doubleTapTip.
            editableFrameLayer = (FrameLayout) body.findViewById(resIdFrame);
            editText = (EditText) editableFrameLayer.findViewById(R.id.editText);
            readOnlyLayer = (LinearLayout) editableFrameLayer.findViewById(resIdReadOnly);
            textView = (TextView) editableFrameLayer.findViewById(R.id.textView);
            doubleTapTip = (TextView) editableFrameLayer.findViewById(R.id.doubleTapTip);

            // Only the EditText reports edits to modifyText; the read-only TextView gets the
            // double-click listener instead.
            editText.addTextChangedListener(textWatcher);
            textView.setOnClickListener(new TextUtility.DoubleClickListener(textView, mBabyId));

            // Both views get the same link detection and custom movement method for this baby, so
            // links behave alike in either mode.
            BabyInformation assignBaby = BabyList.getInstance().getBabyById(mBabyId);
            editText.setAutoLinkMask(Linkify.ALL);
            editText.setLinksClickable(false);
            editText.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(assignBaby));
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setLinksClickable(false);
            textView.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(assignBaby));
        }

        /**
         * 切换编辑/只读显示
         */
        public void setEditable(boolean editable)
        {
            // Edit mode shows the EditText and hides the read-only layer with GONE, so it takes no
            // space, and read-only mode does the reverse; textContent and the surrounding frame
            // are left unchanged.
            this.editable = editable;
            editText.setVisibility(editable ? View.VISIBLE : View.GONE);
            readOnlyLayer.setVisibility(editable ? View.GONE : View.VISIBLE);
        }

        /**
         * 同步界面的 text 为最新数据
         */
        public void flush()
        {
            // Both views receive the same text, so switching mode needs no extra sync; the
            // EditText's setText also calls modifyText through the watcher.
            editText.setText(textContent);
            textView.setText(textContent);
            // After the new text is set, the read-only view's movement method is set again with
            // the baby looked up afresh from mBabyId.
            BabyInformation assignBaby = BabyList.getInstance().getBabyById(mBabyId);
            textView.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(assignBaby));
        }

        /**
         * 当整个编辑页面销毁，请第一时间调用这个函数解除绑定，避免出现内存泄露
         */
        public void unInitWidget()
        {
            editText.removeTextChangedListener(textWatcher);
        }

        /**
         * 应用 ScrollView 内的文字样式
         */
        public void applyTextViewInScrollViewStyle()
        {
            // The shared fragment style is applied to both views so they look the same inside a
            // ScrollView.
            EventBaseFragment.applyTextViewInScrollViewStyle(editText);
            EventBaseFragment.applyTextViewInScrollViewStyle(textView);
        }

        public abstract void initDataFromInformation(EventInformation in);

        /**
         * 界面所需要修改的数据
         */
        public abstract void modifyText(String newText);
    }

    /**
     * Unit_ReadOnlyEditText
     */
    public abstract class Unit_ReadOnlyEditText
    {
        /**
         * 文字内容
         */
        public String textContent;
        /**
         * 控件
         */
        public TextView textView;

        /**
         * 初始化控件
         *
         * @param body      root view
         * @param resIdText id
         */
        public void initWidget(View body, int resIdText)
        {
            // A display-only variant: it gets the same link handling and double-click listener as
            // the editable units but has no text watcher, so nothing is reported back.
            textView = (TextView) body.findViewById(resIdText);
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setLinksClickable(false);
            BabyInformation assignBaby = BabyList.getInstance().getBabyById(mBabyId);
            textView.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(assignBaby));
            textView.setOnClickListener(new TextUtility.DoubleClickListener(textView, mBabyId));
        }

        /**
         * 同步界面的 text 为最新数据
         */
        public void flush()
        {
            // Display only; nothing flows back from this view to the data.
            textView.setText(textContent);
        }

        public abstract void initDataFromInformation(EventInformation in);

        public void unInitWidget()
        {
        }
    }

    /**
     * Unit_ChoiceDateTimeView
     */
    public abstract class Unit_ChoiceDateTimeView implements NumberTimePicker.OnValueChangeListener
    {
        /**
         * 控件
         */
        public ChoiceDateTimeView choiceDateTimeView;

        /**
         * 日期时间
         */
        public GregorianCalendar dateTime = new GregorianCalendar();

        /**
         * 以事件的日期，初始化数据
         */
        public void initDateFromEventDate()
        {
            // dateTime is replaced by the calendar that generateCalendarByEventDate builds from
            // the fragment's mEventDate.
            dateTime = generateCalendarByEventDate(mEventDate);
        }

        public void initDateFromInformation(EventInformation in)
        {
            // Cloned, so later edits to dateTime leave the event's _time unchanged.
            dateTime = (GregorianCalendar) in._time.clone();
        }

        /**
         * 初始化DateTimeView
         *
         * @param body         root view
         * @param resIdTextBtn id
         */
        public void initWidget(View body, int resIdTextBtn)
        {
            choiceDateTimeView = (ChoiceDateTimeView) body.findViewById(resIdTextBtn);
            choiceDateTimeView.getImageButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog starts from the view's current calendar, not from dateTime, and
                    // this unit is its listener, so the chosen value comes back through
                    // onValueChange.
                    ChoiceDateTimeDialog dateDialog = ChoiceDateTimeDialog.newInstance(choiceDateTimeView.getCalendar());
                    dateDialog.setOnDateTimeChangeListener(Unit_ChoiceDateTimeView.this);
                    // Shown through the activity's support fragment manager with the tag
                    // "datePicker".
                    dateDialog.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
            });
        }

        /**
         * 以dateTime数据初始化本组件
         */
        public void flush()
        {
            // Pushes dateTime into the view; it is also the calendar the date dialog will open
            // with.
            choiceDateTimeView.setCalendar(dateTime);
        }

        @Override
        public void onValueChange(NumberTimePicker view, GregorianCalendar date)
        {
            // The view is updated first and the subclass then gets the view's calendar, so it sees
            // the value as the view holds it; the dateTime field is not updated here.
            choiceDateTimeView.setCalendar(date);
            modifyDateTime(choiceDateTimeView.getCalendar());
        }

        /**
         * 修改日期时间
         *
         * @param date date
         */
        public abstract void modifyDateTime(GregorianCalendar date);
    }

    /**
     * Unit_ChoiceDateView
     */
    public abstract class Unit_ChoiceDateView implements ChoiceDateView.OnDatePickerListener
    {
        /**
         * 控件
         */
        public ChoiceDateView choiceDateView;

        /**
         * 日期时间
         */
        public GregorianCalendar dateTime = new GregorianCalendar();

        /**
         * 最值
         */
        public GregorianCalendar dateMin, dateMax;

        /**
         * 以事件的日期，初始化数据
         */
        public void initDateFromEventDate()
        {
            // dateTime becomes the calendar that BabyEvent.getIntDate derives from the fragment's
            // mEventDate.
            dateTime = BabyEvent.getIntDate(mEventDate, true);
        }

        /**
         * 以 information，初始化数据
         */
        public void initDateFromInformation(EventInformation data)
        {
            // Takes the calendar returned by getEventDate as is, without cloning it here.
            dateTime = data.getEventDate();
        }

        /**
         * 初始化DateView
         *
         * @param body         root view
         * @param resIdTextView id
         */
        public void initWidget(View body, int resIdTextView)
        {
            choiceDateView = (ChoiceDateView) body.findViewById(resIdTextView);
            // dateMin and dateMax are passed only here, so they must be set before initWidget; the
            // view starts from its own calendar and reports changes to this unit.
            choiceDateView.initDateView(getActivity()).setDate(choiceDateView.getCalendar()).setMinDate(dateMin).setMaxDate(dateMax)
                    .setListener(this);
        }

        /**
         * 以dateTime数据初始化本组件
         */
        public void flush()
        {
            // Calendar.MONTH is zero-based and passed through unchanged, so a dateTime in March
            // passes 2 as the month.
            choiceDateView.setDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DATE));
        }

        @Override
        public void onDateChanged(int year, int month, int day)
        {
            // The three ints are not used; the subclass gets the date read back from the view as a
            // calendar.
            modifyDateTime(choiceDateView.getCalendar());
        }

        /**
         * 修改日期时间
         */
        public abstract void modifyDateTime(GregorianCalendar dateTime);
    }

    /**
     * Unit_NumberPicker
     */
    public abstract class Unit_NumberPicker
    {
        /**
         * 界面
         */
        public NumberPicker picker;
        /**
         * 显示的文字
         */
        public String[] displayVal;

        /**
         * 数据结构，区间[0, displayVal.length - 1]
         */
        public int index = 0;

        /**
         * 初始化显示的文字，请注意调用 flush 函数
         */
        public abstract void initDisplayedValues();

        public abstract void initDataFromInformation(EventInformation in);

        /**
         * 函数内容主要为在UI中更新index
         *
         * @param index 修改值
         */
        public abstract void modifyIndex(int index);

        /**
         * Unit_NumberPicker 要求调用
         *
         * @param resIdNumberPicker numberPicker id
         */
        public void initWidget(View body, int resIdNumberPicker)
        {
            picker = (NumberPicker) body.findViewById(resIdNumberPicker);

            // displayVal must already be filled by initDisplayedValues, or its length cannot be
            // read; the range is 0 to length - 1, so with three labels the values are 0, 1 and 2
            // and value 2 shows the third label.
            picker.setDisplayedValues(displayVal);
            picker.setMaxValue(displayVal.length - 1);
            picker.setMinValue(0);
            NumberPicker.OnValueChangeListener numberPickerChangedListener =
                    new NumberPicker.OnValueChangeListener()
                    {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int old, int neww)
                        {
                            // Only the new position is forwarded; the index field changes only if
                            // modifyIndex sets it.
                            modifyIndex(neww);
                        }
                    };
            picker.setOnValueChangedListener(numberPickerChangedListener);
        }

        /**
         * 刷新显示内容
         */
        public void flush()
        {
            // index must lie in the range set in initWidget, 0 to displayVal.length - 1.
            picker.setValue(index);
        }
    }

    /**
     * Unit_MutableNumberPicker
     */
    public abstract class Unit_MutableNumberPicker
    {
        /**
         * 控件
         */
        public NumberPicker picker;

        /**
         * 显示数据数组
         */
        public final ArrayList<String> mutableDisplayArray = new ArrayList<>();

        /**
         * 结果
         */
        public int index = 0;

        public String[] getDisplayValues()
        {
            // Gives null rather than an empty array when the list is empty; flush only calls this
            // when the list has entries.
            if (mutableDisplayArray.isEmpty())
            {
                return null;
            }
            String[] temp = new String[mutableDisplayArray.size()];
            // Converts into an array of exactly the list's size, in list order.
            return mutableDisplayArray.toArray(temp);
        }

        /**
         * 初始化显示的文字，请注意调用 flush 函数
         */
        public abstract void initDisplayedValues();

        /**
         * 以 information 初始化信息
         */
        public abstract void initDataFromInformation(EventInformation in);

        /**
         * 函数内容主要为在UI中更新index
         *
         * @param index 修改值
         */
        public abstract void modifyIndex(int index);

        /**
         * Unit_MutableNumberPicker 要求调用
         *
         * @param resIdNumberPicker numberPicker id
         */
        public void initWidget(View body, int resIdNumberPicker)
        {
            // Unlike Unit_NumberPicker, labels and range are not set here but in every flush,
            // since mutableDisplayArray can change between flushes.
            picker = (NumberPicker) body.findViewById(resIdNumberPicker);

            NumberPicker.OnValueChangeListener numberPickerChangedListener =
                    new NumberPicker.OnValueChangeListener()
                    {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int old, int neww)
                        {
                            modifyIndex(neww);
                        }
                    };
            picker.setOnValueChangedListener(numberPickerChangedListener);
        }

        /**
         * 刷新显示内容
         */
        public void flush()
        {
            // Counts the labels currently on the picker, 0 when it has none, to pick the order of
            // the calls below.
            int lastCount = picker.getDisplayedValues() != null ? picker.getDisplayedValues().length : 0;
            if (lastCount < mutableDisplayArray.size())
            {
                // Clears the formatter that the empty branch installs, so the labels are shown
                // again.
                picker.setFormatter(null);

                String[] dv = getDisplayValues();
                // dv[index] needs index inside the list, for example 0 to 4 for five entries; the
                // label at that position is passed to the style helper.
                applyNumberPickerEditTextStyle(picker, dv[index]);
                // Growing: the longer array is set before the maximum is raised, so the range
                // never exceeds the label count; from 3 to 5 labels, the array of 5 is set while
                // max is still 2, then max becomes 4.
                picker.setDisplayedValues(dv);
                picker.setMaxValue(dv.length - 1);
                picker.setMinValue(0);
                picker.setValue(index);
            }
            else if (mutableDisplayArray.size() > 0)
            {
                picker.setFormatter(null);

                String[] dv = getDisplayValues();
                applyNumberPickerEditTextStyle(picker, dv[index]);
                // Same size or shrinking: the maximum is lowered before the shorter array is set;
                // from 5 to 3 labels, max becomes 2 first and then the array of 3 is set.
                picker.setMaxValue(dv.length - 1);
                picker.setMinValue(0);
                picker.setDisplayedValues(dv);
                picker.setValue(index);
            }
            else
            {
                // No entries: emptyFormatter, no labels and a single value 0, so the picker holds
                // exactly one value.
                picker.setFormatter(emptyFormatter);
                applyNumberPickerEditTextStyle(picker, null);
                picker.setDisplayedValues(null);
                picker.setMaxValue(0);
                picker.setMinValue(0);
                picker.setValue(0);
            }
        }

        /**
         * 获取结果
         */
        public String getResult()
        {
            // Returns the label at index, or null when index is outside the list, for example
            // index 0 on an empty list.
            return ((index >= 0) && (index < mutableDisplayArray.size()))?mutableDisplayArray.get(index):null;
        }
    }

    /**
     * Unit_NumberTimePicker
     */
    public abstract class Unit_NumberTimePicker
    {
        public GregorianCalendar dateTime = new GregorianCalendar();
        public NumberTimePicker picker;

        public void initDateTimeFromEventDate()
        {
            // Replaces dateTime with a calendar built from the fragment's mEventDate.
            dateTime = generateCalendarByEventDate(mEventDate);
        }

        public void initDateTimeFromEventInformation(EventInformation in)
        {
            // A clone, so picker edits stored here do not change the event's _time.
            dateTime = (GregorianCalendar) in._time.clone();
        }

        public void initDateTimeWithCalendar(GregorianCalendar c)
        {
            // Cloned, so the caller's calendar is not changed by later edits to dateTime.
            dateTime = (GregorianCalendar) c.clone();
        }

        public void initWidget(View body, int resIdPicker)
        {
            picker = (NumberTimePicker) body.findViewById(resIdPicker);
            picker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal)
                {
                    // Hands the picker's calendar to the subclass; dateTime is not updated here.
                    modifyDateTime(newVal);
                }
            });
        }

        public void flush()
        {
            // Pushes dateTime into the picker; initWidget must have run first.
            picker.setCalendar(dateTime);
        }

        public abstract void modifyDateTime(GregorianCalendar dateTime);
    }

    /**
     * Unit_TimePicker
     */
    public abstract class Unit_TimePicker
    {
        /**
         * picker 数据
         */
        public TimePicker picker;

        /**
         * 时间数据
         */
        public GregorianCalendar time = new GregorianCalendar();

        /**
         * 以 information 初始化时间
         */
        public void initTimeFromInformation(EventInformation in)
        {
            time = (GregorianCalendar) in._time.clone();
        }

        /**
         * 初始化 picker 数据
         */
        public void initWidget(View body, int resIdTimePicker)
        {
            picker = (TimePicker) body.findViewById(resIdTimePicker);
            // The picker is switched to the 24-hour format before the listener is attached.
            applyTimePicker24HourFormat(picker);

            /**
             * 修改数据
             */
            TimePicker.OnTimeChangedListener timeChangeListener =
                    new TimePicker.OnTimeChangedListener()
                    {
                        @Override
                        public void onTimeChanged(TimePicker timePicker, int hour, int min)
                        {
                            // Forwards hour and minute from the picker; the time field changes
                            // only if the subclass calls setTime.
                            modifyTime(hour, min);
                        }
                    };
            picker.setOnTimeChangedListener(timeChangeListener);
        }

        /**
         * 刷新时间
         */
        public void flush()
        {
            // HOUR_OF_DAY is 0 to 23, so an event at 14:05 sets hour 14 and minute 5 on the
            // picker.
            setTimeToPicker(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        }

        /**
         * 设置修改数据到时间选择器
         */
        public void setTimeToPicker(int hour, int min)
        {
            // Changes only the widget; the time field is changed through setTime.
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(min);
        }

        /**
         * 显示的时间修改为
         */
        public void setTime(int hour, int min)
        {
            // Changes only the calendar, leaving its date fields as they were; the picker shows
            // the new time after flush or setTimeToPicker.
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, min);
        }

        /**
         * 修改显示的时间
         */
        public abstract void modifyTime(int hour, int min);
    }

    /**
     * Unit_Time24Picker
     */
    public abstract class Unit_Time24Picker
    {
        /**
         * picker 数据
         */
        public Time24Picker picker;

        /**
         * 时间数据
         */
        public int hourOfDay;
        public int minute;

        public Unit_Time24Picker()
        {
            // Defaults to the current hour and minute, so a unit that is never loaded from an
            // event shows the time of its creation.
            GregorianCalendar now = new GregorianCalendar();
            hourOfDay = now.get(GregorianCalendar.HOUR_OF_DAY);
            minute = now.get(GregorianCalendar.MINUTE);
        }

        public void initTimeFromInformation(EventInformation in)
        {
            // Only hour and minute are copied; the event's date is not kept here.
            hourOfDay = in._time.get(Calendar.HOUR_OF_DAY);
            minute = in._time.get(Calendar.MINUTE);
        }

        /**
         * 初始化 picker 数据
         */
        public void initWidget(View body, int resIdTimePicker)
        {
            picker = (Time24Picker) body.findViewById(resIdTimePicker);

            /**
             * 修改数据
             */
            Time24Picker.OnValueChangeListener timeChangeListener =
                    new Time24Picker.OnValueChangeListener()
                    {
                        @Override
                        public void onValueChange(Time24Picker picker, int hour, int min)
                        {
                            modifyTime(hour, min);
                        }
                    };
            picker.setOnValueChangeListener(timeChangeListener);
        }

        /**
         * 刷新时间
         */
        public void flush()
        {
            // Pushes the stored hour and minute into the picker; initWidget must have run first.
            picker.setTime(hourOfDay, minute);
        }

        /**
         * 显示的时间修改为
         */
        public void setTime(int hour, int min)
        {
            // Stores the values only; the picker shows them after flush.
            this.hourOfDay = hour;
            this.minute = min;
        }

        /**
         * 修改显示的时间
         */
        public abstract void modifyTime(int hour, int min);
    }

    /**
     * Unit_ListItemNote
     */
    public abstract class Unit_ListItemNote extends Unit_MultiTextDialog
    {
        public View getView(View convertView)
        {
            ViewHolder holder;
            // A new row is built only when no view is passed for reuse; the click listener and
            // ViewHolder are attached once and travel with the reused view.
            if (convertView == null)
            {
                // Inflated without a parent, from the activity's layout inflater.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_multiline, null);
                holder = new ViewHolder();
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The click goes to onChooseNote, which decides whether to open the
                        // dialog.
                        onChooseNote();
                    }
                });

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // The title is a fixed string resource, and the detail shows the current strText each
            // time the row is bound.
            holder.title.setText(R.string.event_shit_detail);
            holder.detail.setText(strText);

            return convertView;
        }

        /**
         * 选择输入备注
         */
        public abstract void onChooseNote();

        final class ViewHolder
        {
            TextView title;
            TextView detail;
        }
    }

    /**
     * Unit_ListItemElse
     */
    public abstract class Unit_ListItemElse extends Unit_TextDialog
    {
        public View getView(View convertView)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // Same row building as in Unit_ListItemNote, with onChooseElse as the click
                // target.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_multiline, null);
                holder = new ViewHolder();
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onChooseElse();
                    }
                });

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the title resource differs from the note row; the detail is the current
            // strText.
            holder.title.setText(R.string.event_title_else);
            holder.detail.setText(strText);

            return convertView;
        }

        /**
         * 选择输入其他
         */
        public abstract void onChooseElse();

        final class ViewHolder
        {
            TextView title;
            TextView detail;
        }
    }

    /**
     * Unit_MultiCheckedListView
     * UnitCheckedList_ListView
     */
    public abstract class Unit_MultiCheckedListView extends Unit_ListView
    {
        /**
         * 已打钩数据
         */
        public ArrayList<String> arrChecked = new ArrayList<>();

        /**
         * 数据数组
         */
        public ArrayList<String> arrList = new ArrayList<>();

        /**
         * 是否可编辑, 默认 true
         */
        public boolean editable = true;

        /**
         * Only stores the flag; rows read it when clicked, so it takes effect without redrawing
         * the list.
         */
        public void setEditable(boolean editable)
        {
            this.editable = editable;
        }

        @Override
        public void initAdapter()
        {
            // Called from the Unit_ListView constructor; the adapter reads arrList and arrChecked
            // only when asked, after they exist.
            mAdapter = new MultiCheckedAdapter();
        }

        /**
         * 当 checkbox 勾状态改变的时候调用
         */
        public abstract void onCheckedChanged();

        /**
         * 针对 Text 做出修改
         */
        public String formatCheckedTextViewString(String text)
        {
            // Hook for the displayed label only; checked state is still keyed by the raw text.
            return text;
        }

        /**
         * Unit_MultiCheckedListView 的 Adapter
         */
        public class MultiCheckedAdapter extends BaseAdapter
        {
            @Override
            public int getCount()
            {
                // One row per entry in arrList; subclasses add their extra rows on top of this
                // count.
                return arrList.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent)
            {
                ViewHolder holder;
                if (convertView == null)
                {
                    convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);
                    holder = new ViewHolder();

                    // The root of simple_list_item_checked is itself a CheckedTextView, so the
                    // inflated view is cast directly.
                    holder.checkedTextView = (CheckedTextView) convertView;

                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The listener is replaced on every bind because a reused row may now show another
                // position, and the listener captures that position.
                holder.checkedTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // When not editable, clicks are ignored and the mark stays as it is.
                        if (!editable)
                        {
                            return;
                        }

                        CheckedTextView cktv = ((CheckedTextView) view);

                        // Rows are matched to arrChecked by their raw text, not by the formatted
                        // label, so two rows with equal text share one checked state.
                        String text = arrList.get(position);
                        // 如果当前已经选中，则取消选中
                        if (cktv.isChecked())
                        {
                            // Unchecking removes the text; checking adds it only if it is absent,
                            // so arrChecked never holds duplicates.
                            cktv.setChecked(false);
                            if (arrChecked.contains(text))
                            {
                                arrChecked.remove(text);
                            }
                        }
                        else
                        {
                            cktv.setChecked(true);
                            if (!arrChecked.contains(text))
                            {
                                arrChecked.add(text);
                            }
                        }
                        // Called after each toggle, once arrChecked has been updated.
                        onCheckedChanged();
                    }
                });

                holder.checkedTextView.setText(formatCheckedTextViewString(arrList.get(position)));
                // The mark is recomputed from arrChecked on every bind, so a reused row does not
                // keep the mark of its previous position.
                holder.checkedTextView.setChecked(arrChecked.contains(arrList.get(position)));

                return convertView;
            }

            public final class ViewHolder
            {
                public CheckedTextView checkedTextView;
            }
        }
    }

    /**
     * Unit_MultiCheckedElseListView
     * UnitCheckedElse_ListView
     */
    public abstract class MultiCheckedElseListView extends Unit_MultiCheckedListView
    {
        /**
         * 输入列表
         */
        public ArrayList<String> arrSub = new ArrayList<>();

        /**
         * Unit_ListItemElse
         */
        public Unit_ListItemElse unitListItemElse = new Unit_ListItemElse()
        {
            @Override
            public void onChooseElse()
            {
                // Taps are ignored while the fragment's mEventEditable is false.
                if (!mEventEditable)
                {
                    return;
                }
                showDialog();
            }

            @Override
            public void initDataFromInformation(EventInformation event)
            {
                // Reads the "else" string from the event JSON, with an empty string as the
                // fallback.
                this.strText = Network.parseStringValue(event._event, "else", "");
            }

            @Override
            public void modifyText(String strText)
            {
                this.strText = strText;
                // notifyChanged resolves to the enclosing list unit's method, since
                // Unit_TextDialog has none, so the row is redrawn with the new text before the
                // subclass is told.
                notifyChanged();
                onElseTextChanged();
            }
        };

        /**
         * Subclasses fill arrSub with the saved selections of the event.
         */
        public abstract void initArraySubFromInformation(EventInformation in);

        @Override
        public void initDataFromInformation(EventInformation event)
        {
            // Order matters: arrSub must be filled before it is copied into arrChecked, so exactly
            // the saved items start checked.
            unitListItemElse.initDataFromInformation(event);
            initArraySubFromInformation(event);

            arrChecked.clear();
            arrChecked.addAll(arrSub);
        }

        /**
         * 指定对应事件先初始化
         *
         * @param array 初始化数组
         */
        public void updateEvent(ArrayList<CoreDataOption> array)
        {
            // Rebuilds arrList from scratch; each option contributes its resource text when it is
            // non-empty, otherwise its name.
            arrList.clear();
            if (!(array == null || array.isEmpty()))
            {
                for (CoreDataOption option : array)
                {
                    if (!TextUtils.isEmpty(option.getResource()))
                    {
                        arrList.add(option.getResource());
                    }
                    else
                    {
                        arrList.add(option.getName());
                    }
                }
            }

            // Saved items that are missing from the options are appended so they still appear
            // checked; options A, B with arrSub B, X give A, B, X. arrSub should therefore be
            // loaded first, through initDataFromInformation.
            if (!(arrSub == null || arrSub.isEmpty()))
            {
                for (String strSubTitle : arrSub)
                {
                    if (!arrList.contains(strSubTitle))
                    {
                        arrList.add(strSubTitle);
                    }
                }
            }

            // Redraws the list after arrList has been rebuilt.
            notifyChanged();
        }

        @Override
        public void initAdapter()
        {
            // Replaces the parent's adapter choice during construction, so the list gets the extra
            // else row.
            mAdapter = new MultiCheckedElseAdapter();
        }

        /**
         * 当 else 改变的时候
         */
        public abstract void onElseTextChanged();

        /**
         * MultiCheckedElseListView 的 Adapter
         */
        public class MultiCheckedElseAdapter extends MultiCheckedAdapter
        {
            @Override
            public int getViewTypeCount()
            {
                // Two view types let the list reuse the trailing else row apart from the checked
                // rows, whose layouts differ.
                return 2;
            }

            @Override
            public int getItemViewType(int position)
            {
                int type = 0;
                // Only the last position, equal to arrList.size(), is the else row; with three
                // items, positions 0 to 2 are type 0 and position 3 is type 1.
                if (position == getCount() - 1)
                {
                    type = 1;
                }
                return type;
            }

            @Override
            public int getCount()
            {
                // One extra row after the option rows, for the else text.
                return arrList.size() + 1;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent)
            {
                // getCount is called through this, so in the note subclass it counts two extra
                // rows and this test matches the note row, which that subclass has already
                // handled.
                if (position == this.getCount() - 1)
                {
                    return unitListItemElse.getView(convertView);
                }
                return super.getView(position, convertView, parent);
            }
        }
    }

    /**
     * Unit_MultiCheckedElseNoteListView
     * UnitCheckedElseNote_ListView
     */
    public abstract class MultiCheckedElseNoteListView extends MultiCheckedElseListView
    {
        /**
         * Unit_ListItemNote
         */
        public Unit_ListItemNote unitListItemNote = new Unit_ListItemNote()
        {
            @Override
            public void onChooseNote()
            {
                if (!mEventEditable)
                {
                    return;
                }
                showDialog();
            }

            @Override
            public void initDataFromInformation(EventInformation event)
            {
                // Reads the "note" string from the event JSON, with an empty string as the
                // fallback.
                this.strText = Network.parseStringValue(event._event, "note", "");
            }

            @Override
            public void modifyText(String strText)
            {
                this.strText = strText;
                // As in the else row, this calls the enclosing list's notifyChanged before the
                // subclass hook runs.
                notifyChanged();
                onNoteTextChanged();
            }
        };

        @Override
        public void initDataFromInformation(EventInformation event)
        {
            // The note text is loaded first, then the parent loads the else text, arrSub and
            // arrChecked.
            unitListItemNote.initDataFromInformation(event);
            super.initDataFromInformation(event);
        }

        @Override
        public void initAdapter()
        {
            // Replaces the else adapter chosen by the parent, again during construction.
            mAdapter = new MultiCheckedElseNoteAdapter();
        }

        /**
         * 当 Note 改变的时候
         */
        public abstract void onNoteTextChanged();

        /**
         * MultiCheckedElseNoteListView 的 Adapter
         */
        public class MultiCheckedElseNoteAdapter extends MultiCheckedElseAdapter
        {

            @Override
            public int getViewTypeCount()
            {
                // Three view types: checked rows, the note row and the else row.
                return 3;
            }

            @Override
            public int getItemViewType(int position)
            {
                int type = 0;
                // The last row is the note (type 1) and the second to last is the else row (type
                // 2); with three items, 0 to 2 are checked rows, 3 is else and 4 is note.
                if (position == this.getCount() - 1)
                {
                    type = 1;
                }
                else if (position == this.getCount() - 2)
                {
                    type = 2;
                }
                return type;
            }

            @Override
            public int getCount()
            {
                // Two extra rows after the option rows: else, then note.
                return arrList.size() + 2;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent)
            {
                if (position == this.getCount() - 1)
                {
                    return unitListItemNote.getView(convertView);
                }
                else if (position == this.getCount() - 2)
                {
                    return unitListItemElse.getView(convertView);
                }
                // Remaining positions go through MultiCheckedElseAdapter.getView, whose last-row
                // test now matches the note position already handled here, so they reach the
                // checked-row builder.
                return super.getView(position, convertView, parent);
            }
        }
    }


    /**
     * Unit_Switch
     */
    public abstract class Unit_Switch
    {
        /**
         * 控件
         */
        public Switch _switch;

        /**
         * 是否选中
         */
        public boolean _isChecked;

        /**
         * 初始化
         */
        public void initWidget(View body, int resIdSwitch)
        {
            // flush dereferences _switch, so this must run first.
            _switch = (Switch) body.findViewById(resIdSwitch);
            _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The new state goes only to modifySwitch; _isChecked changes only if the
                    // subclass sets it.
                    modifySwitch(isChecked);
                }
            });
        }

        /**
         * 响应 switch 改变修改数据
         */
        public abstract void modifySwitch(boolean isChecked);

        /**
         * 刷新界面内容
         */
        public void flush()
        {
            // Pushes _isChecked into the widget; setChecked notifies the listener when the state
            // actually changes, so modifySwitch can be called from here.
            _switch.setChecked(_isChecked);
        }
    }

    /**
     * Unit_NumberDialog
     */
    public abstract class Unit_NumberDialog
    {
        public void showDialog(int titleId, String strDetailMsg, String strEditHint, double defaultVal)
        {
            // Copied into a final local so the listener below can use it.
            final double defVal = defaultVal;
            ZDialogFragment.ZEditNumberDialogFragment dialog = ZDialogFragment.ZEditNumberDialogFragment.newInstance(titleId, strDetailMsg, strEditHint);
            ZDialogFragment.OnTextDialogButtonClickListener listener = new ZDialogFragment.OnTextDialogButtonClickListener()
            {
                @Override
                public void doPositiveClick(String value)
                {
                    // Starts from the default and replaces it with the parsed text; with a default
                    // of 0, "12.5" gives 12.5, while "" or "abc" throw NumberFormatException and
                    // give 0.0.
                    Double numVal = defVal;
                    try{
                        numVal = Double.valueOf(value);
                    }catch (NumberFormatException e){
                        e.printStackTrace();

                    }
                    modifyNumber(numVal);
                }

                @Override
                public void doNegativeClick()
                {
                    // Cancelling is reported separately, so the subclass can tell it apart from
                    // confirming with the default.
                    cancelNumber();
                }
            };
            dialog.setListener(listener);
            dialog.show(getFragmentManager(), Unit_TextDialog.class.getSimpleName());
        }

        /**
         * 修改数值
         *
         * @param value 修改的数值
         */
        public abstract void modifyNumber(Double value);

        /**
         * 取消修改
         */
        public abstract void cancelNumber();
    }

    /**
     * Unit_SignatureView
     */
    public abstract class Unit_SignatureView
    {
        public FrameLayout signatureFrameLayer;
        public LinearLayout signBackgroundLayout;

        public TextView signTip;
        public LinearLayout signLayout;
        public WebImageView signPhoto;

        public SinglePhotoModel signatureModel;

        public void initWidget(View body)
        {
            // Every view is looked up by a fixed id inside R.id.signatureLayer, so the layout must
            // use those ids.
            signatureFrameLayer = (FrameLayout) body.findViewById(R.id.signatureLayer);
            signBackgroundLayout = (LinearLayout) signatureFrameLayer.findViewById(R.id.signBackgroundLayout);

            signTip = (TextView) signatureFrameLayer.findViewById(R.id.signTip);
            signLayout = (LinearLayout) signatureFrameLayer.findViewById(R.id.signLayout);
            signPhoto = (WebImageView) signatureFrameLayer.findViewById(R.id.signPhoto);
        }

        public void flush()
        {
            // signatureModel must be set before flush; with no photo the tip shows and the
            // signature layout becomes INVISIBLE, keeping its space.
            if (!signatureModel.hasPhoto())
            {
                signTip.setVisibility(View.VISIBLE);
                signLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                signTip.setVisibility(View.INVISIBLE);
                // A remote photo takes precedence when both a remote photo and a local file are
                // set.
                if (!TextUtils.isEmpty(signatureModel.targetPhoto))
                {
                    BabyUtility.displayPhotoImage(signatureModel.targetPhoto, signPhoto);
                }
                else if (!TextUtils.isEmpty(signatureModel.targetLocalFile))
                {
                    BabyUtility.displayPhotoFile(signatureModel.targetLocalFile, signPhoto);
                }
                signLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unit_SignatureViewClickable
     */
    public abstract class Unit_SignatureViewClickable extends Unit_SignatureView implements SignatureFragment.ISignatureCallback
    {
        @Override
        public void initWidget(View body)
        {
            // The parent's view lookups must run first, since the click listener is attached to
            // signBackgroundLayout.
            super.initWidget(body);

            signBackgroundLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Uri signedPhotoUri = null;
                    // Three paths: no remote photo but a local file re-signs over that file; no
                    // photo at all tries a quick signature and otherwise opens a blank signing
                    // screen; a remote photo re-signs over its cached copy.
                    if (TextUtils.isEmpty(signatureModel.targetPhoto))
                    {
                        /** 上次签名且保存过 */
                        if (!TextUtils.isEmpty(signatureModel.targetLocalFile))
                        {
                            // The stored local file string is parsed back into a Uri and used as
                            // the background.
                            signedPhotoUri = Uri.parse(signatureModel.targetLocalFile);
                            startSignatureActivity(signedPhotoUri);
                        }
                        /** 未签名或未保存 */
                        else
                        {
                            /** 非 GuardianCare 应用时快速签名 */
                            if (!BaseApplication.sharedApplication().isApplicationGuardianCare())
                            {
                                // When the application-type check returns false and the current
                                // user has a stored signature URL, that URL is used at once and
                                // the signing screen is skipped.
                                String url = getCurrentUserSignatureURL();
                                if (!TextUtils.isEmpty(url))
                                {
                                    quickSigned(url);
                                    return;
                                }
                            }
                            // Falls back to the signing screen with no background; its last
                            // argument is the negated application-type check.
                            SignatureActivity.startForResult(EventModelBaseTemplate.this, null,
                                    !BaseApplication.sharedApplication().isApplicationGuardianCare());
                        }
                    }
                    else
                    {
                        // 已有网络签名图片时，以其缓存文件为背景再次签名
                        String url = BabyUtility.formatPhotoUrl(signatureModel.targetPhoto);
                        // Looks up the photo's file in the disk cache of the photo image loader,
                        // keyed by the formatted URL.
                        File cacheFile = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication()).getDiskCache().get(url);
                        if (cacheFile != null && cacheFile.exists())
                        {
                            // fixUri turns the cached file into a Uri the signing screen is given
                            // as background.
                            signedPhotoUri = FileProviderUtility.fixUri(signBackgroundLayout.getContext(), cacheFile, null);
                        }

                        // Started even when no cached file is found, in which case the background
                        // is null.
                        startSignatureActivity(signedPhotoUri);
                    }
                }
            });
        }

        public void startSignatureActivity(Uri bkgUri)
        {
            // Opens the signing screen with the given background; the last argument is the negated
            // application-type check.
            SignatureActivity.startForResultWithUri(EventModelBaseTemplate.this, bkgUri, null, false,
                    !BaseApplication.sharedApplication().isApplicationGuardianCare());
        }

        @Override
        public void onSigned(Uri uri, String author)
        {
            // A replaced remote photo moves to targetDeletedPhoto and targetPhoto is cleared, so
            // the new result is the one that flush and the next click see.
            if (!TextUtils.isEmpty(signatureModel.targetPhoto))
            {
                signatureModel.targetDeletedPhoto = signatureModel.targetPhoto;
                signatureModel.targetPhoto = null;
            }

            // A null uri means the signature was removed: tip shown, image cleared, layout hidden
            // and no local file.
            if (uri == null)
            {
                signTip.setVisibility(View.VISIBLE);
                signPhoto.setImageBitmap(null);
                signLayout.setVisibility(View.INVISIBLE);
                signatureModel.targetLocalFile = null;
            }
            else
            {
                signTip.setVisibility(View.INVISIBLE);
                BabyUtility.displayPhotoFile(uri.toString(), signPhoto);
                signLayout.setVisibility(View.VISIBLE);
                // The uri string becomes targetLocalFile, which a later click reuses as the
                // background.
                signatureModel.targetLocalFile = uri.toString();
            }

            // Called on both paths, after the model and the views have been updated.
            onSignChanged();
        }

        public void quickSigned(String url)
        {
            // The URL is stored as targetPhoto and any local file is dropped, so flush and the
            // next click treat it as a remote photo.
            signatureModel.targetPhoto = url;
            signatureModel.targetLocalFile = null;
            signTip.setVisibility(View.INVISIBLE);
            BabyUtility.displayPhotoImage(url, signPhoto);
            signLayout.setVisibility(View.VISIBLE);
            // Reports the change after the views show the new signature.
            onSignChanged();
        }

        public abstract void onSignChanged();
    }
}
