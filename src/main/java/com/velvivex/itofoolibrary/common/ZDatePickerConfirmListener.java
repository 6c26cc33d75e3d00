/*
 * Handles the confirm button of the date-picker dialog: it reads year, zero-based month and day
 * from the picker view, reports them to the fragment's listener when one is set, and dismisses the
 * dialog.
 */
package com.velvivex.itofoolibrary.common;

import android.content.DialogInterface;
import android.widget.DatePicker;

import com.velvivex.itofoolibrary.R;

class ZDatePickerConfirmListener implements DialogInterface.OnClickListener {
    final ZDialogFragment.ZDatePickerFragment dialogFragment;
    ZDatePickerConfirmListener(ZDialogFragment.ZDatePickerFragment dialogFragment){
        super();
        this.dialogFragment = dialogFragment;
    }
    public void onClick(DialogInterface dialog, int which) {
        // The picker is looked up by R.id.datePicker in the fragment's own dialog, so that
        // dialog's view must contain it.
        DatePicker dp = (DatePicker) dialogFragment.getDialog().findViewById(R.id.datePicker);

        if (null != dialogFragment.mListener) {
            dialogFragment.mListener.onDateSet(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        }
        dialog.dismiss();
    }
}
