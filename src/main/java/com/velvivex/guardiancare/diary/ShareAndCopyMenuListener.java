/*
 * Forwards a menu choice to the owning ViewDiaryFragment: item 0 shares the diary and item 1
 * copies its text. Any other index does nothing.
 */
package com.velvivex.guardiancare.diary;

import android.content.DialogInterface;

import com.velvivex.itofoolibrary.common.ZDialogFragment;

class ShareAndCopyMenuListener implements ZDialogFragment.OnMenuClickListener {
    final ViewDiaryFragment fragment;

    ShareAndCopyMenuListener(ViewDiaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClickItem(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                fragment.shareDiary();
                break;
            case 1:
                fragment.copyDiaryText();
                break;
        }
    }
}
