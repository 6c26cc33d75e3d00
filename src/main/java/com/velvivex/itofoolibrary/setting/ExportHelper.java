/*
 * Exports one baby's event records as an Excel or PDF file and hands the file to the user. A date
 * export posts a request to the server. The reply gives either a relative URL, which is then
 * downloaded, or none, meaning the export was only queued. Server failures and download results go
 * through onSuccess or onFailed, which wait for the fragment to resume, hide the progress dialog
 * and call the delegate. The default delegate saves the file to public Documents and offers it in
 * a share chooser. After onDestroy clears the fragment, the result callbacks return without
 * touching the UI.
 */
package com.velvivex.itofoolibrary.setting;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.video.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportHelper implements DownloadFile.IDownloadFileHandler{

    public static final String TAG_EXPORT_DLG = "export_dialog";
    /**
     * When this is 0, getBabyName returns "" and the subject carries no baby name.
     */
    protected final int mBabyId;
    /**
     * File name reported by a finished download; when set, renameFileWithType returns it as is,
     * and getFileSubject uses it if mIsUseNetName is true.
     */
    private String mFileName;
    /**
     * Host fragment; null after onDestroy, which is the only thing isDestroyed checks.
     */
    protected ZFragment mFragment;
    /**
     * Number of the pending export request; onOpResult ignores replies with any other number, and
     * cancelling sets it to -1 so the request in flight stops matching.
     */
    protected long mCmdNo;
    
    /**
     * Both constructors set this, so getFileSubject never unboxes a null.
     */
    private Boolean mIsUseNetName;
    private static final String TAG_EXPORT_FAIL = "export_fail";
    public static final int EXPORT_TYPE_EXCEL = 0;
    public static final int EXPORT_TYPE_PDF = 1;
    /**
     * EXPORT_TYPE_EXCEL or EXPORT_TYPE_PDF; picks the MIME type and the fallback file extension.
     */
    protected int mType;
    /**
     * URL of the download in progress, kept so a cancel can detach this helper from it; cleared on
     * finish, on error and on cancel.
     */
    protected String mUrl;
    protected OnExportDelegate mDelegate = new ExportSendFileDelegate();
    /**
     * Holds [from, to], with to null for a single day; getFileSubject reads it, so an export
     * method must store it first.
     */
    protected GregorianCalendar[] mDates;
    
    /**
     * Like the send delegate, but opens the saved file instead of sharing it.
     */
    public class ExportOpenFileDelegate implements OnExportDelegate{

        @Override
        public void onExportFileSuccess(String filePath) {
            if (isDestroyed()) {
                return;
            }
            // A null path means the export was only requested; it is prepared later.
            if (filePath == null) {
                showAlert(R.string.export_more_record_success);
                return;
            }
            // Uses the server's file name when the download gave one; otherwise builds the name
            // from the subject plus an extension.
            String fileName = renameFileWithType(filePath);
            Log.d("Export", "renameFile: " + fileName);
            Uri resultUri = saveFileToTypeFile(filePath, fileName);
            openFile(resultUri);
        }

        @Override
        public void onExportFileFailed(int errorCode) {
            if (isDestroyed()) {
                return;
            }
            int errorId = R.string.export_failed_tips;
            // -7 gets the no-data message; every other code, including -3 and -4 from failed
            // downloads, gets the generic failure message.
            if (errorCode == -7) {
                errorId = R.string.export_no_data;
            }
            showAlert(errorId);
        }
    }
    
    /**
     * Default delegate: saves the file to public Documents, then offers it in a share chooser.
     */
    public class ExportSendFileDelegate implements OnExportDelegate{

        @Override
        public void onExportFileSuccess(String filePath) {
            if (isDestroyed()) {
                return;
            }
            // A null path means the export was only requested; it is prepared later.
            if (filePath == null) {
                showAlert(R.string.export_more_record_success);
                return;
            }
            String fileName = renameFileWithType(filePath);
            Log.d("Export", "renameFile: " + fileName);
            Uri resultUri = saveFileToTypeFile(filePath, fileName);
            sendFile(resultUri);
        }

        @Override
        public void onExportFileFailed(int errorCode) {
            if (isDestroyed()) {
                return;
            }
            int errorId = R.string.export_failed_tips;
            if (errorCode == -7) {
                errorId = R.string.export_no_data;
            }
            showAlert(errorId);
        }
    }
    
    public interface OnExportDelegate{
        void onExportFileSuccess(String filePath);
        void onExportFileFailed(int errorCode);
    }
    
    /**
     * Without isUseNetName, the subject is always built from the app name, the baby name and the
     * dates.
     */
    public ExportHelper(ZFragment fragment, int babyId){
        mFragment = fragment;
        mBabyId = babyId;
        mIsUseNetName = false;
    }
    
    public ExportHelper(ZFragment fragment, int babyId, boolean isUseNetName){
        mFragment = fragment;
        mBabyId = babyId;
        mIsUseNetName = isUseNetName;
    }

    /**
     * Later server and download results see isDestroyed and return early.
     */
    public void onDestroy(){
        mFragment = null;
    }
    
    /**
     * dates needs two entries, as getDateRangeBySelectDate returns; a null second entry asks for
     * one day, anything else for a range.
     */
    public void downLoadFileWithType(int type, GregorianCalendar[] dates) {
        mType = type;
        mDates = dates;
        downLoadFileWithType(type, dates[0], dates[1]);
    }
    
    public void setOnExportDelegate(OnExportDelegate delegate){
        mDelegate = delegate;
    }
    
    /**
     * Maps a range choice to [from, to]: 0 is today, 1 the last three days, 2 the last seven, 3
     * selectDate to endDate, and any other value selectDate alone. The given calendars are cloned,
     * so later changes to them do not move the range.
     */
    public static GregorianCalendar[] getDateRangeBySelectDate(int dataType, GregorianCalendar selectDate, GregorianCalendar endDate) {
        GregorianCalendar[] dates = new GregorianCalendar[2];
        switch (dataType) {
            case 0:
                dates[0] = new GregorianCalendar();
                dates[1] = null;
                break;

            case 1: {
                // today and the two days before
                GregorianCalendar cal = new GregorianCalendar();
                dates[1] = (GregorianCalendar)cal.clone();
                // 172800000 ms is 2 × 86,400,000, so the start lands exactly 48 hours before now,
                // at the same clock time.
                cal.setTimeInMillis(cal.getTimeInMillis() - 172800000L);
                dates[0] = cal;
            }
                break;

            case 2: {
                // today and the six days before
                GregorianCalendar cal = new GregorianCalendar();
                dates[1] = (GregorianCalendar)cal.clone();
                // 518400000 ms is 6 × 86,400,000, so the start is six days back at the same clock
                // time.
                cal.setTimeInMillis(cal.getTimeInMillis() - 518400000L);
                dates[0] = cal;
            }
                break;

            case 3:
                dates[0] = (GregorianCalendar)selectDate.clone();
                dates[1] = (GregorianCalendar)endDate.clone();
                break;
            default:
                dates[0] = (GregorianCalendar)selectDate.clone();
                dates[1] = null;
                break;
        }
        
        return dates;
    }
    
    /**
     * Skips the server request and downloads a known URL; type and dates are still stored for
     * naming. Its cancel leaves mCmdNo alone, since no request is pending.
     */
    public void downLoadFileWithTypeUrl(String url, int type, GregorianCalendar[] dates) {
        if (mFragment == null) {
            return;
        }
        
        mType = type;
        mDates = dates;
        
        ZDialogFragment.ZProgressDialogFragment.showProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG, new ZDialogFragment.OnProgressCancelListener() {
            
            @Override
            public void onCancel() {
                Log.d("ExportHelper", "downLoadFileWithType onCancel");
                if(mUrl != null){
                    Log.d("ExportHelper", "detachDownload url = " + mUrl);
                    DownloadFile.detachDownload(mUrl, ExportHelper.this);
                    mUrl = null;
                }
            }
        });
        
        downloadFile(url);
    }
    
    /**
     * Shows a cancellable progress dialog, then posts the export request; the reply goes to
     * ExportBabyEventToFileResult.
     */
    private void downLoadFileWithType(int type, GregorianCalendar fromDate, GregorianCalendar toDate) {
        if (mFragment == null) {
            return;
        }
        ZDialogFragment.ZProgressDialogFragment.showProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG, new ZDialogFragment.OnProgressCancelListener() {
            
            @Override
            public void onCancel() {
                Log.d("ExportHelper", "downLoadFileWithType onCancel");
                mCmdNo = -1;
                if(mUrl != null){
                    Log.d("ExportHelper", "detachDownload url = " + mUrl);
                    DownloadFile.detachDownload(mUrl, ExportHelper.this);
                    mUrl = null;
                }
            }
        });
        
        // Assigned after the dialog is shown; onOpResult matches replies against this number.
        mCmdNo = Network.getInstance().postDataTask(
                ItofooProtocol.RequestCommand.EXPORTBABYEVENTTOFILE.getCommand(),
                "service/export", getExportBabyEventToFileRequest(type, mBabyId, fromDate, toDate),
                new ExportBabyEventToFileResult());
    }
    
    /**
     * Sends type and babyid, plus either "range" with date1 and date2 when toDate is set, or
     * "date" with fromDate alone. A JSONException is only printed, and the partly filled object is
     * still returned.
     */
    private static JSONObject getExportBabyEventToFileRequest(int type, int babyId,
            GregorianCalendar fromDate, GregorianCalendar toDate) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("babyid", babyId);
            if (toDate != null) {
                JSONObject range = new JSONObject();
                range.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(fromDate, false)));
                range.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(toDate, false)));
                json.put("range", range);
            }
            else {
                json.put("date", BabyEvent.createJSONObject(BabyEvent.getIntDate(fromDate, false)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    private void downloadFile(String url){
        // The URL is stored before the download starts so that a cancel can detach; passing this
        // registers the helper's download callbacks.
        mUrl = url;
        DownloadFile.startDownload(url, false, this);
        
        Log.d("ExportHelper", "downloadFile url = " + url);
    }
    
    /**
     * errorCode is either the server's result code or -3 or -4 from downloadFileError.
     */
    private void onFailed(final int errorCode) {
        Log.d("ExportHelper", "onFailed");
        // When the fragment is gone, the progress is not hidden and the delegate is not called;
        // while it is paused, both wait until it resumes.
        if (mFragment != null) {
            mFragment.runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    ZDialogFragment.ZProgressDialogFragment.hideProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG);
                    if (mDelegate != null) {
                        mDelegate.onExportFileFailed(errorCode);
                    }
                }
            });
        }
    }

    /**
     * filePath is null when the server reply had no URL.
     */
    private void onSuccess(final String filePath) {
        Log.d("ExportHelper", "onSuccess filePath = " + filePath);
        if (mFragment != null) {
            mFragment.runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    ZDialogFragment.ZProgressDialogFragment.hideProgress(mFragment.getFragmentManager(), TAG_EXPORT_DLG);
                    if (mDelegate != null) {
                        mDelegate.onExportFileSuccess(filePath);
                    }
                }
            });
        }
    }

    /**
     * TAG_EXPORT_FAIL tags both the failure alerts and the queued-export success alert.
     */
    public void showAlert(int titleId) {
        if (mFragment == null) {
            return;
        }
        ZDialogFragment.ZAlertViewFragment f = ZDialogFragment.ZAlertViewFragment.newInstance(titleId);
        f.show(mFragment.getFragmentManager(), TAG_EXPORT_FAIL);
    }
    
    private class ExportBabyEventToFileResult implements Network.OnOpResult {

        @Override
        public void onOpResult(long cmdno, String cmd, JSONObject jsonObj, int result) {
            // Drops replies to earlier or cancelled requests.
            if (cmdno != mCmdNo) {
                return;
            }
            if (isDestroyed()) {
                return;
            }
            
            // Result 0 means success; the returned URL is relative, so it is joined to the SSL
            // domain with "/".
            if (result == 0) {
                String url = Network.parseStringValue(jsonObj, "url", null);
                if (!TextUtils.isEmpty(url)) {
                    downloadFile(Network.getInstance().getDomainSSL() + "/" + url);
                } else {
                    // An empty URL means the export was queued; the delegates show the
                    // queued-export success alert.
                    onSuccess(null);
                }
            } else {
                // Any nonzero result is passed on as the error code.
                onFailed(result);
            } 
        }
    }

    @Override
    public void downloadFile(long totalsize, long writedSize) {
        // Progress is only logged.
        Log.d("ExportHelper", "downloadFile totalsize = " + totalsize + ", writedSize = " + writedSize);
    }

    @Override
    public void downloadFileError(DownloadFile.DownloadError error) {
        Log.d("ExportHelper", "downloadFileError error = " + error);
        // mUrl is cleared before the destroyed check, so a later cancel cannot detach a download
        // that has already ended.
        mUrl = null;
        if (isDestroyed()) {
            return;
        }
        // A URL error maps to -3; every other download error maps to -4.
        int errorCode = error == DownloadFile.DownloadError.ERROR_URL ? -3 : -4;
        onFailed(errorCode);
        
    }

    @Override
    public void downloadFinished(String filepath, String filename) {
        Log.d("ExportHelper", "downloadFinished filepath = " + filepath);
        mUrl = null;
        if (isDestroyed()) {
            return;
        }
        // Set before onSuccess so that renameFileWithType, called in the delegate, sees it.
        mFileName = filename;
        onSuccess(filepath);
    }
    
    /**
     * Returns "" when the id is 0, the baby is unknown or the baby has no name.
     */
    private String getBabyName() {
        if (mBabyId != 0) {
            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            if (baby != null && baby._name != null) {
                return baby._name;
            }
        }

        return "";
    }
    
    /**
     * Returns either the download's name or "<app name> <baby name> <from>", plus " - <to>" for a
     * range, with dates as yyyy-MM-dd. It needs mFragment and mDates to be set.
     */
    public String getFileSubject() {
        if (mIsUseNetName && !TextUtils.isEmpty(mFileName)) {
            return mFileName;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(mFragment.getString(R.string.app_name));
        sb.append(" ");
        sb.append(getBabyName());
        sb.append(" ");
        
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sb.append(sdf.format(mDates[0].getTime()));
        if ( mDates[1] != null) {
            sb.append(" - ");
            sb.append(sdf.format(mDates[1].getTime()));
        }    
        return sb.toString();
    }
    
    /**
     * When filePath has a dot, everything from the last dot on is appended, so a path ending
     * ".pdf" adds ".pdf". With no dot, Excel exports get ".xlsx", and PDF exports get ".pdf"
     * unless the subject already ends with it.
     */
    public String renameFileWithType(String filePath) {
    	if (!TextUtils.isEmpty(mFileName)) {
    		return mFileName;
    	}
    	
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(getFileSubject());
        int index = filePath.lastIndexOf(".");
        if (index > -1) {
            fileNameBuilder.append(filePath.substring(index));
        } else {
            if (mType == EXPORT_TYPE_EXCEL) {
                if (!fileNameBuilder.toString().endsWith(".xls") || !fileNameBuilder.toString().endsWith(".xlsx")) {
                    fileNameBuilder.append(".xlsx");
                }
            }else {
                if (!fileNameBuilder.toString().endsWith(".pdf")) {
                    fileNameBuilder.append(".pdf");
                }
            }
        }
        return fileNameBuilder.toString();
    }
    
    /**
     * Turns the downloaded file into a provider Uri and passes it to
     * MediaStoreUtility.saveMedia2PublicDir, with Documents as the target directory. The Uri it
     * returns is what the delegates share or open.
     */
    private Uri saveFileToTypeFile(String filePath, String fileName) {
    	String dirType = Environment.DIRECTORY_DOCUMENTS;
    	Uri shareUri = FileProviderUtility.fixUri(BaseApplication.sharedApplication(),  new File(filePath), null);

        return MediaStoreUtility.saveMedia2PublicDir(BaseApplication.sharedApplication(), shareUri, fileName, dirType);
    }
    
    /**
     * PDF gives application/pdf; any other type, Excel included, gets the ms-excel type, even for
     * an .xlsx name.
     */
    public String getMineType(){
    	String mineType = "";
        if (mType == ExportHelper.EXPORT_TYPE_PDF) {
            mineType = "application/pdf";
        } else {
            mineType = "application/vnd.ms-excel";
        }
        return mineType;
    }
    
    public boolean isDestroyed(){
        // A paused fragment is not destroyed: results that arrive in the background wait for it to
        // resume.
        return mFragment == null;
    }
    
    /**
     * Builds a send intent with read and write grants, the file's MIME type, an empty EXTRA_EMAIL
     * and the file subject. If no activity can take the chooser, the exception is only printed.
     */
    public void sendFile(Uri uri){
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType(getMineType());
        i.putExtra(Intent.EXTRA_EMAIL, "");
        i.putExtra(Intent.EXTRA_SUBJECT,
                getFileSubject());
        final Uri apkUri = ImageDownloader.Scheme.ofUri(uri.toString()) == ImageDownloader.Scheme.FILE ?
        		FileProviderUtility.fixUri(mFragment.getContext(),new File(uri.getPath()),i):uri;
        i.putExtra(Intent.EXTRA_STREAM, apkUri);
        try {
            mFragment.startActivity(Intent.createChooser(i, mFragment.getString(R.string.export)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing after onDestroy.
     */
    public void openFile(Uri uri) {
        if (mFragment == null) {
            return;
        }
        FileUtils.openFile(mFragment, uri);
    }
}
