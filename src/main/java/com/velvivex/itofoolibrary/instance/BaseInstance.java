/*
 * Base for singletons that keep a list of delegate listeners of one interface type; callers add
 * and remove delegates, and all of them are dropped on logout.
 */
package com.velvivex.itofoolibrary.instance;

import java.util.ArrayList;

public abstract class BaseInstance<T extends BaseInterface> {

    protected final ArrayList<T> mDelegates = new ArrayList<>();

    protected BaseInstance() {
    }

    public void addDelegate(T delegate) {
        mDelegates.add(delegate);
    }

    public void delDelegate(T delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * Returns a snapshot, so callers can notify delegates while others are added or removed.
     */
    protected ArrayList<T> copyDelegates() {
        return new ArrayList<T>(mDelegates);
    }

    public void onLogin() {
    }

    public void onLogout() {
        mDelegates.clear();
    }
}
