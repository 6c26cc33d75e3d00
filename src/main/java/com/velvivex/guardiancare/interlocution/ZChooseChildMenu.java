/*
 * Shows a dialog listing children by id and passes the tapped child's id to the fragment that
 * opened it. newInstance puts the ids into the fragment arguments and records the target fragment.
 * onCreateDialog reads the ids back and backs an AlertDialog with BabyAdapter. A tap closes the
 * dialog and hands the id at that position to onChooseChild, which forwards it to the target when
 * the target implements IChooseChildCallback. Each row looks the child up in the shared BabyList
 * and shows its photo and name.
 */
package com.velvivex.guardiancare.interlocution;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseDialogFragment;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class ZChooseChildMenu extends BaseDialogFragment {
    /**
     * The ids travel in the fragment arguments, so a recreated dialog can rebuild the same list.
     */
    private static final String ARG_KEY_BABIES = "arg_key_babies";

    /**
     * The target fragment set here, with request code 0, is where the chosen id is delivered.
     */
    public static ZChooseChildMenu newInstance(int[] babyIds, Fragment target) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(ARG_KEY_BABIES, babyIds);

        ZChooseChildMenu cmdlg = new ZChooseChildMenu();
        cmdlg.setArguments(bundle);
        cmdlg.setTargetFragment(target, 0);
        return cmdlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter and the click handler share this one array, so a position maps straight to
        // an id: with ids {7, 9}, tapping row 1 picks 9.
        final int[] babies = getArguments().getIntArray(ARG_KEY_BABIES);
        return new AlertDialog.Builder(getActivity())
                .setAdapter(new BabyAdapter(babies), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only indices inside the array are forwarded; any other value just closes
                        // the dialog.
                        if (which >= 0 && which < babies.length) {
                            onChooseChild(babies[which]);
                        }
                    }
                })
                .create();
    }

    /**
     * If there is no target, or it lacks the callback interface, the choice is dropped without
     * notice.
     */
    private void onChooseChild(int babyId) {
        Fragment target = getTargetFragment();
        if (target != null && target instanceof IChooseChildCallback) {
            ((IChooseChildCallback)target).onChildChoose(babyId);
        }
    }

    public interface IChooseChildCallback {
        void onChildChoose(int babyId);
    }

    /**
     * Builds one row per id, in array order.
     */
    class BabyAdapter extends BaseAdapter {
        final int[] _babies;

        public BabyAdapter(int[] babyIds) {
            _babies = babyIds;
        }

        @Override
        public int getCount() {
            return _babies.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified only by position, which the click handler resolves against the
            // array.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int babyId = _babies[position];
            // The lookup runs on every bind, so a row shows the child's data as BabyList holds it
            // at that moment.
            final BabyInformation baby = BabyList.getInstance().getBabyById(babyId);
            ViewHolder vh;
            // Child views are found once per new row and cached in the tag, so a recycled row
            // skips the lookups.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_webimage_title_detail_arrow, null);

                vh = new ViewHolder();
                vh.frameChoice = convertView.findViewById(R.id.frameChoice);
                vh.choiceRadioButton = convertView.findViewById(R.id.choiceRadioButton);
                vh.choiceCheckBox = convertView.findViewById(R.id.choiceCheckBox);

                vh.framePhoto = convertView.findViewById(R.id.framePhoto);
                vh.photo = convertView.findViewById(R.id.photo);

                vh.title = convertView.findViewById(R.id.title);
                vh.detail = convertView.findViewById(R.id.detail);
                vh.arrow = convertView.findViewById(R.id.arrow);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            BabyUtility.displayBabyImageView(baby, vh.photo);

            vh.title.setText(baby._name);
            // Detail and arrow are hidden, which leaves only the photo and the name in each row.
            vh.detail.setVisibility(View.GONE);
            vh.arrow.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * getView fills every field, but it reads only photo, title, detail and arrow.
         */
        public class ViewHolder {
            public FrameLayout frameChoice;
            public RadioButton choiceRadioButton;
            public CheckBox choiceCheckBox;

            public FrameLayout framePhoto;
            public RoundCornerImageView photo;
            public TextView title;
            public TextView detail;
            public View arrow;
        }
    }
}
