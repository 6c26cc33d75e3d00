/*
 * A form that adds a guardian, or edits one, from an account string and a relation. When an email
 * argument is present it runs in edit mode: the account is locked, a copy button appears, and the
 * relation is preselected either by position in RelationShipNames or as "other" with the custom
 * text. updateDoneStatus enables Done, and onClickDone checks the account, resolves the relation
 * name, calls Guardians.editGuardians and shows a progress dialog. The result comes back through
 * the Guardians observer's onError and is replayed on resume if needed. Success leaves the screen
 * and, when unregistered accounts are reported, tells the target MinderTabsFragment. The observer
 * is added in onViewCreated and removed in onDestroyView.
 */
package com.velvivex.guardiancare.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Guardians;
import com.velvivex.guardiancare.storage.CoreDataGuardian;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewGuardian extends ZFragment
        implements Guardians.GuardiansChangeObserver
{
    private static final String KEY_EDIT_GUARDIAN_EMAIL = "EditGuardianEmail";
    private static final String KEY_EDIT_GUARDIAN_RELATION = "EditGuardianRelation";
    static public NewGuardian newInstance(CharSequence email, CharSequence relation,
                                          MinderTabsFragment targetFragment) {
        Bundle bundle = new Bundle();
        // Both values are stored only together; if either is null the form opens in add mode.
        if (email != null && relation != null) {
            bundle.putCharSequence(KEY_EDIT_GUARDIAN_EMAIL, email);
            bundle.putCharSequence(KEY_EDIT_GUARDIAN_RELATION, relation);
        }
        NewGuardian frag = new NewGuardian();
        frag.setArguments(bundle);
        // Lets onUnRegister find the tabs fragment later and trigger its share prompt.
        frag.setTargetFragment(targetFragment, 0);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_newguardian, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setCustomTitle(R.string.setting_addguardian);
        setBackButton();
        setRightTextButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDone();
            }
        });
        // Stays disabled until updateDoneStatus sees a complete form.
        enableRightTextButton(false);

        mEmail = view.findViewById(R.id.email);
        if (Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)) {
            mEmail.setHint(getString(R.string.setting_guardian_account_placeholder_cn));
        }
        mOtherRelationName = view.findViewById(R.id.other_relation_name);
        // Hidden until the "other" radio button is checked. INVISIBLE keeps its space, so the
        // layout does not jump when it appears.
        mOtherRelationName.setVisibility(View.INVISIBLE);
        mEmail.addTextChangedListener(new GuardianTextWatcher());
        mOtherRelationName.addTextChangedListener(new GuardianTextWatcher());
        TextUtility.applyTextSizeSetting(mEmail);
        TextUtility.applyTextSizeSetting(mOtherRelationName);

        mRelationGroup = view.findViewById(R.id.relation_group);
        mRelationGroup.setOnCheckedChangeListener(new RelationGroupChanged());

        tv_copy = view.findViewById(R.id.copy);
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextUtility.copyToClipboard(tv_copy.getContext(), mEmail.getText().toString().trim());
                // The toast is shown only up to API level 32.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    Toast.makeText(tv_copy.getContext(), R.string.setting_addguardian_copy_account, Toast.LENGTH_LONG).show();
                }
            }
        });
        tv_copy.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            // getCheckedRadioButtonId gives -1 when nothing is checked, so a saved -1 runs the
            // loop without any match; 0 here means no saved value.
            int id = savedInstanceState.getInt(KEY_CHECKEDRADIOBUTTONID);
            if (id != 0) {
                //restore
                RadioButton btn;
                for (int i = 0; i < mRelationGroup.getChildCount(); i++) {
                    // Each child of the relation group is expected to be a RadioButton; any other
                    // child type would fail this cast.
                    btn = (RadioButton)mRelationGroup.getChildAt(i);
                    if (id == btn.getId()) {
                        btn.setChecked(true);
                        break;
                    }
                }
            }
        }

        // Arguments come back after recreation too, so in edit mode this block runs after the
        // saved-state restore and re-applies the relation from the arguments.
        Bundle args = getArguments();
        if (args != null) {
            String email = args.getString(KEY_EDIT_GUARDIAN_EMAIL);
            String relation = args.getString(KEY_EDIT_GUARDIAN_RELATION);
            if (email != null) {
                mEmail.setText(email);
                mEmail.setEnabled(false);
                tv_copy.setVisibility(View.VISIBLE);
                setCustomTitle(R.string.setting_editguardian);

                int relationIndex = -1;
                for(int i = 0; i < mRelationGroup.getChildCount(); i++) {
                    RadioButton btn = (RadioButton)mRelationGroup.getChildAt(i);
                    // The relation matches by position, ignoring case: a relation of "mom" equals
                    // RelationShipNames[1] and checks the second button. The length check keeps
                    // children past the named list, such as "other", from indexing beyond the
                    // array.
                    if (i < RelationShipNames.length
                            && RelationShipNames[i].equalsIgnoreCase(relation)) {
                        relationIndex = i;
                        btn.setChecked(true);
                        break;
                    }
                }
                // A relation with no name match is treated as custom text under "other"; the check
                // listener then shows the text field.
                if (relationIndex < 0) {
                    mRelationGroup.check(R.id.other);
                    mOtherRelationName.setText(relation);
                }
            }
        }
        // Paired with removeObserver in onDestroyView, so results are received only while the view
        // exists.
        Guardians.getInstance().addObserver(this);
    }

    private static final String KEY_CHECKEDRADIOBUTTONID = "checkedRadioButtonId";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when no button is checked.
        int id = mRelationGroup.getCheckedRadioButtonId();
        outState.putInt(KEY_CHECKEDRADIOBUTTONID, id);
    }

    @Override
    public void onDestroyView() {
        Guardians.getInstance().removeObserver(this);

        super.onDestroyView();
    }

    private EditText mEmail;
    private EditText mOtherRelationName;
    private RadioGroup mRelationGroup;
    private TextView tv_copy;

    /**
     * The order must match the order of the radio buttons in relation_group, because both lookups
     * map child index i to entry i.
     */
    public static final String[] RelationShipNames = {
            "Dad", "Mom", "Grandpa", "Grandma", "Mgf", "Mgm"
    };

    protected void onClickDone() {
    	String email = mEmail.getText().toString().trim();
    	if (Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)) {
    		// In the CN region, a string of exactly 11 digits starting with 1 is accepted as well
    		// as an email address; elsewhere only an email address passes.
    		if (!Network.isVlidEmailAddress(email) && !email.matches("^1\\d{10}$")) {
        		showAlert(getString(R.string.input_email_error_cn), "input_email_error_cn");
        		return;
    		}
    	} else if (!Network.isVlidEmailAddress(email)) {
    		showAlert(getString(R.string.input_email_error), "input_email_error");
    		return;
    	}

        String relationName;
        int checkId = mRelationGroup.getCheckedRadioButtonId();
        // For a named button, relationName stays null if no child has the checked id.
        if (checkId != R.id.other) {
            relationName = null;
            for(int i = 0; i < mRelationGroup.getChildCount(); i++) {
                RadioButton btn = (RadioButton)mRelationGroup.getChildAt(i);
                if (btn.getId() == checkId) {
                    relationName = RelationShipNames[i];
                }
            }
        } else {
            relationName = mOtherRelationName.getText().toString().trim();
            // Custom names longer than 30 characters after trimming are rejected with a toast, and
            // no request is sent.
            if (!TextUtils.isEmpty(relationName) && relationName.length() > 30) {
                Toast.makeText(requireContext(), R.string.userinfo_name_greate_30, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The result of this request arrives asynchronously through onError with the
        // EDITGUARDIANRELEATION command, which also hides this progress dialog.
        Guardians.getInstance().editGuardians(email, relationName);
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "editGuardians", true);
    }

    private void showAlert(String msg, String tag) {
        ZDialogFragment.ZAlertDialogFragment alertDialog = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
        alertDialog.show(getFragmentManager(), tag);
    }

    /**
     * Both text fields use this watcher, so editing either one re-evaluates Done on every change.
     */
    private class GuardianTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateDoneStatus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class RelationGroupChanged implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Changing the selection also re-checks Done, because "other" adds the custom-name
            // requirement.
            if (checkedId == R.id.other) {
                mOtherRelationName.setVisibility(View.VISIBLE);
            } else {
                mOtherRelationName.setVisibility(View.INVISIBLE);
            }
            updateDoneStatus();
        }
    }

    /**
     * Done needs a non-blank account, and when "other" is checked also a non-blank custom name;
     * with no button checked the id is -1, and Done stays disabled.
     */
    private void updateDoneStatus() {
        enableRightTextButton(mEmail.getText().toString().trim().length() > 0
                && mRelationGroup.getCheckedRadioButtonId() != -1
                && (mRelationGroup.getCheckedRadioButtonId() != R.id.other
                    || mOtherRelationName.getText().toString().trim().length() > 0));
    }

    @Override
    public void onGuardiansChanged(ArrayList<CoreDataGuardian> guardians) {
    }

    /**
     * Captures the arguments of a result that arrived while paused, so onError can replay it on
     * resume.
     */
    class ResOnError implements BaseFragment.DoItOnResume {
        int errorCode;
        JSONObject jsonObj;
        ItofooProtocol.RequestCommand command;
        @Override
        public void doIt() {
            onError(command, errorCode, jsonObj);
        }
    }

    @Override
    public void onError(ItofooProtocol.RequestCommand command, int errorCode, JSONObject jsonObj) {
        // Results that come in while the fragment is not resumed are queued and replayed later, so
        // the dialogs and popSelfFragment run only while it is resumed.
        if (!isResumed()) {
            ResOnError obj = new ResOnError();
            obj.command = command;
            obj.errorCode = errorCode;
            obj.jsonObj = jsonObj;
            addDoItOnResumeJob(obj);
            return;
        }
        // Only results for the edit-relation request are handled; other commands are ignored.
        if (command == ItofooProtocol.RequestCommand.EDITGUARDIANRELEATION) {
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "editGuardians");
            if (errorCode == 0) {
                popSelfFragment();

                // Only after a successful pop are any "unregistered" accounts in the response
                // checked; a non-empty array hands control to the target fragment's share prompt.
                JSONArray arry = Network.parseJSONArrayValue(jsonObj, "unregistered");
                if (arry != null && arry.length() > 0) {
                    // Share APP the guardian to register
                    onUnRegister(jsonObj);
                    return;
                }
            } else {
            	int msgId = R.string.setting_guardian_failed;
            	// Three specific codes pick their own messages; any other non-zero code gets the
            	// generic failure text.
            	if (errorCode == 1044) {
            		msgId = R.string.setting_guardian_is_minder;
            	} else if (errorCode == 1047) {
            		msgId = R.string.setting_guardian_bind_limit;
                } else if (errorCode == 1108) {
                    msgId = R.string.setting_guardian_cancel;
                }
                showAlert(getString(msgId), "setting_guardian_alert_dlg");
            }
        }
    }

    private void onUnRegister(JSONObject jsonObj) {
        // Does nothing unless the target set by newInstance is a MinderTabsFragment.
        Fragment target = getTargetFragment();
        if (target instanceof MinderTabsFragment) {
            MinderTabsFragment frag = (MinderTabsFragment)target;
            frag.onTargetUnRegister();
        }
    }
}
