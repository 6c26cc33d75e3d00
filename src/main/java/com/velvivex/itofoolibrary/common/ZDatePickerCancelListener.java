/*
 * Handles a cancel-button click for the date-picker dialog by calling cancel on the dialog, which,
 * unlike dismiss, also runs the dialog's cancel listener.
 */
package com.velvivex.itofoolibrary.common;

import android.content.DialogInterface;

// 对话框按钮点击接听器
class ZDatePickerCancelListener implements DialogInterface.OnClickListener {
    final ZDialogFragment.ZDatePickerFragment dialogFragment;
    ZDatePickerCancelListener(ZDialogFragment.ZDatePickerFragment dialogFragment){
        super();
        this.dialogFragment = dialogFragment;
    }
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
