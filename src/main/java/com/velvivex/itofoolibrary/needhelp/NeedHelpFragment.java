/*
 * Shows a help screen that lists contact channels and acts on taps on them. The rows depend on
 * whether the network country matches the CN region constant. onViewCreated fills mItems through
 * rebuildList before attaching NeedHelpListAdapter, which picks one of three row layouts from each
 * item's type field (0 for InfoItem, 1 for InfoItem2, 2 for InfoItem3). onItemClick hands the
 * tapped item to onClickMessage, which switches on its name resource id to open a browser, a web
 * app, the dialler or a mail composer. For mail, getMailBody builds a prefilled body and sendMail
 * offers one send intent per matching mail app in a chooser.
 */
package com.velvivex.itofoolibrary.needhelp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;

import java.util.ArrayList;
import java.util.List;

public class NeedHelpFragment extends ZFragment implements AdapterView.OnItemClickListener {

	
	/**
	 * Checked by onBackPressed: while it is non-null and visible, a back press is consumed without
	 * showing another dialog.
	 */
	ZDialogFragment.CustomViewDialog dlg;
	
	/**
	 * Creates the fragment with an empty argument bundle; SItemNeedHelp opens the screen this way.
	 */
	public static NeedHelpFragment newInstance() {
		Bundle bundle = new Bundle();
		NeedHelpFragment fragment = new NeedHelpFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Rows backing the adapter, in display order, holding a mix of InfoItem subclasses;
	 * rebuildList clears and refills it.
	 */
	ArrayList<Object> mItems = new ArrayList<Object>();
    ListView mListView;
	NeedHelpListAdapter mAdapter;
	/**
	 * When true and trial is not 1, the first back press shows the score dialog instead of leaving
	 * and clears this flag, so the following back press leaves normally.
	 */
	boolean isShowDialog = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}    
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_needhelp, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Installs the overriding back handler below, which may show the score dialog before
		// popping.
		setBackButton();
		super.setCustomTitle(R.string.setting_need_help);
		super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushZFragment(new DeviceInfoFragment
						());
			}
		});
		
		// Fills mItems before the adapter exists, so the adapter's first getCount already sees
		// every row.
		rebuildList();
        
        mListView = (ListView)view.findViewById(R.id.list);
		mAdapter = new NeedHelpListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
        
        View buttonLayer = view.findViewById(R.id.button_layer);
        // The question and guide buttons are hidden unless isApplicationGuardianCare returns true.
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
        	buttonLayer.setVisibility(View.GONE);
		}
        Button btn_question = (Button) view.findViewById(R.id.btn_question);
        btn_question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The country is compared case-insensitively with the CN region constant to choose
				// the CN or default question URL; the guide button below uses the same test.
				String question_url = (Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry()) ? getString((R.string.url_user_question_cn)) : getString((R.string.url_user_question));
				WebAppUtility.startApp(getActivity(), question_url);
			}
		});
        Button btn_guide = (Button) view.findViewById(R.id.btn_guide);
        btn_guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String guide_url = (Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry()) ? getString((R.string.url_user_guide_parents_cn)) : getString((R.string.url_user_guide_parents));
				WebAppUtility.startApp(getActivity(), guide_url);
			}
		});
	}

	
	@Override
	public void setBackButton() {
		super.setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as onBackPressed: the first tap shows the score dialog and stays on
				// screen, and clearing the flag lets the second tap pop the fragment.
				if (isShowDialog && Network.getInstance().getTrial() != 1) {
					ScoreDialogUtils.showScoreDialog(NeedHelpFragment.this);
					isShowDialog= false;
						 return;
			        }
				popSelfFragment();
			}
		});
	}
	
	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press. If dlg is already visible, nothing else happens
		// and the flag stays set. Otherwise the score dialog is shown once. Returning false leaves
		// back handling to the host.
		if (isShowDialog && Network.getInstance().getTrial() != 1) {
			if ((dlg != null && dlg.isVisible()))
				return true;
			ScoreDialogUtils.showScoreDialog(NeedHelpFragment.this);
			isShowDialog= false;
			return true;
		}
		return false;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions outside the adapter's range; only InfoItem rows react, and rebuildList
		// adds nothing else.
		if (position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		Object o = mAdapter.getItem(position);
		if (o == null) {
			return;
		}
		if (o instanceof InfoItem) {
			onClickMessage((InfoItem)o);
		}
	}	

    /**
     * Must equal the number of distinct type values (0, 1, 2) set by InfoItem and its subclasses,
     * because ListView requires every getItemViewType result to be below getViewTypeCount.
     */
    public static final int MAX_INFO_ITEM_TYPE = 3;	
    /**
     * Re-reads the country for each block. For the CN region it yields five rows, led by the
     * single type-1 InfoItem2. Otherwise it yields six rows, led by the single type-2 InfoItem3.
     * Mail, address and web rows appear in both cases, and their text resources are switched by
     * region.
     */
    private void rebuildList() { 
		mItems.clear();
		
		if ((Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry())) {
			mItems.add(new NeedHelpFragment.InfoItem2(R.drawable.ic_wechat, 
										R.string.name_wechat, R.string.value_wechat,
										R.drawable.info, R.string.desc_wechat));
		} else {
			mItems.add(new NeedHelpFragment.InfoItem3(R.drawable.ic_line, 
										R.string.name_line, R.string.value_line));
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_facebook, 
										R.string.name_facebook, R.string.value_facebook));
		}
		mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_mail, 
										R.string.name_mail, R.string.value_mail));
		if ((Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry())) {
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_adress, 
					R.string.name_address, R.string.value_address_cn));	
		} else {
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_adress, 
					R.string.name_address, R.string.value_address));
		}
		if ((Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry())) {
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_http, 
										R.string.name_http, R.string.value_http_cn));
		} else {
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_http, 
					R.string.name_http, R.string.value_http));
		}
		if (!(Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry())) {
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_youtube, 
					R.string.name_youtube, R.string.value_youtube));
		}
		if ((Network.DOMAIN_REGION_CN).equalsIgnoreCase(Network.getInstance().getCountry())) {
			mItems.add(new NeedHelpFragment.InfoItem(R.drawable.ic_bilibili, 
					R.string.name_bilibili, R.string.value_bilibili));
		}
    }
    
    /**
     * Reads mItems directly, so a rebuild of mItems only shows after notifyDataSetChanged; item
     * ids are simply positions.
     */
    private class NeedHelpListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
	    public int getViewTypeCount() {
	        return MAX_INFO_ITEM_TYPE;
	    }

	    @Override
	    public int getItemViewType(int position) {
	    	// Objects that are not InfoItem map to type 0. ListView only recycles a view into a
	    	// row of the same type, so a recycled holder always matches its layout.
	    	Object item = getItem(position);
	        if (item instanceof InfoItem) {
	            return ((InfoItem)item).type;
	        }
	        return 0;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Types 1 and 2 cast the item to InfoItem2 or InfoItem3; an unknown type falls back to
			// the plain layout.
			switch (getItemViewType(position)) {
	        case 1:
	            return getTypeView1(position, convertView, parent);
	        case 2:
            	return getTypeView2(position, convertView, parent);
	        case 0:
	        default:
	            return getTypeView0(position, convertView, parent);
	        }
		}
		
	    /**
	     * Caches a row's child views in its tag. desc and img_info stay null for type-0 rows, and
	     * img_info stays null for type-2 rows.
	     */
	    private final class ViewHolder {
			TextView name;
			TextView value;
			TextView desc;
			ImageView image;
			ImageView img_info;
		}

	    private View getTypeView0(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
			// 畫面還沒建構過
			if (convertView == null) {
				// The holder is attached as the view's tag, so a recycled view skips the
				// findViewById lookups.
				convertView = getActionBarBaseActivity().getLayoutInflater()
						.inflate(R.layout.needhelp_listitem, null);
				
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.value = (TextView)convertView.findViewById(R.id.value);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			InfoItem info = (InfoItem)getItem(position);
			holder.name.setText(info.name);
			holder.value.setText(info.value);
			holder.image.setImageResource(info.imgId);
			// Matches on the value resource id, so both regional address strings are greyed;
			// onClickMessage ignores address taps, while every other plain row gets the link
			// color.
			if (info.value == R.string.value_address || info.value == R.string.value_address_cn)
				holder.value.setTextColor(getResources().getColor(R.color.lightgray));
			else
				holder.value.setTextColor(getResources().getColor(R.color.event_color_survey));
			return convertView;		
	    }	
	    
		 private View getTypeView1(int position, View convertView, ViewGroup parent) {
		    	ViewHolder holder;
				// 畫面還沒建構過
				if (convertView == null) {
					convertView = getActionBarBaseActivity().getLayoutInflater()
							.inflate(R.layout.needhelp_listitem_wx, null);
					
					holder = new ViewHolder();
					holder.name = (TextView)convertView.findViewById(R.id.name);
					holder.value = (TextView)convertView.findViewById(R.id.value);
					holder.desc = (TextView)convertView.findViewById(R.id.desc);
					holder.image = (ImageView)convertView.findViewById(R.id.image);
					holder.img_info = (ImageView)convertView.findViewById(R.id.img_info);
					convertView.setTag(holder);
				
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				// Only type-1 rows reach this method, so the cast to InfoItem2 holds.
				InfoItem2 info = (InfoItem2)getItem(position);
				holder.name.setText(info.name);
				holder.value.setText(info.value);
				holder.desc.setText(info.desc);
				holder.image.setImageResource(info.imgId);
				holder.img_info.setImageResource(info.img_info);
				
				// A listener is set on each bind, so the toggle acts on this row's holder; tapping
				// the info icon shows or hides the description text.
				holder.img_info.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (holder.desc.getVisibility() == View.VISIBLE) {
							holder.desc.setVisibility(View.GONE);
						} else {
							holder.desc.setVisibility(View.VISIBLE);
						}
					}
				});
				return convertView;		
		    }	 
		 private View getTypeView2(int position, View convertView, ViewGroup parent) {
		    	ViewHolder holder;
				// 畫面還沒建構過
				if (convertView == null) {
					convertView = getActionBarBaseActivity().getLayoutInflater()
							.inflate(R.layout.needhelp_listitem_line, null);
					holder = new ViewHolder();
					holder.name = (TextView)convertView.findViewById(R.id.name);
					holder.value = (TextView)convertView.findViewById(R.id.value);
					holder.desc = (TextView)convertView.findViewById(R.id.desc);
					holder.image = (ImageView)convertView.findViewById(R.id.image);
					convertView.setTag(holder);
				
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				// Only name, value and icon are bound here, and the value uses the same link color
				// as clickable plain rows.
				InfoItem3 info = (InfoItem3)getItem(position);
				holder.name.setText(info.name);
				holder.value.setText(info.value);
				holder.image.setImageResource(info.imgId);
				holder.value.setTextColor(getResources().getColor(R.color.event_color_survey));
				return convertView;		
		    }	 
		
	}
    
    /**
     * Plain row data. imgId is a drawable id; name and value are string resource ids; type 0
     * selects the plain layout. onClickMessage dispatches on name, so name must be one of the
     * R.string constants it tests.
     */
    public static class InfoItem {
		public int imgId;
		public int name;
		public int value;
		public int type;

		public InfoItem(int imgId, int name, int value) {
			this.imgId = imgId;
			this.name = name;
			this.value = value;
			this.type = 0;
		}	
	}

	/**
	 * Row with a toggleable description: img_info is the toggle icon's drawable, and desc is the
	 * string it shows or hides; type 1.
	 */
	public static class InfoItem2 extends InfoItem {
		public int img_info;
		public int desc;
		public InfoItem2(int imgId, int name, int value, int img_info, int desc) {
			super(imgId, name, value);
			
			this.img_info = img_info;
			this.desc = desc;
			this.type = 1;
		}
	}

	/**
	 * Adds no fields and only selects layout type 2.
	 */
	public static class InfoItem3 extends InfoItem {
		public InfoItem3(int imgId, int name, int value) {
			super(imgId, name, value);
			
			this.type = 2;
		}
	}

	private void onClickMessage(InfoItem info) {
        
    	if(info.name == R.string.name_facebook) {
    		WebAppUtility.startBrowser(getActivity(), "https://" + getResources().getString(info.value));
    		
    	} else if(info.name == R.string.name_line) {
    		WebAppUtility.startBrowser(getActivity(), getResources().getString(info.value));
            
    	} else if(info.name == R.string.name_weibo) {
    		// An empty value string opens nothing.
    		if (!TextUtils.isEmpty(getResources().getString(info.value))) {
    			WebAppUtility.startBrowser(getActivity(), "https://" + getResources().getString(info.value));
    		}
        } else if(info.name == R.string.name_mail) {
        	// The recipient is the value string; the subject comes from mail_subject and the body
        	// from getMailBody.
        	sendMail(getActivity(), getString(info.value), getString(R.string.mail_subject), getMailBody());
            
    	} else if(info.name == R.string.name_tel) {
    		WebAppUtility.telPhoneNumber(getActivity(), getResources().getString(info.value));
    		
    	} else if(info.name == R.string.name_address) {
    		// the address item is not clickable
    	} else if(info.name == R.string.name_http) {
    		// The web entry goes through WebAppUtility.startApp rather than startBrowser.
    		WebAppUtility.startApp(getActivity(), "https://" + getResources().getString(info.value));
    		
	   	} else if(info.name == R.string.name_youtube) {
	   		WebAppUtility.startBrowser(getActivity(), "https://" + getResources().getString(info.value));
	   		
   		} else if(info.name == R.string.name_bilibili) {
    		WebAppUtility.startBrowser(getActivity(), "https://" + getResources().getString(info.value));

   		}
    }
    
    /**
	 * 發送郵件。
	 * 該方法會使用 queryIntentActivities 查找是否存在郵件應用，當存在郵件應用時，
	 * 會為每個郵件應用建立發送 Intent 並以選擇器發送郵件。
	 * 
	 * @param context  		調用該方法Activity context
	 * @param mailAddress 	收件者郵箱地址
	 * @param mailTitle  	郵件標題
	 * @param mailContext  	郵件正文
	 */
	public void sendMail(Context context, String mailAddress, String mailTitle, String mailContext) {
        // mailAddress is concatenated into the URI without encoding.
        final String mailTo = "mailto:" + mailAddress ;
        
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailTo));
            // Finds the activities that handle a mailto SENDTO with MATCH_DEFAULT_ONLY; the result
            // decides between a plain SENDTO launch and a per-app chooser.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no match, a SENDTO is still fired with address, subject and body as extras; if
            // nothing handles it, the ActivityNotFoundException is caught below and only printed.
            if (resInfoList == null || resInfoList.isEmpty()) {
            	Intent i = new Intent(Intent.ACTION_SENDTO);
        		i.setData(Uri.parse("mailto:"));
        		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
        			    mailAddress
        			});
        		i.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTitle);
        		i.putExtra(android.content.Intent.EXTRA_TEXT, mailContext);
        		startActivity(i);
        		return;
            }

            List<Intent> intentList = new ArrayList<Intent>();
            // Intent 列表
            for (ResolveInfo mInfo : resInfoList) {
                /**
                 * 給符合的郵件App換行符的處理。
                 */
                List<String> htmlMail = new ArrayList<String>();
                // For these three package names the body's newlines are turned into <br> tags, so
                // "a\nb" becomes "a<br>b"; other apps receive the text unchanged.
                htmlMail.add("cn.cj.pe");
                htmlMail.add("com.sina.mail.free");
                htmlMail.add("com.android.email");
                
                String contextMail;
                if (htmlMail.contains(mInfo.activityInfo.packageName)) {
                    contextMail = mailContext.replace("\n", "<br>");
                } else {
                    contextMail = mailContext;
                }

                // ACTION_SEND with the message/rfc822 type and setPackage targets exactly the
                // resolved app, so each chooser entry opens one specific mail app.
                Intent emailintent = new Intent(Intent.ACTION_SEND);
                emailintent.setType("message/rfc822");
                emailintent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailAddress});
                emailintent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
                emailintent.putExtra(Intent.EXTRA_TEXT, contextMail);
                emailintent.setPackage(mInfo.activityInfo.packageName);
                intentList.add(emailintent);
            }
            
            // intentList has at least one entry here because resInfoList was non-empty. The
            // chooser wraps the first intent, and EXTRA_INITIAL_INTENTS adds the per-app intents
            // as choices.
            Intent pickIntent = Intent.createChooser(intentList.get(0), getString(R.string.event_babyfile_email));
            if (pickIntent == null) {
            	return;
            }
            Parcelable[] parcelables = intentList.toArray(new Parcelable[] {});
            pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);
            startActivity(pickIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }		
	}
	
	/**
	 * Builds a newline-separated plain-text body: a name label, identity, unit-name and problem
	 * lines, then a dashed block with app version, Android release, device model and network type.
	 */
	public String getMailBody() {
		StringBuilder strbuilder = new StringBuilder();
		String unitname = BabyList.getInstance().getCommunityName();

		int trial = Network.getInstance().getTrial();
		strbuilder.append(getString(R.string.event_babyfile_name) + ": ").append("\n");
		
		String identity_str = "";
		// Trial 0 fills in the user's own identity and community name, using an empty string when
		// the name is null or empty. Any other trial value lists every identity option, joined by
		// full-width slashes, and leaves the unit name blank for the sender to fill in.
		if (trial == 0) {
			String unit_name= "";
			unitname = TextUtils.isEmpty(unitname) ? "" : unitname;
			unit_name = unitname;
			int identity = Network.getInstance().getUserIdentity();
			// Identity codes 1 to 5 map to fixed labels; any other value, including 0, gets the
			// Other label.
			switch (identity) {
	        case 1:
	        	identity_str = getString(R.string.Guardian);
	        	break;
	        case 2:
	        	identity_str = getString(R.string.Teacher);
	            break;
	        case 3:
	        	identity_str = getString(R.string.identity_unit);
	            break;
	        case 4:
	        	identity_str = getString(R.string.identity_master);
	            break;	
	        case 5:
	        	identity_str = getString(R.string.identity_proxyunit);	    
	            break;          
	        default:
	        	identity_str = getString(R.string.Other);
	            break;
	        }
			strbuilder.append(getString(R.string.mail_identity) + " " + identity_str).append("\n");
			strbuilder.append(getString(R.string.mail_unitname) + " " + unit_name).append("\n");
			strbuilder.append(getString(R.string.mail_problem)).append("\n");
		} else {
			identity_str = getString(R.string.identity_master) + "／" + getString(R.string.identity_unit) + "／" 
						+ getString(R.string.identity_proxyunit) + "／" + getString(R.string.Teacher) + "／" 
						+ getString(R.string.Guardian) + "／" + getString(R.string.Other);
			strbuilder.append(getString(R.string.mail_identity) + " " + identity_str).append("\n");
			strbuilder.append(getString(R.string.mail_unitname) + " ").append("\n");
			strbuilder.append(getString(R.string.mail_problem)).append("\n");
		}
		strbuilder.append("----------------------------------------").append("\n");
		// The version line reads "itofoo v" plus the app version when isApplicationGuardianCare is
		// true, and "itofoo T v" plus the version otherwise.
		if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
			strbuilder.append(getString(R.string.itofoo_version) + ": " + String.format("itofoo v%s", Network.getSystemInfo().getAppVersion())).append("\n");	
		} else {
			strbuilder.append(getString(R.string.itofoo_version) + ": " + String.format("itofoo T v%s", Network.getSystemInfo().getAppVersion())).append("\n");	
		}
		strbuilder.append(getString(R.string.system_version) + ": Android " + Build.VERSION.RELEASE).append("\n");	
		strbuilder.append(getString(R.string.device_model) + ": " + Build.MODEL).append("\n");		
		// requireActivity throws IllegalStateException when the fragment is detached, so this
		// method must run while the fragment is attached, as it is from the mail row's tap.
		strbuilder.append(getString(R.string.network_model) + ": " + PackageUtility.getNetWorkType(requireActivity())).append("\n");
		strbuilder.append("----------------------------------------").append("\n");	
		return strbuilder.toString();
	}
}
