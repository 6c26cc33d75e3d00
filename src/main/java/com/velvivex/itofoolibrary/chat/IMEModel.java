/*
 * Base for models tied to an ImeDetectFragment; the fragment is held only weakly, so getReference
 * may return null once it is collected, and subclasses supply the view and destroy lifecycle
 * hooks.
 */
package com.velvivex.itofoolibrary.chat;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class IMEModel<T extends ImeDetectFragment> {
    protected WeakReference<T> mReference;

    public IMEModel(T reference) {
        this.mReference = new WeakReference<>(reference);
    }

    abstract public void onViewCreated(View view, boolean restart, boolean activityRecreated);

    abstract public void onDestroyView();

    abstract public void onDestroy();

    public T getReference() {
        return mReference.get();
    }

    public interface IIMEStateDelegate {
        void onImeStateChanged(boolean open);
    }
}
