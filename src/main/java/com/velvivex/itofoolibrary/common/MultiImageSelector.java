/*
 * Lets the user view and edit a capped grid of photos made of remote URLs followed by local file
 * paths, and reports picked or captured images back through the CropHandler callbacks. The grid
 * adapter numbers cells across both lists, URLs first, and may add one trailing add cell. Tapping
 * the add cell opens a capture-or-pick menu, and each option first asks for a permission. The menu
 * starts the camera or the picker with crop settings that getCropParams recomputes to the free
 * slot count. A tap on a photo opens a preview activity, and an edit result from it replaces both
 * lists.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.util.ArrayList;

public class MultiImageSelector extends BaseFragment implements CropHandler {
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    private GridView mPhotoList;

    /**
     * Upper bound on URL plus local photos combined; it caps addImage and decides whether the add
     * cell is shown.
     */
    private int mMaxPhotos = 9;
    /**
     * Must not be null, since getCurPhotoCount calls size() on it directly; the URL list, by
     * contrast, may be null and then counts as zero.
     */
    private ArrayList<String> mLocalPhotos = new ArrayList<String>();
    private ArrayList<String> mUrlPhotos = new ArrayList<String>();
    private CropParams mCropParams;
    private PhotoListAdapter mPhotoListAdapter;
    boolean mIsEditable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Single CropParams instance shared by every capture and pick request; getCropParams
        // mutates it in place instead of building a new one.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        // Only a starting value, because getCropParams overwrites multipleLimited with the
        // remaining slot count before each request.
        mCropParams.multipleLimited = mMaxPhotos;

        if (savedInstanceState != null) {
            // Restores the crop URI saved in onSaveInstanceState, so a capture or pick result that
            // arrives after the fragment is recreated still has the URI CropParams held before.
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, so a null URI leaves no key and onCreate then reads null back.
        if (mCropParams.uri != null) outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.multi_image_selector, null);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhotoList = (GridView)view.findViewById(R.id.gridView_photos);

        mPhotoListAdapter = new PhotoListAdapter(this);
        mPhotoList.setAdapter(mPhotoListAdapter);
        // The adapter reads the fragment's current lists and flags on every getCount/getView call,
        // so data set before the view existed shows up here.
        mPhotoListAdapter.notifyDataSetChanged();
    }

    private boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Changing this does not refresh the grid, so call it before the view is created or notify the
     * adapter yourself; it controls the add cell, long-click delete and whether preview gets a
     * deleted-URL list.
     */
    public void setEditable(boolean editable) {
        mIsEditable = editable;
    }

    public void setImageLocalPaths(ArrayList<String> photos) {
        // Keeps the caller's list object itself, so later adds and deletes here change that same
        // list.
        mLocalPhotos = photos;
        if (mPhotoListAdapter != null) mPhotoListAdapter.notifyDataSetChanged();
    }

    public void setImageUrls(ArrayList<String> photos) {
        mUrlPhotos = photos;
        if (mPhotoListAdapter != null) mPhotoListAdapter.notifyDataSetChanged();
    }

    public ArrayList<String> getImageLocalPaths() {
        return mLocalPhotos;
    }

    public ArrayList<String> getImageUrls() {
        return mUrlPhotos;
    }

    /**
     * Lowering this below the current count hides the add cell but removes no photos.
     */
    public void setMaxNumberOfImage(int max) {
        mMaxPhotos = max;
    }

    private void showAlertPhotosNumberLimited() {
        String msg = String.format(getString(R.string.max_photo_alert), mMaxPhotos);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private int getURLphotoNum() {
        if (mUrlPhotos == null) return 0;
        return mUrlPhotos.size();
    }

    private int getCurPhotoCount() {
        return getURLphotoNum() + mLocalPhotos.size();
    }

    /**
     * Maps a grid position onto the two lists, URLs first: with 2 URLs, position 1 removes URL
     * index 1 and position 4 removes local index 2.
     */
    private void doDelele(int curPos) {
        int urlsize = getURLphotoNum();
        if (curPos < urlsize) {
            mUrlPhotos.remove(curPos);
        }
        else {
            mLocalPhotos.remove(curPos - urlsize);
        }
        mPhotoListAdapter.notifyDataSetChanged();
    }

    private void onLongClickPhoto(final int curPos) {
        if (!isEditable()) return;
        // The delete runs only after the user confirms, and the captured grid position is used
        // then, so it still assumes the lists have not changed while the dialog was open.
        ZDialogFragment.ZConfirmDialogFragment confirmdialog = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener(){
            @Override
            public void doPositiveClick() {
                doDelele(curPos);
            }

            @Override
            public void doNegativeClick() {
            }
        });
        confirmdialog.show(getFragmentManager(), "confirmdialog");
    }

    private void onClickPhoto(int curPos) {
        // Stays null in read-only mode; editable mode passes an empty list to the preview.
        ArrayList<String> deletedUrls = null;
        if  (isEditable()) {
            deletedUrls = new ArrayList<String>();
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), PreviewPhotoActivity.class);
        intent.putExtra(RequestHelper.RESULT_ARGUMENTS, PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, mUrlPhotos, deletedUrls, curPos));
        // Started from the parent fragment, and the request code is REQUEST_PHOTO_PREVIEW, the
        // code onActivityResult checks for.
        getParentFragment().startActivityForResult(intent, RequestHelper.REQUEST_PHOTO_PREVIEW);
    }

    private void onClickAddPhoto() {
        choosePhotoMenu();
    }

    private void addImage(Uri uri) {
        if (uri == null) return;
        int count = getCurPhotoCount();
        // Silently drops the image once the cap is reached; callers show the limit toast
        // beforehand.
        if (count < mMaxPhotos) {
            mLocalPhotos.add(uri.toString());
            mPhotoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public CropParams getCropParams() {
        // Free slots left: with max 9, 2 URLs and 3 local paths this is 4, so the picker allows 4
        // more.
        mCropParams.multipleLimited = mMaxPhotos - getCurPhotoCount();
        return mCropParams;
    }

    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri == null) return;
        // Warns first, then lets addImage skip the add when the grid is already full.
        if (getCurPhotoCount() + 1 > mMaxPhotos) showAlertPhotosNumberLimited();
        addImage(uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris == null || uris.length == 0) return;
        // With 7 photos, max 9 and 4 URIs, the toast shows, the first two URIs are added and the
        // remaining two are dropped by addImage.
        if (getCurPhotoCount() + uris.length > mMaxPhotos) showAlertPhotosNumberLimited();
        for (int i=0; i<uris.length; i++) {
            addImage(uris[i]);
        }
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RequestHelper.REQUEST_PHOTO_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle args = data.getBundleExtra(RequestHelper.RESULT_ARGUMENTS);
                // Both lists are replaced with those in the preview's result bundle under the keys
                // localPhotos and urlPhotos, which may differ from what was passed in if the
                // preview deleted items.
                mLocalPhotos = args.getStringArrayList("localPhotos");
                mUrlPhotos = args.getStringArrayList("urlPhotos");
                mPhotoListAdapter.notifyDataSetChanged();
            }
        }
        else {
            // Any other request code is handed to CropHelper, which reports back through the
            // onPhotoCropped, onCropCancel and onCropFailed callbacks.
            CropHelper.handleResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void choosePhotoMenu() {
        ZDialogFragment.MenuDialogFragment menudialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener(){
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                // Item order must match the R.array.menu_photo entries: 0 captures with the
                // camera, 1 picks from storage.
                switch(which) {
                    case 0:
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                // In trial mode, sets the notShowTrialTipsDialog preference to
                                // true before the camera opens.
                                if (Network.getInstance().getTrial() == 1) SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                // getCropParams is called when the permission is granted, so the
                                // slot limit reflects the photo count at that moment.
                                Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                getParentFragment().startActivityForResult(intent, 128);
                            }
                        });
                        break;

                    case 1:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                // On Android 13 and later the picker intent is built from
                                // CropParams and started from the parent fragment; older versions
                                // call CropHelper.startImagePicker with this fragment and the
                                // limit. isMatisse is set to match the chosen branch.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    getParentFragment().startActivityForResult(intent, 127);
                                }
                                else {
                                    getCropParams().isMatisse = true;
                                    CropHelper.startImagePicker(MultiImageSelector.this, getCropParams().multipleLimited, 127);
                                }
                            }
                        });
                        break;
                }
            }
        });
        menudialog.show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    protected void closeMenu() {
        // Looks the menu up by its tag, so closing works even though no reference to the dialog is
        // kept.
        DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
        if (dialog != null) {
            // Allowing state loss lets this run after the host saved its state without throwing.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Reaches the owning fragment through getReference() on every call, so counts and lists are
     * always read fresh from it.
     */
    private static class PhotoListAdapter extends WeakReferenceBaseAdapter<MultiImageSelector> {

        public PhotoListAdapter(MultiImageSelector r) {
            super(r);
        }

        @Override
        public int getCount() {
            // The extra cell is the add button: with 5 photos, max 9 and edit mode the count is 6,
            // and position 5 becomes the add cell.
            if (getReference().getCurPhotoCount() < getReference().mMaxPhotos && getReference().isEditable()) return getReference().getCurPhotoCount() + 1;
            return getReference().getCurPhotoCount();
        }

        public final class ViewHolder {
            public WebImageView image;
            public ImageButton addbutton;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view and holder are inflated on every call, and convertView is never reused.
            ViewHolder holder = new ViewHolder();
            if (position == getReference().getCurPhotoCount()) {
                convertView = ((LayoutInflater)getReference().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editphoto_additem, null);
                holder.addbutton = (ImageButton)convertView.findViewById(R.id.imagebutton_addphoto);
                holder.addbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getReference().onClickAddPhoto();
                    }
                });
            }
            else {
                convertView = ((LayoutInflater)getReference().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editphoto_photoitem, null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position comes from the tag set on the image at the end of getView,
                        // not from the position captured when the listener was created.
                        ViewHolder holder = (ViewHolder)v.getTag();
                        if (holder == null) return;
                        Integer posclick = (Integer)holder.image.getTag();
                        if (posclick == null) return;
                        int position = posclick.intValue();
                        getReference().onClickPhoto(position);
                    }
                });
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ViewHolder holder = (ViewHolder)v.getTag();
                        // Returns true even when nothing is found, so the long press is always
                        // consumed and never becomes a click.
                        if (holder == null) return true;
                        Integer posclick = (Integer)holder.image.getTag();
                        if (posclick == null) return true;
                        int position = posclick.intValue();
                        getReference().onLongClickPhoto(position);
                        return true;
                    }
                });

                holder.image = (WebImageView)convertView.findViewById(R.id.imageView_editphoto);
            }

            convertView.setTag(holder);

            if (position != getReference().getCurPhotoCount()) {
                int w = holder.image.getMeasuredHeight();
                int h = holder.image.getMeasuredWidth();
                if (w == 0 || h == 0) {
                    w = holder.image.getHeight();
                    h = holder.image.getWidth();
                }
                if (w == 0 || h == 0) {
                    FrameLayout layout = (FrameLayout)holder.image.getParent();
                    ViewGroup.LayoutParams layoutparams = layout.getLayoutParams();
                    if (layoutparams != null) {
                        w = layoutparams.height;
                        h = layoutparams.width;
                    }
                }

                holder.image.setPadding(0, 0, 0, 0);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Same URL-first indexing as doDelele: with 2 URLs, position 3 shows local path
                // index 1.
                int urlsize = getReference().getURLphotoNum();
                if (position < urlsize) {
                    String url = getReference().mUrlPhotos.get(position);
                    BabyUtility.displayPhotoImage(url, holder.image);
                }
                else {
                    String filename = getReference().mLocalPhotos.get(position - urlsize);
                    BabyUtility.displayPhotoFile(filename, holder.image);
                }
                // Written last so the click listeners read the position of the photo actually
                // displayed.
                holder.image.setTag(position);
            }

            return convertView;
        }
    }
}
