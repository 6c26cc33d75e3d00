/*
 * Handles scanned organisation QR codes: it reads an organisation id from the configured verify
 * URL and checks a scanned URL against the server. Both verifyQRCode overloads follow one path:
 * stop with a toast when offline, show a tagged progress dialog, and send a community GET with
 * verify=1. Once the result is passed to runOnResume, they hide the dialog and then either open
 * AddBarcodeEventFragment on code 0 or open the URL in a browser, with a toast first on 410. They
 * differ in passing one baby with a guardian id or a list of babies.
 */
package com.velvivex.guardiancare.regular;

import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.WebAppUtility;

import java.util.ArrayList;

public class HandleQRCode {

    public static final String QRCode_Community = "qrcode/community";
    public static final String QRCode_Kindergarten_Verify = "qrcode/kindergarten";

    // 从验证网址中取出 api_name 之后的第一段作为机构id
    public static int getKindergartenId(String region, String api_name) {
        // For a verify URL ending in "verify/42/abc" and api_name "verify", the +1 skips the slash
        // after the name, leaving "42/abc", and the first segment gives 42.
        String url = Network.getInstance().getVerifyUrlPath(region);

        if (url != null) {
            int nPos = url.indexOf(api_name);
            if(nPos != -1){
                url = url.substring(nPos + api_name.length() + 1);

                String[] segments = url.split("\\/");
                if(segments != null && segments.length > 0 &&
                        !TextUtils.isEmpty(segments[0])) {
                    // A non-numeric segment throws here; the exception is printed and the method
                    // falls through to 0. It also returns 0 for a null URL, a missing api_name or
                    // an empty first segment.
                    try {
                        return Integer.valueOf(segments[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    // 幼稚園扫描二维码，识別寶寶狀態
    public static void verifyQRCode(final ZFragment fragment, final String url, final int orgId, final int babyId,
            final String guardianID, final boolean userProxy) {
        // The offline check comes before the dialog is shown, so the early return leaves no dialog
        // to hide.
        if(!com.velvivex.itofoolibrary.network.Network.isNetworkConnected()){
            Toast.makeText(fragment.requireContext(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<Pair<String,Object>> param = new ArrayList<>();
        // verify=1 is the only extra query parameter sent with the scanned URL.
        param.add(new Pair("verify", 1));

        String verifyTag = "verifyQRCode_dialog";
        // The tag ties this dialog to the hide call in the callback, which uses the same string.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(fragment, verifyTag, true, 1000);

        Network.getInstance().jsonCommunityAppGet(orgId, url, param, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long jobId, String json, final int httpResponseCode) {
                // Result handling is passed to runOnResume instead of running directly in the
                // network callback; requireContext and requireFragmentManager inside it throw if
                // the fragment is not attached.
                fragment.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(fragment.requireFragmentManager(), verifyTag);

                        // Success is code 0 here, not 200; every other code, including 410, ends
                        // with the URL opened in a browser.
                        if(httpResponseCode == 0) {
                            // 成功後，跳轉的新的頁面
                            fragment.pushZFragment(AddBarcodeEventFragment.newInstance(orgId, url, babyId, guardianID, userProxy, fragment));
                        } else {
                            // 无效状态

                            if(httpResponseCode == 410) {
                                // 二维码已过期
                                Toast.makeText(fragment.requireContext(), R.string.scan_qrcode_expired, Toast.LENGTH_SHORT).show();
                            }
                            // 使用浏览器打开
                            WebAppUtility.startBrowser(fragment.requireContext(), url);
                        }
                    }
                });
            }
        });
    }

    // 幼稚園扫描二维码，识別寶寶狀態
    public static void verifyQRCode(final ZFragment fragment, final String url, final int orgId, final ArrayList<Integer> babyIds,
                                    final boolean userProxy) {
        // Same flow as the single-baby overload, except that the dialog is hidden through
        // getFragmentManager and AddBarcodeEventFragment gets the id list plus a literal false.
        if(!com.velvivex.itofoolibrary.network.Network.isNetworkConnected()){
            Toast.makeText(fragment.requireContext(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<Pair<String, Object>> param = new ArrayList<>();
        param.add(new Pair("verify", 1));
        String verifyTag = "verifyQRCode_dialog";
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(fragment, verifyTag, true, 1000);

        Network.getInstance().jsonCommunityAppGet(orgId, url, param, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long jobId, String json, final int httpResponseCode) {
                if(fragment == null) {
                    return;
                }
                fragment.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(fragment.getFragmentManager(), verifyTag);

                        // As above, only code 0 opens the event screen; 410 adds an expiry toast
                        // before the browser opens.
                        if(httpResponseCode == 0) {
                            // 成功後，跳轉的新的頁面
                            fragment.pushZFragment(AddBarcodeEventFragment.newInstance(orgId, url, babyIds, false, userProxy, fragment));
                        } else {
                            // 无效状态

                            if(httpResponseCode == 410) {
                                // 二维码已过期
                                Toast.makeText(fragment.requireContext(), R.string.scan_qrcode_expired, Toast.LENGTH_SHORT).show();
                            }
                            // 使用浏览器打开
                            WebAppUtility.startBrowser(fragment.requireContext(), url);
                        }
                    }
                });
            }
        });
    }

}
