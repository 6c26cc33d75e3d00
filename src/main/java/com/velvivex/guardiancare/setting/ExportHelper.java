/*
 * Exports a baby's event records as an Excel or PDF file and hands the result to an
 * OnExportDelegate. The export either asks the server through Network to build the file for a date
 * range, or starts from a URL the caller already has. Either way it shows a progress dialog and
 * downloads the file with DownloadFile. Shared state ties the steps together: mCmdNo matches the
 * server reply to its request, mUrl marks the running download so a cancel can detach it, and
 * mType and mDates are kept for naming the file. Results that arrive after onDestroy, or while the
 * fragment is not resumed, are dropped.
 */
package com.velvivex.guardiancare.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the download handler so it receives the progress, error and finish callbacks for the
 * downloads it starts through downloadFile(String).
 */
public class ExportHelper implements DownloadFile.IDownloadFileHandler {

    /**
     * Showing and hiding the progress dialog both use this tag, so they must stay the same string.
     */
    private static final String TAG_EXPORT_DLG = "export_dialog";
    private static final String TAG_EXPORT_FAIL = "export_fail";

    /**
     * Sent as "type" in the request, and used again for the file extension and the MIME type.
     */
    public static final int EXPORT_TYPE_EXCEL = 0;
    public static final int EXPORT_TYPE_PDF = 1;

    protected ZFragment mFragment;
    /**
     * This is the default, which shares the file. setOnExportDelegate can replace it, and null
     * means no one is told the result.
     */
    protected OnExportDelegate mDelegate = new ExportSendFileDelegate();

    /**
     * Holds start and end; a null end means a single day. getFileSubject reads this, so it must be
     * set before naming or sending.
     */
    protected GregorianCalendar[] mDates;
    protected int mType;

    protected String mUrl;
    /**
     * The command number of the pending server request. A reply with any other number is ignored.
     */
    protected long mCmdNo;

    /**
     * An id of 0 skips the lookup, and the baby name comes out empty.
     */
    protected final int mBabyId;

    public ExportHelper(ZFragment fragment, int babyId) {
        super();
        mFragment = fragment;
        mBabyId = babyId;
    }

    /**
     * After this, isDestroyed returns true, so later callbacks leave the UI alone.
     */
    public void onDestroy() {
        mFragment = null;
    }

    /**
     * dates must have at least two entries; the second may be null for one day, as
     * getDateRangeBySelectDate returns.
     */
    public void downLoadFileWithType(int type ,GregorianCalendar[] dates) {
        mType = type;
        mDates = dates;
        downLoadFileWithType(mType, mDates[0], mDates[1]);
    }

    public void setOnExportDelegate(OnExportDelegate d) {
        mDelegate = d;
    }

    /**
     * Index 0 gives a single day, today. Index 1 gives now minus two days through now, and index 2
     * gives now minus six days through now. Index 3 gives the range from mNewDate to mSelectDate,
     * and any other index gives a single day at mNewDate. The inputs are cloned, so the caller's
     * calendars are not changed. Index 3 needs both arguments non-null, and the default case needs
     * mNewDate.
     */
    public static GregorianCalendar[] getDateRangeBySelectDate(int selectIndex, GregorianCalendar mNewDate, GregorianCalendar mSelectDate) {
        GregorianCalendar[] result = new GregorianCalendar[2];

        switch(selectIndex) {
            case 0:
                result[0] = new GregorianCalendar();
                result[1] = null;
                break;
            case 1:
                result[0] = new GregorianCalendar();
                result[1] = (GregorianCalendar) result[0].clone();
                // 2*24*60*60*1000 = 172,800,000 ms, which fits in an int. For example, Thursday
                // 10:00 becomes Tuesday 10:00.
                result[0].setTimeInMillis(result[0].getTimeInMillis() - 2*24*60*60*1000);
                break;
            case 2:
                result[0] = new GregorianCalendar();
                result[1] = (GregorianCalendar) result[0].clone();
                // 6 days is 518,400,000 ms, which still fits in an int.
                result[0].setTimeInMillis(result[0].getTimeInMillis() - 6*24*60*60*1000);
                break;
            case 3:
                result[0] = (GregorianCalendar) mNewDate.clone();
                result[1] = (GregorianCalendar) mSelectDate.clone();
                break;
            default:
                result[0] = (GregorianCalendar) mNewDate.clone();
                result[1] = null;
                break;
        }

        return result;
    }

    /**
     * Skips the server request and downloads url directly. mCmdNo is left as it is, so only the
     * download callbacks finish this path.
     */
    public void downLoadFileWithTypeUrl(String url, int type ,GregorianCalendar[] dates) {
        mType = type;
        mDates = dates;

        // On cancel, this detaches the helper from the running download and clears mUrl.
        ZDialogFragment.ZProgressDialogFragment.showProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG, new ZDialogFragment.OnProgressCancelListener() {

            @Override
            public void onCancel() {
                Log.d("ExportHelper", "downLoadFileWithType onCancel");
                if (mUrl != null) {
                    Log.d("ExportHelper", "detachDownload url = " + mUrl);
                    DownloadFile.detachDownload(mUrl, ExportHelper.this);
                    mUrl = null;
                }
            }
        });

        downloadFile(url);
    }

    /**
     * Posts the export request and shows a progress dialog. The dialog stays up until onSuccess or
     * onFailed hides it, or the user cancels.
     */
    private void downLoadFileWithType(int type ,GregorianCalendar start, GregorianCalendar end) {
        ZDialogFragment.ZProgressDialogFragment.showProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG, new ZDialogFragment.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                Log.d("ExportHelper", "downLoadFileWithType onCancel");
                // Setting -1 means a server reply that arrives later no longer matches and is
                // ignored.
                mCmdNo = -1;
                if (mUrl != null) {
                    Log.d("ExportHelper", "detachDownload url = " + mUrl);
                    DownloadFile.detachDownload(mUrl, ExportHelper.this);
                    mUrl = null;
                }
            }
        });
        // The reply goes to ExportBabyEventToFileResult, which compares its number with the value
        // stored here.
        mCmdNo = Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EXPORTBABYEVENTTOFILE.getCommand(),
                "service/export",
                getExportBabyEventToFileRequest(type, mBabyId, start, end),
                new ExportBabyEventToFileResult());
    }

    /**
     * Builds {"type", "babyid"} plus either "range" with date1 and date2, when end is present, or
     * a single "date". A JSONException is only printed, and the object built so far is returned.
     */
    private static JSONObject getExportBabyEventToFileRequest(int type, int babyId, GregorianCalendar start, GregorianCalendar end) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("babyid", babyId);
            if(end != null) {
                JSONObject objTimeRange = new JSONObject();
                objTimeRange.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(start, false)));
                objTimeRange.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(end, false)));
                obj.put("range", objTimeRange);
            } else {
                obj.put("date", BabyEvent.createJSONObject(BabyEvent.getIntDate(start, false)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private void downloadFile(String url) {
        // mUrl is set before the download starts, so a cancel can find it and detach.
        mUrl = url;
        DownloadFile.startDownload(mUrl, false, this);
        Log.d("ExportHelper", "downloadFile url = " + url);
    }

    /**
     * Handles only the reply to the current request, and only while the fragment is live. Error 0
     * with a url such as "files/a.xls" downloads from the SSL domain plus '/' plus that url. Error
     * 0 with an empty url reports success with a null path. Any other error is passed to onFailed.
     */
    private class ExportBabyEventToFileResult implements Network.OnOpResult {

        @Override
        public void onOpResult(long cmdNo, String protocol, JSONObject jsonObj, int error) {
            if (cmdNo == mCmdNo) {
                if (!isDestroyed()) {
                    if (error == 0) {
                        String url = Network.parseStringValue(jsonObj, "url", null);
                        if(!TextUtils.isEmpty(url)) {
                            downloadFile(Network.getInstance().getDomainSSL() + '/' + url);
                        } else {
                            onSuccess(null);
                        }
                    } else {
                        onFailed(error);
                    }
                }
            }
        }
    }

    /**
     * Hides the progress dialog, then passes the error to the delegate. mFragment is used here, so
     * callers check isDestroyed first.
     */
    private void onFailed(int error) {
        Log.d("ExportHelper", "onFailed");
        ZDialogFragment.ZProgressDialogFragment.hideProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG);

        if(mDelegate != null) {
            mDelegate.onExportFileFailed(error);
        }
    }

    /**
     * Hides the progress dialog, then passes the path to the delegate. A null path means the
     * server returned no file url.
     */
    private void onSuccess(String filePath) {

        Log.d("ExportHelper", "onSuccess filePath = " + filePath);
        ZDialogFragment.ZProgressDialogFragment.hideProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG);

        if(mDelegate != null) {
            mDelegate.onExportFileSuccess(filePath);
        }
    }

    /**
     * text is a string resource id.
     */
    public void showAlert(int text) {
        ZDialogFragment.ZAlertViewFragment dlg = ZDialogFragment.ZAlertViewFragment.newInstance(text);
        dlg.show(mFragment.getFragmentManager(), TAG_EXPORT_FAIL);
    }

    public void showOpenTypeNotFound() {
        ZDialogFragment.ZAlertViewFragment dlg = ZDialogFragment.ZAlertViewFragment.newInstance(R.string.summary_failed_nullApp);
        dlg.show(mFragment.getFragmentManager(), TAG_EXPORT_FAIL);
    }

    public interface OnExportDelegate {
        public void onExportFileFailed(int error);
        public void onExportFileSuccess(String fileName);
    }

    @Override
    public void downloadFile(long totalsize, long writedSize) {
        Log.d("ExportHelper", "downloadFile totalsize = " + totalsize + ", writedSize = " + writedSize);
    }

    @Override
    public void downloadFileError(DownloadFile.DownloadError error) {
        Log.d("ExportHelper", "downloadFileError error = " + error);
        mUrl = null;
        if(!isDestroyed()) {
            onFailed(error == DownloadFile.DownloadError.ERROR_URL ? -3 : -4);
        }
    }

    @Override
    public void downloadFinished(String filepath) {
        Log.d("ExportHelper", "downloadFinished filepath = " + filepath);
        // mUrl is cleared for the same reason as on error, before the delegate runs.
        mUrl = null;
        if(!isDestroyed()) {
            onSuccess(filepath);
        }
    }

    private String getBabyName() {
        String babyName = "";
        if (mBabyId != 0) {
            BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
            if (baby != null && baby._name != null) {
                babyName = baby._name;
            }
        }
        return babyName;
   }

    /**
     * Builds "<app name> <baby name> yyyy-MM-dd", adding " - yyyy-MM-dd" when there is an end
     * date. An empty baby name leaves two spaces in a row.
     */
    public String getFileSubject() {
        StringBuilder builder = new StringBuilder();
        String appName = mFragment.getString(R.string.app_name);
        builder.append(appName);
        builder.append(" ");
        builder.append(getBabyName());
        builder.append(" ");

        // The pattern uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        builder.append(sdf.format(mDates[0].getTime()));
        if(mDates[1] != null) {
            builder.append(" - ");
            builder.append(sdf.format(mDates[1].getTime()));
        }
        return builder.toString();
    }

    /**
     * Only builds the target path; no file is moved here. The directory is the external storage
     * root when it is mounted, and otherwise the downloaded file's own directory. It adds a
     * separator, the subject, and ".xls" for Excel or ".pdf" for any other type.
     */
    public String renameFileWithType(String filePath) {
        File file = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = Environment.getExternalStorageDirectory();
        } else {
            file = new File(filePath);
            file = file.getParentFile();
        }
        if(!file.exists()) {
            // mkdir creates only the last directory level.
            file.mkdir();
        }
        String path = file.getPath();
        if(!path.endsWith(File.separator)) {
            path += File.separator;
        }

        StringBuilder builder = new StringBuilder(path);
        builder.append(getFileSubject());

        if (mType == EXPORT_TYPE_EXCEL) {
            builder.append(".xls");
        } else {
            builder.append(".pdf");
        }
        return builder.toString();
    }

    // Copies the downloaded file to newFilePath, replacing any existing file there.
    private static void saveFileToTypeFile(String filePath, String newFilePath) {
        InputStream is    = null;
        OutputStream os   = null;

        try {
            File newFile = new File(newFilePath);
            // Any existing file at the target is deleted first, so the copy replaces it rather
            // than appending.
            if (newFile.exists())
                newFile.delete();
            File file    = newFile;
            file.createNewFile();

            is = new BufferedInputStream(new FileInputStream(filePath));
            os = new BufferedOutputStream(new FileOutputStream(file));

            int nRead = 0;
            // The file is copied in 4096-byte chunks until read returns -1. Errors are printed and
            // not rethrown, so the caller goes on to open or send the target path either way.
            byte[] bytes = new byte[4096];
            while( (nRead = is.read(bytes)) > 0 ) {
                os.write(bytes, 0, nRead);
            }
            os.flush();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (os != null) {
                try { os.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Returns the Excel MIME type unless the type is PDF.
     */
    public String getMineType() {
        String type = "application/vnd.ms-excel";
        if (mType == EXPORT_TYPE_PDF) {
            type = "application/pdf";
        }
        return type;
    }

    /**
     * Offers the file through a share chooser titled with R.string.export, using the file subject
     * as the subject line. If no activity can take it, the exception is printed and nothing is
     * shown.
     */
    public void sendFile(String fileName) {
        final Intent openFileIntent = new Intent(Intent.ACTION_SEND);
        openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFileIntent.setType(getMineType());
        openFileIntent.putExtra(Intent.EXTRA_EMAIL,"");
        openFileIntent.putExtra(Intent.EXTRA_SUBJECT, getFileSubject());
        openFileIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));

        try {
            mFragment.startActivity(Intent.createChooser(openFileIntent, mFragment.getString(R.string.export)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks PackageManager for viewers first. When none match, it shows the "no app" alert instead
     * of starting an activity that would fail.
     */
    public void openFile(String fileName) {
        final Intent openFileIntent =  new Intent(Intent.ACTION_VIEW) ;
        openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFileIntent.setDataAndType(Uri.fromFile(new File(fileName)), getMineType());

        final PackageManager packageManager = mFragment.getActivity().getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(openFileIntent, 0);
        if (list != null && !list.isEmpty()) {
            try {
                mFragment.startActivity(openFileIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            showOpenTypeNotFound();
        }
    }

    /**
     * Not static, so it must be created from a helper instance, e.g. helper.new
     * ExportOpenFileDelegate().
     */
    public class ExportOpenFileDelegate implements OnExportDelegate {

        @Override
        public void onExportFileFailed(int error) {
            if(!isDestroyed()) {
                showAlert(R.string.export_failed);
            }
        }

        @Override
        public void onExportFileSuccess(String filePath) {
            if(!isDestroyed() && filePath == null) {
                // A null path means the export was only requested; it is prepared later.
                showAlert(R.string.export_more_record_success);
            } else if(!isDestroyed()) {
                // Copies the download to its named path, then opens that copy, not the original
                // file.
                String newFilePath = renameFileWithType(filePath);
                Log.d("Export", "renameFile: " + newFilePath);
                saveFileToTypeFile(filePath, newFilePath);
                openFile(newFilePath);
            }
        }

    }

    /**
     * The default delegate. It does the same as the open delegate but shares the file instead of
     * opening it.
     */
    public class ExportSendFileDelegate implements OnExportDelegate {

        @Override
        public void onExportFileFailed(int error) {
            if(!isDestroyed()) {
                showAlert(R.string.export_failed);
            }
        }

        @Override
        public void onExportFileSuccess(String filePath) {
            if(!isDestroyed() && filePath == null) {
                // A null path means the export was only requested; it is prepared later.
                showAlert(R.string.export_more_record_success);
            } else if(!isDestroyed()) {
                // Copies the download to its named path first, so the shared file carries the
                // subject as its name.
                String newFilePath = renameFileWithType(filePath);
                Log.d("Export", "renameFile: " + newFilePath);
                saveFileToTypeFile(filePath, newFilePath);
                sendFile(newFilePath);
            }
        }

    }

    /**
     * A paused fragment also counts as destroyed, so results that arrive while it is not resumed
     * are dropped, not deferred.
     */
    public boolean isDestroyed() {
        return mFragment == null || !mFragment.isResumed();
    }
}
