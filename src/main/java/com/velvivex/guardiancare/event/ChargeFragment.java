/*
 * Extends the library charge screen: it hides the baby count and charge total, shows a status row,
 * and adds a refresh button and PDF export. resetUI reads "stateindex" from the event JSON,
 * colours the status text and makes it open ChargeDetailFragment. For a confirmed charge whose
 * baby has a community and export enabled, resetUI also builds an ExportPdfHelper and shows the
 * export row. Export runs as permission request, then a GET that returns a file URL, then a
 * download copied into the cache under a readable name, then a share chooser. The helper's
 * _stopped flag is shared by cancel, onDestroyView and the download callbacks so that late results
 * are dropped.
 */
package com.velvivex.guardiancare.event;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChargeFragment extends com.velvivex.itofoolibrary.event.ChargeFragment {

	/**
	 * Created in resetUI only when export is allowed, so the export click does nothing while it is
	 * null; onDestroyView stops and clears it.
	 */
	ExportPdfHelper mExportHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.restoreBarRight();
		super.setRefreshButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickRefresh();
			}
		});

		tv_total_amount.setTypeface(Typeface.DEFAULT_BOLD); // Set amount font to bold
		
		baby_count.setVisibility(View.GONE); // Hide baby count
		tv_baby_count.setVisibility(View.GONE);

		charge_total.setVisibility(View.GONE);
		tv_charge_total.setVisibility(View.GONE);

		ll_charge_status.setVisibility(View.VISIBLE);
		btn_export_pdf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickExportPdf();
			}

		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mExportHelper != null) {
			// Stopping only sets the helper's flag, so download callbacks still pending after the
			// view is gone return early.
			mExportHelper.stopDownload();
			mExportHelper = null;
		}
	}

	/**
	 * Refetches this event by id. On success it reloads the event from BabyEvent's store, writes
	 * it into the arguments under "eventinfo", swaps it in and redraws. On failure only the
	 * progress dialog is hidden and the refresh button re-enabled.
	 */
	private void onClickRefresh() {
		getActionBarBaseActivity().getRefreshButton().setEnabled(false);
		ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(), "refresh_charge_event_progress",
				true);

		final int eventId = mEventInfo._eventId;
		BabyEvent.queryEvent(eventId, new Network.OnOpResult() {

			@Override
			public void onOpResult(long requestId, String message, JSONObject jsonReply, final int error) {
				
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(requireFragmentManager(),
								"refresh_charge_event_progress");

						getActionBarBaseActivity().getRefreshButton().setEnabled(true);

						if (error == 0) {
							EventInformation evt = BabyEvent.loadEventWithId(eventId);
							getArguments().putParcelable("eventinfo", evt);
							onEventUpdate(evt);
							resetUI();
						}
					}
				});
			}
		});
	}
	
	@Override
	protected void resetUI() {
		super.resetUI();

		// The status row, detail link and export row are left untouched when no event JSON is
		// loaded.
		if (mEventInfo == null || mEventInfo._event == null) return;

		// A missing "stateindex" counts as 0, shown as uncompleted in red.
		int stateindex = Network.parseIntValue(mEventInfo._event, "stateindex", 0);
		showStatus(stateindex);

		tv_charge_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The detail screen gets the status captured at this resetUI and a copy of the
				// event as it is at tap time.
				pushZFragment(ChargeDetailFragment.newInstance(mBabyId, mEventInfo, stateindex));
			}
			
		});
		
		// 逻辑：状态为[已缴费]且有小区且班级允许导出PDF，才让导出PDF可见
		boolean pdfExportVisible = false;
		// The helper is built from the event as it is now, so a refresh that reruns resetUI builds
		// a new one with the reloaded event's key.
		if (stateindex == 2) {
			BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
			if (baby != null && baby._communityId > 0
					&& baby.isChargeExportEnabled()) {
				mExportHelper = new ExportPdfHelper(baby, baby._communityId);
				pdfExportVisible = true;
			}
		}
		ll_charge_export.setVisibility(pdfExportVisible ? View.VISIBLE : View.GONE);
		
	}

	private void showStatus(int stateindex) {
		// State indexes outside 0 to 2 leave the status text and colour unchanged.
		switch (stateindex) {
		case 0:
			tv_charge_status.setText(R.string.event_charge_status_uncompleted);

			tv_charge_status.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
			break;
		case 1:
			tv_charge_status.setText(R.string.event_charge_status_unconfirmed);

			tv_charge_status.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_bg));
			break;
		case 2:
			tv_charge_status.setText(R.string.event_charge_status_confirmed);

			tv_charge_status.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_bg));
			break;
		}
	
	}
	
	/**
	 * Only replaces the stored event, ignoring null; the screen is redrawn only where the caller
	 * also runs resetUI, as refresh does.
	 */
	public void onEventUpdate(EventInformation evt) {
		if (evt != null) mEventInfo = evt;
	}
	
	private void onClickExportPdf() {
		// Export starts only after external-storage permission is granted, and only if a helper
		// exists.
		requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
			@Override
			public void onGranted() {
				if (mExportHelper != null) {
					mExportHelper.startDownload();
				}
			}
		});
	}

	/**
	 * Two-step export: a JSON request to the charge statistics service returns a file URL, which
	 * is then downloaded, copied into the cache under _filename and offered for sharing.
	 */
	class ExportPdfHelper {
		/**
		 * For community 37 the placeholders become "/event/37/stat/charge/pdf/", which is then
		 * prefixed with the SSL service domain and "/v1".
		 */
		final String URL_FORMATTER = "/event/{kindergarten}/stat/charge/{filetype}/";
		final String TAG_EXPORT_PDF = "tag_export_pdf";
		
		ArrayList<Pair<String, Object>> _parameters;
		String _filename;
		String _url;
		boolean _stopped;

		public ExportPdfHelper(BabyInformation baby, int communityId) {
			String urlPath = URL_FORMATTER.replace("{kindergarten}", String.valueOf(communityId))
						.replace("{filetype}", "pdf");
			_url = Network.getInstance().getDomainSSLService() + "/v1" + urlPath;

			_parameters = new ArrayList<Pair<String, Object>>();
			// The event's "key" goes into the query as is; opt gives null when the key is absent.
			_parameters.add(new Pair<String, Object>("key", mEventInfo._event.opt("key")));
			_parameters.add(new Pair<String, Object>("subtype", "0"));
			_parameters.add(new Pair<String, Object>("babyid", String.valueOf(baby._babyid)));

			_stopped = false;
			// The name follows "baby-community-<localized label>.pdf" and serves as both the
			// cached file name and the share subject.
			_filename = baby._name + "-" + baby._communityName + "-"
					+ getString(R.string.event_charge_export_filename) + ".pdf";
		}

		public void startDownload() {
			// Clearing the flag lets the same helper run again after a cancel or an earlier
			// finished download.
			_stopped = false;

			ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(), TAG_EXPORT_PDF, new ZDialogFragment.OnProgressCancelListener() {
				@Override
				public void onCancel() {
					stopDownload();
				}
			});
			
			// The reply must parse as JSON with "code" 0 and a non-empty "url"; a transport error,
			// unparsable body, non-zero code or empty URL all end in onExportFailed.
			Network.getInstance().jsonMethodGet(_url, _parameters, new Network.OnJsonResult() {
				@Override
				public void onJsonResult(long requestId, String body, int error) {
					if (error != 0) {
						onExportFailed();
						return;
					}
					
					JSONObject response = Network.parseJSONObject(body);
					if (response != null) {
						int status = response.optInt("code");
						String url = response.optString("url");
						if (status != 0 || TextUtils.isEmpty(url)) {
							onExportFailed();
							return;
						}
						downloadFile(url);
						return;
					}
					
					onExportFailed();
				}
			});
		}
		
		public void stopDownload() {
			// In-flight requests are not aborted; downloadFile and the download callbacks check
			// this flag and drop their results.
			_stopped = true;
		}
		
		private void downloadFile(String downloadUrl) {
			if (_stopped) return;

			// The returned path is joined to the SSL domain with exactly one slash: "files/a.pdf"
			// and "/files/a.pdf" both become domain + "/files/a.pdf".
			downloadUrl = downloadUrl.startsWith("/")
					? Network.getInstance().getDomainSSL() + downloadUrl
					: Network.getInstance().getDomainSSL() + "/" + downloadUrl;
			DownloadFile.startDownload(downloadUrl, false, new DownloadFile.IDownloadFileHandler() {

				@Override
				public void downloadFinished(String localPath, String url) {
					if (_stopped) return;

					// Setting the flag on the first result makes any later finish or error
					// callback return early; the next startDownload clears it again.
					_stopped = true;
					
					// A null result from the copy is reported as a failed export on the main
					// thread.
					final File file = ImageUtility.copyFileToNewFile(
							new File(localPath),
							StorageUtils.getCacheDirectory(ChargeFragment.this.getContext()),
							_filename);

					// The outcome is posted through the application's main-thread handler before
					// any dialog or intent is touched.
					BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {

						@Override
						public void run() {
							if (file != null) {
								ExportPdfHelper.this.onExportFinished(file);
							} else {
								ExportPdfHelper.this.onExportFailed();
							}
						}

					});
				}

				@Override
				public void downloadFileError(DownloadFile.DownloadError error) {
					if (_stopped) return;

					_stopped = true;

					BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {

						@Override
						public void run() {
							ExportPdfHelper.this.onExportFailed();
						}

					});
				}

				@Override
				public void downloadFile(long downloadBytes, long totalBytes) {
				}
			});
		}
		
		/**
		 * Shows the alert for a string resource id under the "tag_export_failed" tag.
		 */
		public void showAlert(int errorId) {
			// Show error message
			ZDialogFragment.ZAlertViewFragment mAlertViews = ZDialogFragment.ZAlertViewFragment.newInstance(errorId);
			mAlertViews.show(requireFragmentManager(), "tag_export_failed");
		}
		
		private void onExportFailed() {
			// The progress dialog opened in startDownload is hidden through runOnResume together
			// with the failure alert.
			runOnResume(new BaseFragment.DoItOnResume() {

				@Override
				public void doIt() {
					ZDialogFragment.ZProgressDialogFragment.hideProgress(requireFragmentManager(), TAG_EXPORT_PDF);
					showAlert(R.string.export_failed_tips);
				}
				
			});
		}

		private void onExportFinished(final File file) {
			runOnResume(new BaseFragment.DoItOnResume() {

				@Override
				public void doIt() {
					ZDialogFragment.ZProgressDialogFragment.hideProgress(requireFragmentManager(), TAG_EXPORT_PDF);
					onExportSuccess(file);
				}

			});
		}

		/**
		 * Shares the cached PDF through a chooser, using a Uri produced by
		 * FileProviderUtility.fixUri for this intent and granting read and write access to the
		 * receiver.
		 */
		private void onExportSuccess(File file) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, _filename);
			Uri uri = FileProviderUtility.fixUri(ChargeFragment.this.getContext(), file, intent);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("application/pdf");
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		}

		/**
		 * Turns a file path into a Uri and hands it to MediaStoreUtility to save under the public
		 * Documents directory with the given title.
		 */
		private Uri saveFileToTypeFile(String fileName, String title) {
			String saveDir = Environment.DIRECTORY_DOCUMENTS;
			Uri uri2file = FileProviderUtility.fixUri(BaseApplication.sharedApplication(), new File(fileName), null);
			return MediaStoreUtility.saveMedia2PublicDir(BaseApplication.sharedApplication(), uri2file, title, saveDir);
		}
	}
}
