/*
 * Holds one object weakly; getReference returns it, or null after garbage collection has cleared
 * it.
 */
package com.velvivex.itofoolibrary.reference;

import java.lang.ref.WeakReference;

public class WeakReferenceObject<T> {

    private WeakReference<T> mWeakReferenceT;

    public WeakReferenceObject(T reference) {
        mWeakReferenceT = new WeakReference<T>(reference);
    }

    public T getReference() {
        return mWeakReferenceT.get();
    }
}
