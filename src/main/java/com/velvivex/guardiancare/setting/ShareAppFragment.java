/*
 * Shows the share-app page, choosing the layout by the user's region and underlining a marked
 * phrase inside the tip text.
 */
package com.velvivex.guardiancare.setting;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

public class ShareAppFragment extends ZFragment {
    public static ShareAppFragment newInstance() {
        return new ShareAppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;
        // The CN region gets its own layout, and every other country uses the default one.
        if (Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)) {
            rootView = inflater.inflate(R.layout.layout_shareapp_cn, null);
        } else {
            rootView = inflater.inflate(R.layout.layout_shareapp, null);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.setting_share_app);
        TextView share_app_tip = (TextView) view.findViewById(R.id.tip);
        String notice = getString(R.string.share_app_tip);
        String share_app_tip_notice = getString(R.string.share_app_tip_notice);

        // Finds where the phrase sits inside the full tip; for example, a 10-character phrase
        // found at index 4 is underlined from 4 to 14.
        int start = notice.indexOf(share_app_tip_notice);
        // When the phrase is not found, the tip keeps the text the layout gave it.
        if (start != -1) {
            int end = start + share_app_tip_notice.length();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(notice);
            UnderlineSpan myUnderLineSpan = new UnderlineSpan();
            sb.setSpan(myUnderLineSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            share_app_tip.setText(sb);
        }
    }
}
