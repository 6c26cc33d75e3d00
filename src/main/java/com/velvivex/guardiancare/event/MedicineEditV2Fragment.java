/*
 * Edits one medicine of a V2 medicine authorization. Medicine names can be picked from a
 * server-provided option list. newInstance packs the authorization, index, time, timezone, baby id
 * and event info into the arguments and targets the calling authorization fragment. On view
 * creation the V2 option list is requested from Options. Picked names come back through
 * onOptionSelected, which merges them with any typed name.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MedicineEditV2Fragment extends com.velvivex.itofoolibrary.event.MedicineEditV2Fragment implements MedicineOptionListFragment.ICallbackOptionSelector{

    /**
     * The authorization is passed as an encoded string in the arguments, beside the baby id and
     * event info, so a recreated fragment gets them back.
     */
    public static MedicineEditV2Fragment newInstance(int babyId, EventInformation info, MedicineAuthV2 mMedicineAuth, int medicineIndex, GregorianCalendar eventTime, TimeZone timeZone,
                                                     String medicine, int editType, com.velvivex.itofoolibrary.event.MedicineAuthorizationV2Fragment fragment) {
        Bundle args = new Bundle();
        args.putString("medicine_auth_v2", mMedicineAuth.encodeToString());
        args.putInt("medicine_index", medicineIndex);
        args.putSerializable("eventTime", eventTime);
        args.putSerializable("timezone", timeZone);
        args.putString("medicine", medicine);
        args.putInt("edit_mode", editType);
        MedicineEditV2Fragment result = new MedicineEditV2Fragment();
        result.setArguments(args);
        // The calling fragment is set as target so the edit can be reported back to it.
        result.setTargetFragment(fragment, 0);
        // These keys are written into the same Bundle object that setArguments already received.
        args.putInt(ARG_KEY_BABY_ID, babyId);
        args.putParcelable(ARG_KEY_EVENT_INFO, info);
        return result;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Options.getInstance().getEventTypeOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        // Queries the V2 options early, so they may be loaded by the time the add-name button is
        // tapped.
        Options.getInstance().queryOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
    }

    @Override
    protected void onClickAddMedicineName() {
        ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        if (options == null || options.isEmpty()){
            showAlert(R.string.event_medicine_edit_options_empty_tip);
            return;
        }

        pushZFragment(MedicineOptionListFragment.newInstance(this));
    }

    @Override
    public void onOptionSelected(final ArrayList<String> names) {
        // The selection is applied on resume, because the callback can arrive while this fragment
        // is covered by the option list.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                String name = getTrimName();
                final String medicineName;
                if (TextUtils.isEmpty(name)) {
                    // For example, typed name "Syrup" with picks ["A", "B"] gives "Syrup A B";
                    // with nothing typed it gives "A B". The caller's list is modified by the
                    // insert.
                    medicineName = String.join(" ", names);
                }else {
                    names.add(0, name);
                    medicineName = String.join(" ", names);
                }
                mEditName.setText(medicineName);
            }
        });
    }

}
