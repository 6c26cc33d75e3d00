/*
 * A fragment showing a signature image backed by a SinglePhotoModel, which must be set before taps
 * or flush. A tap branches on the model's state. With a remote targetPhoto, an editable tap
 * re-signs starting from the cached file, while a read-only tap opens a full-screen viewer. With a
 * local targetLocalFile, an editable tap re-signs from that file. With neither, an editable tap
 * quick-signs with the current user's stored signature or opens SignatureActivity.
 * SignatureActivity is started through the parent fragment cast to ZFragment. onSigned, the
 * ISignatureCallback entry point, and quickSigned update the model, refresh the views and call the
 * onSignChanged hook.
 */
package com.velvivex.itofoolibrary.event.model;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;

public class SignatureViewModel extends BaseFragment implements SignatureFragment.ISignatureCallback {

    public LinearLayout signBackgroundLayout;
    public TextView signTip;
    public LinearLayout signLayout;
    public WebImageView signPhoto;

    public SinglePhotoModel singlePhotoModel;
    public boolean editable = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.medicine_authorization_signature_layer, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        signBackgroundLayout = (LinearLayout) view.findViewById(R.id.signBackgroundLayout);
        signTip = (TextView) view.findViewById(R.id.signTip);
        signLayout = (LinearLayout) view.findViewById(R.id.signLayout);
        signPhoto = (WebImageView) view.findViewById(R.id.signPhoto);
        signBackgroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The remote path is checked first, so it wins when both the remote and local
                // fields are set.
                if (!TextUtils.isEmpty(singlePhotoModel.targetPhoto)) {
                    if (editable) {
                        String photoUrl = BabyUtility.formatPhotoUrl(singlePhotoModel.targetPhoto);
                        Uri diskFileUri = null;
                        // The photo's file is looked up in the image loader's disk cache by
                        // formatted URL; the Uri stays null unless the file exists.
                        File diskCacheFile = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication()).getDiskCache().get(photoUrl);
                        if (diskCacheFile != null && diskCacheFile.exists()) {
                            diskFileUri = FileProviderUtility.fixUri(getActivity(), diskCacheFile, null);
                        }
                        startSignatureActivity(diskFileUri);
                    } else {
                        // The viewer opens only once the image has loaded and no viewer is already
                        // on screen.
                        if (signPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
                            Drawable drawable = signPhoto.getDrawable().mutate();
                            String imageUri = BabyUtility.formatPhotoUrl(singlePhotoModel.targetPhoto);
                            File url = signPhoto.getCacheFile(imageUri);
                            // When the cache file is non-empty, the bitmap is reloaded from it and
                            // set, so the viewer gets the cached image's drawable.
                            if (url != null && url.exists() && url.length() > 0L) {
                                Bitmap bitmap = signPhoto.getImageLoader().loadImageSync(imageUri);
                                signPhoto.setImageBitmap(bitmap);
                                drawable = signPhoto.getDrawable().mutate();
                            }
                            FrameLayout draggedFrameLayout = getActionBarBaseActivity().getFrameLayout();
                            // The photo's top-left is mapped into the frame layout to give the
                            // viewer its start rectangle. For example, a 200x100 view at (20,300)
                            // gives (20,300,220,400).
                            float[] point = { 0.0f, 0.0f };
                            ChatMessageImageViewer.descendantLocationToLocal(signPhoto, draggedFrameLayout, point);
                            RectF rect = new RectF(point[0], point[1], point[0] + signPhoto.getWidth(), point[1] + signPhoto.getHeight());
                            ChatMessageImageViewer.showImageViewer(draggedFrameLayout, drawable, rect);
                        }
                    }
                } else if (!TextUtils.isEmpty(singlePhotoModel.targetLocalFile)) {
                    // In read-only mode a local-only signature has no tap action.
                    if (editable) {
                        Uri targetLocalFile = Uri.parse(singlePhotoModel.targetLocalFile);
                        startSignatureActivity(targetLocalFile);
                    }
                } else {
                    if (editable) {
                        // In guardian-care mode quick-signing is skipped, and the flipped flag is
                        // passed on to SignatureActivity.
                        boolean isGuardianCare = BaseApplication.sharedApplication().isApplicationGuardianCare();
                        if (!isGuardianCare) {
                            String currentUserSignatureURL = getCurrentUserSignatureURL();
                            if (!TextUtils.isEmpty(currentUserSignatureURL)) {
                                quickSigned(currentUserSignatureURL);
                                // A stored signature is applied directly, and no signature screen
                                // is opened.
                                return;
                            }
                        }
                        SignatureActivity.startForResult((ZFragment) getParentFragment(), null, !isGuardianCare);
                    }
                }
            }
        });
    }

    @Override
    public void onSigned(Uri fileUri, String relativePath) {
        // The old remote photo is moved to targetDeletedPhoto and cleared, so the new local
        // result, or no signature, replaces it.
        if (!TextUtils.isEmpty(singlePhotoModel.targetPhoto)) {
            singlePhotoModel.targetDeletedPhoto = singlePhotoModel.targetPhoto;
            singlePhotoModel.targetPhoto = null;
        }
        // A null Uri clears the signature: the tip is shown, the image emptied, the layout hidden,
        // and the local path dropped.
        if (fileUri == null) {
            signTip.setVisibility(View.VISIBLE);
            signPhoto.setImageBitmap(null);
            signLayout.setVisibility(View.INVISIBLE);
            singlePhotoModel.targetLocalFile = null;
        } else {
            signTip.setVisibility(View.INVISIBLE);
            signPhoto.setImageURI(fileUri);
            signLayout.setVisibility(View.VISIBLE);
            singlePhotoModel.targetLocalFile = fileUri.toString();
        }
        onSignChanged();
    }

    public void quickSigned(String url) {
        // The URL becomes the remote photo and any local file is dropped; targetDeletedPhoto is
        // left as it was.
        singlePhotoModel.targetPhoto = url;
        singlePhotoModel.targetLocalFile = null;
        signTip.setVisibility(View.INVISIBLE);
        BabyUtility.displayPhotoImage(singlePhotoModel.targetPhoto, signPhoto);
        signLayout.setVisibility(View.VISIBLE);
        onSignChanged();
    }

    /**
     * An empty hook called after each change made by onSigned or quickSigned; subclasses override
     * it to react.
     */
    public void onSignChanged() {

    }

    public void startSignatureActivity(Uri uri) {
        boolean isGuardianCare = BaseApplication.sharedApplication().isApplicationGuardianCare();
        SignatureActivity.startForResultWithUri((ZFragment) getParentFragment(), uri, null, false, !isGuardianCare);

    }

    /**
     * Returns null when no user matches the current id or that user's signature is empty.
     */
    protected String getCurrentUserSignatureURL() {
        String signatureUrl = null;
        UserInfo currentUser = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
        if (currentUser != null && !TextUtils.isEmpty(currentUser.signature)) {
            signatureUrl = currentUser.signature;
        }
        return signatureUrl;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes an open full-screen viewer so it does not outlive this view.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // flush sets the tip's visibility again, so a later flush overrides this.
        signTip.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public void setSinglePhotoModel(SinglePhotoModel singlePhotoModel) {
        this.singlePhotoModel = singlePhotoModel;
    }

    public void flush() {
        // With no photo, the tip is shown and the signature layout hidden; otherwise the remote
        // image is preferred over the local file.
        if (!singlePhotoModel.hasPhoto()) {
            signTip.setVisibility(View.VISIBLE);
            signLayout.setVisibility(View.INVISIBLE);
        } else {
            signTip.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(singlePhotoModel.targetPhoto)) {
                BabyUtility.displayPhotoImage(singlePhotoModel.targetPhoto, signPhoto);
            } else if (!TextUtils.isEmpty(singlePhotoModel.targetLocalFile)) {
                BabyUtility.displayPhotoFile(singlePhotoModel.targetLocalFile, signPhoto);
            }
            signLayout.setVisibility(View.VISIBLE);
        }
    }

}
