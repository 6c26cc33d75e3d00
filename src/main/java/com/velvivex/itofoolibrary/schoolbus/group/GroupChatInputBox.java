/*
 * School-bus input bar that extends the IM group input with an optional vehicle-position button
 * and a quick-send button. Both buttons are added after the superclass builds the view, and their
 * clicks call back into GroupChatFragment's goToMap and onQuickSend. The quick-send button and the
 * normal send button swap places as the editor text changes, so one of them is visible at a time.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.FastClickUtility;

public class GroupChatInputBox extends com.velvivex.itofoolibrary.im.group.GroupChatInputBox {

    /**
     * Created only when the map button is enabled; stays null otherwise.
     */
    ImageButton mBtnMap;

    public GroupChatInputBox(GroupChatFragment frg) {
        super(frg);
    }

    @Override
    public void onViewCreated(View view, boolean isGroup, boolean isGroupOwner){
        // The buttons added below go into the parents of mInputAdditional and mInputSendMsg, which
        // are used only after super has run.
        super.onViewCreated(view, isGroup, isGroupOwner);

        // 如果构造的时候指定了对应的key, 就不显示
        LinearLayout linear = (LinearLayout)mInputAdditional.getParent();

        GroupChatFragment refer = (GroupChatFragment)getReference();
        // The button appears only when the chat was not opened from the map or an event and
        // isMapFavorEnabled returns true, which it does not by default.
        if(!refer.isFromMapOrEvent() && refer.isMapFavorEnabled()) {

            mBtnMap = new ImageButton(view.getContext());
            mBtnMap.setImageResource(R.drawable.btn_vehicle_position);
            mBtnMap.setBackgroundColor(getReference().getResources().getColor(R.color.transparent));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            // Index 0 puts the map button first in the row that holds the additional-input
            // control.
            linear.addView(mBtnMap, 0, params);

            mBtnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes on only when FastClickUtility.isFastClick() returns true.
                    if (!FastClickUtility.isFastClick())
                        return;
                    // Outside the guardian-care app, an expired authorization shows the community
                    // auth dialog instead of opening the map; the quick-send button repeats this
                    // check.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getReference().getActivity());
                        return;
                    }
                    onClickMap();
                }
            });
        }

        linear = (LinearLayout)mInputSendMsg.getParent();
        final ImageButton quickSendBtn = new ImageButton(view.getContext());
        quickSendBtn.setImageResource(R.drawable.ic_send_quick);
        quickSendBtn.setBackgroundResource(R.drawable.send_arrow_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        final float scale = getReference().getResources().getDisplayMetrics().density;
        // Converts 48 dp to pixels, rounded to the nearest pixel. At density 2.0, 48 × 2 + 0.5 =
        // 96.5 truncates to 96; at density 1.5 it gives 72.
        int pixels = (int) (48 * scale + 0.5f);
        params.width = pixels;
        linear.addView(quickSendBtn, params);
        quickSendBtn.setVisibility(View.VISIBLE);
        // Starts with quick-send shown and send hidden, to match an empty editor.
        mInputSendMsg.setVisibility(View.GONE);

        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows quick-send; any text, even a single letter, swaps in the normal
                // send button.
                if(TextUtils.isEmpty(s.toString())) {
                    quickSendBtn.setVisibility(View.VISIBLE);
                    mInputSendMsg.setVisibility(View.GONE);
                }
                else {
                    quickSendBtn.setVisibility(View.GONE);
                    mInputSendMsg.setVisibility(View.VISIBLE);
                }
            }
        });

        quickSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getReference().getActivity());
                    return;
                }
                onClickQuickSend();
            }
        });
    }

    protected void onClickMap() {
        ((GroupChatFragment)getReference()).goToMap();
    }

    protected void onClickQuickSend(){(((GroupChatFragment)getReference())).onQuickSend();}
}
