/*
 * Shows a baby's height, weight and head-circumference growth curves on three tabs and exports the
 * selected curve as an image to save or share. For each graph type, getGrowthHistory builds a list
 * of records that may be date-shifted, which feeds one GrowthGraphView per tab. Export runs as a
 * chain: the download button checks trial mode, offers save or share, and requests storage
 * permission. onClickDownloadGraph then asks the server for a file URL, and downloadGraphFile
 * fetches it with this fragment as the DownloadFile handler. downloadFinished leads to onSuccess,
 * which copies the file into the public Pictures folder and then toasts or shares it. isShare,
 * mCmdNo, mUrl, mFileName and fileType carry state between these asynchronous steps.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class GrowthGraphFragment extends GrowthBaseFragment implements TabHost.OnTabChangeListener,
                                                                       DownloadFile.IDownloadFileHandler{
    private static final String TAG_DOWNLOAD_GRAPH_PROGRESS = "tag_download_graph_progress";
    private static final String TAG_DOWNLOAD_GRAPH_FAILED = "tag_download_graph_failed";
    /**
     * Indexed by graph type: 0 height, 1 weight, 2 head, matching the order in which the tabs are
     * added.
     */
    GrowthGraphView graphViews[];
    TabHost mTabHost;
    ImageButton mBtnDownloadGraph;
    /**
     * Set by the bottom-menu choice before the permission request; downloadGraphSuccess reads it
     * to choose between a toast and a share chooser.
     */
    boolean isShare = false;
    /**
     * Number of the pending export request; -1 means none, so onHttpResult drops any response
     * whose number differs, including responses that arrive after a cancel.
     */
    private long mCmdNo = -1;
    /**
     * Full URL of the download currently attached to this handler, or null; it is needed to detach
     * on cancel or before a new download.
     */
    private String mUrl;
    private String mFileName;
    /**
     * Server file-type code (1 head, 2 height, 3 weight) of the last started download, read by
     * downloadGraphSuccess to pick the message.
     */
    private int fileType = 0;

    public static GrowthGraphFragment newInstance(Bundle param1) {
        GrowthGraphFragment f = new GrowthGraphFragment();
        f.setArguments(param1);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.baby_growth_graph, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setCustomTitle(R.string.event_babyfile_growthgraph);
        setRightLLView(R.layout.growth_actionbar_switch);
        // Pops through the parent GrowthTabFragment when there is one, otherwise pops this
        // fragment itself; the instanceof test also rules out a null parent.
        setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof GrowthTabFragment) {
                    ((GrowthTabFragment)getParentFragment()).popSelfFragment();
                } else {
                    popSelfFragment();
                }
            }
        });

        ImageButton ibList = getRightLLView().findViewById(R.id.mode_list);
        ibList.setImageResource(R.drawable.list_selected);
        // The graph-mode button is hidden because this screen already is graph mode; only the list
        // button and the info button stay active.
        ImageButton ib = getRightLLView().findViewById(R.id.mode_graph);
        ib.setImageResource(R.drawable.curve_selected);
        ib.setVisibility(View.GONE);
        // Asks the parent to switch to mode 0 (list), passing on this fragment's arguments.
        ibList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GrowthTabFragment)getParentFragment()).switchMode(0, getArguments());
            }
        });
        ib = getRightLLView().findViewById(R.id.info);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GrowthTabFragment)getParentFragment()).onClickInfo();
            }
        });

        {
            mTabHost = (TabHost)view.findViewById(R.id.tabHost);
            // TabHost.setup() must run before addTab when the host is not inside a TabActivity.
            mTabHost.setup();
            //设置标签
            mTabHost.addTab(mTabHost.newTabSpec("Tab_Tag_Height").setIndicator(getResources().getString(R.string.event_babyfile_height)).setContent(R.id.height));
            mTabHost.addTab(mTabHost.newTabSpec("Tab_Tag_Weight").setIndicator(getResources().getString(R.string.event_babyfile_weight)).setContent(R.id.weight));
            mTabHost.addTab(mTabHost.newTabSpec("Tab_Tag_Head").setIndicator(getResources().getString(R.string.event_babyfile_headpermeter)).setContent(R.id.head));

            // The listener is registered after the initial tab is set, so this selection does not
            // trigger onTabChanged.
            mTabHost.setCurrentTab(mCurrentType);
            mTabHost.setOnTabChangedListener(this);

            graphViews = new GrowthGraphView[3]; // 3种类型
        }

        graphViews[0] = (GrowthGraphView) view.findViewById(R.id.height);
        graphViews[1] = (GrowthGraphView) view.findViewById(R.id.weight);
        graphViews[2] = (GrowthGraphView) view.findViewById(R.id.head);
        // 初始化
        for (int i = 0 ; i < graphViews.length ; i ++) {
            graphViews[i].setGrowthType(i, mSex);
            graphViews[i].setGrowthHistory(mBirth, getGrowthHistory(i));
        }

        mBtnDownloadGraph = view.findViewById(R.id.downloadGraph);
        mBtnDownloadGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In trial mode (getTrial() == 1) only a tips dialog is shown and no export
                // starts.
                if (Network.getInstance().getTrial() == 1) {
                    // 社群版，申请时提示
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                    return;
                }
                final String SAVE = getResources().getString(R.string.growth_graph_save_picture);
                final String SHARE = getResources().getString(R.string.growth_graph_share_picture);

                ZDialogFragment.BottomMenuDialog.newInstance()
                        .addSheetItem(SAVE, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                                new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // The flag must be set before the permission callback,
                                        // because the later async steps read it only at the end of
                                        // the chain.
                                        isShare = false;
                                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                            @Override
                                            public void onGranted() {
                                                onClickDownloadGraph();
                                            }
                                        });
                                    }
                                })
                        .addSheetItem(SHARE, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                                new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        isShare = true;
                                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                            @Override
                                            public void onGranted() {
                                                onClickDownloadGraph();
                                            }
                                        });
                                    }
                                })
                        .show(getFragmentManager(), "GraphBottomMenuDialog");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onTabChanged(String tabId) {
        int tabIdx = 0;
        // Tags are compared with ==; a tag that matches none of the three leaves the index at 0.
        // The newly selected graph view is reset.
        if (tabId == "Tab_Tag_Height") {
            tabIdx = 0;
        } else if (tabId == "Tab_Tag_Weight") {
            tabIdx = 1;
        } else if (tabId == "Tab_Tag_Head") {
            tabIdx = 2;
        }
        mCurrentType = tabIdx;
        graphViews[tabIdx].reset();
    }

    /**
     * Builds the records drawn for one graph type. For a premature baby, records dated less than
     * three years after actual birth are moved by the gap between actual and expected birth; all
     * other records keep their real dates.
     */
    public ArrayList<CoreDataGrowthHistory> getGrowthHistory(int type) {

        ArrayList<CoreDataGrowthHistory> arrGrowth = new ArrayList<>();
        BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
        GrowthHistory.BabyGrowthHistory babyHistory = GrowthHistory.getBabyGrowthHistory(mBabyId);
        ArrayList<CoreDataGrowthHistory> source;
        // In guardian-care mode the type-specific removeSameDay list is used; otherwise the full
        // _arrGrowth list is used for every type.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            source = babyHistory.removeSameDay(type);
        } else {
            source = babyHistory._arrGrowth;
        }
        for (CoreDataGrowthHistory growth : source) {
            // The birth Calendar is cloned so that adding three years does not change baby._born.
            Calendar threeYearsLater = (Calendar)baby._born.clone();
            threeYearsLater.add(Calendar.YEAR, 3);
            CoreDataGrowthHistory history = growth.copy();
            //如果是那種實際年齡3歲以內，且為早產的寶寶，則日期始終是延後的(相差月週期)
            //但是如果3歲以上，或不是早產兒，則日期則為實際日期
            if(history._date.before(threeYearsLater.getTime()) && baby.isPrematureBirth())
            {
                // Example: if _born is 10 days before _expectedborn, diff is minus 10 days, so
                // each qualifying record's date moves 10 days earlier.
                long diff=baby._born.getTimeInMillis()-baby._expectedborn.getTimeInMillis();
                history._date.setTime(history._date.getTime()+diff);
            }

            arrGrowth.add(history);
        }
        return arrGrowth;
    }

    private void onClickDownloadGraph() {
        int fileType = 0;
        // Maps the tab index to the server's file-type code: height 0→2, weight 1→3, head 2→1.
        switch (mCurrentType) {
            case 0:
                fileType = 2; //身高
                break;
            case 1:
                fileType = 3; //体重
                break;
            case 2:
                fileType = 1; //头围
                break;
            default:
                break;
        }
        // Cancelling the progress dialog detaches any running download, clears the URL and sets
        // mCmdNo to -1, so a later server response or download is ignored.
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
                TAG_DOWNLOAD_GRAPH_PROGRESS, new ZDialogFragment.OnProgressCancelListener() {
                    @Override
                    public void onCancel() {
                        if (mUrl != null) {
                            Log.d("GrowthGraphFragment", "detachDownload url = " + mUrl);
                            DownloadFile.detachDownload(mUrl, GrowthGraphFragment.this);
                            mUrl = null;
                        }
                        mCmdNo = -1;

                        downloadGraphCancelled();
                    }
                });
        // Copied into a final local so that the anonymous callback can pass it on to
        // downloadGraphFile.
        final int finalFileType = fileType;
        mCmdNo = GrowthHistory.exportGrowthData(mBabyId, fileType, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long cmdNo, JSONObject jsonObj, int error) {
                // Drops responses to superseded or cancelled requests.
                if (mCmdNo != cmdNo) {
                    return;
                }

                // Result handling is deferred until the fragment is resumed, because it touches
                // dialogs and starts a download.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // Success needs both error 0 and a non-empty "url" in the response; every
                        // other outcome shows the failure alert.
                        if (error == 0) {
                            jsonObj.optInt("code");
                            String url = jsonObj.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                downloadGraphFile(finalFileType, url);
                            } else {
                                downloadGraphFailed();
                            }
                        } else {
                            downloadGraphFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts fetching the exported file and records the URL, a display file name and the type code
     * for the later callbacks.
     */
    private void downloadGraphFile(int type, String urlPath) {
        Log.d("GrowthGraphFragment", "downloadGraphFile url = " + urlPath);

        // Any earlier download is detached first, so callbacks from it no longer reach this
        // fragment.
        if (mUrl != null) {
            DownloadFile.detachDownload(mUrl, this);
            mUrl = null;
        }
        // Joins the SSL domain and the path with exactly one slash: both "/a/b.png" and "a/b.png"
        // become domain + "/a/b.png".
        if (urlPath.startsWith("/")) {
            mUrl = Network.getInstance().getDomainSSL() + urlPath;
        } else {
            mUrl = Network.getInstance().getDomainSSL() + "/" + urlPath;
        }
        // Removes the part from the last '-' up to the extension: "graph-123.png" becomes
        // "graph.png".
        mFileName = ImageUtility.getFileNameByUrl(urlPath);
        String suffix = mFileName.substring(mFileName.lastIndexOf('.'));
        mFileName = mFileName.substring(0, mFileName.lastIndexOf('-')) + suffix;
        fileType = type;

        DownloadFile.startDownload(mUrl, false, this);
    }

    @Override
    public void downloadFile(long totalSize, long writedSize) {
        Log.d("GrowthGraphFragment", "downloadFile totalsize = " + totalSize + ", writedSize = " + writedSize);
    }

    @Override
    public void downloadFileError(DownloadFile.DownloadError error) {
        // The download has ended, so there is nothing left to detach on cancel.
        mUrl = null;
        Log.d("GrowthGraphFragment", "downloadFileError error = " + error);
        // No UI work while the fragment is not resumed. The result is handled once it resumes.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // ERROR_URL maps to -3 and any other download error maps to -4.
                onFailed(error == DownloadFile.DownloadError.ERROR_URL ? -3 : -4);
            }
        });
    }

    @Override
    public void downloadFinished(final String filePath, String fileName) {
        mUrl = null;
        Log.d("GrowthGraphFragment", "downloadFinished filepath = " + filePath);
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // The name reported by the downloader replaces the one derived from the URL;
                // onSuccess falls back to the file path if it is empty.
                mFileName = fileName;
                onSuccess(filePath);
            }
        });
    }

    private void onFailed(final int httpError) {
        // The failure UI is posted to the main thread handler.
        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                downloadGraphFailed();
            }
        });
    }

    private void onSuccess(final String filePath) {
        // If no name was reported, the name is taken from the local file path instead.
        if (TextUtils.isEmpty(mFileName)) {
            mFileName = ImageUtility.getFileNameByUrl(filePath);
        }
        // The local file is wrapped as a Uri and copied into the public Pictures directory under
        // mFileName; a null result means the copy failed.
        Uri uriFromFile = FileProviderUtility.fixUri(getContext(), new File(filePath), null);
        final Uri dstUri = MediaStoreUtility.saveMedia2PublicDir(getActivity(), uriFromFile, mFileName, Environment.DIRECTORY_PICTURES);
        final boolean ret = (dstUri != null);
        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ret) {
                    downloadGraphSuccess(dstUri);
                } else {
                    downloadGraphFailed();
                }
            }
        });
    }

    /**
     * Here "destroyed" means only "not resumed", so a paused fragment also counts as destroyed.
     */
    public boolean isDestroyed() {
        return !isResumed();
    }

    private void downloadGraphSuccess(Uri uri) {
        int stringId = R.string.growth_graph_export_success;
        // Picks the message for the exported type; any other code keeps the generic success text.
        switch (fileType) {
            case 1:
                stringId = R.string.growth_graph_export_success_head;
                break;
            case 2:
                stringId = R.string.growth_graph_export_success_height;
                break;
            case 3:
                stringId = R.string.growth_graph_export_success_weight;
                break;
        }

        // The progress dialog is closed before the toast or the share chooser appears.
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS);

        if (!isShare) {
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mFileName);
            // A file-scheme Uri is converted by FileProviderUtility, which is also given the share
            // intent, before it is attached as the stream.
            if (ImageDownloader.Scheme.ofUri(uri.toString()) == ImageDownloader.Scheme.FILE) {
                uri = FileProviderUtility.fixUri(getContext(), new File(uri.getPath()), shareIntent);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        }
    }

    /**
     * Closes the progress dialog and shows the export-failed alert under its own tag.
     */
    private void downloadGraphFailed() {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS);

        ZDialogFragment.showAlert(this, R.string.growth_graph_export_failed, TAG_DOWNLOAD_GRAPH_FAILED);
    }

    /**
     * On cancel only the progress dialog is closed; no alert is shown.
     */
    private void downloadGraphCancelled() {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS);
    }
}
