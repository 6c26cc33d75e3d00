/*
 * Builds the app's reusable dialogs as DialogFragment subclasses: a date picker, a progress panel
 * that can appear after a delay, two text-entry prompts, OK/Cancel confirmations, plain alerts and
 * a list menu. Each fragment is made through a static newInstance that packs its display settings
 * into the arguments Bundle and keeps its callback listener in a field. Later, onCreateDialog or
 * onCreateView reads the Bundle back and wires the button clicks to that listener. Only the
 * progress fragment keeps static shared state: a list of pending delayed shows and one Timer.
 * showProgressDelay fills that list and hideProgress drains it, so a show and its hide must use
 * the same tag.
 */
package com.velvivex.guardiancare.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.guardiancare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ZDialogFragment {

	// if you want to add time, modify this interface and rename it
	public interface OnDatePickerFinishListener {
		/**
		 * monthOfYear is zero-based, as Calendar.MONTH and DatePicker report it, so March arrives
		 * as 2.
		 */
		public void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}

	public static class ZDatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * Argument keys for the initial date and the optional lower and upper bounds; newInstance
		 * writes them and onCreateDialog reads them back as Serializable Calendars.
		 */
		public final static String DATEPICKERFRAGMENT_CALENDAR_KEY = "DATEPICKERFRAGMENT_CALENDAR_KEY";
		public final static String DATEPICKERFRAGMENT_CALENDAR_KEY_MIN = "DATEPICKERFRAGMENT_CALENDAR_KEY_MIN";
		public final static String DATEPICKERFRAGMENT_CALENDAR_KEY_MAX = "DATEPICKERFRAGMENT_CALENDAR_KEY_MAX";

		/**
		 * Held only in this field, not in the arguments, so it exists only when the fragment came
		 * from newInstance; every callback site checks it for null first.
		 */
		private OnDatePickerFinishListener mListener;

		public ZDatePickerFragment() {
		}

		public static ZDatePickerFragment newInstance(Calendar c,
				Calendar minDate, Calendar maxDate,
				OnDatePickerFinishListener listener) {
			Bundle args = new Bundle();
			// Any of the three Calendars may be null: a null start date falls back to the current
			// date, and a null bound leaves that side of the picker open.
			args.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, c);
			args.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MIN, minDate);
			args.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MAX, maxDate);
			ZDatePickerFragment fragment = new ZDatePickerFragment();
			fragment.setListener(listener);
			fragment.setArguments(args);

			return fragment;
		}

		private void setListener(OnDatePickerFinishListener listener) {
			mListener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the current date as the default date in the picker
			Calendar c = null;
			Calendar minDate = null;
			Calendar maxDate = null;
			Bundle args = getArguments();

			if (args != null) {
				c = (Calendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY);
				minDate = (Calendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MIN);
				maxDate = (Calendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MAX);
			}
			// No arguments or no start date both reach here, so the picker opens on the current
			// date.
			if (c == null) {
				c = new GregorianCalendar();
			}

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			AlertDialog dialog;
			// On API 21 and up, the platform DatePickerDialog is used with this fragment as its
			// OnDateSetListener, so a confirmed date comes back through onDateSet(DatePicker, ...)
			// below. Older versions build their own AlertDialog around an inflated DatePicker.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				dialog = new DatePickerDialog(getActivity(),
						android.R.style.Theme_Material_Light_Dialog, this,
						year, month, day);
				DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();

				// Set date limitations
				if (minDate != null) {
					// Bounds are passed as epoch milliseconds from each Calendar, so the
					// time-of-day part of minDate and maxDate is carried along with the date.
					dp.setMinDate(minDate.getTimeInMillis());
				}

				if (maxDate != null) {
					dp.setMaxDate(maxDate.getTimeInMillis());
				}

			} else {
				final View calendarView = LayoutInflater.from(getActivity())
						.inflate(R.layout.datepicker_calendar, null);

				DatePicker dp = (DatePicker) calendarView
						.findViewById(R.id.datePicker);

				// A null change listener is passed because the date is read only when OK is
				// pressed, not on every scroll.
				dp.init(year, month, day, null);

				// Set date limitations
				if (minDate != null) {
					dp.setMinDate(minDate.getTimeInMillis());
				}

				if (maxDate != null) {
					dp.setMaxDate(maxDate.getTimeInMillis());
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.datetime_picker_title_date)
						.setView(calendarView)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The picker is fetched again from the shown dialog rather
										// than captured from the outer scope, and its year, month
										// and day at the moment of the click are what the listener
										// receives.
										DatePicker dp = (DatePicker) getDialog()
												.findViewById(R.id.datePicker);

										if (mListener != null) {
											mListener.onDateSet(dp.getYear(),
													dp.getMonth(),
													dp.getDayOfMonth());
										}

										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// cancel rather than dismiss, so the dialog's cancel path
										// runs and the listener is not called.
										dialog.cancel();
									}
								});

				dialog = builder.create();

			}

			return dialog;
		}

		/**
		 * Reached only from the API 21+ DatePickerDialog branch; the older branch calls mListener
		 * directly from its OK button.
		 */
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (mListener != null) {
				mListener.onDateSet(year, monthOfYear, dayOfMonth);
			}
		}

	}

	// usage: show and hide imply the same tag
	public static class ZProgressDialogFragment extends DialogFragment {

		// create a inner class, implicitly include an outer reference
		// to create a non-inner class, use static imply outer reference required
		// in this way, we can avoid memory leak
		private static class DelayedFragment {
			/**
			 * The fragment that asked for the delayed show; its FragmentManager hosts the progress
			 * dialog once the delay ends.
			 */
			public Fragment fragment;
			public long miliDelay = 1000;
			public String tag = "";
			public boolean cancelAble = false;
			public TimerTask timerTask = null;
			/**
			 * A Handler built without a Looper binds to the thread that creates this object, so
			 * showProgressDelay must run on a thread with a Looper, normally the main thread. The
			 * Timer thread only sends a message here, and the dialog is then shown on that thread.
			 */
			public Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					// Removing this entry from the shared list doubles as the guard against a hide
					// that came first. If hideProgress already removed it, remove returns false
					// and nothing is shown, even when the TimerTask fired before its cancel took
					// effect.
					if (!delayedFragmentArrayList.remove(DelayedFragment.this)) {
						return;
					}

					// ------ Do not forget to check fragment is still active!
					if (fragment.isResumed()) {
						
						// Skipped when the requesting fragment is no longer resumed, for example
						// after it was paused or destroyed during the delay, so no dialog is shown
						// on a fragment that has gone.
						showProgress(fragment.getFragmentManager(),
								tag, cancelAble);
						
					}
				}
			};
		}

		/**
		 * Shared by every delayed request in the process; each entry stays until its show runs or
		 * a hideProgress with a matching tag drops it.
		 */
		private static ArrayList<DelayedFragment> delayedFragmentArrayList = new ArrayList<DelayedFragment>();
		/**
		 * Created lazily on the first delayed request and then reused, so every delayed show runs
		 * on one Timer background thread.
		 */
		private static Timer timer = null;

		/**
		 * A layout of 0 or below selects the default progress layout in onCreateView; both
		 * showProgress overloads pass 0.
		 */
		public static ZProgressDialogFragment newInstance(int layout) {
			ZProgressDialogFragment dlg = new ZProgressDialogFragment();
			// STYLE_NO_FRAME removes the dialog frame, so only the inflated layout is visible.
			dlg.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);

			Bundle args = new Bundle();
			args.putInt("layout", layout);
			dlg.setArguments(args);

			return dlg;
		}

		/**
		 * The tag given here is what hideProgress later looks up to dismiss this dialog.
		 */
		public static void showProgress(FragmentManager fm, String tag,
				boolean cancelAble) {
			ZProgressDialogFragment dlg = newInstance(0);
			dlg.setCancelable(cancelAble);
			dlg.show(fm, tag);
		}

		/**
		 * This overload does not call setCancelable, so the DialogFragment default applies and a
		 * back press reaches onCancel and then the listener.
		 */
		public static void showProgress(FragmentManager fm, String tag,
				OnProgressCancelListener listener) {
			ZProgressDialogFragment dlg = newInstance(0);
			dlg.setOnProgressCancelListener(listener);
			dlg.show(fm, tag);
		}

		private OnProgressCancelListener mListener;

		private void setOnProgressCancelListener(OnProgressCancelListener listener) {
			mListener = listener;
		}

		/**
		 * Queues a show of the progress dialog after miliDelay milliseconds. For example, a call
		 * with 500 followed by hideProgress with the same tag 200 ms later cancels the task and
		 * removes the entry, so a short operation never flashes a dialog.
		 */
		public static void showProgressDelay(final Fragment fragment,
				final String tag, final boolean cancelAble, long miliDelay) {
			final DelayedFragment delayedFragment = new DelayedFragment();
			delayedFragment.fragment = fragment;
			delayedFragment.miliDelay = miliDelay;
			delayedFragment.tag = tag;
			delayedFragment.cancelAble = cancelAble;
			delayedFragment.timerTask = new TimerTask() {

				@Override
				public void run() {
					String str = ("Show dealayed dialog with tag " + delayedFragment.tag);
					Log.d("DialogFragment", str);
					// Runs on the Timer thread, so it only posts to the Handler and leaves all
					// fragment work to the Handler's thread.
					delayedFragment.handler.obtainMessage().sendToTarget();
				}
			};

			// Added to the list before scheduling, so the entry is in place by the time the
			// handler tries to remove it, even for a zero delay.
			delayedFragmentArrayList.add(delayedFragment);

			if (timer == null) {
				timer = new Timer();
			}

			timer.schedule(delayedFragment.timerTask, delayedFragment.miliDelay);

			String str = ("Show progress with tag " + tag + " after " + miliDelay);
			Log.d("DialogFragment", str);
		}

		/**
		 * Handles both stages: it dismisses a dialog already shown under this tag and also
		 * withdraws any delayed show still pending with that tag.
		 */
		public static void hideProgress(FragmentManager fm, String tag) {
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment instanceof ZProgressDialogFragment) {
				((ZProgressDialogFragment) fragment)
						.dismissAllowingStateLoss();
			}
			// sometimes the outside code wants to hidden a progress before it
			// is really created, we ignor this
			Collection<DelayedFragment> removedCollection = new ArrayList<DelayedFragment>();
			// Tags match without regard to case, so "Loading" also cancels a pending "loading".
			// Every matching entry is withdrawn, not just the first.
			for (DelayedFragment delayedFragment : delayedFragmentArrayList) {
				if (delayedFragment.tag.compareToIgnoreCase(tag) == 0) {
					delayedFragment.timerTask.cancel();
					removedCollection.add(delayedFragment);

					Log.d("DialogFragment",
							"Hide delayed progress with tag " + tag
									+ " will be executed after "
									+ delayedFragment.miliDelay);
				}
			}
			// Matches are gathered first and removed afterwards, because removing from the list
			// inside the for-each loop would throw ConcurrentModificationException.
			delayedFragmentArrayList.removeAll(removedCollection);
		}

		public ZProgressDialogFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Reads the layout chosen in newInstance, which showProgress always sets to 0, so the
			// default progress layout is used unless newInstance is called directly with a
			// positive id.
			int layout = getArguments().getInt("layout");
			if (layout <= 0) {
				layout = R.layout.progress;
			}

			View contentView = LayoutInflater.from(getActivity()).inflate(
					layout, null);
			return contentView;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Called on a back press or an outside touch only while the dialog is cancelable; the
			// listener is non-null only for the listener overload of showProgress.
			if (mListener != null) {
				mListener.onCancel();
			}
		}
	}

	public interface OnProgressCancelListener {
		public void onCancel();
	}

	public static class ZEditTextDialogFragment extends DialogFragment {

		/**
		 * Unlike the other fragments, this one receives its listener through a public setter after
		 * newInstance, so callers must call setListener before the dialog is used.
		 */
		private OnTextDialogButtonClickListener mListener;

		public static ZEditTextDialogFragment newInstance(int titleId,
				String value) {
			Bundle args = new Bundle();
			args.putInt("titleId", titleId);
			args.putString("value", value);
			ZEditTextDialogFragment fragment = new ZEditTextDialogFragment();
			fragment.setArguments(args);

			return fragment;
		}

		public void setListener(OnTextDialogButtonClickListener listener) {
			mListener = listener;
		}

		public ZEditTextDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Bundle args = getArguments();
			int titleId = args.getInt("titleId");
			String value = args.getString("value");

			// Build view
			final View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_edit_text, null);

			TextView tv = (TextView) view.findViewById(R.id.title);
			final EditText edit = (EditText) view.findViewById(R.id.editText);

			// titleId is passed to setText as a string resource id, so it must name a real string.
			tv.setText(titleId);
			edit.setText(value);
			// Single-line input, so pressing Enter does not insert a newline into the value.
			edit.setSingleLine();
			edit.setMaxLines(1);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setView(view).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mListener != null) {

								// The text is read at click time and passed as typed, with no
								// trimming and no check for empty input.
								String newValue = edit.getText().toString();
								mListener.doPositiveClick(newValue);
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mListener != null) {
								mListener.doNegativeClick();
							}
						}
					});

			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();

			final EditText edit = (EditText) getDialog().findViewById(
					R.id.editText);

			// Put the cursor at the end of the text
			edit.setSelection(edit.getText().length());

			// Automatically set focus to edit view
			if (edit.isFocused() == false) {
				edit.requestFocus();
			}

			// Show input panel
			final InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				// The edit view did show before.
				if (imm.isActive(edit) == true) {
					imm.showSoftInput(edit, 0);
				}
				// This is the first show up.
				else {
					// Use this will show InputMethodPanel nicely. The
					// indicator of edit is visible.
					edit.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(edit, 0);
						}
					});
				}
			}

		}
	}

	public static class ZTextDialogFragment extends DialogFragment {

		private OnTextDialogButtonClickListener mListener;

		/**
		 * Unlike ZEditTextDialogFragment, this prompt also shows a tip line, the platform alert
		 * icon and a title, and it can refuse blank input.
		 */
		public static ZTextDialogFragment newInstance(int titleId, int tipId,
				String value, boolean allowEmpty,
				OnTextDialogButtonClickListener listener) {
			ZTextDialogFragment frag = new ZTextDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putInt("titleId", titleId);
			args.putInt("tipId", tipId);
			args.putString("value", value);
			args.putBoolean("allowEmpty", allowEmpty);
			frag.setArguments(args);

			return frag;
		}

		private void setListener(OnTextDialogButtonClickListener listener) {
			mListener = listener;
		}

		public ZTextDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			int titleId = args.getInt("titleId");
			int tipId = args.getInt("tipId");
			final String value = args.getString("value");
			// allowEmpty decides whether the text watcher below enables OK for whitespace-only
			// text.
			final boolean allowEmpty = args.getBoolean("allowEmpty");

			// Build view
			View textEntryView = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_text_entry, null);
			TextView textTip = (TextView) textEntryView
					.findViewById(R.id.text_tip);

			final EditText edit = (EditText) textEntryView
					.findViewById(R.id.text_edit);
			textTip.setText(tipId);
			edit.setText(value);
			edit.setSingleLine();
			edit.setMaxLines(1);

			// Build dialog
			final AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(titleId)
					.setView(textEntryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mListener != null) {

										// Reaching this point means OK was enabled by the text
										// watcher, so the text has been edited at least once.
										String newValue = edit.getText()
												.toString();
										mListener.doPositiveClick(newValue);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mListener != null) {
										mListener.doNegativeClick();
									}
								}
							}).create();

			// OK disabled by default.
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					// Put the cursor at the end of the text
					edit.setSelection(value.length());

					// Show input panel
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null && imm.isActive(edit))
						imm.showSoftInput(edit, 0);

					// Disable OK by default.
					dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					edit.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// With allowEmpty, any edit enables OK for good. Without it, the
							// trimmed text decides each time: "  " keeps OK disabled while " a"
							// enables it.
							if (allowEmpty) {
								dlg.getButton(AlertDialog.BUTTON_POSITIVE)
										.setEnabled(true);
							} else {
								if (s.toString().trim().isEmpty()) {
									// OK disabled
									dlg.getButton(AlertDialog.BUTTON_POSITIVE)
											.setEnabled(false);
								} else {
									// Enable OK
									dlg.getButton(AlertDialog.BUTTON_POSITIVE)
											.setEnabled(true);
								}
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
				}
			});

			return dlg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {

			if (mListener != null) {
				mListener.doNegativeClick();
			}
		}
	}

	public interface OnTextDialogButtonClickListener {
		public void doPositiveClick(String value);

		public void doNegativeClick();
	}

	public static class ZConfirmDialogFragment extends DialogFragment {

		private OnDialogButtonClickListener mListener;

		/**
		 * Two overloads set exactly one of the title keys; onCreateDialog tries the resource id
		 * first and then the string.
		 */
		public static ZConfirmDialogFragment newInstance(int title,
				OnDialogButtonClickListener listener) {
			ZConfirmDialogFragment frag = new ZConfirmDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putInt("titleId", title);
			frag.setArguments(args);

			return frag;
		}

		public static ZConfirmDialogFragment newInstance(String title,
				OnDialogButtonClickListener listener) {
			ZConfirmDialogFragment frag = new ZConfirmDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putString("title", title);
			frag.setArguments(args);

			return frag;
		}

		private void setListener(OnDialogButtonClickListener listener) {
			mListener = listener;
		}

		public ZConfirmDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			// getInt returns 0 for a missing key, so a fragment made from the String overload
			// skips to strTitle, and with neither key the dialog has no title.
			int titleId = args.getInt("titleId");
			String strTitle = args.getString("title");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (titleId != 0) {
				builder.setTitle(titleId);
			} else if (strTitle != null) {
				builder.setTitle(strTitle);
			}

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mListener != null) {
								mListener.doPositiveClick();
							}

						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mListener != null) {
								mListener.doNegativeClick();
							}
						}
					});

			return builder.create();
		}
	}

	public static class ZAlertOkCancelFragment extends DialogFragment {

		/**
		 * The field and setter are protected so subclasses can supply or replace the callback.
		 */
		protected OnDialogButtonClickListener mListener;

		public static ZAlertOkCancelFragment newInstance(int titleId,
				String message, OnDialogButtonClickListener listener) {
			Bundle args = new Bundle();
			args.putInt("titleId", titleId);
			args.putString("message", message);

			ZAlertOkCancelFragment frag = new ZAlertOkCancelFragment();
			frag.setArguments(args);
			frag.setListener(listener);
			return frag;
		}

		protected void setListener(OnDialogButtonClickListener listener) {
			mListener = listener;
		}

		public ZAlertOkCancelFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			// The title must be a valid string resource id; the message may be null, in which case
			// no message text is shown.
			int titleId = args.getInt("titleId");
			String message = args.getString("message");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(titleId)
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mListener != null) {
										mListener.doPositiveClick();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mListener != null) {
										mListener.doNegativeClick();
									}
								}
							});

			return builder.create();
		}
	}

	public static class ZAlertViewFragment extends DialogFragment {

		

		public static ZAlertViewFragment newInstance(int title) {
			ZAlertViewFragment frag = new ZAlertViewFragment();

			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);

			return frag;
		}
		
		private OnDialogButtonClickListener mListener;

		public ZAlertViewFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");

			// A single dismiss-only button is placed in the negative slot but labelled OK; no
			// listener is involved.
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();

		}
	}

	public static class ZAlertDialogFragment extends DialogFragment {

		private OnDialogButtonClickListener mListener;

		public static ZAlertDialogFragment newInstance(int msg,
				OnDialogButtonClickListener listener) {
			ZAlertDialogFragment frag = new ZAlertDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putInt("messageId", msg);
			frag.setArguments(args);

			return frag;
		}

		public static ZAlertDialogFragment newInstance(String msg,
				OnDialogButtonClickListener listener) {
			ZAlertDialogFragment frag = new ZAlertDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putString("message", msg);
			frag.setArguments(args);

			return frag;
		}

		private void setListener(OnDialogButtonClickListener listener) {
			mListener = listener;
		}

		public ZAlertDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			int msgId = args.getInt("messageId");
			String strMsg = args.getString("message");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The title is always the app name; the caller's text becomes the message.
			builder.setTitle(R.string.app_name);
			// A message resource id takes precedence; the string is used only when no id was
			// stored, since getInt gives 0 for the missing key.
			if (msgId != 0) {
				builder.setMessage(msgId);
			} else if (strMsg != null) {
				builder.setMessage(strMsg);
			}

			// Only an OK button is offered, so doNegativeClick is never called from this dialog.
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mListener != null) {
								mListener.doPositiveClick();
							}
						}
					});

			return builder.create();
		}
	}
	
	/**
	 * Shared by the confirm, OK/Cancel and alert fragments; each calls back only when a listener
	 * was supplied.
	 */
	public interface OnDialogButtonClickListener {
		public void doPositiveClick();
		public void doNegativeClick();
	}

	public static class MenuDialogFragment extends DialogFragment {

		private final static String KEY_TITLE = "key_title";
		private final static String KEY_TITLE_ID = "key_title_Id";
		private final static String KEY_ITEMS_ARR_ID = "key_item_arr_id";

		private OnMenuClickListener mListener;

		/**
		 * itemsArrId must name an array resource; its entries become the menu rows in order.
		 */
		public static MenuDialogFragment newInstance(String title,
				int itemsArrId, OnMenuClickListener listener) {
			MenuDialogFragment frag = new MenuDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putString(MenuDialogFragment.KEY_TITLE, title);
			args.putInt(MenuDialogFragment.KEY_ITEMS_ARR_ID, itemsArrId);
			frag.setArguments(args);

			return frag;
		}

		public static MenuDialogFragment newInstance(int titleId,
				int itemsArrId, OnMenuClickListener listener) {
			MenuDialogFragment frag = new MenuDialogFragment();
			frag.setListener(listener);

			Bundle args = new Bundle();
			args.putInt(MenuDialogFragment.KEY_TITLE_ID, titleId);
			args.putInt(MenuDialogFragment.KEY_ITEMS_ARR_ID, itemsArrId);
			frag.setArguments(args);

			return frag;
		}

		private void setListener(OnMenuClickListener listener) {
			mListener = listener;
		}

		public MenuDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			String title = args.getString(MenuDialogFragment.KEY_TITLE);
			int titleId = args.getInt(MenuDialogFragment.KEY_TITLE_ID);
			int itemsArrId = args.getInt(MenuDialogFragment.KEY_ITEMS_ARR_ID);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Here the string title takes precedence over the resource id, the reverse of
			// ZConfirmDialogFragment; the two overloads set only one of them.
			if (title != null) {
				builder.setTitle(title);
			} else if (titleId != 0) {
				builder.setTitle(titleId);
			}

			builder.setItems(itemsArrId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					if (mListener != null) {
						// which is the zero-based row index into the array resource, so the first
						// entry reports 0. Choosing a row also closes the dialog.
						mListener.onClickItem(dialog, which);
					}
				}
			});

			return builder.create();
		}
	}

	public interface OnMenuClickListener {
		public void onClickItem(DialogInterface dialog, int which);
	}
}
