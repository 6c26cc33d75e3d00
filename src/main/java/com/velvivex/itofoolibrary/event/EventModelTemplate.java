/*
 * An abstract event screen keeps its editable state in a UIData object. resetUI fills the widgets
 * from mEventInfo, and getEventInformation writes that state back into the information built by
 * the base template.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.data.EventInformation;

public abstract class EventModelTemplate extends EventModelBaseTemplate {
    
    protected UIData mCurrentData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    }
    
    /**
     * mCurrentData must already be assigned and getView must return the created view. The steps
     * run between lock and unlock in this fixed order.
     */
    protected void resetUI() {
        
        mCurrentData.lock();
        
        mCurrentData.parse(mEventInfo);
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        
        mCurrentData.unlock();
    }
    
    @Override
    public EventInformation getEventInformation() {
        EventInformation info = super.getEventInformation();
        // Values held in mCurrentData are written over the information produced by the base
        // template.
        mCurrentData.writeTo(info);
        return info;
    }

}
