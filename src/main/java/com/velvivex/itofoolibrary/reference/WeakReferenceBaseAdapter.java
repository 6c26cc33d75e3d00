/*
 * Abstract list adapter that holds one object only weakly, so getReference returns null once the
 * garbage collector has cleared it.
 */
package com.velvivex.itofoolibrary.reference;

import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceBaseAdapter<T> extends BaseAdapter {

    private WeakReference<T> mWeakReferenceT;

    public WeakReferenceBaseAdapter(T reference) {
        mWeakReferenceT = new WeakReference<T>(reference);
    }

    public T getReference() {
        return mWeakReferenceT.get();
    }
}
