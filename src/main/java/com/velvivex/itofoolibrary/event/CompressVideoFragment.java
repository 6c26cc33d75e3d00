/*
 * Compresses a video whose URI arrives in the arguments, then asks the user whether to keep the
 * result. onViewCreated extracts a thumbnail and starts a VideoCompressor. The compressor's
 * observer reports success back on this fragment, which stores the compressed file's URI. It then
 * hands runOnResume a task that opens a confirmation dialog showing the file size. Confirming sets
 * an activity result with the video, thumbnail and duration when the back stack is empty, and then
 * the fragment pops itself. Declining, or failing to open the video, only pops it.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.video.Config;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoCompressor;

import java.io.File;

public class CompressVideoFragment extends ZFragment {
    protected Uri mVideoUri = null;
    /**
     * Stays null until a compression succeeds. When it is already set, onViewCreated skips the
     * thumbnail lookup but compresses again.
     */
    protected Uri mVideoCompressedUri = null;
    protected File mThumbnail = null;
    protected ImageView mVideoThumbnail;

    private static final String ARG_KEY_URI = "ARG_KEY_URI";

    /**
     * Builds the bundle that onCreate reads; the caller must set it as this fragment's arguments.
     */
    public static Bundle createArguments(Uri video) {
        Bundle result = new Bundle();
        result.putParcelable(ARG_KEY_URI, video);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            mVideoUri = arg.getParcelable(ARG_KEY_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_compress_video, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVideoThumbnail = (ImageView) view.findViewById(R.id.video_thumbnail);

        // A missing URI or thumbnail ends in onOpenVideoFailed; every other path starts
        // compression.
        if (mVideoUri != null) {
            if (mVideoCompressedUri == null) {
                mThumbnail = MediaStoreUtility.getVideoThumbnail(mVideoUri);
                if (mThumbnail != null) {
                    mVideoThumbnail.setImageURI(FileProviderUtility.fixUri(getActivity(), mThumbnail, null));
                    startCompressVideo();
                } else {
                    onOpenVideoFailed();
                }
            } else {
                startCompressVideo();
            }
        } else {
            onOpenVideoFailed();
        }
    }

    private void onOpenVideoFailed() {
        popSelfFragment();
        Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
    }

    private void startCompressVideo() {
        compressVideo(mVideoUri);
    }

    private void compressVideo(Uri videoUri) {
        // Each run writes to a new file from Config. Its path is fixed here and captured by the
        // observer for logging and for the result.
        final File destination = Config.getNewCompressedFile(getActivity());
        final String compressedPath = destination.getPath();

        VideoCompressor compressor = new VideoCompressor(getActivity(), videoUri, compressedPath, new VideoCompressor.ProgressObserver() {
            private final String TAG_VIDEO_COMPRESSOR = "TAG_VIDEO_COMPRESSOR";

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(Boolean success) {
                if (success) {
                    Log.i("BaseFragment-LifeCycle", "video compressed successfully: " + compressedPath);
                    onVideoCompressed(compressedPath);
                } else {
                    // The activity can be gone when compression ends; the toast is skipped then,
                    // but the failure is still logged.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.video_compress_failure, Toast.LENGTH_LONG).show();
                    }
                    Log.i("BaseFragment-LifeCycle", "video compressed failure: " + compressedPath);
                }
            }
        });
        compressor.execute();
    }

    private void onVideoCompressed(String compressedUri) {
        // Compression can finish after the fragment is detached; the result is then dropped and no
        // dialog is shown.
        if (getActivity() == null) {
            return;
        }
        // The plain output path is converted into a content URI, which is later reused for the
        // size, duration and activity result.
        mVideoCompressedUri = FileProviderUtility.fixUri(getActivity(), new File(compressedUri), null);

        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                showConfirmDlg();
            }
        });
    }

    private void showConfirmDlg() {
        // The URI is resolved back to a file path so the compressed length in bytes can be
        // formatted into the message.
        final String msg = String.format(getString(R.string.video_compressed_confirm), filesize2String(new File(VideoCapture.getPath(getActivity(), mVideoCompressedUri)).length()));
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, msg, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                onConfirmOk();
            }

            @Override
            public void doNegativeClick() {
                popSelfFragment();
            }
        }).show(getFragmentManager(), "confirmdialog");
    }

    /**
     * Divides by 1024 while the value exceeds 1024 and a larger unit remains, then prints one
     * decimal. For example, 5,242,880 becomes 5120 KB and then 5.0 MB, while exactly 1024 prints
     * "1024.0 bytes" because the test is strict.
     */
    private String filesize2String(long filesize) {
        double size = (double)filesize;
        String[] size_unit = new String[] {"bytes", "KB", "MB", "GB"};
        int unit = 0;
        while (unit < size_unit.length - 1 && size > 1024) {
            size = size / 1024.0;
            unit++;
        }
        return String.format("%1$.1f %2$s", size, size_unit[unit]);
    }

    private void onConfirmOk() {
        // A result is set only when the fragment manager has no back-stack entries; the extras go
        // into one bundle under "args".
        if (getFragmentManager().getBackStackEntryCount() <= 0){
            Bundle arg = new Bundle();
            arg.putParcelable("video", mVideoCompressedUri);
            arg.putParcelable("photo", FileProviderUtility.fixUri(getActivity(), mThumbnail, null));
            arg.putInt("duration", VideoCapture.getVideoDuration(getActivity(), mVideoCompressedUri));

            Intent intent = new Intent();
            intent.putExtra("args", arg);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        // The fragment is removed whether or not a result was set.
        popSelfFragment();
    }
}
