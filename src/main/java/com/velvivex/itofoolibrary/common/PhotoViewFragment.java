/*
 * Shows one photo full screen with zoom, loading it either as a local file or from a URL,
 * depending on the arguments.
 */
package com.velvivex.itofoolibrary.common;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.photoview.PhotoView;
import com.velvivex.itofoolibrary.photoview.PhotoViewAttacher;
import com.velvivex.itofoolibrary.util.BabyUtility;

/**
 * Every argument lives in the arguments Bundle. When deletion is enabled, a delete button in the
 * action bar or a long press asks for confirmation, tells the target fragment the deleted URL and
 * pops this fragment. Taps on the photo or the view toggle the action bar together with
 * full-screen mode, and leaving the view shows the bar again.
 */
public class PhotoViewFragment extends ZFragment {

	PhotoView mPhotoView;

    public interface IPhotoViewFragmentDelegate {
        public void onPhotoDeleted(String url);
    }

    private static final String ARG_KEY_PHOTO_URL = "photo_url";
    private static final String ARG_KEY_PHOTO_LOCAL = "photo_local";
    private static final String ARG_KEY_DELETE_ENABLE = "delete_enable";

    /**
     * The same string serves as a URL or a file path depending on islocal; the target gets request
     * code 0 and receives the delete callback only if it implements IPhotoViewFragmentDelegate.
     */
    public static PhotoViewFragment newInstance(String url, boolean islocal, boolean delenable, Fragment target) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_PHOTO_URL, url);
        args.putBoolean(ARG_KEY_PHOTO_LOCAL, islocal);
        args.putBoolean(ARG_KEY_DELETE_ENABLE, delenable);
        PhotoViewFragment fragment = new PhotoViewFragment();

        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_view_fragment, null);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();

        if (getArguments().getBoolean(ARG_KEY_DELETE_ENABLE)) {
            final FrameLayout frameLayout = getActionBarBaseActivity().getBarRightContainer();
            // Clears whatever was in the shared right-hand action bar container before adding the
            // delete button.
            frameLayout.removeAllViews();
            ImageButton ib = new ImageButton(getView().getContext());
            ib.setImageResource(android.R.drawable.ic_menu_delete);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onDelete();}});
            ib.setBackgroundResource(R.color.transparent);
            frameLayout.addView(ib);
        }

        mPhotoView = (PhotoView)view.findViewById(R.id.photoView);
        // Progress indicator radius and font are set to twice the dimensions defined for
        // WebImageView.
        mPhotoView.setProgressRadius(getResources().getDimension(R.dimen.webimageview_radius) * 2);
        mPhotoView.setProgressFontSize(getResources().getDimension(R.dimen.webimageview_fontsize) * 2);

        if (getArguments().getBoolean(ARG_KEY_PHOTO_LOCAL)) {
            BabyUtility.displayPhotoFile(getArguments().getString(ARG_KEY_PHOTO_URL), mPhotoView);
        }
        else {
            BabyUtility.displayPhotoImage(getArguments().getString(ARG_KEY_PHOTO_URL), mPhotoView);
        }
        // Mid and max scale are both 2.0, so zooming stops at double size.
        mPhotoView.setMidScale(2.0f);
        mPhotoView.setMaxScale(2.0f);

        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                onLongClickPhoto();
                return true;
            }
        });

        mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            public void onPhotoTap(View arg0, float arg1, float arg2) {
                onTapPhoto();
            }
        });

        mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            public void onViewTap(View arg0, float arg1, float arg2) {
                onTapView();
            }
        });
    }

    @Override
    public void onDestroyView() {
        ActionBar ab = getActivity().getActionBar();
        // Shows the bar again if the user left it hidden, so the next screen does not inherit
        // hidden bars.
        if (!ab.isShowing()) showHideBar();

        super.onDestroyView();
    }

    private void onDelete() {
        ZDialogFragment.ZConfirmDialogFragment confirmdialog = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener(){
            @Override
            public void doPositiveClick() {
                doDelete();
            }

            @Override
            public void doNegativeClick() {
            }
        });
        confirmdialog.show(getFragmentManager(), "confirmdialog");
    }

    private void doDelete() {
        Fragment target = getTargetFragment();
        if (target != null && target instanceof IPhotoViewFragmentDelegate) {
            IPhotoViewFragmentDelegate delegate = (IPhotoViewFragmentDelegate)target;
            // The string sent is the one from the arguments, a URL or local path as given to
            // newInstance.
            delegate.onPhotoDeleted(getArguments().getString(ARG_KEY_PHOTO_URL));
        }
        // Pops this fragment even when no delegate received the deletion.
        popSelfFragment();
    }

    private void onLongClickPhoto() {
        // Long press does nothing unless deletion was enabled in newInstance.
        if (!getArguments().getBoolean(ARG_KEY_DELETE_ENABLE)) return;
        onDelete();
    }

    private void onTapPhoto() {
        showHideBar();
    }

    private void onTapView() {
        showHideBar();
    }

    private void showHideBar() {
        ActionBar ab = getActivity().getActionBar();
        // Toggles on the action bar's current visibility, hiding it together with the system UI or
        // restoring both.
        if (ab.isShowing()) {
            // 4 = SYSTEM_UI_FLAG_FULLSCREEN
            getActivity().getWindow().getDecorView().setSystemUiVisibility(4);
            ab.hide();
        }
        else {
            // Flag 0 clears the full-screen flag set when the bar was hidden.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
            ab.show();
        }
    }
}
