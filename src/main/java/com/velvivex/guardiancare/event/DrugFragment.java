/*
 * Extends the library drug editor with a signature view and, for editable events, an add button
 * that opens a medicine option list. resetUI builds a fresh UIAggregate and runs parse,
 * initWidget, flush and updateRelationShip between lock and unlock. onViewCreated requests the
 * MEDICINE_AUTHORIZATION_V2 options, and the add button needs them. Names picked in the list come
 * back through onOptionSelected and are appended to the medicine name text.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

public class DrugFragment extends com.velvivex.itofoolibrary.event.DrugFragment implements MedicineOptionListFragment.ICallbackOptionSelector {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetUI();

        Options.getInstance().getEventTypeOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        // Requests the medicine options that onClickAddMedicineName later reads through
        // getEventTypeOptions.
        Options.getInstance().queryOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
    }

    @Override
    protected void resetUI() {
        // Every reset replaces the aggregate, so widget state comes only from mEventInfo through
        // parse.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();

        mCurrentData.parse(mEventInfo);
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();

        mCurrentData.unlock();
    }

    private void showAlert(int message) {
        ZDialogFragment.ZAlertViewFragment.newInstance(message)
                .show(requireFragmentManager(), "event_drug_alert");
    }

    protected void onClickAddMedicineName() {
        final ArrayList<CoreDataOption> optionList = Options.getInstance().getEventTypeOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        // The list is pushed only when options exist; a null or empty list shows the empty-options
        // alert instead.
        if (null != optionList && !optionList.isEmpty()) {
            MedicineOptionListFragment fragment = MedicineOptionListFragment.newInstance(DrugFragment.this);
            pushZFragment(fragment);
        } else {
            showAlert(R.string.event_medicine_edit_options_empty_tip);
        }
    }

    @Override
    public void onOptionSelected(final ArrayList<String> names) {
        // Deferred through runOnResume. Names are joined with spaces after any existing text: "A"
        // plus [B, C] gives "A B C". The names list passed in is changed by the insert.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                UIAggregate view = (UIAggregate) mCurrentData;
                String oldNames = view.unitEditText.editText.getText().toString();
                String newNames;
                if (TextUtils.isEmpty(oldNames)) {
                    newNames = String.join(" ", names);
                } else {
                    names.add(0, oldNames);
                    newNames = String.join(" ", names);
                }
                view.unitEditText.editText.setText(newNames);
            }
        });
    }

    public class UIAggregate extends com.velvivex.itofoolibrary.event.DrugFragment.UIAggregate {

        InnerSignatureView   unitSignatureView = new InnerSignatureView();

        public void parse(EventInformation ei) {
            super.parse(ei);
        }

        public void initWidget(View root) {
            super.initWidget(root);
            unitSignatureView.initWidget(root);


            // The add button is built only for editable events and appended to mDrugLayer.
            if (mEventEditable) {
                View content = getLayoutInflater().inflate(R.layout.event_drug_add_option, null);
                ImageButton btnAdd = content.findViewById(R.id.btnAdd);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickAddMedicineName();
                    }
                });
                mDrugLayer.addView(content);
            }
        }

        @Override
        public void flush() {
            super.flush();
            unitSignatureView.flush();
        }

        @Override
        public void updateRelationShip() {
            super.updateRelationShip();

            // Hidden when a stored event has no target photo, and hidden whenever the event is
            // editable.
            if (mEventInfo != null && TextUtils.isEmpty(mDrug.signatureModel.targetPhoto)) {
                unitSignatureView.signatureFrameLayer.setVisibility(View.INVISIBLE);
            }

            if (mEventEditable) {
                unitSignatureView.signatureFrameLayer.setVisibility(View.INVISIBLE);
            }
        }

        public void writeTo(EventInformation ei) {
            super.writeTo(ei);
        }

        class InnerSignatureView extends EventModelBaseTemplate.Unit_SignatureView {
            public InnerSignatureView() {
                super();

                // Shares mDrug's signature model, so the view shows the drug's signature data.
                signatureModel = mDrug.signatureModel;
            }
        }
    }
}
