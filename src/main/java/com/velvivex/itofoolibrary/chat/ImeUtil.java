/*
 * Offers one shared instance whose methods show or hide the soft keyboard for a given view through
 * InputMethodManager. Its two interfaces describe keyboard state: observers are told when the
 * keyboard opens or closes, and a host takes their registration, receives display height changes
 * and answers whether the keyboard is open.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard, and names the contract between a screen that detects the
 * keyboard (the host) and the parts that follow its state (the observers).
 */
public class ImeUtil {

    public interface ImeStateObserver {
        void onImeStateChanged(boolean imeOpen);
    }

    public interface ImeStateHost {
        void onDisplayHeightChanged(int heightMeasureSpec);

        void registerImeStateObserver(ImeStateObserver observer);

        void unregisterImeStateObserver(ImeStateObserver observer);

        boolean isImeOpen();
    }

    /**
     * Created when the class loads, so get never returns null.
     */
    private static ImeUtil sInstance = new ImeUtil();

    public static ImeUtil get() {
        return sInstance;
    }

    public void showImeKeyboard(Context context, View view) {
        // A null context or view makes the call a no-op.
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first because showSoftInput acts on the view that has input
            // focus.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    public void hideImeKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the view must be attached to a window for the
            // keyboard to close.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
