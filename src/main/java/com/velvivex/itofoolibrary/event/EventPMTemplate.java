/*
 * A fragment template that keeps its own copy of the event information and a UIData model built
 * from it. onCreate fills the copy by cloning mEventInfo, or on re-creation reads it from the
 * arguments, and onPause writes the current data back into the arguments. When the view is
 * created, resetUI builds a UIData through createUIData and, between lock and unlock, parses the
 * copy into it, binds widgets and flushes. getEventInformation writes the widget state back into
 * the copy before returning it. Subclasses supply the UIData by overriding createUIData, which
 * returns null here.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.data.EventInformation;

public abstract class EventPMTemplate extends EventModelBaseTemplate {
    protected static final String ARG_KEY_PM_EVENT_INFO = "pm_event_info";

    protected final PM_Event mPMEvent = new PM_Event();

    public class PM_Event{
        public EventInformation pmEventInfo;
        public UIData uiData;

        /**
         * True from initWidget until onViewStateRestored calls restoreWidget, so it marks the
         * window in which saved view state is being applied.
         */
        public boolean mRestoring;

        /**
         * 初始化事件,从已有的事件信息到预备加载的事件信息
         * @param target 已经加载好的信息
         */
        public void initialize(EventInformation target) {
            if (target != null) {
                // 不能指向外部的变量
                pmEventInfo = (EventInformation) target.clone();
            } else {
                pmEventInfo = null;
            }
        }

        /**
         * 恢复初始化,从参数中获取信息
         * @param args 参数
         */
        public void restoreInit(Bundle args) {
            // Reads what saveRestore stored on pause. Requires non-null arguments.
            pmEventInfo = args.getParcelable(EventPMTemplate.ARG_KEY_PM_EVENT_INFO);
        }

        /**
         * 保存参数
         * @param savedInstanceState 参数
         */
        public void saveRestore(Bundle savedInstanceState){
            // Goes through the outer getEventInformation so the current widget values are written
            // into the copy before it is saved.
            savedInstanceState.putParcelable(EventPMTemplate.ARG_KEY_PM_EVENT_INFO, EventPMTemplate.this.getEventInformation());
        }

        /**
         * 更新事件
         * @param target 目标信息
         */
        public void updateEvent(EventInformation target) {
            // target must be non-null. The UI is rebuilt, with the old UIData released first.
            pmEventInfo = (EventInformation) target.clone();
            resetUI(EventPMTemplate.this.getView(), false);
        }

        /**
         * 初始化界面
         * @param view 界面
         */
        public void initWidget(View view) {
            resetUI(view, true);
            mRestoring = true;
        }

        /**
         * 恢复界面
         */
        public void restoreWidget() {
            mRestoring = false;
        }

        /**
         * 释放界面
         */
        public void unInitWidget() {
            if(uiData != null)
                uiData.unInitWidget();
        }

        /**
         * 重置界面
         * @param view
         * @param skipUnInit 是否跳过结束的UI
         */
        public void resetUI(View view,boolean skipUnInit) {
            // initWidget passes true because no earlier UIData exists on a fresh view. updateEvent
            // and resetUI() pass false to release the old one.
            if(!skipUnInit) {
                if(uiData != null)
                    uiData.unInitWidget();
            }
            uiData = createUIData();
            // When createUIData returns null, uiData stays null and no widgets are bound.
            if(uiData == null)
                return;
            // Parse, bind, flush and link relations all run while locked, and unlock comes last.
            uiData.lock();
            uiData.parse(pmEventInfo);
            uiData.initWidget(view);
            uiData.flush();
            uiData.updateRelationShip();
            uiData.unlock();
        }

        /**
         * 由UIEvent去向EventInformation写入数据
         * @param target 目标数据
         */
        public void writeTo(EventInformation target) {
            // Needs uiData to have been built by resetUI.
            uiData.writeTo(target);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mPMEvent.initialize(mEventInfo);
        } else {
            mPMEvent.restoreInit(getArguments());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved into the arguments rather than the outState bundle, which is why onCreate restores
        // from getArguments().
        mPMEvent.saveRestore(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPMEvent.initWidget(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mPMEvent.restoreWidget();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPMEvent.unInitWidget();
    }

    @Override
    public EventInformation getEventInformation() {
        // Falls back to the superclass information when no copy exists, for example when
        // mEventInfo was null at creation.
        if(null == mPMEvent.pmEventInfo)
            mPMEvent.pmEventInfo = super.getEventInformation();

        mPMEvent.writeTo(mPMEvent.pmEventInfo);
        return mPMEvent.pmEventInfo;
    }

    protected void resetUI() {
        mPMEvent.resetUI(getView(), false);
    }

    public UIData createUIData() {
        return null;
    }
}
