/*
 * Builds the extra input panel with a picture button and a take-photo button, inflated without a
 * parent so the input box can place it. Both buttons apply the same gate: when
 * isApplicationGuardianCare is false and ToddlerCareService reports that auth has expired, the
 * community auth dialog is shown instead of starting the picker or camera through the input box's
 * fragment.
 */
package com.velvivex.itofoolibrary.chat;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

public class InputAdditionalView {
    protected LinearLayout mView;
    protected Button mBtnPicture;
    protected Button mBtnTakePhoto;
    protected ChatInputBox mInputBox;
    public InputAdditionalView(ChatInputBox inputBox) {
        mInputBox = inputBox;
        // The input box's animated view is used only for its context.
        mView = (LinearLayout) LinearLayout.inflate(inputBox.getAnimateView().getContext(), R.layout.chat_input_box_pick_additional, null);
        mBtnPicture = (Button) mView.findViewById(R.id.picture);
        mBtnTakePhoto = (Button) mView.findViewById(R.id.takephoto);

        mBtnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isApplicationGuardianCare is true, && short-circuits and isAuthExpired is
                // never checked.
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare()
                        && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()){
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(mInputBox.getReference().getActivity());
                }else {
                    mInputBox.getReference().picture();
                }
            }
        });
        mBtnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare()
                        && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()){
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(mInputBox.getReference().getActivity());
                }else {
                    mInputBox.getReference().takePhoto();
                }
            }
        });
    }

    public LinearLayout getView() {
        return mView;
    }
}
