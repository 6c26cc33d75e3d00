/*
 * Shows a grid screen where the user picks at most MAX_SELECTED_COUNT photos from a list of photo
 * names. newInstance stores the full list and the selected list in the fragment arguments.
 * onCreate copies them into mAllPhotos and mSelectedPhotos, taking saved state over the arguments
 * when there is any. onPause and onSaveInstanceState write the current lists back, so a recreated
 * fragment resumes the same selection. Tapping a cell toggles its selection, updates the count in
 * the title and sets the adapter again so every cell redraws. Done passes the selected list to the
 * target fragment if it implements IChoosePhotoSelected, then pops this fragment.
 */
package com.velvivex.itofoolibrary.summary.featured;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

public class ChoosePhotoFragment extends ZFragment {
    /**
     * Set in onViewCreated. onClickImage uses it to redraw the cells after each toggle.
     */
    GridView mGridView;

    /**
     * The target fragment implements this to receive the choice when Done is tapped. It is handed
     * this fragment's own mSelectedPhotos list.
     */
    public interface IChoosePhotoSelected {
        void onPhotoSelected(ArrayList<String> selectedPhotoUrl);
    }
    public static final String ARG_KEY_PHOTOS_ALL = "all_photos";
    public static final String ARG_KEY_PHOTOS_SELECTED = "selected_photos";

    /**
     * Upper bound enforced by selectPhoto and shown in the limit toast.
     */
    public static final int MAX_SELECTED_COUNT = 3;
    /**
     * mAllPhotos gives the grid's cell order and count. mSelectedPhotos holds the chosen names in
     * the order they were picked.
     */
    final ArrayList<String> mAllPhotos = new ArrayList<String>();
    final ArrayList<String> mSelectedPhotos = new ArrayList<String>();

    ChoosePhotoAdapter mAdapter = new ChoosePhotoAdapter();

    /**
     * The target is stored with setTargetFragment so onClickDone can find it later. The request
     * code 0 is not read in this class.
     */
    public static ChoosePhotoFragment newInstance(ArrayList<String> allPhotos,
                                                  ArrayList<String> selectedPhotos,
                                                  BaseFragment target) {
        Bundle args = new Bundle();

        saveBundleArgs(args, allPhotos, selectedPhotos);

        ChoosePhotoFragment fragment = new ChoosePhotoFragment();
        fragment.setArguments(args);

        fragment.setTargetFragment(target, 0);

        return fragment;
    }
    public static void saveBundleArgs(Bundle target, ArrayList<String> allPhotos, ArrayList<String> selectedPhotos) {
        target.putStringArrayList(ARG_KEY_PHOTOS_ALL, allPhotos);
        target.putStringArrayList(ARG_KEY_PHOTOS_SELECTED, selectedPhotos);
    }
    /**
     * Copies both lists key by key. A key missing from source is written into target as null.
     */
    public static void copyBundleArgs(Bundle source, Bundle target) {
        target.putStringArrayList(ARG_KEY_PHOTOS_ALL, source.getStringArrayList(ARG_KEY_PHOTOS_ALL));
        target.putStringArrayList(ARG_KEY_PHOTOS_SELECTED, source.getStringArrayList(ARG_KEY_PHOTOS_SELECTED));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state overwrites the arguments first, so after recreation the lists below come
        // from the last saved state.
        if ( savedInstanceState != null ) {
            copyBundleArgs(savedInstanceState, getArguments());
        }

        // Clearing before addAll keeps each field an exact copy of its argument list.
        mAllPhotos.clear();
        mAllPhotos.addAll(getArguments().getStringArrayList(ARG_KEY_PHOTOS_ALL));

        mSelectedPhotos.clear();
        mSelectedPhotos.addAll(getArguments().getStringArrayList(ARG_KEY_PHOTOS_SELECTED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_photo, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("BaseFragment-LifeCycle", "onViewCreated " + this + ", savedInstanceState = " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        // The title shows the current selection count, for example 2 when two names are already
        // selected.
        setCustomTitle(String.format(getString(R.string.allphoto_select_title_count), getSelectedCount()));
        setRightTextButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });

        mGridView = (GridView) view.findViewById(R.id.gridView_photos);
        mGridView.setAdapter(mAdapter);
    }

    private void onClickDone() {
        Fragment target = getTargetFragment();

        // instanceof is false for a null target, so with no target Done only closes the screen.
        if ( target instanceof IChoosePhotoSelected ) {
            ((IChoosePhotoSelected) target).onPhotoSelected(mSelectedPhotos);
        }

        popSelfFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveBundleArgs(outState, mAllPhotos, mSelectedPhotos);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writing back into the arguments keeps the current lists for when the fragment is rebuilt
        // from its arguments without saved state.
        saveBundleArgs(getArguments(), mAllPhotos, mSelectedPhotos);
    }

    private boolean isSelected(String url) {
        return mSelectedPhotos.contains(url);
    }
    private void deSelectPhoto(String url) {
        mSelectedPhotos.remove(url);
    }
    /**
     * Example: with 3 names already selected, tapping a fourth shows the limit toast and adds
     * nothing. This method therefore never grows the list past MAX_SELECTED_COUNT.
     */
    private void selectPhoto(String url) {
        if ( mSelectedPhotos.size() >= MAX_SELECTED_COUNT ) {
            showAlertPhotosNumberLimited();
            return;
        }

        mSelectedPhotos.add(url);
    }

    private int getSelectedCount() {
        return mSelectedPhotos.size();
    }
    /**
     * Minimal adapter that reads straight from mAllPhotos. Observers are ignored, so changes are
     * shown by setting the adapter on the grid again, not by notifications.
     */
    private class ChoosePhotoAdapter implements ListAdapter {

        @Override
        public int getCount() {
            return mAllPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolderPhoto holder;
            // A cell is inflated only when no recycled view is given. Its click listener is
            // attached once and reads the position from the image tag, which is reset on every
            // bind below.
            if ( v == null ) {
                v = getLayoutInflater().inflate(R.layout.choose_photo_item_image, null);

                holder = new ViewHolderPhoto();
                holder.imageView = (WebImageView) v.findViewById(R.id.image);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickImage(v.getTag());
                    }
                });
                holder.imgQueueMultiSelected = (ImageView) v.findViewById(R.id.imgQueueMultiSelected);
                holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);

                v.setTag(holder);
            } else {
                holder = (ViewHolderPhoto) v.getTag();
            }

            String photoName = mAllPhotos.get(position);
            BabyUtility.displayPhotoUrl(BabyUtility.formatPhotoUrl(photoName), holder.imageView);

            // The tag must be refreshed on every bind because recycled cells move to other
            // positions, and onClickImage reads the position back from it.
            holder.imageView.setTag(position);

            // The selected state of the marker follows membership in mSelectedPhotos, looked up by
            // name.
            holder.imgQueueMultiSelected.setSelected(isSelected(photoName));

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Items report disabled, so the grid itself handles no item clicks. Taps reach the image's
         * own listener instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Ignores a position outside 0 to getCount()-1. Otherwise it toggles the photo at that
         * position, refreshes the title count and resets the adapter so every marker redraws.
         */
        private void onClickImage(Object obj) {
            int position = (Integer) obj;
            if ( position < 0 || position >= getCount() ) {
                return;
            }

            String filePath = mAllPhotos.get(position);

            if ( isSelected(filePath) ) {
                deSelectPhoto(filePath);
            } else {
                selectPhoto(filePath);
            }

            setCustomTitle(String.format(getString(R.string.allphoto_select_title_count), getSelectedCount()));
            mGridView.setAdapter(mAdapter);
        }

        private final class ViewHolderPhoto {
            WebImageView imageView;
            ImageView imgQueueMultiSelected;
        }
    }
    /**
     * The message is formatted with MAX_SELECTED_COUNT, so it always states the same limit that
     * selectPhoto checks.
     */
    private void showAlertPhotosNumberLimited() {
        String message = String.format(getString(R.string.max_photo_alert),MAX_SELECTED_COUNT);
        Toast.makeText(getActivity(),message , Toast.LENGTH_LONG).show();
    }
}
