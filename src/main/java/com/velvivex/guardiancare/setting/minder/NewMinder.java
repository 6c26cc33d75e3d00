/*
 * Builds the add-or-edit screen for a pickup minder: an account field, a relation field, and a
 * checklist of the signed-in user's children, each with an optional vehicle flag. newInstance
 * packs an existing minder's username, relation and babies JSON into the arguments. onCreate turns
 * that JSON into the selected-baby and vehicle maps, which the adapter reads and changes as rows
 * are tapped. onViewCreated wires up the views and asks PickupMinder which babies are in a
 * vehicle, which decides whether a selected row shows its vehicle option. Done validates the input
 * and passes the shared maps to addMinder or editMinder, and a null username means add mode.
 */
package com.velvivex.guardiancare.setting.minder;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.setting.MinderTabsFragment;
import com.velvivex.guardiancare.storage.CoreDataPickupMinder;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewMinder extends ZFragment
{
	private static final String	ARG_KEY_BABIES	 = "arg_key_babies";
	private static final String	ARG_KEY_RELATION = "arg_key_relation";
	private static final String	ARG_KEY_USERNAME = "arg_key_username";

	/**
	 * Username of the minder being edited. When it is null the screen is in add mode: the email
	 * field is editable, the copy link is hidden and the add title is used.
	 */
	String mUsername;
	String mRelation;
	
	JSONArray mBabies;

	/**
	 * Selected children keyed by baby id. Only the presence of a key marks a baby as selected, and
	 * this map is what Done passes to addMinder or editMinder.
	 */
	final SparseArray<BabyInformation> mMapBabies = new SparseArray<>();
	/**
	 * Vehicle flag per baby id, sent together with the selection map. Reads for missing ids
	 * default to false.
	 */
	final SparseBooleanArray mMapBabyVehicle = new SparseBooleanArray();
	/**
	 * In-vehicle state per baby id from the server query. A row shows its vehicle option only when
	 * its baby is selected and marked true here.
	 */
	final SparseBooleanArray mMapBabyInVehicle = new SparseBooleanArray();

	EditText editTextEmail;
	EditText editTextRelation;
	TextView tvCopy;
	ListView mListView;

	ChildrenAdapter mAdapter;
	
	/**
	 * With a null minder the bundle stays empty, so every argument reads back null and the
	 * fragment opens in add mode. The tabs fragment is set as the target so onUnregistered can
	 * reach it later.
	 */
	public static NewMinder newInstance(CoreDataPickupMinder minder, MinderTabsFragment tabsFragment)
	{
		Bundle args = new Bundle();
		if (minder!=null)
		{
			args.putString(ARG_KEY_USERNAME, minder.getUsername());
			args.putString(ARG_KEY_RELATION, minder.getRelation());
			args.putString(ARG_KEY_BABIES, minder.babies);
		}
		NewMinder fragment = new NewMinder();
		fragment.setArguments(args);
		fragment.setTargetFragment(tabsFragment, 0);
		return fragment;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mUsername = args.getString(ARG_KEY_USERNAME);
		mRelation = args.getString(ARG_KEY_RELATION);
		String strBabies = args.getString(ARG_KEY_BABIES);
		
		// Entries that are not objects or have babyid 0 are skipped, and the vehicle flag defaults
		// to false when settings or its key is absent. For example,
		// [{"babyid":5,"settings":{"vehicle":true}}] gives mMapBabies {5} and mMapBabyVehicle
		// {5:true}.
		mMapBabies.clear();
		mMapBabyVehicle.clear();
		if (strBabies != null)
		{
			mBabies = Network.parseJSONArray(strBabies);
			if (mBabies != null)
			{
				for (int i = 0; i < mBabies.length(); i++)
				{
					JSONObject baby = mBabies.optJSONObject(i);
					if (baby != null)
					{
						int babyid = baby.optInt("babyid");
						if (babyid!=0)
						{
							BabyInformation bi = BabyData.getInstance().getBabyById(babyid);
							mMapBabies.put(babyid, bi);

							JSONObject settings = baby.optJSONObject("settings");
							boolean vehicle = Network.parseBooleanExValue(settings, "vehicle", false);
							mMapBabyVehicle.put(babyid, vehicle);
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.setting_newminder, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The edit title is used when a username came in through the arguments, and the add title
		// otherwise.
		super.setCustomTitle(mUsername != null ? R.string.setting_editminder : R.string.setting_addminder);
		super.setBackButton();
		super.setRightTextButton(R.string.done, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onClickDone();
			}
		});
		// Done starts disabled; updateDoneStatus enables it once both text fields hold non-blank
		// text.
		super.enableRightTextButton(false);
		
		editTextEmail = view.findViewById(R.id.email);
		editTextRelation = view.findViewById(R.id.relation_reminder);
		tvCopy = view.findViewById(R.id.copy);
		mListView = view.findViewById(R.id.listView);
		View emptyView = view.findViewById(R.id.emptyView);
		mListView.setEmptyView(emptyView);

		mAdapter = new ChildrenAdapter();
		mListView.setAdapter(mAdapter);
		emptyView.setVisibility(mAdapter.isEmpty()? View.VISIBLE : View.GONE);

		editTextEmail.setText(mUsername);
		// In the CN region the email hint changes to the CN placeholder, and onClickDone accepts
		// wider input to match.
		if(Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN))
		{
			editTextEmail.setHint(getString(R.string.setting_guardian_account_placeholder_cn));
		}
		// The account cannot be changed when editing, because onClickDone then sends mUsername
		// rather than the field text.
		editTextEmail.setEnabled(mUsername == null);
		editTextRelation.setText(mRelation);

		// Only onTextChanged does any work: each edit to either field re-evaluates the Done
		// button.
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateDoneStatus();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		editTextEmail.addTextChangedListener(textWatcher);
		editTextRelation.addTextChangedListener(textWatcher);

		TextUtility.applyTextSizeSetting(editTextEmail);
		TextUtility.applyTextSizeSetting(editTextRelation);

		tvCopy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextUtility.copyToClipboard(tvCopy.getContext(), editTextEmail.getText().toString().trim());
				// The toast appears only on API level 32 (S_V2) and below.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
					Toast.makeText(tvCopy.getContext(), R.string.setting_addguardian_copy_account, Toast.LENGTH_LONG).show();
			}
		});
		tvCopy.setVisibility( mUsername==null? View.GONE: View.VISIBLE);

		// Runs every time the view is created, so the vehicle rows reflect fresh server state.
		queryBabiesInVehicle();
	}
	
	/**
	 * The result is handled through runOnResume, so UI work waits until the fragment is resumed.
	 * Any nonzero error keeps the previous map untouched. On success the map is rebuilt from the
	 * "babies" array: for example, {"babies":[{"babyid":3,"in_vehicle":true}]} yields 3→true. The
	 * adapter is then refreshed so that selected babies in a vehicle show their option.
	 */
	private void queryBabiesInVehicle()
	{
		PickupMinder.getInstance().queryBabyInVehicle(new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long id, String json, final int error)
			{
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						if(error!=0)
							return;

						mMapBabyInVehicle.clear();
						JSONObject object = Network.parseJSONObject(json);
						if(object != null)
						{
							JSONArray minders = Network.parseJSONArrayValue(object, "babies");
							if(minders != null && minders.length()>0)
							{
								for(int i=0; i<minders.length(); i++)
								{
									JSONObject mi = minders.optJSONObject(i);
									if(mi != null)
									{
										int babyid = mi.optInt("babyid");
										boolean inVehicle = Network.parseBooleanExValue(mi, "in_vehicle", false);
										mMapBabyInVehicle.put(babyid, inVehicle);
									}
								}
							}
						}
						
						if(mAdapter != null)
						{
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	
	private boolean isBabyInVehicle(BabyInformation bi)
	{
		return mMapBabyInVehicle.get(bi._babyid, false);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * isAdd is fixed from mUsername before any callback runs, and the success and failure handling
	 * below reads that captured value.
	 */
	private void onClickDone()
	{
		boolean isAdd = mUsername == null;
		String username = mUsername==null? editTextEmail.getText().toString().trim() : mUsername;
		if (isAdd)
		{
			// In the CN region the account must be a valid email or an 11-digit string starting
			// with 1, such as 13812345678. Elsewhere only a valid email passes.
			if(Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN))
			{
				if(!Network.isVlidEmailAddress(username) && !username.matches("^1\\d{10}$"))
				{
					showAlert(getString(R.string.input_email_error_cn));
					return;
				}
			}
			else if (!Network.isVlidEmailAddress(username))
			{
				showAlert(getString(R.string.input_email_error));
				return;
			}
		}
		String relation = editTextRelation.getText().toString().trim();
		// The relation is measured after trimming, so 31 visible characters are rejected while
		// surrounding spaces are not counted.
		if(!TextUtils.isEmpty(relation) && relation.length() > 30)
		{
			Toast.makeText(requireContext(), R.string.userinfo_name_greate_30, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog tag used here is the same one the callback passes to hideDelayedProgress, so
		// the two must stay identical.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "setting_minder_edit_progress", true, 1000);
		
		Network.OnJsonResult listener = new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long id, String json, final int error)
			{
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "setting_minder_edit_progress");
						

						JSONObject jsonObject = Network.parseJSONObject(json);
						// On success in add mode, a non-empty "unregistered" array notifies the
						// target fragment before this screen pops. On failure, a "code" field in
						// the body replaces the transport error for choosing the message.
						if (error == 0)
						{
							if(isAdd && jsonObject!=null && jsonObject.has("unregistered"))
							{
								JSONArray array = jsonObject.optJSONArray("unregistered");
								if(array !=null && array.length()>0)
								{
									onUnregistered();
								}
							}

							popSelfFragment();
						}
						else
						{
							int err = error;
							if(jsonObject!=null && jsonObject.has("code"))
							{
								err = jsonObject.optInt("code");
							}
							showFailedAlert(err, isAdd);
						}
					}
				});
			}
		};
		// Both calls receive the fragment's selection and vehicle maps as they stand when Done is
		// tapped.
		if(isAdd)
		{
			PickupMinder.getInstance().addMinder(username, relation, mMapBabies, mMapBabyVehicle, listener);
		}
		else
		{
			PickupMinder.getInstance().editMinder(username, relation, mMapBabies, mMapBabyVehicle, listener);
		}
	}
	
	private void onUnregistered()
	{
		Fragment tabFragment = getTargetFragment();
		if(tabFragment instanceof MinderTabsFragment)
		{
			((MinderTabsFragment)tabFragment).onTargetUnRegister();
		}
	}
	
	private void showAlert(String msg)
	{
		ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
		alert.show(requireFragmentManager(), "setting_minder_alert_dlg");
	}
	
	/**
	 * Error 1108 gets its own message in both modes. Error 1043 gets its own message only when
	 * adding, so 1043 while editing falls through to the generic failure text.
	 */
	private void showFailedAlert(int error, boolean isAdd)
	{
		String msg;
		if(error == 1108)
		{
			msg = getString(R.string.setting_guardian_cancel);
		}
		else if(error == 1043 && isAdd)
		{
			msg = getString(R.string.setting_addminder_is_guardian);
		}
		else
		{
			msg = getString(R.string.setting_guardian_failed);
		}
		showAlert(msg);
	}
	
	/**
	 * Only the two text fields decide the result. Taps on baby rows call this method but cannot
	 * change it, so Done is enabled even with no child selected.
	 */
	private void updateDoneStatus()
	{
		boolean enable = editTextEmail.getText().toString().trim().length()>0
				&& editTextRelation.getText().toString().trim().length()>0;
		
		super.enableRightTextButton(enable);
	}

	/**
	 * Lists only babies with a nonzero community id whose primary guardian matches the signed-in
	 * username, ignoring case. The list is built once when the adapter is constructed. Babies
	 * preselected from the arguments but missing from this list stay in mMapBabies and are still
	 * sent.
	 */
	class ChildrenAdapter extends BaseAdapter
	{
		final ArrayList<BabyInformation> _babies = new ArrayList<>();
		
		ChildrenAdapter()
		{
			String username = Network.getInstance().getUserName();
			ArrayList<BabyInformation> array = BabyData.getInstance().getBabies();
			for (BabyInformation bi : array)
			{
				if(bi._communityId==0)
					continue;

				if(bi._primaryGuardian!=null && bi._primaryGuardian.equalsIgnoreCase(username))
				{
					_babies.add(bi);
				}
			}
		}
		
		boolean isBabySelected(BabyInformation bi)
		{
			return mMapBabies.indexOfKey(bi._babyid)>=0;
		}
		
		void setBabySelected(BabyInformation bi, boolean selected)
		{
			if(selected)
			{
				mMapBabies.put(bi._babyid, bi);
			}
			else
			{
				mMapBabies.remove(bi._babyid);
			}
		}
		
		boolean isBabyVehicleSelected(BabyInformation bi)
		{
			return mMapBabyVehicle.get(bi._babyid, false);
		}

		void setBabyVehicleSelected(BabyInformation bi, boolean selected)
		{
			mMapBabyVehicle.put(bi._babyid, selected);
		}

		@Override
		public int getCount()
		{
			return _babies.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _babies.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			View view = convertView;
			// Listeners are attached once per new row view. They find the current row through tags
			// that getView resets on every bind, so recycled views act on the position they
			// currently show.
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.listitem_minder_child, null);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Object tag = v.getTag();
						if (tag instanceof ViewHolder)
						{
							ViewHolder vh = (ViewHolder) tag;
							int pos = (Integer)vh.selector.getTag();
							onClickItem(vh, pos);
						}
					}
				});

				viewHolder = new ViewHolder();
				viewHolder.photo = view.findViewById(R.id.photo);
				viewHolder.title = view.findViewById(R.id.title);
				viewHolder.ll_vehicle = view.findViewById(R.id.ll_vehicle);
				viewHolder.cb_vehicle = view.findViewById(R.id.cb_vehicle);
				viewHolder.selector = view.findViewById(R.id.selector);
				// The checkboxes are not clickable, so taps reach the row or the vehicle container
				// and state changes only through onClickItem and onClickItemVehicle.
				viewHolder.selector.setClickable(false);

				viewHolder.ll_vehicle.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Object tag = v.getTag();
						if (tag instanceof ViewHolder)
						{
							ViewHolder vh = (ViewHolder) tag;
							int pos = (Integer)vh.cb_vehicle.getTag();
							onClickItemVehicle(vh, pos);
						}
					}
				});
				viewHolder.cb_vehicle.setClickable(false);

				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			BabyInformation bi = _babies.get(position);
			
			BabyUtility.displayBabyImageView(bi, viewHolder.photo);
			viewHolder.title.setText(bi._name);
			// The vehicle option is shown only for a baby that is both selected and reported in a
			// vehicle; other rows hide it.
			viewHolder.ll_vehicle.setVisibility(isBabySelected(bi) && isBabyInVehicle(bi) ? View.VISIBLE : View.GONE);
			// ll_vehicle carries the holder and cb_vehicle carries the position, which is what the
			// vehicle click listener reads back.
			viewHolder.ll_vehicle.setTag(viewHolder);
			viewHolder.cb_vehicle.setChecked(isBabyVehicleSelected(bi));
			viewHolder.cb_vehicle.setTag(position);
			viewHolder.selector.setChecked(isBabySelected(bi));
			// The selector's tag holds the position that the row click listener uses.
			viewHolder.selector.setTag(position);

			return view;
		}
		
		/**
		 * Toggles membership in mMapBabies and updates the row directly instead of rebinding the
		 * whole list.
		 */
		private void onClickItem(ViewHolder viewHolder, int pos)
		{
			BabyInformation bi = _babies.get(pos);
			if (bi == null)
				return;
			
			boolean isChecked = isBabySelected(bi);
			
			setBabySelected(bi, !isChecked);
			viewHolder.selector.setChecked(!isChecked);
			
			if(isChecked) // 如果取消了小孩勾选，同步取消Pre pick查询
			{
				setBabyVehicleSelected(bi, false);
				viewHolder.cb_vehicle.setChecked(false);
				viewHolder.ll_vehicle.setVisibility(View.GONE);
			}
			else
			{
				// On selection, the vehicle option appears only if the query marked this baby as
				// in a vehicle.
				viewHolder.ll_vehicle.setVisibility((isBabyInVehicle(bi)? View.VISIBLE: View.GONE));
			}
			
			updateDoneStatus();
		}
		
		/**
		 * Turning the vehicle flag off takes effect at once. Turning it on waits for the positive
		 * button, and cancelling leaves the flag and checkbox unchanged.
		 */
		private void onClickItemVehicle(ViewHolder viewHolder, int pos)
		{
			final BabyInformation bi = _babies.get(pos);
			if (bi == null)
				return;
			
			final boolean isChecked = isBabyVehicleSelected(bi);
			if(!isChecked)
			{
				// turning the vehicle option on requires confirmation
				ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.setting_minder_vehicle_tip, new ZDialogFragment.OnDialogButtonClickListener()
				{
					@Override
					public void doPositiveClick()
					{
						setBabyVehicleSelected(bi, !isChecked);
						viewHolder.cb_vehicle.setChecked(!isChecked);
						updateDoneStatus();
					}
					@Override
					public void doNegativeClick()
					{
						
					}
				}).show(NewMinder.this.requireFragmentManager(), "dlg_new_minder_vehicle_alert");
				return;
			}
			
			setBabyVehicleSelected(bi, !isChecked);
			viewHolder.cb_vehicle.setChecked(!isChecked);
			
			updateDoneStatus();
		}
		
		class ViewHolder
		{
			WebImageView photo;
			TextView title;			 
			LinearLayout ll_vehicle;
			CheckBox cb_vehicle;
			CheckBox selector;
		}
	}
	
}
