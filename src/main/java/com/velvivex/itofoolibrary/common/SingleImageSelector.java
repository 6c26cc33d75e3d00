/*
 * Shows a single photo slot that holds either a local file path or a remote URL, with the local
 * path taking precedence, or an add-photo button when neither is set. Tapping the button opens a
 * camera/gallery menu that goes through CropHelper. CropHelper's results come back through
 * onActivityResult and then the CropHandler callbacks such as onPhotoCropped. Tapping the photo
 * opens PreviewPhotoActivity, and its result replaces both sources. When editable, a long press
 * asks for confirmation and then clears the photo. Every setter funnels into updatePhotoView,
 * which does nothing until onViewCreated has found the views.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.util.ArrayList;

public class SingleImageSelector extends BaseFragment implements CropHandler{


    /**
     * Bundle key under which mCropParams.uri is kept, so a capture target chosen before recreation
     * is restored in onCreate.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    /**
     * The same tag is used to show the chooser menu and to look it up again in closeMenu.
     */
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    public ImageButton mBtnAddPhoto;
    WebImageView mViewPhoto;

    /**
     * False by default, so the add button ignores taps, long press offers no delete, and the
     * preview receives a null deleted list.
     */
    boolean mIsEditable = false;
    /**
     * Whenever both this and mImageUrl are non-empty, this one wins, both in updatePhotoView and
     * in the preview click.
     */
    String mImageLocalPath = null;
    String mImageUrl = null;

    CropParams mCropParams = null;

    /**
     * Applied when the view is created, and re-applied by updatePhotoView only when the slot is
     * empty and not editable, so a later setAddphotoId shows on the next such refresh.
     */
    private int addphotoId = R.drawable.addphoto_disable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // single photo, no cropping
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = false;
        mCropParams.multipleLimited = 1;

        // Bundle
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 橫螢幕切換時保存照片暫存檔位置
        if (mCropParams.uri != null)
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.single_image_selector, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnAddPhoto = (ImageButton) view.findViewById(R.id.imagebutton_addphoto);
        mBtnAddPhoto.setImageResource(addphotoId);
        mViewPhoto = (WebImageView) view.findViewById(R.id.view_photo);

        mBtnAddPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read-only selectors ignore taps on the add button.
                if(isEditable()==false)
                    return;
                choosePhotoMenu();
            }
        });
        mViewPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<String> urlPhotos = new ArrayList<String>();
                ArrayList<String> localPhotos = new ArrayList<String>();
                ArrayList<String> deletedPhotos = null;

                // Only one image is sent. The local path is used if non-empty, else the URL; with
                // both empty, both lists go out empty.
                if(isImageLocalPathEmpty() == false)
                    localPhotos.add(getImageLocalPath());
                else if(isImageUrlEmpty() == false)
                    urlPhotos.add(getImageUrl());

                // The deleted list is passed as null for a read-only selector and as an empty list
                // when editable.
                if(isEditable())
                    deletedPhotos = new ArrayList<String>();

                Intent intent = new Intent();
                intent.setClass(getActivity(), PreviewPhotoActivity.class);
                intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0));
                // The result arrives in onActivityResult under this same request code.
                startActivityForResult(intent, 1003); // REQUEST_CODE_PREVIEW_PHOTO
            }
        });
        mViewPhoto.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed when the selector is not
                // editable.
                if(isEditable()==false)
                    return false;
                ZDialogFragment.ZConfirmDialogFragment dialog =
                        ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete,
                                new ZDialogFragment.OnDialogButtonClickListener() {
                                    @Override
                                    public void doPositiveClick() {
                                        // After confirmation both sources are cleared, so
                                        // updatePhotoView falls through to showing the add button.
                                        setImageLocalPath(null);
                                        setImageUrl(null);
                                        updatePhotoView();
                                    }
                                    @Override
                                    public void doNegativeClick() {

                                    }
                                });
                dialog.show(getFragmentManager(), "confirmdialog");

                // Returning true consumes the long click, so the click handler does not also run
                // on release.
                return true;
            }
        });

        // Setters called before the view existed skipped their refresh because the views were
        // null, so the initial state is drawn here.
        updatePhotoView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The preview result is handled here and returns early, so it never reaches CropHelper or
        // super.
        if (requestCode == 1003/*REQUEST_CODE_PREVIEW_PHOTO*/) {
            // Any other result code leaves the current photo unchanged.
            if(resultCode == Activity.RESULT_OK){
                Bundle b = data.getBundleExtra("args");
                ArrayList<String> localPhotos = b.getStringArrayList("localPhotos");
                ArrayList<String> urlPhotos = b.getStringArrayList("urlPhotos");
                ArrayList<String> deleted = b.getStringArrayList("deletedPhotos");

                // Only the first entry of each returned list is used. For example, an empty
                // localPhotos with one URL clears the path and keeps that URL; both empty clears
                // the slot.
                if (localPhotos != null && localPhotos.isEmpty() == false) {
                    setImageLocalPath(localPhotos.get(0));
                } else
                    setImageLocalPath(null);
                if (urlPhotos != null && urlPhotos.isEmpty() == false)
                    setImageUrl(urlPhotos.get(0));
                else
                    setImageUrl(null);

                updatePhotoView();
            }
            return;
        }

        // Other request codes, such as the camera (128) and gallery (127) launches below, go to
        // CropHelper, which reports back through the CropHandler methods of this fragment.
        CropHelper.handleResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setAddphotoId(int id) {
        addphotoId = id;
    }
    private boolean isEditable() {
        return mIsEditable;
    }

    public void setEditable(boolean isEditable) {
        mIsEditable = isEditable;
    }

    /**
     * The refresh is a no-op before onViewCreated, and the value is then shown by the call there.
     */
    public void setImageLocalPath(String imageFilePath) {
        mImageLocalPath = imageFilePath;
        updatePhotoView();
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        updatePhotoView();
    }

    public String getImageLocalPath() {
        return mImageLocalPath;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Null and the empty string both count as empty.
     */
    public boolean isImageLocalPathEmpty() {
        return mImageLocalPath == null || mImageLocalPath.isEmpty();
    }

    public boolean isImageUrlEmpty() {
        return mImageUrl == null || mImageUrl.isEmpty();
    }

    /**
     * Picks what to show in this order: local file, then URL, then the add button.
     */
    private void updatePhotoView() {
        if(mBtnAddPhoto != null && mViewPhoto != null) {
            if(isImageLocalPathEmpty() == false) {
                mBtnAddPhoto.setVisibility(View.GONE);
                mViewPhoto.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoFile(getImageLocalPath(), mViewPhoto);
            }
            else if( isImageUrlEmpty() == false ) {
                mBtnAddPhoto.setVisibility(View.GONE);
                mViewPhoto.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(getImageUrl(), mViewPhoto);
            }
            else {
                mBtnAddPhoto.setVisibility(View.VISIBLE);
                mViewPhoto.setVisibility(View.GONE);
                // When editable, the button keeps whatever image it already has; only read-only
                // mode re-applies addphotoId.
                if (!isEditable()) {
                    mBtnAddPhoto.setImageResource(addphotoId);
                }
            }
        }
    }

    /**
     * Item 0 of R.array.menu_photo starts camera capture and item 1 starts the gallery; any other
     * index does nothing.
     */
    protected void choosePhotoMenu() {
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if(Network.getInstance().getTrial()==1)
                                    SPUtility.putBoolean("notShowTrialTipsDialog",true);//設定成不要再詢問是否試用
                                // The capture intent is built from the shared mCropParams; its
                                // result is routed to CropHelper.handleResult by onActivityResult.
                                Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                startActivityForResult(intent, 128);
                            }
                        });
                        break;
                    case 1:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                // On Android 13 and later the picker intent is built from
                                // CropParams with isMatisse false. Earlier versions use
                                // CropHelper.startImagePicker with isMatisse true and a limit of
                                // one. Both use request code 127.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    startActivityForResult(intent, 127);
                                }  else {
                                    getCropParams().isMatisse = true;
                                    // 獲取相簿圖檔
                                    CropHelper.startImagePicker(SingleImageSelector.this,
                                            getCropParams().multipleLimited,
                                            127);
                                }
                            }
                        });
                        break;
                }
            }
        }).show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    /**
     * Dismisses the chooser menu if it is showing; allowing state loss lets this run after the
     * state is saved without throwing.
     */
    protected void closeMenu() {
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
        if(fragment!=null)
            fragment.dismissAllowingStateLoss();
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // The URL is cleared first so the new local file is what shows. A null uri clears both and
        // brings back the add button.
        setImageUrl(null);
        if(uri == null)
            setImageLocalPath(null);
        else
            setImageLocalPath(uri.toString());
        updatePhotoView();
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        // Only the first of several results is used; a null or empty array leaves the photo
        // unchanged.
        if(uris != null && uris.length > 0)
            onPhotoCropped(uris[0]);
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {

    }
}
