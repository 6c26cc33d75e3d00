/*
 * Text helpers for TextViews, EditTexts and a RichEditor: a forbidden-character input filter, a
 * double-tap and long-press handler, link routing into in-app web apps, text comparison and
 * clipboard helpers, a stored text size mode, a password visibility toggle and a double-click
 * listener. Link taps from CustomLinkMovementMethod or richClickWebAppURL pass Network's domain
 * and path checks, then go to openBabyURL. openBabyURL picks a web app by URL path and starts it
 * through openBabyWebApp and WebAppUtility. The static canClickLink flag is shared: a long press
 * clears it and the next ACTION_DOWN sets it again, so a gesture that opened the copy menu cannot
 * also fire a link.
 */
package com.velvivex.itofoolibrary.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.FullScreenActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Applications;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Permission;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class TextUtility {

	private static final String LOG_TAG = "TextUtility";
	/**
	 * Current size mode, 0 by default; loadTextSizeMode or setTextSizeMode must run before
	 * applyTextSizeSetting reads it, otherwise sizes stay unchanged.
	 */
	public static int textSizeSettingMode = 0;
	/**
	 * Shared by the long-press handler and CustomLinkMovementMethod; false means the rest of the
	 * current touch gesture is swallowed instead of activating a link.
	 */
	private static boolean canClickLink = true;

	/**
	 * Rejects a whole inserted chunk when it contains any listed character: returning "" drops the
	 * input, returning null keeps it as typed. Parentheses inside the brackets are literal, so '('
	 * and ')' are rejected too, as are the full-width colon, question mark and bracket forms.
	 * Pasting "a:b" inserts nothing.
	 */
	public static final InputFilter sFilterForbiddenCharacters = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			// The pattern is compiled again on every filter call.
			Pattern p = Pattern
					.compile("[(\\*)(\\[)(\\【)(\\])(\\】)(\\|)(\\\\)(\\:)(\\：)(\\/)(\\?)(\\？)(\\)]");
			Matcher m = p.matcher(source.toString());
			if (m.find()) {
				return "";
			}
			return null;
		}
	};

	/**
	 * Makes the view non-editable, then routes every touch through a GestureDetector. A double tap
	 * opens the large-font screen for non-empty text, and a long press offers a one-item copy
	 * menu. The system long-click is turned off so only the detector's long press reacts.
	 */
	public static void textDoubleTapShowLargeFont(final TextView textView, final int babyid) {
		textView.setFocusable(false);
		textView.setKeyListener(null);
		//手勢
		final GestureDetector gestureDetector = new GestureDetector(textView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Log.e(LOG_TAG, "onDoubleTap");
				CharSequence text = textView.getText();
				if (text.length() > 0) {
					showLargeFont(textView.getContext(), text.toString(), babyid);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
				// Stops any link under the finger from firing when this gesture ends;
				// CustomLinkMovementMethod sets the flag again on the next ACTION_DOWN.
				canClickLink = false;
				ZDialogFragment.MenuDialogFragment menuMenuDialogFragment = ZDialogFragment.MenuDialogFragment.newInstance(0, new int[]{R.string.copy}, new ZDialogFragment.OnMenuClickListener() {
					@Override
					public void onClickItem(DialogInterface dialogInterface, int position) {
						copyToClipboard(textView.getContext(), textView.getText().toString());
					}
				});
				// The menu is shown only from an ActionBarBaseActivity whose top ZFragment is
				// resumed; otherwise the long press just disables links for this gesture.
				if (textView.getContext() instanceof ActionBarBaseActivity) {
					ActionBarBaseActivity activity = (ActionBarBaseActivity) textView.getContext();
					ZFragment zFragment = activity.findTopStackZFragment();
					if (zFragment != null && zFragment.isResumed()) {
						menuMenuDialogFragment.show(activity.getSupportFragmentManager(), "LongClickCopyDialog");
					}
				}
			}
		});
		textView.setLongClickable(false);
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result consumes only the events it handles.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	public static void showLargeFont(Context context, String textToShow, int babyid) {
		Intent intent = FullScreenActivity.getShowLargeFontIntent(context, textToShow, babyid);
		context.startActivity(intent);
	}

	/**
	 * Hooks RichEditor link clicks. A URL whose domain passes verifyUrlDomain is first rewritten
	 * by fixDeprecatedUri when its host is a deprecated CN host. If getVerifyUrlPath then returns
	 * non-null, the URL goes to openBabyURL; anything else returns false.
	 */
	public static void richClickWebAppURL(final BabyInformation babyInfo, final RichEditor richeditor) {
		richeditor.setOnClickLinkListener(new RichEditor.OnClickLinkListener() {
			public boolean OnClickLink(String url) {
				boolean tryToOpen = false;
				if (Network.getInstance().verifyUrlDomain(url)) {
					String verifyUrlPath = null;
					Uri uri = Uri.parse(url);
					if (Network.isHostDeprecatedUrlCN(uri.getHost())) {
						url = Network.fixDeprecatedUri(uri);
					}
					verifyUrlPath = Network.getInstance().getVerifyUrlPath(url);

					if (verifyUrlPath != null) {
						tryToOpen = true;
					}
				}
				if (tryToOpen) {
					return openBabyURL(babyInfo, richeditor.getContext(), url);
				}
				return false;
			}
		});
	}

	/**
	 * dataObject is cast to BabyInformation, so a movement method created without a data object
	 * passes null and openBabyURL returns false.
	 */
	private static boolean openWebAppURL(Object dataObject, TextView textView, String url) {
		return openBabyURL((BabyInformation) dataObject, textView.getContext(), url);
	}

	final static String WEB_URL_Evolution = "/app/evolution/web/inspection";
	final static String WEB_URL_Childreninfo = "/childreninfo/";
	final static String WEB_URL_Document = "dldocument/document";
	final static String WEB_URL_Photo = "dldocument/photo";

	/**
	 * Tries each web app route in a fixed order: evolution, child info, document, photo. If a
	 * matching app is refused by its permission check, the later routes are still tried. Returns
	 * false for a null babyInfo or when no route launches. Example: a path holding
	 * "dldocument/photo" fails the first three checks and opens "webappphoto".
	 */
	public static boolean openBabyURL(BabyInformation babyInfo, Context context, String url) {
		Uri uri = Uri.parse(url);
		if (uri == null) {
			return false;
		}

		String path = uri.getPath();
		if (babyInfo == null) {
			return false;
		}
		// WEB_URL_Path_Evolution
		if (path.contains(WEB_URL_Evolution)) {
			if (openBabyWebApp(context, babyInfo, "webappevolution", url)) {
				return true;
			}
		}

		if (path.contains(WEB_URL_Childreninfo)) {
			if (openBabyWebApp(context, babyInfo, "webappchildreninfo", url)) {
				return true;
			}
		}

		// The share-type test looks at the whole URL string, so a query such as "?sharetype=file"
		// matches even when the path does not.
		if ((path.contains(WEB_URL_Document) || url.contains("sharetype=file"))) {
			if (openBabyWebApp(context, babyInfo, "webappdocument", url)) {
				return true;
			}
		}

		if ((path.contains(WEB_URL_Photo) || url.contains("sharetype=photo"))) {
			if (openBabyWebApp(context, babyInfo, "webappphoto", url)) {
				return true;
			}
		}
		//TODO Other App
		return false;
	}

	/**
	 * Chooses the app list and permission check by application mode, builds the external data for
	 * the hybrid app and starts it. Returns true once the launch is requested, and false only when
	 * the permission check refuses.
	 */
	private static boolean openBabyWebApp(Context context, BabyInformation babyInfo, final String appname, final String url) {
		boolean isSingleCC = BaseApplication.sharedApplication().isApplicationGuardianCare();
		if (isSingleCC) {
			if (Permission.canWebAppEvolution(babyInfo)) {
				JSONObject appData = Applications.getAppJSONObject(babyInfo._applications, appname);
				JSONObject externalData = new JSONObject();
				try {
					externalData.put("babyid", babyInfo._babyid);
					// A zero community id is sent as an empty string rather than "0".
					externalData.put("communityid", babyInfo._communityId != 0 ? String.valueOf(babyInfo._communityId) : "");
					externalData.put("evolutionurl", url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				WebAppUtility.startHybridAppByAppJSON(context, appData, externalData);
				return true;
			}
		} else {
			// In the other mode the valid application list from BabyList is used, and department
			// id and community country are added to the external data.
			if (Permission.canValidWebAppEvolution()) {
				JSONObject appData = Applications.getAppJSONObject(BabyList.getInstance().getValidApplications(), appname);
				JSONObject externalData = new JSONObject();
				try {
					externalData.put("babyid", babyInfo._babyid);
					externalData.put("communityid", babyInfo._communityId != 0 ? String.valueOf(babyInfo._communityId) : "");
					externalData.put("departmentid", babyInfo._departmentId != 0 ? String.valueOf(babyInfo._departmentId) : "");
					externalData.put("country", BabyList.getInstance().getCommunityCountry());
					externalData.put("evolutionurl", url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				WebAppUtility.startHybridAppByAppJSON(context, appData, externalData);
				return true;
			}
		}
		return false;
	}

	/**
	 * LinkMovementMethod variant that opens verified links in web apps, fires other links only on
	 * a quick tap, and swallows gestures after a long press. The no-argument getInstance returns
	 * one shared instance with no data object. The other overload creates a new instance bound to
	 * the given object.
	 */
	public static class CustomLinkMovementMethod extends LinkMovementMethod {
		private static LinkMovementMethod sInstance;
		private Object mDataObject;
		/**
		 * Time of the ACTION_DOWN on a link, used on ACTION_UP to tell a tap from a long press.
		 */
		private long downtime;

		public static MovementMethod getInstance() {
			if (sInstance == null) {
				sInstance = new CustomLinkMovementMethod();
			}
			return sInstance;
		}

		public static MovementMethod getInstance(Object dataObject) {
			CustomLinkMovementMethod movementMethod = new CustomLinkMovementMethod();
			movementMethod.mDataObject = dataObject;
			return movementMethod;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Each new gesture starts with links enabled again.
				canClickLink = true;
			}
			if (!canClickLink) {
				//如果已经显示了菜单 就消费掉事件
				return true;
			}
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN) {
				int selectionStart = widget.getSelectionStart();
				int selectionEnd = widget.getSelectionEnd();
				// With no selection at all, the caret is placed at offset 0 before hit-testing.
				if (selectionStart < 0 || selectionEnd < 0) {
					Selection.setSelection(((Spannable) widget.getText()), 0);
				} else {
					if (selectionStart != selectionEnd) {
						// fix bug: 选中文字的背景色一闪而过
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							CharSequence text = widget.getText();
							widget.setText(null);
							widget.setText(text);
						}
					}
				}
				// Converts the touch point to layout coordinates by subtracting padding and adding
				// scroll. Example: a touch at x=50 with left padding 10 and no horizontal scroll
				// maps to layout x=40.
				int x = (int) event.getX();
				int y = (int) event.getY();

				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int offset = layout.getOffsetForHorizontal(line, x);

				// A point beside a short line, or outside the line's vertical span, gets offset
				// -1, so blank space near a link does not hit it at the nearest character.
				if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
					offset = -1;
				}

				if (y < layout.getLineTop(line) || y > layout.getLineBottom(line)) {
					offset = -1;
				}

				ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);

				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						ClickableSpan clickableSpan = link[0];
						// tryToOpen becomes true only when a logged-in user taps a URLSpan whose
						// domain and path verify and openBabyURL launches an app.
						boolean tryToOpen = false;
						if (clickableSpan instanceof URLSpan) {
							URLSpan urlSpan = (URLSpan) clickableSpan;
							if (Network.getInstance().isLoginOK()) {
								String url = urlSpan.getURL();
								String verifyUrlPath = null;

								if (Network.getInstance().verifyUrlDomain(url)) {
									Uri uri = Uri.parse(url);
									if (Network.isHostDeprecatedUrlCN(uri.getHost())) {
										url = Network.fixDeprecatedUri(uri);
									}
									verifyUrlPath = Network.getInstance().getVerifyUrlPath(url);
								}
								if (verifyUrlPath != null) {
									tryToOpen = openWebAppURL(mDataObject, widget, url);
								}
							}
						}
						// Falls back to the span's own onClick only when no web app opened and the
						// finger was down for less than the long-press timeout; a slower press
						// fires nothing.
						if (!tryToOpen && System.currentTimeMillis() - downtime < ViewConfiguration.getLongPressTimeout()) {
							clickableSpan.onClick(widget);
						}
					} else if (action == MotionEvent.ACTION_DOWN) {
						downtime = System.currentTimeMillis();
						// Selecting the link's range on ACTION_DOWN highlights it while pressed.
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}
					return true;
				}
			}
			// Touches off any link, and actions other than UP and DOWN while links are enabled, go
			// to Touch for scrolling.
			return Touch.onTouchEvent(widget, buffer, event);
		}

	}

	/**
	 * Treats null and empty as equal, so ("", null) gives true and (null, "a") gives false;
	 * otherwise an exact equals.
	 */
	public static boolean isTextTheSame(String textA, String textB) {
		boolean textAEmpty = TextUtils.isEmpty(textA);
		boolean textBEmpty = TextUtils.isEmpty(textB);
		if (textAEmpty && textBEmpty) {
			return true;
		} else if (textAEmpty || textBEmpty) {
			return false;
		}
		return textA.equals(textB);
	}

	/**
	 * Null maps to null; any other value yields a string equal to text.
	 */
	public static String textCopy(String text) {
		if (text == null) {
			return null;
		}
		return text + "";
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Plain-text clip with no label.
		ClipData clip = ClipData.newPlainText(null, text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Reads the stored mode (default 0) into the static field and returns it.
	 */
	public static int loadTextSizeMode() {
		textSizeSettingMode = SPUtility.getInt("sp_name_grantauth", "KEY_DISPLAY_EDITTEXT_SIZE", 0);
		return textSizeSettingMode;
	}


	/**
	 * Updates the field and persists it under the same preference file and key that
	 * loadTextSizeMode reads.
	 */
	public static void setTextSizeMode(int mode) {
		textSizeSettingMode = mode;
		SPUtility.putInt("sp_name_grantauth", "KEY_DISPLAY_EDITTEXT_SIZE", mode);
	}

	public static void applyTextSizeSetting(TextView textView) {
		// Modes 1, 2 and 3 set 14, 18 and 22 dip; mode 0 or any other value leaves the view's
		// current size.
		switch (textSizeSettingMode) {
			case 1:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				break;
			case 2:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				break;
			case 3:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				break;
		}
	}

	/**
	 * Adds a show/hide icon as the right compound drawable, starting with the text masked. If a
	 * right drawable already exists it returns without change, so a second call adds no second
	 * listener. The touch listener replaces any listener already set on the EditText.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static void applyPasswordShown(final EditText editText) {
		Drawable[] drawables = editText.getCompoundDrawables();
		if (drawables != null && drawables[2] != null) {
			return;
		}
		final Drawable hideDrawable = editText.getResources().getDrawable(R.drawable.hidepassword);
		final Drawable showDrawable = editText.getResources().getDrawable(R.drawable.showpassword);

		// must call if we want to use Drawable
		hideDrawable.setBounds(0, 0, hideDrawable.getMinimumWidth(), hideDrawable.getMinimumHeight());
		showDrawable.setBounds(0, 0, showDrawable.getMinimumWidth(), showDrawable.getMinimumHeight());
		editText.setCompoundDrawables(null, null, hideDrawable, null);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

		//Set hide/show password icon pressed listener.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only an ACTION_DOWN inside the right padding area, where the icon sits, toggles
				// the state; other touches return false and reach the EditText normally.
				if (event.getX() >= (editText.getWidth() - editText.getTotalPaddingRight()) && event.getAction() == MotionEvent.ACTION_DOWN) {
					int startSelection = editText.getSelectionStart();
					int endSelection = editText.getSelectionEnd();
					Drawable[] drawables = editText.getCompoundDrawables();
					// The current icon stands for the state: the hide icon means the text is
					// masked, so it switches to plain text and the show icon, and the other way
					// round.
					if (drawables != null && drawables[2] == hideDrawable) {
						editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						editText.setCompoundDrawables(null, null, showDrawable, null);
					} else {
						editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						editText.setCompoundDrawables(null, null, hideDrawable, null);
					}
					// Reapplies the selection captured before the transformation method was
					// swapped, keeping the caret where the user left it.
					editText.setSelection(startSelection, endSelection);
					return true;
				}
				return false;
			}
		});
	}

	// Support double click
	// ignore single click
	public static class DoubleClickListener implements View.OnClickListener {
		/**
		 * View whose text a double click shows; babyid is passed through to the large-font screen.
		 */
		TextView textView;
		int babyid;

		public DoubleClickListener(TextView textView, int babyid) {
			this.textView = textView;
			this.babyid = babyid;
		}

		/**
		 * A second click must come within this many milliseconds of the previous one to count as a
		 * double click.
		 */
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

		private void onSingleClickItem(View view) {
		}

		private void onDoubleClickItem(View view) {
			if (textView != null) {
				CharSequence text = textView.getText();
				if (text.length() > 0) {
					showLargeFont(view.getContext(), text.toString(), babyid);
				}
			}
		}

		/**
		 * Pending timer for the delayed single click; a double click cancels it.
		 */
		private Timer timer = null;
		long lastClickTime = 0;

		/**
		 * The first click schedules the single-click action, which does nothing, 300 ms later. A
		 * second click within 300 ms cancels that timer and opens the large-font screen.
		 * lastClickTime is updated on every click, so clicks at 0, 200 and 400 ms give two double
		 * clicks.
		 */
		@Override
		public void onClick(final View view) {
			long clickTime = System.currentTimeMillis();
			if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				onDoubleClickItem(view);
			} else {
				// Created on the clicking thread so the single-click runnable runs there, not on
				// the Timer's thread.
				final Handler handler = new Handler();
				final Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						onSingleClickItem(view);
					}
				};
				TimerTask mPendingTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(mRunnable);
					}
				};
				timer = new Timer();
				timer.schedule(mPendingTask, DOUBLE_CLICK_TIME_DELTA);
			}
			lastClickTime = clickTime;
		}

	}


}
