/*
 * Hosts the app's root fragments and routes outside entry points (push messages, a scan shortcut
 * and NFC tag URLs) to the matching home tab of the logged-in online fragment. Incoming intents
 * are handled only while the online fragment is attached; otherwise the intent is stored as the
 * activity's current intent. Most routed actions go through showTabByTagWithJob, which pops
 * fragments stacked above the online fragment, switches tab and defers the job until that tab
 * resumes. Splash, login and online screens replace one another in one container, and
 * session-status notifications raise an alert at once or on the next resume.
 */
package com.velvivex.guardiancare;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.login.LoginFragment;
import com.velvivex.guardiancare.regular.AddBarcodeEventFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyListFragment;
import com.velvivex.guardiancare.regular.HandleQRCode;
import com.velvivex.guardiancare.regular.NewBabyFragment;
import com.velvivex.guardiancare.regular.RegularFragment;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;
import com.velvivex.itofoolibrary.BaseMainActivity;
import com.velvivex.itofoolibrary.SplashFragment;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseMainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) return;
		// Routing needs the online fragment's tabs, so without it nothing is handled here and the
		// intent is kept instead.
		if (getOnlineFragment() != null) {
			String pushMsg = intent.getStringExtra("push_msg");
			if (!TextUtils.isEmpty(pushMsg)) {
				handlePushMsg(pushMsg);
			}
			// A missing extra yields 0. The shortcut is identified by a string resource id, so
			// only the scan-title id starts a scan.
			int shortcutId = intent.getIntExtra("shortcutId", 0);
			if (shortcutId == R.string.scan_qrcode_title) {
				handleScan();
			}
			// Only an NDEF-discovered action carries a tag URI worth routing, and a null data URI
			// is skipped.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				Uri uri = intent.getData();
				if (uri != null) {
					handleNfc(uri);
				}
			}
			// Clearing the intent once handled means a later getIntent() returns null rather than
			// this already-processed intent.
			setIntent(null);
		} else {
			setIntent(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		OnlineFragment onlineFragment = (OnlineFragment) getSupportFragmentManager().findFragmentByTag(OnlineFragment.class.getName());
		if (onlineFragment != null) {
			// The online screen is showing but the session is no longer logged in. Stacked
			// fragments are popped first, then the root is replaced by the login screen and any
			// open dialog is dismissed.
			if (!Network.getInstance().isLoginOK()) {
				// 未登陆成功
				popAllStackFragments();
				showLoginFragment(true);
				dismissDialogFragment();
			}
		}
		if (ItofooApplication.sharedApplication() != null) {
			ItofooApplication.sharedApplication().checkRegisterPush(this);
		}
		ZFragment fragment = findTopStackZFragment();
		// A status saved by onNotification while the top fragment was paused is shown now and
		// reset to 0, so each alert appears once.
		if (sessionKickoutStatus > 0) {
			showSessionStatusAlert(fragment, sessionKickoutStatus);
			sessionKickoutStatus = 0;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * The scan runs on the "regular" tab after camera permission is granted, walking tab 0 (cast
	 * to RegularFragment) to its baby list. The scanner is started from that BabyListFragment with
	 * request code 5001, so the result returns to that fragment. Any null along the way silently
	 * drops the request.
	 */
	protected void handleScan() {
		if (getOnlineFragment() == null) return;
		showTabByTagWithJob("regular", new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				getOnlineFragment().requestCameraPermission(new PermissionUtility.IPermissionCallback() {
					@Override
					public void onGranted() {
						TabsFragment tabsFragment = getOnlineFragment().getHomeTabs();
						if (tabsFragment == null) return;
						RegularFragment regularFragment = (RegularFragment) tabsFragment.getTabFragment(0);
						if (regularFragment == null) return;
						BabyListFragment babyListFragment = regularFragment.getBabyListFragment();
						if (babyListFragment == null) return;
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, BarcodeScanActivity.class);
						babyListFragment.startActivityForResult(intent, 5001);
					}
				});
			}
		});
	}
	
	/**
	 * The JSON "type" picks the handler: 0 baby event, 1 question topic, 2 system notice, 3 group
	 * chat, 4 growth. optInt yields 0 for a missing key, so a message without "type" is treated as
	 * a baby event. Unparseable JSON is only logged.
	 */
	protected void handlePushMsg(String msg) {
		if (TextUtils.isEmpty(msg) || getOnlineFragment() == null) return;
		try {
			JSONObject jo = new JSONObject(msg);
			int type = jo.optInt("type");
			if (type == 0) {
				final int babyid = jo.optInt("babyid");
				final int evet = jo.optInt("evet");
				final int evetid = jo.optInt("evetid");
				// A baby known locally opens its event on the regular tab. Otherwise the event may
				// belong to a pickup-proxy child, and only if PickupMinder enables that event type
				// for the baby is the toolbox tab used; else the push is ignored.
				if (BabyData.getInstance().getBabyById(babyid) != null) {
					showTabByTagWithJob("regular", new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							getOnlineFragment().handlePushWithBabyEvent(babyid);
						}
					});
				} else {
					if (PickupMinder.getInstance().isEventTypeEnabledByPickupProxy(babyid, evet)) {
						showTabByTagWithJob("toolbox", new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								getOnlineFragment().handlePushWithPickupRemindEvent(babyid);
							}
						});
					}
				}
			} else if (type == 1) {
				final int babyid = jo.optInt("babyid");
				int tid = jo.optInt("id");
				int replyTo = jo.optInt("replyto");
				// A reply opens the topic it answers: id 57 with replyto 12 gives topicId 12,
				// while replyto 0 keeps 57.
				if (replyTo != 0) {
					tid = replyTo;
				}
				final int topicId = tid;
				if (BabyData.getInstance().getBabyById(babyid) != null && topicId != 0) {
					ZFragment zFragment = findTopStackZFragment();
					// If the chat for this same baby and topic is already on top, it is refreshed
					// in place instead of opening a second copy.
					if (zFragment instanceof ChatFragment) {
						int babyIdInChat = zFragment.getArguments().getInt("babyId");
						int topicIdInChat = zFragment.getArguments().getInt("interlocutionId");
						if (babyIdInChat == babyid && topicIdInChat == topicId) {
							((ChatFragment) zFragment).queryInterlocution();
							return;
						}
					}
					showTabByTagWithJob("interlocution", new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							getOnlineFragment().handlePushWithInterlocution(topicId, babyid);
						}
					});
				}
			} else if (type == 2) {
				// 系统消息
				int id = jo.optInt("id");
				String subject = jo.optString("subject");
				// The system notification list is pushed on the settings tab only when it is not
				// already the top fragment.
				boolean isTop = findTopStackZFragment() instanceof SysNotificationListFragment;
				if (!isTop) {
					showTabByTagWithJob("setting", new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							getOnlineFragment().pushZFragment(SysNotificationListFragment.newInstance());
						}
					});
				}
			}else if (type == 3) {
				final String groupid = jo.optString("groupid");
				final String grouptag = jo.optString("grouptag");
				ZFragment zFragment = findTopStackZFragment();
				// An already-open chat for the same group absorbs the push, and nothing is
				// navigated.
				if (zFragment instanceof GroupChatFragment) {
					String groupIdInChat = zFragment.getArguments().getString("arg_key_group_id");
					if (groupIdInChat.equals(groupid)) {
						return;
					}
				}
				showTabByTagWithJob("interlocution", new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						getOnlineFragment().handlePushWithIMGroup(groupid, grouptag);
					}
				});
			} else if (type == 4) {
				// Growth pushes are acted on only for a baby present in BabyData.
				final int babyid = jo.optInt("babyid");
				if (BabyData.getInstance().getBabyById(babyid) != null) {
					showTabByTagWithJob("regular", new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							getOnlineFragment().handlePushWithBabyGrowth(babyid);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Deprecated hosts are rewritten first, and an empty result stops. URLs failing the domain
     * check open in the browser. Otherwise the URL is normalised by verifyUrlHttps and dispatched
     * by path: kindergarten codes to pickup handling, community codes to baby binding, anything
     * else to the browser.
     */
    protected void handleNfc(Uri uri) {
        String url = uri.toString();
        if(Network.isHostDeprecatedUrlCN(uri.getHost())){
            url = Network.fixDeprecatedUri(uri);
        }
        if(TextUtils.isEmpty(url)) {
            return;
        }
        if (!Network.getInstance().verifyUrlDomain(url)) {
            WebAppUtility.startBrowser(this, url);
            return;
        }
        url = Network.getInstance().verifyUrlHttps(url);
        // A kindergarten URL whose id parses to 0 falls through to the browser, unlike a community
        // URL, which shows an error.
        if (url.contains("qrcode/kindergarten")) {
            final int kindergartenId = HandleQRCode.getKindergartenId(url, "qrcode/kindergarten");
            if (kindergartenId != 0) {
                // 托儿所二维码
                final String scanContent = url;
                ZFragment zFragment = findTopStackZFragment();
                // An open pickup-proxy screen takes the tag itself, without switching tabs.
                if (zFragment instanceof PickupProxyFragment) {
                    ((PickupProxyFragment) zFragment).handleNfc(scanContent, kindergartenId);
                } else {
                    handleKindergartenNfc(scanContent, kindergartenId);
                }
                return;
            }
        } else if (url.contains("qrcode/community")) {
            // 绑定社区的URL
            final int kindergartenId = HandleQRCode.getKindergartenId(url, "qrcode/community");

            if (kindergartenId != 0) {
                final ArrayList<Integer> babyIdList = new ArrayList<>();
                for (BabyInformation baby : BabyData.getInstance().getAllBabies()) {
                    // Only babies whose _communityId is 0 are offered for this community; with
                    // none, the user is prompted to add a baby.
                    if (baby._communityId == 0) {
                        babyIdList.add(baby._babyid);
                    }
                }
                if (babyIdList.isEmpty()) {
                    showNFCErrorWithNoChildren();
                    return;
                } else {
                    showTabByTagWithJob("regular", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            getOnlineFragment().handleQRCodeWithCommunity(kindergartenId, babyIdList);
                        }
                    });
                }
                return;
            } else {
                showNFCErrorWithFunctionNotExist();
                return;
            }
        }
        WebAppUtility.startBrowser(this, url);
    }

    /**
     * Collects the babies whose _communityId equals the scanned kindergarten id, e.g. id 8 selects
     * every baby with _communityId 8. With none a toast is shown; otherwise the regular tab pushes
     * AddBarcodeEventFragment with that id, the URL and the list.
     */
    private void handleKindergartenNfc(final String url, final int kindergartenId) {
        final ArrayList<Integer> babyIdList = new ArrayList<>();
        for (BabyInformation baby : BabyData.getInstance().getAllBabies()) {
            if (kindergartenId == baby._communityId) {
                babyIdList.add(baby._babyid);
            }
        }
        if (babyIdList.isEmpty()) {
            Toast.makeText(this, R.string.nfc_kingdergarten_no_babies, Toast.LENGTH_SHORT).show();
            return;
        } else {
            showTabByTagWithJob("regular", new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    OnlineFragment onlineFragment = getOnlineFragment();
                    onlineFragment.pushZFragment(AddBarcodeEventFragment.newInstance(
                        kindergartenId, url, babyIdList, true, false, onlineFragment));
                }
            });
        }
    }
    /**
     * The positive button pushes a blank NewBabyFragment; cancel does nothing beyond closing the
     * dialog.
     */
    private void showNFCErrorWithNoChildren() {
        ZDialogFragment.ZAlertOkCancelFragment fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
            R.string.app_name, 
            R.string.add_baby_to_community_no_children_tip, 
            R.string.add_baby_to_community_add_baby, 
            R.string.cancel, 
            new ZDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void doPositiveClick() {
                    pushZFragment(NewBabyFragment.newInstance(null));
                }

                @Override
                public void doNegativeClick() {

                }
            }
        );
        fragment.show(getSupportFragmentManager(), "nfc_no_children_tips");
    }
    private void showNFCErrorWithFunctionNotExist() {
        ZDialogFragment.showAlert(getOnlineFragment(), R.string.nfc_function_no_exist, "no_nfc_tips");
    }
	
	/**
	 * 跳转到指定Tab标签，并执行Tab的回调工作
	 */
	public void showTabByTagWithJob(final String tabTag, final BaseFragment.DoItOnResume job) {
		// Callers must have an online fragment attached, since it is dereferenced without a check.
		// Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack,
		// leaving the online fragment's tabs on top.
		ZFragment zFragment = findTopStackZFragment();
		if (!(zFragment instanceof OnlineFragment)) {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		Log.d("MainActivity", "OnlineFragment.isResumed = " + getOnlineFragment().isResumed());
		final TabsFragment tabsFragment = getOnlineFragment().getHomeTabs();
		// Already on the target tab, so the job is queued straight on that tab's fragment for when
		// it is resumed.
		if (tabTag.equals(tabsFragment.getCurrentTabTag())) {
			tabsFragment.getCurrentFragment().runOnResume(job);
		} else {
			// The tab switch itself waits for the tabs fragment to resume after the pop, then the
			// job is queued on the newly selected tab.
			tabsFragment.runOnResume(new BaseFragment.DoItOnResume() {

				@Override
				public void doIt() {
					tabsFragment.setCurrentTabByTag(tabTag);
					tabsFragment.getCurrentFragment().runOnResume(job);
				}
				
			});
		}
	}
	
	public OnlineFragment getOnlineFragment() {
		// Fragments are looked up by their class-name tag, as set in the show methods below. Null
		// is returned when absent or of another type.
		Fragment fr = getSupportFragmentManager().findFragmentByTag(OnlineFragment.class.getName());
		return (fr instanceof OnlineFragment) ? (OnlineFragment) fr : null;
	}
	
	public LoginFragment getLoginFragment() {
		Fragment fr = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
		return (fr instanceof LoginFragment) ? (LoginFragment) fr : null;
	}

	@Override
	public void showSplashFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		SplashFragment fragment = SplashFragment.newInstance();
		// Splash, online and login screens all replace whatever occupies
		// R.id.framelayout_fragment, so only one root screen exists at a time.
		ft.replace(R.id.framelayout_fragment, fragment, SplashFragment.class.getName());
		ft.commit();
	}
	
	@Override
	public void showOnlineFragment(boolean showAnimation) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		OnlineFragment fragment = OnlineFragment.newInstance();
		if (showAnimation) {
			// Only an exit animation is set: the outgoing screen slides up while the online screen
			// appears without animation.
			ft.setCustomAnimations(0, R.anim.push_up_out);
		}
		ft.replace(R.id.framelayout_fragment, fragment, OnlineFragment.class.getName());
		ft.commit();
	}
	
	@Override
	protected void showLoginFragment(boolean showAnimation) {
		LoginFragment fragment = LoginFragment.newInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (showAnimation) {
			ft.setCustomAnimations(R.anim.push_up_in, 0);
		}
		ft.replace(R.id.framelayout_fragment, fragment, LoginFragment.class.getName());
		// commitAllowingStateLoss lets this replace run even after the activity's state is saved,
		// where a plain commit would throw, at the cost of the change possibly being lost on
		// restore.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onNotification(String from, Object data) {
		// Session-status notifications are handled apart and always return. A paused top fragment
		// defers the alert to onResume via sessionKickoutStatus. With no top fragment the status
		// is dropped.
		if (from.equals("ToddlerSessionStatus")) {
			if (data instanceof Integer) {
				final int type = (Integer) data;
				ZFragment fragment = findTopStackZFragment();
				if (fragment != null) {
					if (fragment.isResumed()) {
						showSessionStatusAlert(fragment, type);
					} else {
						sessionKickoutStatus = type;
					}
				}
			}
			return;
		}
		// Other notifications matter only while logged in. Any fragment stacked above the online
		// fragment is popped, at once or on its next resume, before the online fragment handles
		// the notification.
		if (!Network.getInstance().isLoginOK()) return;
		final ZFragment zFragment = findTopStackZFragment();
		if (zFragment != null) {
			final OnlineFragment onlineFragment = getOnlineFragment();
			if (onlineFragment != null) {
				if (zFragment != onlineFragment) {
					BaseFragment.DoItOnResume jobOnResume = new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							popAllStackFragments();
						}
					};
					if (!zFragment.isResumed()) {
						zFragment.addDoItOnResumeJob(jobOnResume);
					} else {
						jobOnResume.doIt();
					}
				}
				onlineFragment.onNotification(from, data);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs each result before the base class dispatches it, including the 5001 scan result
		// bound for the baby list fragment.
		Log.i("MainActivity", "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("MainActivity", "onConfigurationChanged newConfig = " + newConfig);
		super.onConfigurationChanged(newConfig);
	}
}
