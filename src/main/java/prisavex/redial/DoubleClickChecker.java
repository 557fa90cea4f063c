/*
 * Decides whether a tap on the redialer or on a call-log entry was a single or a double tap, and
 * starts a call, an SMS, the call log or the dialer to match. Each tap arrives through onStart and
 * goes to one of two synchronized check methods. The first tap sets a waiting flag and starts a
 * thread that sleeps for the configured delay. A second tap inside that window clears the flag and
 * acts at once; if none comes, the waking thread finds the flag still set and does the single-tap
 * action. The Swapped setting exchanges which action belongs to single and double taps.
 */
package prisavex.redial;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CallLog;

import java.util.GregorianCalendar;

/**
 * Turns single and double taps on the redialer and call-log entries into different actions. The
 * static flags and times are shared by every tap and by the delayed threads below, which check
 * and clear them under this service's lock.
 */
public class DoubleClickChecker extends Service {
	
	/**
	 * Time of the last redialer tap. It is null until the first tap, so that tap can never count
	 * as the second of a pair.
	 */
	public static GregorianCalendar redialerLastClicked;
	public static GregorianCalendar callLogLastClicked;
	/**
	 * Set by each redialer tap until either a second tap or the delayed thread clears it.
	 * Whichever clears it first decides the action, so the other one does nothing.
	 */
	public static boolean redialerWaitingForSecondClick = false;
	public static boolean callLogWaitingForSecondClick = false;
	/**
	 * Number from the last single call-log tap. A second tap counts as a double tap only when its
	 * number equals this one.
	 */
	private String previousNumberClicked;

	/**
	 * After the delay, sends an SMS to previousNumberClicked unless a second tap cleared the flag.
	 * The number is read when the thread wakes, not when it is scheduled.
	 */
	private void threadSms() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(get_Delay());
					synchronized (DoubleClickChecker.this) {
						if (callLogWaitingForSecondClick) {
							callLogWaitingForSecondClick = false;
							startRedialer("sms", previousNumberClicked);
						}
					}

				} catch (InterruptedException e) {}
			}
		};
		thread.start();
	}

	private void threadCallLog() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(get_Delay());
					synchronized (DoubleClickChecker.this) {
						if (redialerWaitingForSecondClick) {
							redialerWaitingForSecondClick = false;
							startCallLogOrDialer();
						}
					}
					
				} catch (InterruptedException e) {}
			}
		};
		thread.start();
	}

	private void threadRedial() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(get_Delay());
					synchronized (DoubleClickChecker.this) {
						if (redialerWaitingForSecondClick) {
							redialerWaitingForSecondClick = false;
							startRedialer();
						}
					}
					
				} catch (InterruptedException e) {}
			}
		};
		thread.start();
	}
	
	/**
	 * Unlike threadSms, this captures the tapped number when it is scheduled, so a later tap
	 * cannot change which number is called.
	 */
	private void threadRedial(final String number) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(get_Delay());
					synchronized (DoubleClickChecker.this) {
						if (callLogWaitingForSecondClick) {
							callLogWaitingForSecondClick = false;
							startRedialer("redial", number);
						}
					}
					
				} catch (InterruptedException e) {}
			}
		};
		thread.start();
	}

	/**
	 * The same value in milliseconds is both the double-tap window and the threads' sleep time, so
	 * a thread wakes just as a second tap would stop counting.
	 */
	private int get_Delay() {
		return RedialerSettings.get_Delay(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // don't allow binding
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
		handler.Init(this);
		
		// A null intent carries no tap to handle.
		if (intent == null) {
			super.onStart(intent, startId);
			return;
		}
		listenForCallStateChanges();
		String action = intent.getAction();
		// Any action other than redialer is treated as a call-log tap that carries a number extra.
		if (action != null) {
			if (action.equals("redialer")) {
				checkForRedialDoubleClick();
			} else {
				String number = intent.getStringExtra("number");
				checkForCallLogDoubleClick(number);
			}
		}
		super.onStart(intent, startId);
	}

	/**
	 * Example with a 500 ms delay and Swapped off: a tap at 0 ms finds no earlier tap, stores the
	 * number and schedules threadSms. A tap on the same number at 300 ms gives diff 300, which is
	 * within 500, so it clears the flag and redials, and the thread waking at 500 ms does nothing.
	 */
	private synchronized void checkForCallLogDoubleClick(String number) {

		callLogWaitingForSecondClick = true;

		if (RedialerSettings.get_Swapped(this)) {
			if (wasCallLogDoubleClick()) {
				// A quick second tap on a different number leaves the flag set, so the first tap's
				// delayed action still runs.
				if (previousNumberClicked != null
						&& previousNumberClicked.equals(number)) {
					callLogWaitingForSecondClick = false;
					startRedialer("sms", number);
				}
			} else {
				previousNumberClicked = number;
				threadRedial(number);
			}
		} else {

			if (wasCallLogDoubleClick()) {
				if (previousNumberClicked != null
						&& previousNumberClicked.equals(number)) {
					callLogWaitingForSecondClick = false;
					startRedialer("redial", number);
				}
			} else {
				previousNumberClicked = number;
				threadSms();
			}
		}

		// Recorded after the check, so the comparison above uses the previous tap's time.
		callLogLastClicked = new GregorianCalendar();
	}

	/**
	 * With Swapped off, a single tap opens the call log or dialer and a double tap redials the
	 * newest call-log number; with Swapped on the two are reversed.
	 */
	private synchronized void checkForRedialDoubleClick() {

		redialerWaitingForSecondClick = true;

		if (RedialerSettings.get_Swapped(this)) {
			if (wasRedialerDoubleClick()) {
				redialerWaitingForSecondClick = false;
				startCallLogOrDialer();
			} else {
				threadRedial();
			}
		} else {

			if (wasRedialerDoubleClick()) {
				redialerWaitingForSecondClick = false;
				startRedialer();
			} else {
				threadCallLog();
			}
		}

		redialerLastClicked = new GregorianCalendar();
	}

	private boolean wasCallLogDoubleClick() {

		boolean result = false;

		if (callLogLastClicked != null) {

			GregorianCalendar now = new GregorianCalendar();
			long diff = (now.getTimeInMillis() - callLogLastClicked
					.getTimeInMillis());

			// The bound is inclusive: a gap equal to the delay still counts as a double tap.
			if (diff <= get_Delay())
				result = true;
		}

		return result;
	}

	private boolean wasRedialerDoubleClick() {

		boolean result = false;

		if (redialerLastClicked != null) {

			GregorianCalendar now = new GregorianCalendar();
			long diff = (now.getTimeInMillis() - redialerLastClicked
					.getTimeInMillis());

			if (diff <= get_Delay())
				result = true;
		}

		return result;
	}

	private void startCallLogOrDialer() {

		// With this setting the dialer opens prefilled with the newest call-log number; an empty
		// or unavailable log opens nothing.
		if (RedialerSettings.get_SingleTapDialer(getApplicationContext())) {

			String number = null;
			Cursor c = getCallLogCursor();

			if (c != null) {
				try {
					if (c.moveToFirst()) {

						final int NUMBER_NUM = c.getColumnIndex("number");
						number = c.getString(NUMBER_NUM);

						openDialer(number);
					}
				} finally {
					c.close();
				}
			}
		} else {
			startCallLog();
		}
	}

	private void startCallLog() {

		Intent newIntent = new Intent("android.intent.action.CALL_BUTTON");

		// Android requires this flag because the activity is started from a service rather than
		// from an activity.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
	}

	private void openDialer(String number) {
		Intent newIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ number));
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(newIntent);
	}
	
	public void listenForCallStateChanges() {
		final Context context = getApplicationContext();
		
		listenForCallStateChanges(context);
	}

	public static void listenForCallStateChanges(final Context context) {
		
		if (context != null) {			
			AppWidgetManager.getInstance(context);
		}
	}
	
	private void startRedialer() {
		startRedialer(null, null);
	}

	private void startRedialer(String action, String phoneNumber) {

		// Without a number, the newest call-log entry is redialed and action is ignored. With a
		// number, only the sms and redial actions do anything.
		if (phoneNumber != null) {
			
			if (action != null && action.equals("sms")) {
				Uri u = Uri.parse("sms://" + phoneNumber);
				Intent newIntent = new Intent(Intent.ACTION_SENDTO, u);

				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
			}
			if (action != null && action.equals("redial")) {
				phoneNumber = phoneNumber.replace("-", ""); // sometimes hyphen
															// included, remove
															// it
				redialNumber(phoneNumber);
			}
		} else {

			Cursor c = getCallLogCursor();

			if (c != null) {
				try {
					redialNumberFromCallLog(c);
				} finally {
					c.close();
				}
			}
		}
	}

	private void redialNumberFromCallLog(Cursor c) {

		if (c != null) {
			if (c.moveToFirst()) {

				final int NUMBER_NUM = c.getColumnIndex("number");
				String number = c.getString(NUMBER_NUM);

				redialNumber(number);
			}
		}
	}

	private void redialNumber(String number) {
		Intent newIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ number));
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(newIntent);
	}

	private Cursor getCallLogCursor() {
		Uri contentUri = CallLog.Calls.CONTENT_URI;
		// Newest first, so moveToFirst in the callers lands on the most recent call, and only the
		// number column is fetched. Returns null when no context or resolver is available.
		String sortOrder = "date DESC";
		String[] projection = getCallLogProjection();

		Context c = getApplicationContext();
		Cursor cursor = null;

		if (c != null) {
			ContentResolver cr = c.getContentResolver();
			if (cr != null) {
				cursor = cr.query(contentUri, projection, null, null, sortOrder);
			}
		}

		return cursor;
	}

	private String[] getCallLogProjection() {
		return new String[] { CallLog.Calls.NUMBER };
	}
}
