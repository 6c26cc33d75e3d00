/*
 * Loads a baby's past medicine entries from the server, shows each as a checkable row and passes
 * the checked entries back to the fragment that opened this screen. onViewCreated builds the list
 * and calls refreshList, which sends the request and, once the response is handled, rebuilds
 * mItems in onQueryResult. Checking a row calls back through ZMedicineItem into
 * updateButtonStatus, which enables the import button only while at least one row is checked.
 * Pressing import collects the checked medicines, hands them to the target fragment if it
 * implements OnMedicineImport, and closes this screen.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.event.MedicineAuthorizationV2Fragment;
import com.velvivex.itofoolibrary.event.MedicineUnitRes;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicineHistoryFragment extends ZFragment {

    protected static final String ARG_KEY_BABY_ID = "args_baby_id";
    final String TAG_PROGRESS = "tag_query_baby_medicine_history_list_progress";

    /**
     * Shared by ZListView and this fragment: onQueryResult refills it in place, while
     * hasItemChecked and getSelected scan it for checked ZMedicineItem rows.
     */
    final ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
    ZListView mZListView;

    int mBabyId;


    /**
     * The target fragment set in newInstance must implement this to receive the selection;
     * otherwise the import is dropped.
     */
    public interface OnMedicineImport {
        public void onImportMedicineArray(ArrayList<MedicineV2> arrMedicine);
    }

    public MedicineHistoryFragment() {
    }

    /**
     * The target fragment is the one that receives the import through OnMedicineImport in
     * onClickImport.
     */
    public static MedicineHistoryFragment newInstance(int babyId, MedicineAuthorizationV2Fragment medicineAuthorizationFragment) {
        MedicineHistoryFragment fragment = new MedicineHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyId);
        fragment.setArguments(args);
        fragment.setTargetFragment(medicineAuthorizationFragment, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read without a null check, so the fragment must be created through
        // newInstance.
        Bundle args = getArguments();
        mBabyId = args.getInt(ARG_KEY_BABY_ID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.listview, null);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.event_medicine_auth_history_title);
        super.setRightTextButton(R.string.event_medicine_auth_history_import, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickImport();
            }
        });
        // Starts disabled because no row is checked yet; updateButtonStatus turns it on later.
        super.enableRightTextButton(false);

        ListView listView = (ListView)view.findViewById(R.id.list);

        View footerView = getLayoutInflater().inflate(R.layout.list_footer, null);
        TextView textView = (TextView)footerView.findViewById(R.id.textView);
        textView.setText(R.string.event_medicine_auth_history_tip);
        textView.setTextSize(14);
        listView.addFooterView(footerView);

        mZListView = new ZListView(listView, mItems, 20);

        refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A row holding one parsed medicine, with its dosage text as the second line; each check
     * toggle re-evaluates the import button.
     */
    class ZMedicineItem extends ZListView.ZListTextCheckedItem {
        MedicineV2 medicineV2;
        public ZMedicineItem(MedicineV2 medicineV2) {
            super(medicineV2.name, formatMedicineDosage(medicineV2));
            this.medicineV2 = medicineV2;
        }
        @Override
        protected void onCheckedChanged() {
            updateButtonStatus();
        }
    }

    private void refreshList() {
        // The progress dialog opened here is closed by hideDelayedProgress in the result callback
        // under the same tag.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS, false, 300);

        queryBabyMedicineHistory(mBabyId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String response, int errCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // Hidden before branching, so the dialog closes on both success and error.
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(MedicineHistoryFragment.this.requireFragmentManager(), TAG_PROGRESS);

                        if (errCode == 0) {
                            onQueryResult(Network.parseJSONObject(response));
                        } else {
                            onQueryErr(errCode);
                        }
                    }
                });
            }
        });
    }

    public static void queryBabyMedicineHistory(int babyId, Network.OnJsonResult callback) {
        // The placeholder is replaced with the id; for example, babyId 42 gives
        // ".../v1/baby/42/medicinehistory/" after the service domain.
        String httpUrl = Network.getInstance().getDomainSSLService() + "/v1" + "/baby/{babyid}/medicinehistory/";
        httpUrl = httpUrl.replace("{babyid}", String.valueOf(babyId));

        Network.getInstance().jsonMethodGet(httpUrl, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String response, int errCode) {
                callback.onJsonResult(requestID, response, errCode);
            }
        });
    }

    /**
     * Returns true only when "history" is an array with at least one entry; a null parse, a
     * missing key or an empty array all give false.
     */
    public static boolean isBabyMedicineHistoryExists(String jsonData) {
        JSONObject jsonResult = Network.parseJSONObject(jsonData);
        if (jsonResult != null) {
            JSONArray jsonArray = jsonResult.optJSONArray("history");
            if ((jsonArray != null) && (jsonArray.length() > 0)) {
                return true;
            }
        }
        return false;
    }

    private void onQueryResult(JSONObject jsonResult) {
        // Cleared first, so a repeated refresh replaces the rows instead of appending to them.
        mItems.clear();

        if (jsonResult != null) {
            JSONArray jsonArray = jsonResult.optJSONArray("history");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        MedicineV2 medicineV2 = MedicineV2.parse(jsonObject);
                        // Photo and content fields are cleared, so imported entries carry none of
                        // them.
                        medicineV2.medicinePhoto = null;
                        medicineV2.mPhotos = null;
                        medicineV2.content = null;
                        mItems.add(new ZMedicineItem(medicineV2));
                    }
                }
            }
        }

        // Reverses the server order for display; a history of [A, B, C] is shown as C, B, A.
        Collections.reverse(mItems);
        mZListView.notifyDataSetChanged();
    }

    private void onQueryErr(int errCode) {
        Toast.makeText(this.requireContext(), R.string.chat_refresh_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the formatter string with the usage text; it needs an attached context because it is
     * called from the ZMedicineItem constructor.
     */
    private String formatMedicineDosage(MedicineV2 medicineV2) {
        return String.format(getString(R.string.event_medicine_auth_history_detail_formatter),
                getMedicineUsage(medicineV2));
    }

    private String getMedicineUsage(MedicineV2 medicineV2) {
        return MedicineUnitRes.sInstance.getMedicineUsage(requireContext(), medicineV2);
    }

    /**
     * Stops at the first checked row and ignores any item that is not a ZMedicineItem.
     */
    private boolean hasItemChecked() {
        for (ZListView.ZListItem zListItem : mItems) {
            if (zListItem instanceof ZMedicineItem) {
                ZMedicineItem zMedicineItem = (ZMedicineItem)zListItem;
                if (zMedicineItem.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new list on each call, in displayed (reversed) order.
     */
    private ArrayList<MedicineV2> getSelected() {
        ArrayList<MedicineV2> arrMedicine = new ArrayList<MedicineV2>();
        for (ZListView.ZListItem zListItem : mItems) {
            if (zListItem instanceof ZMedicineItem) {
                ZMedicineItem zMedicineItem = (ZMedicineItem)zListItem;
                if (zMedicineItem.isChecked()) {
                    arrMedicine.add(zMedicineItem.medicineV2);
                }
            }
        }
        return arrMedicine;
    }

    private void updateButtonStatus() {
        enableRightTextButton(hasItemChecked());
    }

    private void onClickImport() {
        ArrayList<MedicineV2> arrMedicine = getSelected();

        Fragment fragment = getTargetFragment();
        if (fragment instanceof OnMedicineImport) {
            OnMedicineImport mediineImporter = (OnMedicineImport)fragment;
            mediineImporter.onImportMedicineArray(arrMedicine);
        }

        // Runs whether or not the target accepted the import.
        popSelfFragment();
    }
}
