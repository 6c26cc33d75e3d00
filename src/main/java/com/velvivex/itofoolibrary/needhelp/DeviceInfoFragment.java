/*
 * Shows a read-only device information page with four rows: app version, Android release, device
 * model and current network type. Each row has a title, a detail and a hidden arrow. Below the
 * rows, a text with two marked passages becomes links to the terms of use and the privacy policy.
 * With a network connection a link opens the region's web page. Offline it opens a bundled HTML
 * copy in WebViewActivity, titled in simplified Chinese for the CN region and traditional Chinese
 * otherwise. The network row is refreshed in onResume, so it follows connectivity changes made
 * while the page was hidden.
 */
package com.velvivex.itofoolibrary.needhelp;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.WebViewActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;

public class DeviceInfoFragment extends ZFragment {

    /**
     * Unlike the other rows, this view is kept as a field so onResume can refresh it. It is set in
     * onViewCreated, which runs before onResume.
     */
    TextView detail_network;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root layout params from the XML are not resolved
        // against a container.
        View layout = inflater.inflate(R.layout.layout_device_info, null);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.device_info);

        LinearLayout versionLayout = (LinearLayout) view
                .findViewById(R.id.ll_itofoo_version);
        TextView title_version = (TextView) versionLayout
                .findViewById(R.id.title);
        TextView detail_version = (TextView) versionLayout
                .findViewById(R.id.detail);
        ImageView arrow_version = (ImageView) versionLayout
                .findViewById(R.id.arrow);
        title_version.setText(getResources().getString(R.string.itofoo_version));
        // Example: app version 3.2 shows as "itofoo v3.2" when isApplicationGuardianCare() is true
        // and "itofoo T v3.2" otherwise.
        detail_version.setText(String.format(BaseApplication.sharedApplication().isApplicationGuardianCare() ? "itofoo v%s":"itofoo T v%s", Network.getSystemInfo().getAppVersion()));
        arrow_version.setVisibility(View.GONE);

        LinearLayout systemVersionLayout = (LinearLayout) view
                .findViewById(R.id.ll_system_version);
        TextView title_sys_version = (TextView) systemVersionLayout
                .findViewById(R.id.title);
        TextView detail_sys_version = (TextView) systemVersionLayout
                .findViewById(R.id.detail);
        ImageView arrow_sys_version = (ImageView) systemVersionLayout
                .findViewById(R.id.arrow);
        title_sys_version.setText(getResources().getString(
                R.string.system_version));
        detail_sys_version.setText("Android " + Build.VERSION.RELEASE);
        arrow_sys_version.setVisibility(View.GONE);

        LinearLayout deviceNameLayout = (LinearLayout) view
                .findViewById(R.id.ll_device_name);
        TextView title_device_name = (TextView) deviceNameLayout
                .findViewById(R.id.title);
        TextView detail_device_name = (TextView) deviceNameLayout
                .findViewById(R.id.detail);
        ImageView arrow_device_name = (ImageView) deviceNameLayout
                .findViewById(R.id.arrow);
        title_device_name.setText(getResources().getString(
                R.string.device_model));
        detail_device_name.setText(Build.MODEL);
        arrow_device_name.setVisibility(View.GONE);

        LinearLayout networkLayout = (LinearLayout) view
                .findViewById(R.id.ll_network_type);
        TextView title_network = (TextView) networkLayout
                .findViewById(R.id.title);
        detail_network = (TextView) networkLayout
                .findViewById(R.id.detail);
        ImageView arrow_network = (ImageView) networkLayout
                .findViewById(R.id.arrow);
        title_network.setText(getResources().getString(R.string.network_model));
        detail_network.setText(PackageUtility.getNetWorkType(requireActivity()));
        arrow_network.setVisibility(View.GONE);

        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        String tmp = getResources().getString(R.string.info_use_terms_privacy_policy);

        // The resource must hold one [..] pair for the terms link, followed by one (..) pair for
        // the policy link. A missing mark makes indexOf return -1, and setSpan then throws. Each
        // index is taken after the earlier marks were removed, so all four are positions in the
        // final text.
        int term_index_start = tmp.indexOf("[");
        String tmp1 = tmp.replace("[", "");
        int term_index_end = tmp1.indexOf("]");

        tmp = tmp1.replace("]", "");
        int privacy_index_start = tmp.indexOf("(");
        tmp1 = tmp.replace("(", "");
        int privacy_index_end = tmp1.indexOf(")");

        // Example: "Read [Terms] and (Privacy)." becomes "Read Terms and Privacy.", with span 5 to
        // 10 for "Terms" and 15 to 22 for "Privacy". End indices are exclusive, as setSpan
        // expects.
        tmp = tmp1.replace(")", "");

        SpannableString ss = new SpannableString(tmp);
        ClickableSpan cs0 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Online, the CN region gets the _cn URL and every other country the default one.
                // Offline, a page packaged in assets is shown instead.
                if (Network.isNetworkConnected()) {
                    int url_use_terms = R.string.url_use_terms_cn;
                    if (!Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                        url_use_terms = R.string.url_use_terms;
                    }
                    WebAppUtility.startApp(getActivity(), getResources().getString(url_use_terms));
                } else {
                    Bundle webViewBundle = new Bundle();
                    if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                        webViewBundle.putString("title", "使用条款");
                        webViewBundle.putString("url", "file:///android_asset/useterms/useterms_cn.html");
                    } else {
                        webViewBundle.putString("title", "使用條款");
                        webViewBundle.putString("url", "file:///android_asset/useterms/useterms_tw.html");
                    }
                    webViewBundle.putString("app_type", "app");
                    WebViewActivity.startWebViewActivity(getActivity(), webViewBundle);
                }
            }
        };
        ClickableSpan cs1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (Network.isNetworkConnected()) {
                    int url_privacy_policy = R.string.url_privacy_policy_cn;
                    if (!Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                        url_privacy_policy = R.string.url_privacy_policy;
                    }
                    WebAppUtility.startApp(getActivity(), getResources().getString(url_privacy_policy));
                } else {
                    Bundle webViewBundle = new Bundle();

                    if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                        webViewBundle.putString("title", "隐私权政策");
                        webViewBundle.putString("url", "file:///android_asset/useterms/privacy_cn.html");
                    } else {
                        webViewBundle.putString("title", "隱私權政策");
                        webViewBundle.putString("url", "file:///android_asset/useterms/privacy_tw.html");
                    }
                    webViewBundle.putString("app_type", "app");
                    WebViewActivity.startWebViewActivity(getActivity(), webViewBundle);
                }
            }
        };
        // Taps reach these spans' onClick only because the TextView gets LinkMovementMethod below.
        ss.setSpan(cs0, term_index_start, term_index_end, Spanned.SPAN_COMPOSING);
        ss.setSpan(cs1, privacy_index_start, privacy_index_end, Spanned.SPAN_COMPOSING);

        tv_info.setText(ss);
        tv_info.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the network type each time the page returns to the foreground.
        detail_network.setText(PackageUtility.getNetWorkType(requireActivity()));
    }

}
