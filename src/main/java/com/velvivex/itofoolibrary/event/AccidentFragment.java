/*
 * Edits or displays a text event for a baby (accident, new finding, remark or individual
 * development) with a date, free text, an optional subtype link and media attachments.
 * onViewCreated puts a UIAggregate in mCurrentData and, for those four event types, attaches or
 * reuses a child MultiFileSelector. It then loads the selector from the event JSON's remote URLs
 * and from local paths in _attachments. UIAggregate reads the stored event once in parse, binds
 * views in initWidget, and toggles editability in updateRelationShip. writeTo rebuilds the event
 * JSON from the widgets and the selector's media state, and resetUI syncs the selector's
 * editability.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiFileSelector;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccidentFragment extends EventModelTemplate {

	/**
	 * Holds the form state for this event: a date unit and a text unit, plus the hint, link and
	 * sub-layer views that are driven by event type and subtype.
	 */
	public class UIAggregate extends UIData {
		public EventModelBaseTemplate.Unit_ChoiceDateView unitChoiceDateView = new EventModelBaseTemplate.Unit_ChoiceDateView() {
			@Override
			public void modifyDateTime(GregorianCalendar calendar) {
				// While the aggregate is resetting, widget callbacks are ignored, so the stored
				// date keeps its value.
				if (UIAggregate.this.mReseting)
					return;
				dateTime = calendar;
			}
		};
		public EventModelBaseTemplate.Unit_EditText unitEditText = new EventModelBaseTemplate.Unit_EditText() {

			@Override
			public void initDataFromInformation(EventInformation eventInfo) {
				// Reads "content" with an empty default; when info or its event is null,
				// textContent keeps its current value.
				if (eventInfo != null && eventInfo._event != null) {
					textContent = Network.parseStringValue(eventInfo._event,
							"content", "");
				}
			}

			@Override
			public void modifyText(String newString) {
				if (UIAggregate.this.mReseting)
					return;
				this.textContent = newString;
				// Each accepted edit reruns updateRelationShip, so the right button follows
				// whether the text is blank.
				UIAggregate.this.updateRelationShip();
			}
		};

		public TextView mDoubleTapTip;
		public LinearLayout mSubLayer;
		public Button mBtnLink;

		private boolean mInitialized = false;

		@Override
		public void parse(EventInformation info) {
			// The flag makes parse run once per aggregate; later calls are ignored even if they
			// pass different info.
			if (mInitialized)
				return;
			mInitialized = true;

			// With no info only the date unit is initialised, and the text unit keeps its default
			// content.
			if (info == null) {
				unitChoiceDateView.initDateFromEventDate();
			} else {
				unitChoiceDateView.initDateFromInformation(info);
				unitEditText.initDataFromInformation(info);
			}

		}

		@Override
		public void initWidget(View parentView) {
			unitChoiceDateView.initWidget(parentView, R.id.choiceDateView);
			unitEditText.initWidget(parentView, R.id.editText);

			EventBaseFragment.applyTextViewInScrollViewStyle(unitEditText.editText);
			// The hint depends on event type; any other type leaves the layout's hint unchanged.
			switch (mEventType) {
			case ACCIDENT:
				unitEditText.editText.setHint(R.string.event_title_accident);
				break;
			case NEWFOUND:
				unitEditText.editText.setHint(R.string.event_title_newfound);
				break;
			case REMARK:
				unitEditText.editText.setHint(R.string.event_title_remark);
				break;
			case INDIVIDUAL_DEVELOPMENT:
				unitEditText.editText
						.setHint(R.string.event_title_development);
				break;
			default:
				break;
			}
			mDoubleTapTip = (TextView) parentView
					.findViewById(R.id.doubleTapTip);
			mSubLayer = (LinearLayout) parentView.findViewById(R.id.subLayer);
			mBtnLink = (Button) parentView.findViewById(R.id.link);
			// The link button is set up only when a baby id is set, the event JSON exists and
			// BabyList finds the baby. Subtypes 1 and 2 relabel it; subtype 0 and other values
			// keep the layout text but still get the click listener.
			if(mBabyId != 0 && mEventInfo != null && mEventInfo._event != null) {
				final BabyInformation info = BabyList.getInstance().getBabyById(
						mBabyId);
				if (info != null) {
					int subType = mEventInfo._event.optInt("subtype");
					switch (subType) {
					case 1:
						mBtnLink.setText(R.string.evolution_title);
						break;
					case 2:
						mBtnLink.setText(R.string.remark_subtype_childinfo_link);
						break;
					case 0:
					default:
						break;
					}
					mBtnLink.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The URL is read at click time from mEventInfo, not captured when the
							// listener is created.
							String url = mEventInfo._event.optString("url");
							TextUtility.openBabyURL(info, mBtnLink
									.getContext(), url);
						}
					});
				}
			}
		}

		@Override
		public void flush() {
			unitChoiceDateView.flush();
			unitEditText.flush();
		}

		@Override
		public void updateRelationShip() {
			// When editable, the right button is enabled only for non-blank trimmed text, so "  "
			// keeps it disabled. When read-only, the date button is hidden and unclickable, the
			// text is locked and the right button is disabled.
			if (mEventEditable) {
				mDoubleTapTip.setVisibility(View.GONE);
				enableRightTextButton(unitEditText.editText.getText().toString()
						.trim().length() > 0);
			} else {
				unitChoiceDateView.choiceDateView.getImageButton()
						.setClickable(false);
				unitChoiceDateView.choiceDateView.getImageButton()
						.setVisibility(View.INVISIBLE);

				EventBaseFragment.applyEditTextReadOnly(unitEditText.editText, mBabyId);

				enableRightTextButton(false);
			}
			// The sub-layer is shown only for subtypes 1 and 2; for example, subtype 3 hides it
			// even though isSubTypeEvent is true.
			boolean showSubLayer = false;
			if (mEventInfo != null && mEventInfo._event != null) {
				int subType = mEventInfo._event.optInt("subtype");
				if (subType == 1 || subType == 2) {
					showSubLayer = true;
				}
			}
			mSubLayer.setVisibility(showSubLayer ? View.VISIBLE : View.GONE);

			// subtype events keep their date read-only
			if (isSubTypeEvent()) {
				// This runs after the editable branch, so an editable event with a positive
				// subtype still gets a locked date.
				unitChoiceDateView.choiceDateView.getImageButton()
				.setClickable(false);
				unitChoiceDateView.choiceDateView.getImageButton()
				.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void writeTo(EventInformation info) {
			// Copies the chosen date into info._time before the event JSON is rebuilt.
			ChoiceDateView.setCalendarWithDate(info._time,
					unitChoiceDateView.dateTime);

			// Event
			JSONObject eventObject = new JSONObject();
			// The event starts from a new object, so any key of the stored event not copied below
			// is dropped on save.
			try {
				eventObject.put("type", mEventType.getEvent());
				eventObject.put("content", unitEditText.textContent);

				if (mEventType == ItofooProtocol.BabyEvent.REMARK) {
					eventObject.put("event_version", 1); //set Remark
				}

				if (mEventInfo != null && mEventInfo._event != null) {
					int subType = mEventInfo._event.optInt("subtype");
					// A non-zero subtype overrides the remark version with the stored one. For
					// example, a remark with subtype 2 and stored version 3 is saved with
					// event_version 3, its subtype and its url.
					if (subType != 0) {
						eventObject.put("event_version", mEventInfo._event.opt("event_version")); //keep the original version
						eventObject.put("subtype", subType);
						eventObject.put("url",
								mEventInfo._event.optString("url"));
					}
				}

				// media attachment. clear all attachments.
				eventObject.remove("duration");
				eventObject.remove("video");
				eventObject.remove("photo");
				eventObject.remove("file");
				eventObject.remove("filename");
				// Media keys are written according to the selector's current status; with no
				// selector, the event carries no media.
				if (mMultiFileSelector != null) {
					switch (mMultiFileSelector.getMediaStatus()) {
					case VIDEO: {
						// remote address
						String videoUrl = mMultiFileSelector.getVideoUrl();
						String thumbUrl = mMultiFileSelector
								.getVideoThumbnailUrl();
						// local path
						String videoPath = mMultiFileSelector.getVideoLocal();
						String thumbPath = mMultiFileSelector
								.getVideoThumbnailLocal();
						// duration
						int duration = mMultiFileSelector.getVideoDuration();

						// Remote URLs take precedence and are stored as one-element arrays with
						// the duration. If only local paths exist they go to info._attachments,
						// while the duration stays in the event. If neither pair is complete, no
						// video keys are written.
						if (!TextUtils.isEmpty(videoUrl)
								&& !TextUtils.isEmpty(thumbUrl)) {
							// update remote.
							JSONArray videoArray = new JSONArray();
							videoArray.put(videoUrl);
							eventObject.put("video", videoArray);

							JSONArray thumbArray = new JSONArray();
							thumbArray.put(thumbUrl);
							eventObject.put("photo", thumbArray);

							eventObject.put("duration", duration);
						} else if (!TextUtils.isEmpty(videoPath)
								&& !TextUtils.isEmpty(thumbPath)) {
							// keep the local paths as attachments.
							JSONObject atJson = new JSONObject();
							atJson.put("photo", thumbPath);
							atJson.put("video", videoPath);
							eventObject.put("duration", duration);
							info._attachments = atJson;
						}
					}
						break;
					case PHOTO: {
						// remote address
						ArrayList<String> photoUrl = mMultiFileSelector
								.getImageUrls();
						// local address
						ArrayList<String> photoPath = mMultiFileSelector
								.getImageLocalPaths();

						// Remote URLs and local paths are handled independently, so an event can
						// carry both a photo array and local attachments.
						if (photoUrl != null && !photoUrl.isEmpty()) {
							JSONArray photoArray = new JSONArray(photoUrl);
							eventObject.put("photo", photoArray);
						}
						if (photoPath != null && !photoPath.isEmpty()) {
							info.setAttachments(photoPath);
						}
					}
						break;
					case FILE: {
						// remote address
						String fileUrl = mMultiFileSelector.getFileUrl();
						String filePath = mMultiFileSelector.getFileLocal();
						String fileName = mMultiFileSelector.getFileName();

						// A remote file needs both URL and name. Otherwise a local path with a
						// name writes the name into the event and the path and name into the
						// attachments.
						if (!TextUtils.isEmpty(fileUrl)
								&& !TextUtils.isEmpty(fileName)) {
							// update remote url.
							JSONArray array = new JSONArray();
							array.put(fileUrl);
							eventObject.put("file", array);
							array = new JSONArray();
							array.put(fileName);
							eventObject.put("filename", array);
						} else if (!TextUtils.isEmpty(filePath)
								&& !TextUtils.isEmpty(fileName)) {
							// keep the local path.
							JSONArray array = new JSONArray();
							array.put(fileName);
							eventObject.put("filename", array);							
							JSONObject atJson = new JSONObject();
							atJson.put("file", filePath);
							atJson.put("filename", fileName);
							info._attachments = atJson;
						}
					}
						break;
					}
				}
			} catch (JSONException e) {
				// On a JSON error the stack trace is printed and the event is still assigned with
				// whatever keys were put before the failure.
				e.printStackTrace();
			}
			// Replaces the info's event JSON with the rebuilt object.
			info._event = eventObject;
		}

		@Override
		public void unInitWidget() {
			unitEditText.unInitWidget();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent, so the layout's root parameters are not resolved
		// against a container.
		return inflater.inflate(R.layout.event_accident, null);
	}

	/**
	 * Created only for the four event types in onViewCreated; otherwise it stays null, and writeTo
	 * and resetUI skip it.
	 */
	MultiFileSelector mMultiFileSelector;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCurrentData = new UIAggregate();

		if (mEventType == ItofooProtocol.BabyEvent.ACCIDENT
				|| mEventType == ItofooProtocol.BabyEvent.NEWFOUND 
				|| mEventType == ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT
				|| mEventType == ItofooProtocol.BabyEvent.REMARK) {
			
			FragmentManager fm = this.getChildFragmentManager();
			// The selector is found by tag first, so a recreated view reuses the existing child
			// instead of adding a second one.
			mMultiFileSelector = (MultiFileSelector)getChildFragmentManager().findFragmentByTag("MultiFileSelector");
			if(mMultiFileSelector == null){
				mMultiFileSelector = MultiFileSelector.newInstance();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.multi_image_selector, mMultiFileSelector, "MultiFileSelector");
				ft.commit();
				// Runs the add immediately so the selector is attached before the setters below
				// are called.
				fm.executePendingTransactions();
			}

			// init and show widget.
			mMultiFileSelector.setMaxNumberOfImage(3);
			if (mEventType == ItofooProtocol.BabyEvent.REMARK)
				mMultiFileSelector.setInitMediaStatus(MultiFileSelector.Status.FILE);
			else
				mMultiFileSelector.setInitMediaStatus(MultiFileSelector.Status.PHOTO_VIDEO);

			if (mEventInfo != null && mEventInfo._event != null) {
				// Photos
				JSONArray photos = Network.parseJSONArrayValue(mEventInfo._event, "photo");
				// Videos
				JSONArray videos = Network.parseJSONArrayValue(mEventInfo._event, "video");
				// Video duration
				int duration = Network.parseIntValue(mEventInfo._event, "duration", 0);
				
				JSONArray files = Network.parseJSONArrayValue(mEventInfo._event, "file");
				JSONArray filename = Network.parseJSONArrayValue(mEventInfo._event, "filename");


				// A video needs non-empty photo and video arrays of equal length, and only the
				// first pair is used. For example, one video with one photo loads as video, while
				// three photos with one video fall through to the image list.
				if (videos != null && videos.length() > 0 && photos != null
						&& photos.length() > 0 && videos.length() == photos.length()) {
					mMultiFileSelector.setVideoUrls(
							videos.optString(0),
							photos.optString(0),
							duration);
				} else if (photos != null && photos.length() > 0) {
					ArrayList<String> datas = new ArrayList<String>();
					for (int i = 0; i < photos.length(); ++i) {
						datas.add(photos.optString(i));
					}
					mMultiFileSelector.setImageUrls(datas);
				} else if (files != null && files.length() > 0) {
					// Only the first file URL and its matching name are loaded.
					mMultiFileSelector.setFileUrls(files.optString(0),filename.optString(0));
				}

				if (mEventInfo._attachments != null) {
					// Local video needs both photo and video keys; any other non-empty attachment
					// object without a file key is read as image paths.
					if (mEventInfo._attachments.has("photo")
							&& mEventInfo._attachments.has("video")) {
						// update Video local file.
						String photo = mEventInfo._attachments.optString("photo");
						String video = mEventInfo._attachments.optString("video");
						mMultiFileSelector.setVideoLocalPath(video, photo, duration);
					} else if (mEventInfo._attachments.length() > 0
							&& !mEventInfo._attachments.has("file")) {
						// update image local files.
						ArrayList<String> paths = mEventInfo.getAttachments();
						// An empty path list leaves the selector's local images unchanged.
						if(paths != null && !paths.isEmpty()){
							mMultiFileSelector.setImageLocalPaths(paths);
						}
						
					}else if(mEventInfo._attachments.has("file")){
						// Only the file path is passed here; the stored filename attachment is not
						// read in this branch.
						String filePath = mEventInfo._attachments.optString("file");
						mMultiFileSelector.setFileLocalPath(filePath);
					}
				}
			}
		}
	}

	/**
	 * True only when the event JSON exists and its subtype is positive; a missing subtype reads as
	 * 0.
	 */
	protected boolean isSubTypeEvent() {
		return mEventInfo != null && mEventInfo._event != null
				&& mEventInfo._event.optInt("subtype") > 0; 
	}

	@Override
	protected void resetUI() {
		// After the base reset, the selector follows mEventEditable, but a positive-subtype event
		// is always forced read-only.
		super.resetUI();
		if (mMultiFileSelector != null) {
			mMultiFileSelector.setEditable(mEventEditable);
			if (isSubTypeEvent()) {
				mMultiFileSelector.setEditable(false);
			}
		}
	}
}
