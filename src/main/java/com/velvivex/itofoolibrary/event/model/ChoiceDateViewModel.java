/*
 * A fragment wrapping a ChoiceDateView date picker. dateTime holds the chosen date, and dateMin
 * and dateMax bound the picker. The bounds are read once in onViewCreated, so they must be set
 * before the view is created. Each picker change copies the view's calendar into dateTime and
 * forwards it to the parent fragment when that parent implements IChoiceDateViewCallback. flush
 * pushes dateTime back into the view.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.event.ChoiceDateView;

import java.util.GregorianCalendar;

public class ChoiceDateViewModel extends BaseFragment {

    public interface IChoiceDateViewCallback {
        void onDateChanged(GregorianCalendar dateTime);
    }

    public ChoiceDateView choiceDateView;
    public GregorianCalendar dateTime = new GregorianCalendar();
    public GregorianCalendar dateMin;
    public GregorianCalendar dateMax;

    public ChoiceDateViewModel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        choiceDateView = new ChoiceDateView(inflater.getContext());
        return choiceDateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The picker starts from its own calendar, not dateTime, so a preset dateTime appears only
        // after flush.
        choiceDateView.initDateView(getActivity())
                .setDate(choiceDateView.getCalendar())
                .setMinDate(dateMin)
                .setMaxDate(dateMax)
                .setListener(new ChoiceDateView.OnDatePickerListener() {
            @Override
            public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
                // The date is read from the view's calendar rather than built from the three ints.
                modifyDateTime(choiceDateView.getCalendar());
            }
        });
    }

    public void flush() {
        choiceDateView.setDate(dateTime);
    }

    public void modifyDateTime(GregorianCalendar dateTime) {
        this.dateTime = dateTime;
        Fragment fragment = getParentFragment();
        // Without a parent, or with a parent that lacks the interface, the date is stored and
        // nothing is notified.
        if (fragment != null && fragment instanceof IChoiceDateViewCallback) {
            ((IChoiceDateViewCallback) fragment).onDateChanged(dateTime);
        }
    }

    public void setEditable(boolean editable) {
        // INVISIBLE keeps the button's space, so the layout does not shift when toggling.
        choiceDateView.getImageButton().setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
    }

}
