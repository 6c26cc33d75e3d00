package com.velvivex.guardiancare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.data.Guardians;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.data.SchoolBus;
import com.velvivex.guardiancare.data.SharedSetting;
import com.velvivex.guardiancare.diary.DiaryData;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.interlocution.InterlocutionTab;
import com.velvivex.guardiancare.regular.AddBabyToCommunityFragment;
import com.velvivex.guardiancare.regular.AddBarcodeEventFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.guardiancare.regular.BabyListFragment;
import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.guardiancare.regular.RegularFragment;
import com.velvivex.guardiancare.schoolbus.group.GroupChatFragment;
import com.velvivex.guardiancare.toolbox.ToolboxFragment;
import com.velvivex.guardiancare.toolbox.pickupproxy.ChildEventListFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommentData;
import com.velvivex.itofoolibrary.data.DevelopmentProcess;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.data.GuardianList;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.ReplyInterlocutionList;
import com.velvivex.itofoolibrary.data.ReplyVerifiedList;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.data.Vaccine;
import com.velvivex.itofoolibrary.growthrecord.GrowthBaseFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.reply.ReplyMessageList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.sysnotification.SysNotification;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineFragment extends ZFragment 
implements BabyPushMessage.ToddlerCarePushDelegate, Network.OnNotificationObserver, 
	SysNotification.IUnReadDelegate, Interlocution.QueryUnreadMsgCountObserver, 
	GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate, GroupList.IGroupReadChangedDelegate,
	AddBarcodeEventFragment.IAddBarcodeEventCallback {

	private static final String TAG_HomeTabs = "HomeTabsTag";
	
	public static OnlineFragment newInstance() {
		Bundle args = new Bundle();
		OnlineFragment fragment = new OnlineFragment();
		fragment.setArguments(args);
	    return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( savedInstanceState != null )
        {
        	String HomeSelected = savedInstanceState. getString (ARG_KEY_HOME_SELECTED,  null );
        	if ( HomeSelected != null )
        	{
        		getArguments().putString(ARG_KEY_HOME_SELECTED, HomeSelected);
        	}    
        }
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	View rootView = inflater.inflate(R.layout.online_fragment, container, false);

        return rootView;
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	if ( getHomeTabs() == null ) {
    		showHome();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
    	super.onViewStateRestored(savedInstanceState);

    	if ( savedInstanceState != null )
    	{
    		if ( !Network.getInstance().isLoginOK() ) {
	    		MainActivity mainActivity = (MainActivity) getActionBarBaseActivity();
    			mainActivity.onLoginOkChanged();
    		}
    	}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	BabyPushMessage.sIntance.addDelegate(this);
    	GroupList.sInstance.addDelegate(this);
    	SysNotification.sInstance.addUnReadDelegate(this);
    	Interlocution.getInstance().registerQueryUnreadMsgCountObserver(this);
    	
    	if ( !Network.getInstance().isLoginOK() ) {
    		((MainActivity)getActivity()).dismissDialogFragment();
    		((MainActivity)getActivity()).popAllStackFragments();
    		((MainActivity)getActivity()).showLoginFragment(true);
    	}else{
	    	Intent intent = getActivity().getIntent();
	    	if ( intent != null && (getActivity() instanceof MainActivity) ) {
	    		MainActivity mainActivity = (MainActivity) getActivity();
	    		
	    		String pushMsg = intent.getStringExtra("push_msg");
	    		if ( !TextUtils.isEmpty(pushMsg) ) {
	    			mainActivity.handlePushMsg(pushMsg);
	    		}
	    		
	    		int shortcutId = intent.getIntExtra("shortcutId", 0);
	    		if ( shortcutId ==  R.string.scan_qrcode_title ) {
	    			mainActivity.handleScan();
	    		}
	    		
	    		String action = intent.getAction();
	    		if ( "android.nfc.action.NDEF_DISCOVERED".equals(action) ) {
	    			Uri data = intent.getData();
	    			if ( data != null ) {
	    				mainActivity.handleNfc(data);
	    			}
	    		}
	    		
	    		getActivity().setIntent(null);
	    	}
	    		    	
	    	readArg();
	    	refreshRegularTab();
	    	refreshInterlocutionTab();
	    	refreshSettingTab();
    	}
    }
        
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	BabyPushMessage.sIntance.delDelegate(this);
		GroupList.sInstance.delDelegate(this);
		SysNotification.sInstance.delUnReadDelegate(this);
    	Interlocution.getInstance().unregisterQueryUnreadMsgCountObserver(this);
    	
    	saveToArg(getArguments());
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	saveToArg(outState);
    }
    
    private static final String ARG_KEY_HOME_SELECTED = "HomeSelected";
    private void readArg()
    {
    	Bundle args = getArguments();

    	String HomeSelected = args.getString(ARG_KEY_HOME_SELECTED, null);
    	if ( HomeSelected != null )
    	{
	    	getHomeTabs().setCurrentTabByTag(HomeSelected);
    	}
    }
    
    private void saveToArg(Bundle args)
    {
    	args.putString(ARG_KEY_HOME_SELECTED, getHomeTabs().getCurrentTabTag());
    }
    
    public void setHomeSelectedTab(String tag)
    {
    	getArguments().putString(ARG_KEY_HOME_SELECTED, tag);
    }
        
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    }
    
    @Override
    public boolean onBackPressed()
    {
    	final TabsFragment tabsFragment = getHomeTabs();
    	if ( tabsFragment != null ) {
    		TabItemFragment tabItem = tabsFragment.getCurrentFragment();
    		if ( tabItem != null ) {
    			return tabItem.onBackPressed();
    		}
    	}
    	
    	return false;
    } 

    public void showHome () {
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	ft.replace(R.id.home_fragment, new TabsFragment(), TAG_HomeTabs);
		ft.commit();
    }
    
    public TabsFragment getHomeTabs () {
    	return (TabsFragment)getChildFragmentManager().findFragmentByTag(TAG_HomeTabs);
    }
    
    public static void onLogin() {
    	BabyData.getInstance().checkLoadDb();
    	BabyEvent.sInstance.checkLoadDb(0);
    	DiaryData.sInstance.checkLoadDb();
    	Guardians.getInstance().queryGuardians();
    	PickupMinder.getInstance().onLogin();
    	UserInfoList.getInstance().loadFromDB();
    	UserIdentityInfoList.sInstance.onLogin();
    	SharedSetting.sInstance.checkLoadDb();
    	Interlocution.getInstance().loadFromDB();
    	EventTemplate.sInstance.checkLoadDb(); 
    	SchoolBus.getInstance().onLogin();
    	GroupList.sInstance.onLogin();
    	CommentData.getInstance().onLogin();
    	
    	SchoolBus.getInstance().registerGroupDelegate();
    	BabyEvent.sInstance.addDelegate(BabyPushMessage._eventDelegate);
    	
    	ItofooApplication.updateShortcut(ItofooApplication.sharedApplication().getApplicationContext());
    }
    
    public static void onLogout() {
    	BabyEvent.sInstance.delDelegate(BabyPushMessage._eventDelegate);
    	
    	SchoolBus.getInstance().unregisterGroupDelegate();
    	
    	BabyData.getInstance().onLogout();
    	BabyEvent.sInstance.onLogout();
    	DiaryData.sInstance.onLogout();
    	BabyPushMessage.sIntance.onLogout();
    	Options.getInstance().onLogout();
    	Guardians.getInstance().onLogout();
    	PickupMinder.getInstance().onLogout();
    	GrowthHistory.sInstance.onLogout();
    	Interlocution.getInstance().onLogout();
    	GuardianList.getInstance().onLogout();
    	KeeperList.getInstance().onLogout();
    	UserInfoList.getInstance().onLogout();
    	UserIdentityInfoList.sInstance.onLogout();
    	SysNotification.sInstance.onLogout();
    	Setting.sInstance.onLogout();
    	SharedSetting.sInstance.onLogout();
    	ReplyInterlocutionList.getInstance().onLogout();
    	ReplyMessageList.sInstance.onLogout();
    	ReplyVerifiedList.sInstance.onLogout();
    	CommentData.getInstance().onLogout();
    	Vaccine.getInstance().onLogout();
    	UserProfile.sInstance.onLogout();
    	EventTemplate.sInstance.onLogout();
    	SchoolBus.getInstance().onLogout();
    	GroupList.sInstance.onLogout();
    	EventUnRead.INSTANCE.onLogout();
    	DevelopmentProcess.INSTANCE.onLogout();
    	
    	ItofooApplication.removeShortcut(ItofooApplication.sharedApplication().getApplicationContext());
    }
    
    @Override
    public void onPushMessageChanged(int chatId, int msgId, int msgType, int msgCounet)
    {
    	if ( !isResumed() ) {
    		return;
    	}

    	// 0: baby events, 1: interlocution
    	if ( chatId == 0 ) {
    		refreshRegularTab();
    	}else if ( chatId == 1 ) {
    		refreshInterlocutionTab();
    	}
    }
    
    @Override
	public void onGroupListSync(int status) {
	}

	@Override
	public void onGroupPushMsg(String gid, IMPush push) {
		if ( !isResumed() ) {
    		return;
    	}
		
		refreshInterlocutionTab();
	}

	@Override
	public void onGroupListChanged() {
		if ( !isResumed() ) {
    		return;
    	}
		
		refreshInterlocutionTab();
		refreshSettingTab();
	}

	@Override
	public void onGroupReadChanged(String gid) {
		if ( !isResumed() ) {
    		return;
    	}
		
		refreshInterlocutionTab();
	}
	
    private void setNewMessageFlag(View indicator, boolean flag)
    {
    	if ( indicator != null ) {
    		ImageView newMsg = (ImageView)indicator.findViewById(R.id.badgeView);
	    	if ( newMsg != null ) {
	    		newMsg.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
	    	}
    	}
    }
    
    private void refreshRegularTab()
    {
    	final TabsFragment tabsFragment = getHomeTabs();
    	if ( tabsFragment != null ) {
			boolean flag = EventUnRead.INSTANCE.hasUnRead();
			TabItemFragment tabItem = tabsFragment.getCurrentFragment();
			if (tabItem != null && tabItem instanceof RegularFragment) {
				BabyEventListFragment listFragment = ((RegularFragment)tabItem).getBabyEventListFragment();
				if (listFragment != null) {
					int babyId = listFragment.getArguments().getInt("babyid");
					
					flag = EventUnRead.INSTANCE.hasUnReadExcept(babyId);
				}
			}

			flag = BabyPushMessage.sIntance.hasPushMessage(0) || flag;
			
	    	setNewMessageFlag(tabsFragment.getTabIndicator(0), flag);
    	}
    }
    
    private boolean isGroupHashPushMsg () {
    	return GroupList.sInstance.hasPushMsgWithCommunityPersonalChat();
    }
    
    private boolean isGroupHashUnReadMsg () {
    	return GroupList.sInstance.hasUnReadMsgWithCommunityPersonalChat();
    }
    
    public void refreshInterlocutionTab()
    {
    	final TabsFragment tabsFragment = getHomeTabs();
    	if ( tabsFragment != null ) {
    		boolean flag = BabyPushMessage.sIntance.hasPushMessage(1) ||  
					Interlocution.getInstance().getUnreadTopicCount() > 0 ||   
					isGroupHashPushMsg() ||
					isGroupHashUnReadMsg();
	    	setNewMessageFlag(tabsFragment.getTabIndicator(1), flag);
    	}
    }
    
    public void refreshSettingTab()
    {
    	final TabsFragment tabsFragment = getHomeTabs();
    	if ( tabsFragment != null ) {
    		boolean flag = SysNotification.sInstance.hasUnRead() || Network.getInstance().hasNewVersion; 
	    	setNewMessageFlag(tabsFragment.getTabIndicator(3), flag);
    	}
    }
    
	@Override
	public void onUnReadChanged() {
		if ( !isResumed() ) {
    		return;
    	}
		
		refreshSettingTab();
	}

	@Override
	public void onQueryUnreadMsgCountRes(int iTotal, int iVideo,
			int iUnFinished, ArrayList<Interlocution.BabyTopicCount> outObjects,
			int iResponseCount) {
		if ( !isResumed() ) {
    		return;
    	}
		
		refreshInterlocutionTab();
	}

	@Override
	public void onNotification(final String type, final Object object) {
		if ( !isResumed() ) {
			addDoItOnResumeJob(new BaseFragment.DoItOnResume() {

				@Override
				public void doIt() {
					onNotification(type, object);
				}
			});
			return;
		}
		
		if (type.equals("ToddlerAuthenticationError")) {
			MainActivity mainActivity = (MainActivity) getActionBarBaseActivity();
			mainActivity.showAuthenticationError(R.string.main_rule_changed, new ZDialogFragment.OnDialogButtonClickListener() {
				
				@Override
				public void doPositiveClick() {
					if ( !isResumed() ) {
		    			return;
		    		}
					
					showHome();	
				}
				
				@Override
				public void doNegativeClick() {
					if ( !isResumed() ) {
		    			return;
		    		}
					
					showHome();	
				}
			});
		}else if ( type.equals("ToddlerRequireHighProtocolVersion")) {
			MainActivity mainActivity = (MainActivity) getActionBarBaseActivity();
			mainActivity.showRequireHighProtocolVersion(R.string.main_protocol_version, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 5001 ) {
			TabItemFragment tabItem = getHomeTabs().getCurrentFragment();
			if ( tabItem instanceof RegularFragment ) {
				CFragment fragment = ((RegularFragment)tabItem).findTopStackCFragment();
				if ( fragment instanceof BabyEventListFragment ) {
					BabyEventListFragment listFragment = (BabyEventListFragment)fragment;
					listFragment.onActivityResult(requestCode, resultCode, data);
				}else if ( fragment instanceof BabyListFragment ) {
					BabyListFragment listFragment = (BabyListFragment)fragment;
					listFragment.onActivityResult(requestCode, resultCode, data);
				}
				
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void handlePushWithBabyEvent(int babyId) {
		TabsFragment tabsFragment = getHomeTabs();
		RegularFragment eventListTab = (RegularFragment)tabsFragment.getTabFragment(0);
		
		BabyEventListFragment listFragment = eventListTab.getBabyEventListFragment();
		if ( listFragment != null ) {
			int babyIdFragment = listFragment.getArguments().getInt("babyid");
			if ( babyIdFragment == babyId ) {
				return;
			}
			
			listFragment.dismissMenuDialog();
		}
        
		eventListTab.popBabyEventList();
		eventListTab.pushBabyEventList(babyId);
	}
	
	void handlePushWithPickupRemindEvent(int babyId) {
		TabsFragment tabsFragment = getHomeTabs();
		ToolboxFragment toolboxFragment = (ToolboxFragment)tabsFragment.getTabFragment(2);
		
		toolboxFragment.pushZFragment(ChildEventListFragment.newInstance(babyId));
	}
	
	void handlePushWithInterlocution(final int topicId, final int babyId)
	{
		if ( !Network.isNetworkConnected() ) {
			return;
		}
		
		JSONObject postParams = new JSONObject();
        JSONArray ids = new JSONArray();
        ids.put(topicId);
        try {
           	postParams.put("ids", ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(), 
            	"interlocution/service", postParams, new  Network.OnOpResult() {
			
			@Override
			public void onOpResult(long requestId, String message, final JSONObject jsonObj,
					final int error) {

				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {
		            	if (error == 0)
		                {
		                    JSONArray messages = Network.parseJSONArrayValue(jsonObj, "message");
		                    if (messages != null && messages.length() == 1){
		                        JSONObject message = messages.optJSONObject(0);
		                        if (message.has("replyto")) {
		                            int replyContentTo = message.optInt("replyto");
		                            if (replyContentTo > 0) {
		                            	handlePushWithInterlocution(replyContentTo, babyId);
		                            }
		                        }
		                        else{
		                            InterlocutionMsg tempMsg = Interlocution.JSONObjToInterlocution(message);
		                            Interlocution.getInstance().updateTopic(tempMsg);
		                            
		                        	TabItemFragment tabItem = getHomeTabs().getCurrentFragment();
		                        	if ( tabItem instanceof InterlocutionTab ) {
		                        		((InterlocutionTab) tabItem).runOnResume(new BaseFragment.DoItOnResume() {
											
											@Override
											public void doIt() {
												pushZFragment(ChatFragment.newInstance(babyId, topicId, false));
											}
										});
		                        	}
		                        }
		                    }
		                }
					}
				});
			}

		});
	}
	
	void handlePushWithIMGroup(final String groupId, final String service)
	{		
		if ( jump2GroupChat(groupId, service) ) {
			return;
		}
		
		if ( !Network.isNetworkConnected() ) {
			return;
		}
		
		GroupList.sInstance.queryGroupInfo(groupId, new Network.OnJsonResult() {
			
			@Override
			public void onJsonResult(long requestId, final String json, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {
						if ( error == 0 ) {
			            	TabItemFragment tabItem = getHomeTabs().getCurrentFragment();
				    		if ( tabItem instanceof InterlocutionTab ) {
				    			((InterlocutionTab) tabItem).runOnResume(new BaseFragment.DoItOnResume() {
									
									@Override
									public void doIt() {
										if ( !jump2GroupChat(groupId, service) ) {
											final JSONObject object = Network.parseJSONObject(json);
											if ( object != null ) {
												jump2GroupChatWithExtra(groupId, service, object);
											}
										}
									}
								});
							}
		                }
					}
				});
			}
		});
	}
		
	private boolean jump2GroupChat(final String groupId, final String service) {
		if ( service.equals("vehicle.map") ) {
			JSONObject info = GroupList.sInstance.getIMGroupById(groupId);
			if ( info == null ) {
				return false;
			}
			
			Bundle args = GroupChatFragment.createArgumentWithExtra(groupId, info);
			GroupChatFragment fragment = new GroupChatFragment();
			fragment.setArguments(args);
			
			pushZFragment(fragment);
		}else{
			com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment fragment = new com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment();
			Bundle args = com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment.createArgument(groupId);
			fragment.setArguments(args);
			
			pushZFragment(fragment);
		}
		
		return true;
	}
	
	private void jump2GroupChatWithExtra(final String groupId, final String service, final JSONObject extra) {
		if ( service.equals("vehicle.map") ) {
			GroupChatFragment fragment = new GroupChatFragment();
			Bundle args = GroupChatFragment.createArgumentWithExtra(groupId, extra);
			fragment.setArguments(args);
			
			pushZFragment(fragment);
		}
	}
	
	void handlePushWithBabyGrowth(int babyId)
	{
		TabsFragment tabsFragment = getHomeTabs();
		RegularFragment eventListTab = (RegularFragment)tabsFragment.getTabFragment(0);
		
		BabyEventListFragment listFragment = eventListTab.getBabyEventListFragment();
		if ( listFragment != null ) {
			int babyIdFragment = listFragment.getArguments().getInt("babyid");
			if ( babyIdFragment == babyId ) {
				pushZFragment(BabyProfileFragment.newInstance(babyId));
				GrowthBaseFragment.showGrowthTabFragment(this, babyId, 0, 0);
				return;
			}
			
			listFragment.dismissMenuDialog();
		}
        
		eventListTab.popBabyEventList();
		eventListTab.pushBabyEventList(babyId);

		pushZFragment(BabyProfileFragment.newInstance(babyId));
		GrowthBaseFragment.showGrowthTabFragment(this, babyId, 0, 0);
	}

	void handleQRCodeWithCommunity(final int communityId, final ArrayList<Integer> babies)
	{
		if ( BabyData.getInstance().getCommunityInfoById(communityId) != null ) {
			ZFragment fragment = getActionBarBaseActivity().findTopStackZFragment();
			if ( fragment instanceof AddBabyToCommunityFragment ) {
				fragment.popSelfFragment();
			}
			
			pushZFragment(AddBabyToCommunityFragment.newInstance(communityId, babies, this));
			return;
		}
		
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "qrcode_with_community_dlg", false, 1000L);
		BabyData.queryCommunityInfo(communityId, new Network.OnOpResult() {

			@Override
			public void onOpResult(long requestId, String message, final JSONObject jsonObj, final int error) {

				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "qrcode_with_community_dlg");
						
						if ( error == 0 ) {
							ZFragment fragment = getActionBarBaseActivity().findTopStackZFragment();
							if ( fragment instanceof AddBabyToCommunityFragment ) {
								fragment.popSelfFragment();
							}
							
							pushZFragment(AddBabyToCommunityFragment.newInstance(communityId, babies, OnlineFragment.this));
						}else{
							ToastUtil.INSTANCE.show(R.string.add_baby_to_community_query_community_failed);
						}
					}
				});
			}
		});
	}

	@Override
	public void onAddBarcodeEventSuccess() {
		TabsFragment tabsFragment = getHomeTabs();
		if ( tabsFragment != null ) {
			List<Fragment> tabFragments = tabsFragment.getChildFragmentManager().getFragments();
			if ( !tabFragments.isEmpty() ) {
				for ( Fragment fragment : tabFragments ) {
					if ( fragment instanceof RegularFragment ) {
						BabyEventListFragment listFragment = ((RegularFragment) fragment).getBabyEventListFragment();
						if ( listFragment != null ) {
							listFragment.onEventSuccess();
						}
						
						break;
					}
				}
			}
		}
	}

}
