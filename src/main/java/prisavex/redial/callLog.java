/*
 * Fills a three-row recent-calls home screen widget from the device call log. onUpdate sets up the
 * exception handler and calls updateWidgets. updateWidgets stores the context and a fresh
 * RemoteViews in static fields that every later helper reads, applies the appearance settings, and
 * fills the rows through updateCallsDisplayed before pushing the views to all instances of this
 * provider. Each row shows either the contact name and photo from the legacy Contacts provider, or
 * the formatted number with a default image, plus the call's time or duration. Each row's dial
 * image gets a PendingIntent that starts the DoubleClickChecker service with that number.
 */
package prisavex.redial;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.widget.RemoteViews;

import java.util.GregorianCalendar;

public class callLog extends AppWidgetProvider {
	
	/**
	 * Column indexes into the arrays built by getPeopleProjection, getPhotosProjection and
	 * getCallLogProjection; they must stay in step with the order of those arrays.
	 */
	private static final int Phones_PERSON_ID = 0;
	private static final int Phones_NAME = 1;
	
	private static final int Photos_DATA = 0;

	private static final int Calls_NUMBER = 0;
	private static final int Calls_DURATION = 2;
	private static final int Calls_DATE = 3;
	
	/**
	 * Reloaded from settings on every update; it decides both which call-log column is read for a
	 * row and how getFormattedTime renders it, so it must be set before any row is filled.
	 */
	private static boolean IsTimeOfCall; 
	
	/**
	 * Shared by all helpers below and only meaningful during an updateWidgets call, which assigns
	 * both before any helper runs.
	 */
	private static Context currentContext;
	private static RemoteViews views;
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
		handler.Init(context);
		if(context != null) {
			updateWidgets(context, appWidgetManager);
		}
    }
	
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
		
		if(context != null && appWidgetManager != null) {
		
			DoubleClickChecker.listenForCallStateChanges(context);
			
			currentContext = context;
	        
	        views = new RemoteViews(context.getPackageName(), R.layout.calllog_appwidget);
	        
	        // The SDK level is parsed from the string field, so setAlpha on the background is only
	        // attempted on API level 8 and above.
	        if(Integer.parseInt(Build.VERSION.SDK) > 7)
	        	views.setInt(R.id.callLogBackground, "setAlpha", RedialerSettings.get_4x2Alpha(currentContext));
	        
	        IsTimeOfCall = RedialerSettings.get_IsTimeOfCall(currentContext);
	        
	        // getIdentifier returns 0 when no drawable with the configured name exists in the
	        // package, in which case the images from the layout are kept.
	        int resId = context.getResources().getIdentifier(RedialerSettings.get_SmallIconName(currentContext), "drawable", "prisavex.redial");
			if(resId != 0) {	
				views.setImageViewResource(R.id.call1DialImage, resId);
				views.setImageViewResource(R.id.call2DialImage, resId);
				views.setImageViewResource(R.id.call3DialImage, resId);
			}
			
			resId = context.getResources().getIdentifier(RedialerSettings.get_BackgroundName(currentContext), "drawable", "prisavex.redial");
			if(resId != 0)
				views.setImageViewResource(R.id.callLogBackground, resId);
			
			// Must run after views is created and before updateAppWidget, because it writes row
			// text, images and click intents into the shared views.
			updateCallsDisplayed();
			
			views.setTextColor(R.id.call1Name, RedialerSettings.get_TextColor(context));
			views.setTextColor(R.id.call2Name, RedialerSettings.get_TextColor(context));
			views.setTextColor(R.id.call3Name, RedialerSettings.get_TextColor(context));
			
			ComponentName thisWidget = new ComponentName(context, callLog.class);
			
			appWidgetManager.updateAppWidget(thisWidget, views);
		}
	}
	
	private static void updateCallsDisplayed() {
		Cursor callsCursor = getCallLogCursor();
		
		if(!isCursorUseable(callsCursor))
		{
			closeCursor(callsCursor);
		}
		else 
		{
			// Holds each number already placed in a row, using the "Private" label rather than
			// "-2", so later rows can skip repeats.
			String[] numbersDisplayed = new String[3];
			
			// Do for 1st item.
			if(callsCursor.moveToFirst() && callsCursor.getColumnCount() > 0) {
			
				numbersDisplayed[0] = callsCursor.getString(Calls_NUMBER);
				// The relabelled value is also what gets passed on to the contact lookup and to
				// the click intent.
				if(numbersDisplayed[0].equals("-2"))
					numbersDisplayed[0] = "Private";
				
				updateCallRowInformation(callsCursor, R.id.call1Image, R.id.call1Name, numbersDisplayed[0]);
				
				addClickHandler(R.id.call1DialImage, numbersDisplayed[0], DoubleClickChecker.class);
			}
			
			// moveToNextUniqueNumber may advance the cursor further, so the third row continues
			// from wherever the second row stopped. Example: log A, A, B, C gives row 1 A, row 2
			// skips the second A and lands on B, and row 3 moves on to C.
			if(callsCursor.moveToNext())
			{
				// Do for 2nd item
				numbersDisplayed[1] = moveToNextUniqueNumber(callsCursor, numbersDisplayed);

				if(numbersDisplayed[1].equals("-2"))
					numbersDisplayed[1] = "Private";
				
				updateCallRowInformation(callsCursor, R.id.call2Image, R.id.call2Name, numbersDisplayed[1]);
				
				addClickHandler(R.id.call2DialImage, numbersDisplayed[1], DoubleClickChecker.class);
			}
			
			if(callsCursor.moveToNext())
			{
				// Do for 3rd item
				numbersDisplayed[2] = moveToNextUniqueNumber(callsCursor, numbersDisplayed);
				
				if(numbersDisplayed[2].equals("-2"))
					numbersDisplayed[2] = "Private";
				
				updateCallRowInformation(callsCursor, R.id.call3Image, R.id.call3Name, numbersDisplayed[2]);
				
				addClickHandler(R.id.call3DialImage, numbersDisplayed[2], DoubleClickChecker.class);
			}
			
			closeCursor(callsCursor);
		}
	}
	
	/**
	 * The number is also set as the action so each row's Intent differs under Intent.filterEquals.
	 * With the same component and request code 0, otherwise identical intents would share one
	 * PendingIntent, and every row would carry the same number.
	 */
	private static void addClickHandler(int imageResourceId, String phoneNumber, Class<?> activityToStart) {
		if (currentContext == null || activityToStart == null)
			return;
		
		Intent intent = new Intent(currentContext, activityToStart);
		intent.setAction(phoneNumber);
		intent.putExtra("number", phoneNumber);
		PendingIntent pendingIntent = PendingIntent.getService(currentContext, 0, intent, 0);
		if(pendingIntent != null)
			views.setOnClickPendingIntent(imageResourceId, pendingIntent);	
	}
	
	/**
	 * Returns the first number at or after the current row that is not yet displayed. If the log
	 * ends while skipping, the last duplicate is returned with the cursor past its end, so
	 * updateCallRowInformation then leaves that row's text unchanged.
	 */
	private static String moveToNextUniqueNumber(Cursor callsCursor, String[] numbersDisplayed) {
		if (!isCursorUseable(callsCursor))
			return "";

		if (callsCursor.getColumnCount() <= 0)
			return "";

		String currentNumber = callsCursor.getString(Calls_NUMBER);

		// Compared in relabelled form because numbersDisplayed stores "Private" instead of "-2".
		while (numberIsAlreadyDisplayed(numbersDisplayed, "-2".equals(currentNumber) ? "Private" : currentNumber)) {
			if (callsCursor.moveToNext())
				currentNumber = callsCursor.getString(Calls_NUMBER);
			else
				return currentNumber;
		}
		
		return currentNumber;
	}
	
	private static boolean numberIsAlreadyDisplayed(String[] numbersDisplayed, String newNumber) {
		if(numbersDisplayed == null)
			return false;
		
		for(int i = 0; i < numbersDisplayed.length; i++)
			if(numbersDisplayed[i] != null && numbersDisplayed[i].equals(newNumber))
				return true;
		return false;
	}
	
	/**
	 * A freshly queried cursor sitting before its first row passes this check; only null, closed
	 * or past-the-end cursors fail.
	 */
	private static boolean isCursorUseable(Cursor c) {
		return c != null && !c.isAfterLast() && !c.isClosed();
	}
	
	/**
	 * The time is read from the call-log row before the contact query. No provider result, or no
	 * matching contact, falls back to the formatted number with the default image.
	 */
	private static void updateCallRowInformation(Cursor c, int imageViewId, int textViewId, String number) {
		if(!isCursorUseable(c))
			return;
				
		long time;
		if(IsTimeOfCall)
			time = getTimeOfDay(c);
		else
			time = getDuration(c);
			
		Cursor people = getPeopleCursor(number);
		if(!isCursorUseable(people)) {
			updateViewWithDefaultImage(imageViewId, textViewId, number, time);
			closeCursor(people);
		}
		else {
			if(people.moveToFirst())
				updateContactRow(number, time, people, imageViewId, textViewId);
			else
				updateViewWithDefaultImage(imageViewId, textViewId, number, time);
			closeCursor(people);
		}
	}
	
	/**
	 * Yields 0 when the column is absent or the read throws, which getFormattedTime then renders
	 * as the epoch in local time.
	 */
	private static long getTimeOfDay(Cursor c) {
		long timeOfDay = 0;
		
		if(isCursorUseable(c) && c.getColumnCount() > Calls_DATE)
			try {
				timeOfDay = c.getLong(Calls_DATE);
			}
			catch (Exception ex) { }
		
		return timeOfDay;
	}
	
	/**
	 * Yields 0 on a missing column or a failed read, which formats as 00:00:00.
	 */
	private static long getDuration(Cursor c) {
		long duration = 0;
		
		if(isCursorUseable(c) && c.getColumnCount() > Calls_DURATION)
			try {
				duration = c.getLong(Calls_DURATION);
			}
			catch (Exception ex) { }
		
		return duration;
	}

	private static void updateViewWithDefaultImage(int imageViewId, int textViewId, String number, long time) {
		if(views != null) {
			views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
			views.setTextViewText(textViewId, PhoneNumberUtils.formatNumber(number) + " (" + getFormattedTime(time) + ")");
		}
	}

	private static void closeCursor(Cursor c) {
		if(c != null && !c.isClosed())
			c.close();
	}
	
	private static void updateContactRow(String number, long time, Cursor people, int imageViewId, int textViewId) {
		if(views != null) {
			String name = getName(people);
			// The contact row puts the name on the first line and the number with its time in
			// parentheses on the second.
			views.setTextViewText(textViewId, name + "\n" + PhoneNumberUtils.formatNumber(number) + " (" + getFormattedTime(time) + ")");
			updateImage(people, imageViewId);
		}
	}
	
	/**
	 * Falls back to the default image at each failure point: no id column, no usable photo cursor,
	 * no photo row, no data column, an empty blob, or a blob BitmapFactory cannot decode.
	 */
	private static void updateImage(Cursor people, int imageViewId) {	
		if (isCursorUseable(people) && people.getColumnCount() > Phones_PERSON_ID && views != null) {
			long personId = people.getLong(Phones_PERSON_ID);

			Cursor photos = getPhotosCursor(personId);

			if (!isCursorUseable(photos)) {
				views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
				if(photos != null)
					closeCursor(photos);
			}
			else {
				if (photos.moveToFirst()) {
					if (photos.getColumnCount() <= Photos_DATA) {
						views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
						return;
					}
					byte[] photoData = photos.getBlob(Photos_DATA);
					if (photoData != null && photoData.length > 0) {
						Bitmap b = BitmapFactory.decodeByteArray(photoData, 0,
								photoData.length);
						if (b != null)
							views.setBitmap(imageViewId, "setImageBitmap", b);
						else
							views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
					} else {
						views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
					}
				} else {
					views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
				}
				closeCursor(photos);
			}
		}
		else if(views != null)
			views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
	}

	private static String getName(Cursor people) {
		String name = "Unknown";
		
		// Stays "Unknown" when the cursor is unusable or lacks the name column.
		if (isCursorUseable(people) && people.getColumnCount() > Phones_NAME) {
			name = people.getString(Phones_NAME);
		}

		return name;
	}

	/**
	 * Time-of-day examples: 13:05 gives hours 13 > 12, so "1:05 pm"; 12:30 gives "12:30 pm"; 00:07
	 * keeps hours at 0, so "0:07 am".
	 */
	private static String getFormattedTime(long time) {
		String FormattedTime = "00:00:00";
		
		if(IsTimeOfCall) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(time);
			int hours = gc.getTime().getHours();
			int minutes = gc.getTime().getMinutes();

			String ampm = "am";
			if (hours > 12) {
				ampm = "pm";
				hours = hours - 12;
			} else if (hours == 12) {
				ampm = "pm";
			}

			FormattedTime = "" + hours + ":";
			
			if(minutes < 10)
				FormattedTime += "0" + String.valueOf(minutes);
			else
				FormattedTime += minutes;
			
			FormattedTime += " " + ampm;
		}
		else {
			FormattedTime = "";
			
			// Format Hours
			int Hours = 0;
			int Minutes = 0;
			long Seconds = 0;

			if (time > 0)
			{
				// Separate duration into hours, minutes, and seconds
				Hours = (int)Math.floor((double)time / 60 / 60);
				long modulo = time - (Hours * 60 * 60);
				if (modulo > 0)
				{
					Minutes = (int)Math.floor((double)modulo / 60);
					modulo = modulo - (Minutes * 60);
				}
				Seconds = modulo;
			}
			
			if (Hours > 0)
			{
				if (Hours < 10) FormattedTime += "0" + String.valueOf(Hours);
				else FormattedTime += Hours;
				FormattedTime += ":";
			}
			else
			{
				FormattedTime += "00:";
			}

			// Format Minutes  
			if (Minutes > 0)
			{
				if (Minutes < 10) FormattedTime += "0" + String.valueOf(Minutes);
				else FormattedTime += Minutes;
				FormattedTime += ":";
			}
			else
			{
				FormattedTime += "00:";
			}

			// Format Seconds
			if (Seconds < 10) FormattedTime += "0" + String.valueOf(Seconds);
			else FormattedTime += Seconds;
		}
		
		return FormattedTime;
	}
	
	private static Cursor getCallLogCursor() {
		if(currentContext != null)
		{
			ContentResolver cr = currentContext.getContentResolver();
			if(cr != null)
			{
				// The default sort is newest first, so the first cursor row is the most recent
				// call.
				return cr.query(CallLog.Calls.CONTENT_URI, getCallLogProjection(), null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
			}
		}
		return null;
	}
	
	private static String[] getCallLogProjection() {
		return new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE };
	}
	
	// Looks up the contact matching the given phone number.
	private static Cursor getPeopleCursor(String phoneNumber) {
		if(currentContext != null && phoneNumber != null && phoneNumber.length() > 0)
		{
			// The number is URI-encoded and appended to the phone filter URL so the provider can
			// match it against stored numbers.
			Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber));
			ContentResolver cr = currentContext.getContentResolver();
			if(cr != null)
			{
				return cr.query(contactUri, getPeopleProjection(), null, null, null);
			}
		}
		
		return null;
	}
	
	private static String[] getPeopleProjection() {
		return new String[] { Contacts.Phones.PERSON_ID, Contacts.Phones.NAME };
	}
	
	// Queries the photo stored for the given contact.
	private static Cursor getPhotosCursor(long personId) {
		if(currentContext != null) {
			ContentResolver cr = currentContext.getContentResolver();
			if(cr != null) {
				// The selection is built by concatenating personId, which is a long, so only its
				// digits and sign end up in the SQL text.
				return cr.query(Contacts.Photos.CONTENT_URI, getPhotosProjection(), Contacts.Photos.PERSON_ID + " = " + personId, null, null);
			}
		}	
		
		return null;
	}
	
	private static String[] getPhotosProjection() {
		return new String[] { Contacts.Photos.DATA };
	}
}
