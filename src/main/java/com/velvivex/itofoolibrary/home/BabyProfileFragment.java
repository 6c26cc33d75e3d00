/*
 * Shows one baby's profile: photo, name, sex, birth date with age, the last measurement date, and
 * the latest height, weight, head circumference and BMI, with optional range text that the user
 * switches on and off by tapping the measurement-time row. onCreate looks up the baby from the
 * fragment arguments, and onViewCreated binds the views, wires the buttons, fills everything
 * through refresh and registers for growth-history changes until onDestroyView. The export button
 * asks the server for an export file, follows that request by its command number, downloads the
 * returned file through DownloadFile callbacks, copies it into the cache directory and offers it
 * in a share chooser. A progress dialog stays up for the whole export and is hidden on success,
 * failure or cancel.
 */
package com.velvivex.itofoolibrary.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Applications;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.data.Permission;
import com.velvivex.itofoolibrary.data.Vaccine;
import com.velvivex.itofoolibrary.growthrecord.GrowthDataFragment;
import com.velvivex.itofoolibrary.growthrecord.GrowthGraphFragment;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.toolbox.toothgrowth.ToothGrowthFragment;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;
import com.velvivex.itofoolibrary.util.TCUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoolibrary.vaccine.VaccineHealthTabsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that subclasses extend; it listens to GrowthHistory so that edits elsewhere redraw
 * the numbers, and to DownloadFile so that it gets the export download's progress, errors and
 * completion.
 */
public abstract class BabyProfileFragment extends ZFragment implements GrowthHistory.IGrowthHistoryDelegate, DownloadFile.IDownloadFileHandler {
    /**
     * Argument key for the integer baby id that onCreate reads; a missing key or a value of 0
     * leaves mBabyInfo unset.
     */
    protected static final String BABY_ID = "baby_id";
    /**
     * Age limits in months: beyond 24 the head row is hidden (outside guardian-care), beyond 60
     * the head range is hidden, and beyond 84 the height and weight ranges and the detail toggle
     * are hidden.
     */
    protected static final int NO_SHOW_HEAD_LAYER_AGE_MONTH = 24;
    protected static final int NO_SHOW_HEAD_PERCENTAGE_AGE_MONTH = 60;
    protected static final int NO_SHOW_HEIGHT_WEIGHT_PERCENTAGE_AGE_MONTH = 84;

    /**
     * Baby shown on this screen; it is resolved in onCreate and must be set before onViewCreated,
     * because refresh and every click handler read it without a null check.
     */
    protected BabyInformation mBabyInfo;

    protected WebImageView mImageView;
    protected TextView mNameView;
    protected TextView mSexView;
    protected TextView mBirthdayView;
    protected TextView mHeightValue;
    protected TextView mWeightValue;
    protected TextView mHeadValue;
    protected TextView mBMIValue;
    protected TextView mHeightInfo;
    protected TextView mWeightInfo;
    protected TextView mHeadInfo;
    protected TextView mBMIInfo;

    protected LinearLayout mLayerMeasureTime;
    protected TextView mTVMeasureTime;
    protected TextView mTVMeasureArrow;
    protected TextView mTVGrowAllance;
    /**
     * True while range details are shown; isShowPercentage returns it, so every range text and
     * range visibility depends on it.
     */
    protected boolean mIsShowGrowDetail;
    /**
     * Command number of the pending export request, or -1 when none is pending; the server
     * callback compares against it so that results from cancelled or superseded requests are
     * ignored.
     */
    private long mCmdNo = -1;

    protected ImageButton mBtnEvolutionBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent, in which case mBabyInfo stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int babyId = bundle.getInt(BABY_ID, 0);
            // An id of 0 is treated as no baby, so BabyList is not asked for it.
            if (babyId != 0) {
                mBabyInfo = BabyList.getInstance().getBabyById(babyId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.baby_profile, container, false);
        return view;
    }

    /**
     * Shows a sync-failure alert; the positive button pops this fragment off the stack, and the
     * negative button only closes the dialog.
     */
    public void showSyncAlert() {
        ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_sync_fail, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();
            }
            @Override
            public void doNegativeClick() {
            }
        }).show(getFragmentManager(), "syncfail");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.restoreBarRight();
        super.setCustomTitle(R.string.event_title_babyfile);
        LinearLayout listInfo = (LinearLayout) view.findViewById(R.id.info_list);
        mImageView = (WebImageView) view.findViewById(R.id.image);
        mNameView = (TextView) view.findViewById(R.id.name);
        mSexView = (TextView) view.findViewById(R.id.sex);
        mBirthdayView = (TextView) view.findViewById(R.id.birthday);
        mHeightValue = (TextView) view.findViewById(R.id.height_value);
        mWeightValue = (TextView) view.findViewById(R.id.weight_value);
        mHeadValue = (TextView) view.findViewById(R.id.head_value);
        mBMIValue = (TextView) view.findViewById(R.id.bmi_value);
        mHeightInfo = (TextView) view.findViewById(R.id.height_info);
        mWeightInfo = (TextView) view.findViewById(R.id.weight_info);
        mHeadInfo = (TextView) view.findViewById(R.id.head_info);
        mBMIInfo = (TextView) view.findViewById(R.id.bmi_info);
        mLayerMeasureTime = (LinearLayout) view.findViewById(R.id.layer_measure_time);
        mTVGrowAllance = (TextView) view.findViewById(R.id.measure_grow_allance);
        mTVMeasureTime = (TextView) view.findViewById(R.id.tv_measure_time);
        mTVMeasureArrow = (TextView) view.findViewById(R.id.tv_measure_arrow);
        // Range details start hidden each time the view is built, and the allowance text is hidden
        // to match, so the flag and that view stay in step with what toggleGrowthDataInfo expects.
        mIsShowGrowDetail = false;
        mTVGrowAllance.setVisibility(View.GONE);

        // Tapping the measurement-time row switches range details, but only while canShowToggle
        // allows it, that is, while the baby is not over 84 months.
        mLayerMeasureTime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(!canShowToggle()) {
                    return;
                }
                toggleGrowthDataInfo();
            }
        });


        // Access check shared by the height, weight and head rows: the guardian-care app always
        // allows it; otherwise access requires ToddlerCareService to report that auth has not
        // expired, and if it has expired the community auth dialog is shown instead of opening the
        // data screen.
        view.findViewById(R.id.growthdata_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isShow = BaseApplication.sharedApplication().isApplicationGuardianCare();

                if(!isShow) {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    isShow = !service.isAuthExpired();
                }
                if(!isShow) {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    service.showCommunityAuthDialog(BabyProfileFragment.this.getActivity());
                    return;
                }


                // The height row passes 0 as the second argument, the weight row 1 and the head
                // row 2.
                pushZFragment(GrowthDataFragment.newInstance(mBabyInfo._babyid, 0));
            }
        });
        view.findViewById(R.id.growthdata_weight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isShow = BaseApplication.sharedApplication().isApplicationGuardianCare();

                if(!isShow) {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    isShow = !service.isAuthExpired();
                }
                if(!isShow) {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    service.showCommunityAuthDialog(BabyProfileFragment.this.getActivity());
                    return;
                }


                pushZFragment(GrowthDataFragment.newInstance(mBabyInfo._babyid, 1));
            }
        });
        View headLayer = view.findViewById(R.id.growthdata_head);
        // Head-row visibility is decided once here from the baby's age and app type; refresh does
        // not revisit it.
        headLayer.setVisibility(isShowHeadLayer() ? View.VISIBLE : View.GONE);
        headLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isShow = BaseApplication.sharedApplication().isApplicationGuardianCare();

                if(!isShow) {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    isShow = !service.isAuthExpired();
                }
                if(!isShow) {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    service.showCommunityAuthDialog(BabyProfileFragment.this.getActivity());
                    return;
                }

                pushZFragment(GrowthDataFragment.newInstance(mBabyInfo._babyid, 2));
            }
        });
        Button button = (Button) view.findViewById(R.id.viewGraph);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickViewGraph();
            }
        });
        button = (Button) view.findViewById(R.id.vaccine);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickVaccine();
            }
        });
        button = (Button) view.findViewById(R.id.evolution);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEvolution();
            }
        });
        // The badge button must be bound before updateBtnEvolutionBadge runs, because that method
        // reads it directly.
        mBtnEvolutionBadge = (ImageButton) view.findViewById(R.id.evolution_badge);
        updateBtnEvolutionBadge();
        button = (Button) view.findViewById(R.id.tooth_growth);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickToothGrowth();
            }
        });
        button = (Button) view.findViewById(R.id.export);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickExport();
            }
        });
        button = (Button) view.findViewById(R.id.enrollment);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Network reports trial mode (value 1), an apply-tips dialog replaces the
                // enrollment web app.
                if (Network.getInstance().getTrial() == 1) {
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                }else {
                    onClickEnrollment();
                }
            }
        });
        // refresh needs every view above to be bound; the delegate added last is removed again in
        // onDestroyView, so growth callbacks never reach views that are gone.
        refresh();
        Vaccine.getInstance().queryBabyVaccine(mBabyInfo._babyid);
        GrowthHistory.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        GrowthHistory.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    private void onClickViewGraph() {
        GrowthGraphFragment.showGrowthTabFragment(this, mBabyInfo._babyid, 1, 0);
    }

    /**
     * Concatenates two arrays into a new one of length lenA + lenB, e.g. {1,2} and {3} give
     * {1,2,3}; a null argument throws NullPointerException when its length is read.
     */
    public static byte[] getMergeBytes(byte[] str1, byte[] str2) {
        int lenA = str1.length;
        int lenB = str2.length;
        byte[] newByte = new byte[lenA + lenB];

        for(int i=0;i<lenA;i++) {
            newByte[i] = str1[i];
        }

        for(int i=0;i<lenB;i++) {
            newByte[lenA + i] = str2[i];
        }

        return newByte;
    }

    private void onClickExport() {
        exportXLS();
    }

    /**
     * Starts the server-side export: a cancellable progress dialog goes up first, then the request
     * is sent and its command number is kept in mCmdNo.
     */
    private void exportXLS() {
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS, new ZDialogFragment.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                // Cancelling detaches any running download and resets mCmdNo to -1, so a server
                // reply that arrives later fails the cmdno check and is dropped.
                if (mUrl != null) {
                    DownloadFile.detachDownload(mUrl, BabyProfileFragment.this);
                    mUrl = null;
                }
                mCmdNo = -1;
                BabyProfileFragment.this.downloadGraphCancelled();
            }
        });
        mCmdNo = GrowthHistory.exportGrowthData(mBabyInfo._babyid, 0, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long cmdno, JSONObject jsonObj, int error) {
                // Ignores replies whose command number is not the current one, such as replies to
                // a cancelled export.
                if (mCmdNo != cmdno) {
                    return;
                }
                // The reply is handled only once the fragment is resumed, because the follow-up
                // shows dialogs and starts a download that reports back to this fragment.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        String url = null;
                        // Success needs both error 0 and a non-empty "url" in the reply; any other
                        // outcome falls through to the failure alert.
                        if (error == 0) {
                            jsonObj.optInt("code");
                            url = jsonObj.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                downloadGraphFile(0, url);
                                return;
                            }
                        }

                        downloadGraphFailed();
                    }
                });

            }
        });
    }

    /**
     * Absolute URL of the download in progress, or null; it is cleared when the download ends or
     * is cancelled so that it is never detached twice.
     */
    private String mUrl;
    /**
     * Name under which the export is copied and shared; downloadFinished may replace it with the
     * name the downloader reports.
     */
    private String mFileName;
    private void downloadGraphFile(int code, String url) {
        // Only one download is attached to this fragment at a time, so any earlier one is detached
        // first.
        if (mUrl != null) {
            DownloadFile.detachDownload(mUrl, BabyProfileFragment.this);
            mUrl = null;
        }
        // A server path without a leading slash gets one, e.g. "files/a.xls" and "/files/a.xls"
        // both become the SSL domain followed by "/files/a.xls".
        if (url.startsWith("/")) {
            mUrl = Network.getInstance().getDomainSSL() + url;
        } else {
            mUrl = Network.getInstance().getDomainSSL() + "/" + url;
        }
        mFileName = ImageUtility.getFileNameByUrl(url);
        // Drops the part between the last '-' and the extension, e.g. "growth-123.xls" gives ext
        // ".xls" and base "growth", so the result is "growth.xls"; the name must contain a '.' and
        // an earlier '-', since a -1 index makes substring throw.
        String fileExt = mFileName.substring(mFileName.lastIndexOf('.'));
        mFileName = mFileName.substring(0, mFileName.lastIndexOf('-')) + fileExt;
        DownloadFile.startDownload(mUrl, false, BabyProfileFragment.this);
    }

    @Override
    public void downloadFile(long totalsize, long writedSize) {
        Log.d("GrowthGraphFragment", "downloadFile totalsize = " + totalsize + ", writedSize = " + writedSize);
    }

    @Override
    public void downloadFileError(DownloadFile.DownloadError error) {
        mUrl = null;
        Log.d("GrowthGraphFragment", "downloadFileError error = " + error);
        // Results that arrive while the fragment is not resumed are dropped after mUrl is cleared.
        if(isDestroyed()) {
            return;
        }
        // A bad URL maps to -3 and every other download error maps to -4; either way onFailed ends
        // in the failure alert.
        int errorCode = -4;
        if (error == DownloadFile.DownloadError.ERROR_URL) {
            errorCode = -3;
        }

        onFailed(errorCode);
    }

    @Override
    public void downloadFinished(String strPath, String fileName) {
        mUrl = null;
        if(isDestroyed()) {
            return;
        }
        // The downloader's file name takes precedence over the one derived in downloadGraphFile.
        mFileName = fileName;
        onSuccess(strPath);
    }

    /**
     * Posts to the main-thread handler because DownloadFile callbacks may run off the UI thread,
     * and the dialog calls need the main thread.
     */
    private void onFailed(final int error) {
        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                downloadGraphFailed();
            }
        });
    }

    /**
     * Falls back to the downloaded file's own name when none is known, copies the file into the
     * cache directory under that name, then reports back on the main thread; a null copy result
     * counts as failure.
     */
    private void onSuccess(String filePath) {
        File srcFile = new File(filePath);
        if (TextUtils.isEmpty(mFileName)) {
            mFileName = srcFile.getName();
        }
        final File file = ImageUtility.copyFileToNewFile(srcFile, StorageUtils.getCacheDirectory(getContext()), mFileName);
        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if(file != null) {
                    downloadGraphSuccess(file);
                }
                else {
                    downloadGraphFailed();
                }
            }
        });
    }

    /**
     * Returns true whenever the fragment is not resumed, so a merely paused fragment also counts
     * as destroyed for the download callbacks.
     */
    public boolean isDestroyed() {
        return !this.isResumed();
    }

    /**
     * Fragment-manager tags that let the progress dialog be found and hidden from any of the three
     * export outcomes, and that label the failure alert.
     */
    private static final String TAG_DOWNLOAD_GRAPH_PROGRESS = "tag_download_graph_progress";
    private static final String TAG_DOWNLOAD_GRAPH_FAILED = "tag_download_graph_failed";


    /**
     * Hides the progress dialog and opens a share chooser for the copied file, using a
     * FileProviderUtility URI with read and write grants and the file name as subject.
     */
    private void downloadGraphSuccess(File file) {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, mFileName);
        intent.putExtra(Intent.EXTRA_STREAM, FileProviderUtility.fixUri(getContext(), file, intent));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Failure path for every export step: the server reply, the download error and the copy.
     */
    private void downloadGraphFailed() {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS);
        ZDialogFragment.showAlert(this, R.string.growth_graph_export_failed, TAG_DOWNLOAD_GRAPH_FAILED);
    }

    private void downloadGraphCancelled() {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DOWNLOAD_GRAPH_PROGRESS);
    }

    /**
     * Builds a CSV of the cached growth history on the device instead of on the server, and shares
     * it; when there is no history it shows an "empty" toast.
     */
    private void exportCSV() {
        String fileContent = String.format("%1$s,%2$s,%3$s,%4$s,%5$s\n", getResources().getString(R.string.growth_data_date), getResources().getString(R.string.event_babyfile_height), getResources().getString(R.string.event_babyfile_weight), getResources().getString(R.string.event_babyfile_headpermeter), "BMI");

        GrowthHistory.BabyGrowthHistory growthHistory = GrowthHistory.getBabyGrowthHistory(mBabyInfo._babyid);
        ArrayList<CoreDataGrowthHistory> data =  null;
        if (growthHistory != null) {
            data = growthHistory._arrGrowth;
        }
        if (data != null && !data.isEmpty()) {
            // File stem made of the localized title, the baby's name and today's long-format date.
            String fileName = String.format("%s %s %s", getResources().getString(R.string.event_babyfile_growthdata), mBabyInfo._name, DateFormat.getLongDateFormat(getActivity()).format(new GregorianCalendar().getTime()).toString());
            File itofoo = StorageUtility.getItofooCacheDirectory(getContext());
            File cVsFile = null;
            try {
                String cvsFileName = String.format("%s.csv", fileName);
                cVsFile = new File(itofoo.getPath(), cvsFileName);
                int i = 0;
                // Avoids overwriting an earlier export by adding a counter: "X.csv", then
                // "X(1).csv", "X(2).csv" and so on, until an unused name is found.
                while (cVsFile.exists()) {
                    i++;
                    cvsFileName = String.format("%s(%d).csv", fileName, i);
                    cVsFile = new File(itofoo.getPath(), cvsFileName);
                }
                boolean create = cVsFile.createNewFile();
                // If the chosen name cannot be created, a temp file with the same prefix in the
                // same directory is used instead.
                if (!create) {
                    cVsFile = File.createTempFile(fileName, ".csv", itofoo);
                }
            } catch (IOException e) {
                e.printStackTrace();
                cVsFile = null;
            }

            FileOutputStream out = null;
            try {
                // After an IOException above, a temp file with the prefix "growth" is the last
                // resort; an IOException here goes to the export-failure toast below.
                if (cVsFile == null) {
                    cVsFile = File.createTempFile("growth", ".csv", itofoo);
                }
                if (cVsFile == null) {
                    Toast.makeText(getActivity(), R.string.growth_data_export_failure, Toast.LENGTH_LONG).show();
                    return;
                }
                out = new FileOutputStream(cVsFile);
                //write UTF-8 BOM to make Excel know this is UTF-8.
                byte[] bom = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};
                out.write(bom);
                // getBytes uses the platform default charset, which on Android is UTF-8, so the
                // text matches the BOM written just before it.
                out.write(fileContent.getBytes());

                // Walks the history list from its last element to its first, so rows come out in
                // the reverse of the stored order.
                for (int i = data.size();i>0;i--) {
                    CoreDataGrowthHistory growthData = data.get(i-1);
                    String date = DateFormat.getLongDateFormat(getActivity()).format(growthData._date);
                    // Commas in the localized date are turned into spaces so that the date stays a
                    // single CSV field.
                    date = date.replace(",", " ");
                    String height = "";
                    String weight = "";
                    String head = "";
                    String bmi = "";
                    // Each value is written only when it is positive, with one decimal place;
                    // otherwise its field is left empty.
                    if (growthData._tall > 0 && 0.0 != growthData._tall) {
                        height = String.format("%.1f", growthData._tall);
                    }
                    if (growthData._weight > 0 && 0.0 != growthData._weight) {
                        weight = String.format("%.1f", growthData._weight);
                    }
                    if (growthData._headPerimeter > 0 && 0.0 != growthData._headPerimeter) {
                        head = String.format("%.1f", growthData._headPerimeter);
                    }
                    if (growthData._tall > 0 && growthData._weight > 0 && 0.0 != growthData._tall && 0.0 != growthData._weight) {
                        // BMI uses weight in kg and height in cm, hence the factor 10000, e.g.
                        // 12.0 kg and 90.0 cm give 120000 / 8100 = 14.81.
                        bmi = String.format("%.2f", (10000.0 * growthData._weight)/(growthData._tall * growthData._tall));
                    }
                    // Rows with no height, weight or head value are skipped.
                    if (height != "" || weight != "" || head != ""){
                        fileContent = String.format("%1$s,%2$s,%3$s,%4$s,%5$s\n", date, height, weight, head, bmi);
                        out.write(fileContent.getBytes());
                    }
                }
                out.close();

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                intent.putExtra(Intent.EXTRA_STREAM, FileProviderUtility.fixUri(getContext(), cVsFile, intent));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.growth_data_export_failure, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getActivity(), R.string.growth_data_empty, Toast.LENGTH_LONG).show();
        }
    }

    private void onClickVaccine() {
        Bundle bundle = new Bundle();
        bundle.putInt("babyid", mBabyInfo._babyid);
        pushZFragment(VaccineHealthTabsFragment.newInstance(bundle));
    }

    /**
     * Opens the evolution web app with a payload holding the baby id and the community id, which
     * is sent as an empty string when the id is 0.
     */
    private void onClickEvolution() {
        JSONObject date = new JSONObject();
        try {
            date.put("babyid", mBabyInfo._babyid);
            date.put("communityid", mBabyInfo._communityId != 0 ? String.valueOf(mBabyInfo._communityId) : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = null;
        // The guardian-care app takes the app entry from this baby's own applications; the other
        // path takes it from the list of valid applications and also adds the community country to
        // the payload.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if(Permission.canWebAppEvolution(mBabyInfo)) {
                jsonObject = Applications.getAppJSONObject(mBabyInfo._applications, "webappevolution");
            }
        }
        else {
            if(Permission.canValidWebAppEvolution()) {
                jsonObject = Applications.getAppJSONObject(BabyList.getInstance().getValidApplications(), "webappevolution");
            }

            try {
                date.put("country",BabyList.getInstance().getCommunityCountry());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // When no permitted entry was found, a minimal hybrid descriptor with an empty version is
        // built so that the web app still starts.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("appid", "webappevolution");
                jsonObject.put("type", "hybrid");
                jsonObject.put("version", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        WebAppUtility.startWebAppByAppJSON(this, jsonObject, date, null);
    }

    /**
     * Same flow as onClickEvolution but for the children-info app, and protected so that
     * subclasses can replace it.
     */
    protected void onClickEnrollment() {

        JSONObject date = new JSONObject();
        try {
            date.put("babyid", mBabyInfo._babyid);
            date.put("communityid", mBabyInfo._communityId != 0 ? String.valueOf(mBabyInfo._communityId) : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = null;

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if(Permission.canWebAppChildrenInfo(mBabyInfo)) {
                jsonObject = Applications.getAppJSONObject(mBabyInfo._applications, "webappchildreninfo");
            }
        }
        else {
            if(Permission.canValidWebAppChildrenInfo()) {
                jsonObject = Applications.getAppJSONObject(BabyList.getInstance().getValidApplications(), "webappchildreninfo");
            }

            try {
                date.put("country",BabyList.getInstance().getCommunityCountry());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (jsonObject == null) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("appid", "webappchildreninfo");
                jsonObject.put("type", "hybrid");
                jsonObject.put("version", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        WebAppUtility.startWebAppByAppJSON(this, jsonObject, date, null);
    }

    private void onClickToothGrowth() {
        pushZFragment(ToothGrowthFragment.newInstance(mBabyInfo._babyid));
    }

    /**
     * Redraws the whole profile from mBabyInfo; it is called at view creation and whenever this
     * baby's growth data changes.
     */
    protected void refresh() {
        // The sex-based drawable is passed for both image fallbacks, so a baby without a photo
        // still gets a boy or girl picture.
        int defaultId = R.drawable.boy;
        if (mBabyInfo.isGirl()) {
            defaultId = R.drawable.girl;
        }

        // image
        String url = "";
        // A photo path is joined to the SSL domain with a slash; with no photo the URL stays
        // empty.
        if (mBabyInfo._photo != null && !mBabyInfo._photo.isEmpty()) {
            url = String.format("%s/%s", Network.getInstance().getDomainSSL(), mBabyInfo._photo);
        }
        mImageView.setImageURL(url, defaultId, defaultId);

        // name & sex
        mNameView.setText(mBabyInfo._name);
        mSexView.setText(mBabyInfo.isBoy() ? R.string.event_babyfile_boy : R.string.event_babyfile_girl);

        // born & age
        // born
        String born = mBabyInfo.getBorn();
        // age
        String age = mBabyInfo.getAge(this.getResources());
        getActivity();
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(born);
        ss.append(" ");
        ss.append(age);
        int color = getResources().getColor(R.color.gray);
        // Greys out the space and the age but not the birth date, e.g. a 10-character date with a
        // 2-character age gets the span from 10 to 13.
        ss.setSpan(new ForegroundColorSpan(color), born.length(), born.length() + 1 + age.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mBirthdayView.setText(ss);

        //measure time
        String dateMeasureTime = "";
        // A last-update line is shown only when some measurement is positive and a measured time
        // exists; the fragment must also be attached, because getString needs the activity.
        if ((mBabyInfo._height > 0 || mBabyInfo._weight > 0 || mBabyInfo._head > 0) && mBabyInfo._measuredTime != null) {
            GregorianCalendar measureTime = mBabyInfo._measuredTime;
            if(getActivity() != null) {
                // Calendar.MONTH is zero-based, hence the +1.
                dateMeasureTime = getString(R.string.event_babyfile_lastupdate, measureTime.get(Calendar.YEAR), measureTime.get(Calendar.MONTH) + 1, measureTime.get(Calendar.DAY_OF_MONTH));
            }
        }

        mTVMeasureTime.setText(dateMeasureTime);
        // An empty date hides the whole row, including the tap target for the detail toggle.
        mLayerMeasureTime.setVisibility(TextUtils.isEmpty(dateMeasureTime) ? View.GONE : View.VISIBLE);

        // INVISIBLE instead of GONE keeps the row's layout stable when the toggle is not allowed.
        mTVMeasureArrow.setVisibility(canShowToggle() ? View.VISIBLE : View.INVISIBLE);

        updateHeight();
        updateWeight();
        updateHead();
        updateBMI();
    }
    /**
     * Shows the height in cm or the "unknown" text, and the range text only when details are on
     * and a measured date exists.
     */
    private void updateHeight() {
        String measure = getResources().getString(R.string.event_babyfile_unknown);
        String midText = "";
        if (mBabyInfo._height > 0) {
            measure = String.format("%.1f %s", mBabyInfo._height, getResources().getString(R.string.event_babyfile_unit_cm));

            if (getActivity() != null && isShowPercentage(mBabyInfo._heightMeasuredDate)) {
                GregorianCalendar current = new GregorianCalendar();
                // Sex index 0 for a boy and 1 otherwise; age is taken from getAgeMonths at the
                // current time, so premature babies use corrected age.
                double[] ranges = TCUtility.getHeightRange(getResources(), (!mBabyInfo.isBoy()) ? 1 : 0, getAgeMonths(current), mBabyInfo._height);
                if (ranges != null) {
                    midText = getResources().getString(R.string.event_babyfile_middescript, ranges[0], ranges[1]);
                }
            }
        }
        // For a premature baby measured before the expected birth date, range text is left blank,
        // since that measurement comes before the corrected age starts.
        if (mBabyInfo.isPrematureBirth() && mBabyInfo._heightMeasuredDate != null && mBabyInfo._expectedborn.after(mBabyInfo._heightMeasuredDate)) {
            mHeightInfo.setText("");
        }
        else {
            mHeightInfo.setText(midText);
        }

        // INVISIBLE keeps the row height fixed whether or not the range is shown.
        mHeightInfo.setVisibility(isShowHeightPercentage() ? View.VISIBLE : View.INVISIBLE);

        mHeightValue.setText(measure);
    }

    private void updateWeight() {
        String measure = getResources().getString(R.string.event_babyfile_unknown);
        String midText = "";
        if (mBabyInfo._weight > 0) {
            // Example: 3.5 kg rounds to 3500 g, a multiple of 100, so it shows as "3.5 kg"; 3.25
            // kg gives 3250 g, so it shows as "3250 g".
            if (Math.round( mBabyInfo._weight*1000) % 100 == 0) { // only one digit in display, so 0.5kg
                measure = String.format("%.1f %s", mBabyInfo._weight, getResources().getString(R.string.event_babyfile_unit_kg));
            }
            else {
                measure = String.format("%d %s", Math.round(mBabyInfo._weight * 1000), getResources().getString(R.string.event_babyfile_unit_g));
            }

            if (getActivity() != null && isShowPercentage(mBabyInfo._weightMeasuredDate)) {
                GregorianCalendar current = new GregorianCalendar();
                double[] ranges = TCUtility.getWeightRange(getResources(), (!mBabyInfo.isBoy()) ? 1 : 0, getAgeMonths(current), mBabyInfo._weight);
                if (ranges != null) {
                    midText = getResources().getString(R.string.event_babyfile_middescript, ranges[0], ranges[1]);
                }
            }
        }
        if (mBabyInfo.isPrematureBirth() && mBabyInfo._weightMeasuredDate != null && mBabyInfo._expectedborn.after(mBabyInfo._weightMeasuredDate)) {
            mWeightInfo.setText("");
        }
        else {
            mWeightInfo.setText(midText);
        }

        mWeightInfo.setVisibility(isShowWeightPercentage() ? View.VISIBLE : View.INVISIBLE);

        mWeightValue.setText(measure);

    }

    /**
     * The guardian-care app always shows the head row; otherwise it is shown only up to 24 months.
     */
    protected boolean isShowHeadLayer() {
        return BaseApplication.sharedApplication().isApplicationGuardianCare() || !mBabyInfo.isAgeOverMonths(null, NO_SHOW_HEAD_LAYER_AGE_MONTH);
    }

    /**
     * The height range needs details on, a height measurement date, and an age not over 84 months.
     */
    protected boolean isShowHeightPercentage() {

        if (!isShowPercentage(mBabyInfo._heightMeasuredDate)) {
            return false;
        }
        else {
            return !mBabyInfo.isAgeOverMonths(null, NO_SHOW_HEIGHT_WEIGHT_PERCENTAGE_AGE_MONTH);
        }
    }

    protected boolean isShowWeightPercentage() {
        if (!isShowPercentage(mBabyInfo._weightMeasuredDate)) {
            return false;
        }
        else {
            return !mBabyInfo.isAgeOverMonths(null, NO_SHOW_HEIGHT_WEIGHT_PERCENTAGE_AGE_MONTH);
        }
    }

    /**
     * Same as the height rule, but the head range uses its own date and a 60-month limit.
     */
    protected boolean isShowHeadPercentage() {
        if (!isShowPercentage(mBabyInfo._headMeasuredDate)) {
            return false;
        }
        else {
            return !mBabyInfo.isAgeOverMonths(null, NO_SHOW_HEAD_PERCENTAGE_AGE_MONTH);
        }
    }

    /**
     * Shared gate for every range: a null measured date always hides it, and otherwise the detail
     * toggle decides.
     */
    protected boolean isShowPercentage(GregorianCalendar measuredDate) {
        if (measuredDate == null) {
            return false;
        }
        else {
            return mIsShowGrowDetail;
        }
    }

    /**
     * The toggle works only up to 84 months, so it never turns on details that the height and
     * weight rules would hide anyway.
     */
    protected boolean canShowToggle() {
        return !mBabyInfo.isAgeOverMonths(null, NO_SHOW_HEIGHT_WEIGHT_PERCENTAGE_AGE_MONTH);
    }

    private void updateHead() {
        String measure = getResources().getString(R.string.event_babyfile_unknown);;
        String midText = "";

        // Same pattern as updateHeight, using the head circumference and its own measured date.
        if (mBabyInfo._head > 0) {
            measure = String.format("%.1f %s", mBabyInfo._head, getResources().getString(R.string.event_babyfile_unit_cm));

            if (getActivity() != null && isShowPercentage(mBabyInfo._headMeasuredDate)) {
                GregorianCalendar current = new GregorianCalendar();
                double[] ranges = TCUtility.getHeadRange(getResources(), (!mBabyInfo.isBoy()) ? 1 : 0, getAgeMonths(current), mBabyInfo._head);
                if (ranges != null) {
                    midText = getResources().getString(R.string.event_babyfile_middescript, ranges[0], ranges[1]);
                }
            }
        }
        if (mBabyInfo.isPrematureBirth() && mBabyInfo._headMeasuredDate != null && mBabyInfo._expectedborn.after(mBabyInfo._headMeasuredDate)) {
            mHeadInfo.setText("");
        }
        else {
            mHeadInfo.setText(midText);
        }

        mHeadInfo.setVisibility(isShowHeadPercentage() ? View.VISIBLE : View.INVISIBLE);

        mHeadValue.setText(measure);
    }

    /**
     * Computes BMI from the current height and weight, e.g. 12.0 kg and 90.0 cm give 14.81; the
     * range needs both the height and the weight ranges to be allowed.
     */
    private void updateBMI() {
        String measure = getResources().getString(R.string.event_babyfile_unknown);;
        String midText = "";

        if (mBabyInfo._height > 0 && mBabyInfo._weight > 0) {
            double bmi = mBabyInfo._weight * 10000 / (mBabyInfo._height * mBabyInfo._height);
            measure = String.format("%.2f", bmi);

            if (getActivity() != null && isShowHeightPercentage() && isShowWeightPercentage()) {
                GregorianCalendar current = new GregorianCalendar();
                double[] ranges = TCUtility.getBMIRange(getResources(), (!mBabyInfo.isBoy()) ? 1 : 0, getAgeMonths(current), bmi);
                if (ranges != null) {
                    midText = getResources().getString(R.string.event_babyfile_middescript, ranges[0], ranges[1]);
                }
            }
        }
        // The premature check here uses the weight measurement date.
        if (mBabyInfo.isPrematureBirth() && mBabyInfo._weightMeasuredDate != null && mBabyInfo._expectedborn.after(mBabyInfo._weightMeasuredDate)) {
            mBMIInfo.setText("");
        }
        else {
            mBMIInfo.setText(midText);
        }

        mBMIValue.setText(measure);
    }

    /**
     * Returns the age in months used for range lookups, and 0 when there is no current time or
     * birth is not before it.
     */
    private float getAgeMonths(GregorianCalendar current) {
        if (current == null) {
            return 0;
        }
        if (mBabyInfo._born.compareTo(current) >= 0) {
            return 0;
        }
        float retMonth = TCUtility.getMonthBetween(mBabyInfo._born, current);

        // Premature babies use corrected age, counted from the expected birth date, until three
        // years after the actual birth; if the expected date is not yet past, the result is 0.
        GregorianCalendar threeYearsLater = (GregorianCalendar) mBabyInfo._born.clone();
        threeYearsLater.add(Calendar.YEAR, 3);
        if (mBabyInfo.isPrematureBirth() && current.before(threeYearsLater)) {
            if (mBabyInfo._expectedborn.compareTo(current) >= 0) {
                return 0;
            }
            retMonth = TCUtility.getMonthBetween(mBabyInfo._expectedborn, current);
        }

        return retMonth;
    }

    /**
     * Switches range details on or off, updates the allowance text and the arrow label, then
     * redraws only the four measurement rows, since nothing else depends on the flag.
     */
    protected void toggleGrowthDataInfo() {
        if (mIsShowGrowDetail) {
            mIsShowGrowDetail = false;
            mTVGrowAllance.setVisibility(View.GONE);
            mTVMeasureArrow.setText(R.string.event_babyfile_grow_measure_text_left);
        }
        else {
            mIsShowGrowDetail = true;
            mTVGrowAllance.setVisibility(View.VISIBLE);
            mTVMeasureArrow.setText(R.string.event_babyfile_grow_measure_text_up);
        }

        updateHeight();
        updateWeight();
        updateHead();
        updateBMI();
    }

    @Override
    public void onGrowthDataChanged(int babyID) {
        // The delegate receives changes for every baby, so only a change for the shown baby
        // triggers a redraw.
        if (mBabyInfo != null && mBabyInfo._babyid == babyID) {
            refresh();
        }
    }

    public void updateBtnEvolutionBadge() {
        // A null badge flag counts as false, so the badge is shown only for an explicit true.
        mBtnEvolutionBadge.setVisibility((mBabyInfo._evolution_badge != null && mBabyInfo._evolution_badge.booleanValue() == true) ? View.VISIBLE : View.GONE);
    }
}
