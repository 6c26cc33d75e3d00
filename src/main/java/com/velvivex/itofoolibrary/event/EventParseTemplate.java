/*
 * A fragment template that fills a typed parse object, mBaseParse, when the fragment is created.
 * It parses the event JSON when one exists, otherwise creates a fresh object, and on re-creation
 * restores it instead. On pause the encoded object is stored in the arguments. Subclasses
 * implement the three loaders.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;

import com.velvivex.itofoo.eventparse.BaseParse;

import org.json.JSONObject;

public abstract class EventParseTemplate<T extends BaseParse> extends EventBaseFragment {
    protected static final String ARG_KEY_BASE_PARSE = "base_parse";
    protected T mBaseParse;

    /**
     * 初始化参数,从外界获取json,并解析到mBaseParse
     */
    protected void initializeLoad() {
        // Parses only when both the event info and its _event JSON exist, and otherwise creates a
        // fresh parse object.
        if (mEventInfo != null && mEventInfo._event != null) {
            parseLoad(mEventInfo._event);
        } else {
            createLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            initializeLoad();
        } else {
            restoreLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requires one of the loaders to have set mBaseParse and requires non-null arguments. The
        // encoded string is kept under ARG_KEY_BASE_PARSE.
        getArguments().putString(ARG_KEY_BASE_PARSE, mBaseParse.encodeToString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 创建加载
     */
    protected abstract void createLoad();
    /**
     * 解析加载
     * @param eventJson
     */
    protected abstract void parseLoad(JSONObject eventJson);

    /**
     * 恢复加载
     */
    protected abstract void restoreLoad();
}
