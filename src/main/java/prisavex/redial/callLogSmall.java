/*
 * Builds a home-screen widget that lists up to four distinct numbers from the call log, newest
 * first, each with a contact name or formatted number, a contact photo or default image, and a tap
 * action that starts DoubleClickChecker with that number. updateWidgets stores the context and a
 * fresh RemoteViews in static fields, and every helper reads and writes those two fields.
 * updateWidgets must therefore run first in each update; helpers do nothing when either field is
 * null. All rows are written into the one RemoteViews, which is pushed to the widget manager only
 * once, at the end.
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
import android.telephony.PhoneNumberUtils;
import android.widget.RemoteViews;

public class callLogSmall extends AppWidgetProvider {
	/**
	 * Column indexes into the query projections: Calls_NUMBER 0 and Calls_DURATION 2 follow the
	 * order NUMBER, TYPE, DURATION in getCallLogProjection; Phones_PERSON_ID and Phones_NAME
	 * follow getPeopleProjection; Photos_DATA follows getPhotosProjection. Reordering a projection
	 * means updating these.
	 */
	private static final int Calls_NUMBER = 0;
	private static final int Calls_DURATION = 2;
	private static final int Phones_PERSON_ID = 0;
	private static final int Phones_NAME = 1;
	private static final int Photos_DATA = 0;
	/**
	 * Set by updateWidgets on every update and read by all helpers below, so they are only valid
	 * during an update.
	 */
	private static Context currentContext;
	private static RemoteViews views;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// appWidgetIds is not used, because updateWidgets updates every instance of this provider
		// through a ComponentName.
		CustomExceptionHandler handler = CustomExceptionHandler.getInstance();
		handler.Init(context);
		if(context != null) {
			updateWidgets(context, appWidgetManager);
		}
	}
	
	//Only do one update method for all of the situations that require a widget update
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
		if(context != null && appWidgetManager != null) {
			DoubleClickChecker.listenForCallStateChanges(context);
			currentContext = context;
			views = new RemoteViews(context.getPackageName(), R.layout.calllog_small_appwidget);
			// Build.VERSION.SDK is a string, so it is parsed; alpha is only applied on API levels
			// above 7.
			if(Integer.parseInt(Build.VERSION.SDK) > 7) {
				views.setInt(R.id.callLogBackground, "setAlpha", RedialerSettings.get_4x1Alpha(currentContext));
			}
			// The background is chosen by drawable name from settings; getIdentifier returns 0
			// when no such drawable exists, and the layout's own background is then kept.
			int id = context.getResources().getIdentifier(RedialerSettings.get_BackgroundSmallName(currentContext), "drawable", "prisavex.redial");
		    if(id != 0) {
		    	views.setImageViewResource(R.id.callLogBackground, id);
			}
			//Update all information on widget
			updateCallsDisplayed();
			//Set text colors
			views.setTextColor(R.id.call1Name, RedialerSettings.get_TextColor(context));
			views.setTextColor(R.id.call2Name, RedialerSettings.get_TextColor(context));
			views.setTextColor(R.id.call3Name, RedialerSettings.get_TextColor(context));
			views.setTextColor(R.id.call4Name, RedialerSettings.get_TextColor(context));
			// A ComponentName for this provider gives the same views to every placed copy of the
			// widget.
			ComponentName thisWidget = new ComponentName(context, callLogSmall.class);
	        appWidgetManager.updateAppWidget(thisWidget, views);
		}
	}
	
	/**
	 * Fills rows 1 to 4 in order from one call-log cursor. Because views is a new RemoteViews on
	 * each update, a row that is not reached keeps whatever the layout defines.
	 */
	private static void updateCallsDisplayed() {
		Cursor callsCursor = getCallLogCursor();
		if(!isCursorUseable(callsCursor)) {
			closeCursor(callsCursor);
		} else { 
			// Holds the numbers already shown, in display form, with "-2" already turned into
			// "Private", so later rows can skip repeats; unfilled slots stay null.
			String numbersDisplayed[] = new String[4];
			if(callsCursor.moveToFirst() && callsCursor.getColumnCount() > 0) {
				numbersDisplayed[0] = callsCursor.getString(Calls_NUMBER);
				if(numbersDisplayed[0].equals("-2")) {
					numbersDisplayed[0] = "Private";
				}
				updateCallRowInformation(callsCursor, R.id.call1Image, R.id.call1Name, numbersDisplayed[0]);
				addClickHandler(R.id.call1Image, numbersDisplayed[0],DoubleClickChecker.class);
			} 
			// Each later row first steps one row forward, then moveToNextUniqueNumber may step
			// further past repeats. Example: a log of A, A, B gives A in row 1, skips the second A
			// and puts B in row 2; row 3 is then skipped because moveToNext fails.
			if(callsCursor.moveToNext()) {
				numbersDisplayed[1] = moveToNextUniqueNumber(callsCursor, numbersDisplayed); 
				if(numbersDisplayed[1].equals("-2")) {
					numbersDisplayed[1] = "Private";
				}
				updateCallRowInformation(callsCursor, R.id.call2Image, R.id.call2Name, numbersDisplayed[1]);
				addClickHandler(R.id.call2Image,numbersDisplayed[1],DoubleClickChecker.class);
			} 
			if(callsCursor.moveToNext()) {
				numbersDisplayed[2] = moveToNextUniqueNumber(callsCursor, numbersDisplayed); 
				if(numbersDisplayed[2].equals("-2")) {
					numbersDisplayed[2] = "Private";
				}
				updateCallRowInformation(callsCursor, R.id.call3Image, R.id.call3Name, numbersDisplayed[2]);
				addClickHandler(R.id.call3Image,numbersDisplayed[2],DoubleClickChecker.class);
			}
			if(callsCursor.moveToNext()) {
				numbersDisplayed[3] = moveToNextUniqueNumber(callsCursor, numbersDisplayed); 
				if(numbersDisplayed[3].equals("-2")) {
					numbersDisplayed[3] = "Private";
				}
				updateCallRowInformation(callsCursor, R.id.call4Image, R.id.call4Name, numbersDisplayed[3]);
				addClickHandler(R.id.call4Image,numbersDisplayed[3],DoubleClickChecker.class);
			}
			closeCursor(callsCursor); 
		}
	}
	
	/**
	 * The number is also set as the intent action because PendingIntent matching ignores extras.
	 * With the same request code 0 and flags 0, four intents that differed only in their extras
	 * would resolve to one PendingIntent, and every row would carry the first row's number.
	 */
	private static void addClickHandler(int callViewImage, String number, Class<?> activityToStart) {
		if(currentContext != null && activityToStart != null) {
			Intent intent = new Intent(currentContext, activityToStart);
			intent.setAction(number);
			intent.putExtra("number", number);
			PendingIntent pendingIntent = PendingIntent.getService(currentContext, 0, intent, 0);
			if(pendingIntent != null) {
				views.setOnClickPendingIntent(callViewImage, pendingIntent);
			} 
		}
	}
	
	/**
	 * Starting at the cursor's current row, advances while that row's number is already shown,
	 * comparing "-2" as "Private" to match the stored display form. Example: with {A} shown and
	 * rows A, A, B ahead, it returns B and leaves the cursor on B. Returns "" for an unusable
	 * cursor or one with no columns.
	 */
	private static String moveToNextUniqueNumber(Cursor callsCursor, String[] numbersDisplayed) {
		String currentNumber;
		if(!isCursorUseable(callsCursor)) {
			 currentNumber = "";
		} else {
			if(callsCursor.getColumnCount() > 0) {
				currentNumber = callsCursor.getString(Calls_NUMBER);
			 	while(numberIsAlreadyDisplayed(numbersDisplayed, "-2".equals(currentNumber) ? "Private" : currentNumber)) {
			 		if(callsCursor.moveToNext()) {
			 			currentNumber = callsCursor.getString(Calls_NUMBER);
			 		} else {
			 			break;
			 		}
			 	}	 	
			} else {
				currentNumber = "";
			}
	    }
		return currentNumber;
	}
	
	/**
	 * Comparison is exact string equality, so the same number stored with different formatting
	 * counts as a new number.
	 */
	private static boolean numberIsAlreadyDisplayed(String[] numbersDisplayed, String newNumber) {
		if(numbersDisplayed != null) {
			for(int i = 0; i < numbersDisplayed.length; i++) {
				if(numbersDisplayed[i] != null && numbersDisplayed[i].equals(newNumber)) {
					return true;
				}
			}
			return false;  
		} else {
			return false;
		}
	}
	
	/**
	 * A cursor counts as usable when it is non-null, open and not past its last row.
	 */
	private static boolean isCursorUseable(Cursor c) {
		if(c != null && !c.isAfterLast() && !c.isClosed()) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void updateCallRowInformation(Cursor callsCursor, int imageViewId, int textViewId, String number) {
		if(isCursorUseable(callsCursor)) {
			long duration = getDuration(callsCursor);
			Cursor peopleCursor = getPeopleCursor(number);
			//Check if peopleCursor is usable
			if(!isCursorUseable(peopleCursor)) {
				// A null cursor is passed, so the row shows the formatted number instead of a
				// name.
				updateViewWithDefaultImage(imageViewId, null, textViewId, number, duration);
			    closeCursor(peopleCursor);
			} else {
				//Update Call Row
				if(peopleCursor.moveToFirst()) {
					updateContactRow(number, duration, peopleCursor, imageViewId,textViewId);
				} else {
					updateViewWithDefaultImage(imageViewId, peopleCursor, textViewId, number, duration);
				}
				closeCursor(peopleCursor); 
			}	
		}
	}
	
	/**
	 * Gives 0 when the cursor is unusable, the projection has no duration column, or reading it
	 * throws.
	 */
	private static long getDuration(Cursor callsCursor) {
		long duration = 0;
		if(isCursorUseable(callsCursor) && callsCursor.getColumnCount() > Calls_DURATION) {
			try { 
				duration = callsCursor.getLong(Calls_DURATION);
			} catch(Exception ex) {
				
			}
		}
		return duration;
	}
	
	private static void updateViewWithDefaultImage(int imageViewId, Cursor peopleCursor, int textViewId, String number, long duration) {
		if(views != null) {
			views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
			if(isCursorUseable(peopleCursor) && peopleCursor.getColumnCount() > Phones_NAME) {
				views.setTextViewText(textViewId, peopleCursor.getString(Phones_NAME));
			} else {
				views.setTextViewText(textViewId, PhoneNumberUtils.formatNumber(number));
			}
		}
	}
	
	/**
	 * Accepts null and already-closed cursors, so callers can close without checking first.
	 */
	private static void closeCursor(Cursor c) {
		if(c != null && !c.isClosed()) {
			c.close();
		}
	}
	
	private static void updateContactRow(String number, long duration, Cursor peopleCursor, int imageViewId, int textViewId) {
		if(views != null) {
			if(isCursorUseable(peopleCursor) && peopleCursor.getColumnCount() > Phones_NAME) {
				//Contacts name
				views.setTextViewText(textViewId, peopleCursor.getString(Phones_NAME));  
			} else {
				views.setTextViewText(textViewId, PhoneNumberUtils.formatNumber(number));
			}
			//Image
			updateImage(peopleCursor, imageViewId);
				
		} 
	}
	
	/**
	 * Looks up the contact photo by the person id in the first column. Each path that does not
	 * produce a decoded bitmap sets default_image, so a row never ends without an image while
	 * views exists.
	 */
	private static void updateImage(Cursor peopleCursor, int imageViewId) {
		if(isCursorUseable(peopleCursor) && peopleCursor.getColumnCount() > Phones_PERSON_ID && views != null) {
			Cursor photosCursor = getPhotosCursor(peopleCursor.getLong(Phones_PERSON_ID));
			//Check if photosCursor is usable
			if(!isCursorUseable(photosCursor)) {
				//display default image
				views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
				if(photosCursor != null) {
					closeCursor(photosCursor);
				}
			} else {
				if(photosCursor.moveToFirst()) {
					if(photosCursor.getColumnCount() > Photos_DATA) {
						byte[] data = photosCursor.getBlob(Photos_DATA);
						if (data != null && data.length > 0) { 
							// decodeByteArray returns null when the bytes are not a decodable
							// image, which is handled by falling back to the default image.
							Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (b != null) {
								views.setBitmap(imageViewId, "setImageBitmap", b);
							} else {
								//Display default image
								views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
							}
						} else {
							//Display default image
							views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
						} 
					} else {
						//display default image
						views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
						return;
					}
				} else {
					views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
				}
				closeCursor(photosCursor);
			}
		} else {
			//display default image
			if(views != null) {
				views.setInt(imageViewId, "setImageResource", R.drawable.default_image);
			}
		}
	}
	
	/**
	 * Reads every call-log entry with no filter, sorted by DATE with the newest first; gives null
	 * when there is no context or resolver.
	 */
	private static Cursor getCallLogCursor() {
		if(currentContext != null) {
			ContentResolver cr = currentContext.getContentResolver();
			if(cr != null) {
				return cr.query(android.provider.CallLog.Calls.CONTENT_URI,
						getCallLogProjection(),
                        null,
                        null,
                        android.provider.CallLog.Calls.DATE + " DESC");
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private static String[] getCallLogProjection() {
		return new String[] {android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DURATION};	
	}
	
	/**
	 * Uses the Contacts.Phones filter URI with the number URL-encoded and appended. Gives null for
	 * a null or empty number, or when the query throws.
	 */
	private static Cursor getPeopleCursor(String phoneNumber) {
		Cursor cursor = null;
		if(currentContext != null && phoneNumber != null && phoneNumber.length() > 0) {
			Uri contactUri = Uri.withAppendedPath(android.provider.Contacts.Phones.CONTENT_FILTER_URL,
					Uri.encode(phoneNumber));
			ContentResolver cr = currentContext.getContentResolver();
			if(cr != null) {
				try {
					cursor = cr.query(contactUri,
							getPeopleProjection(),
							null,
							null,
							null);
				} catch(Exception ex) {
					
				}
			}  
		}
		return cursor;
	}
	
	private static String[] getPeopleProjection() {
		return new String[] {android.provider.Contacts.Phones.PERSON_ID, android.provider.Contacts.Phones.NAME};
	}
	
	/**
	 * The selection is built by concatenating the numeric person id.
	 */
	private static Cursor getPhotosCursor(long personId) {
		Cursor cursor = null;
		if(currentContext != null) {
			ContentResolver cr = currentContext.getContentResolver();
			if(cr != null) {
				cursor = cr.query(android.provider.Contacts.Photos.CONTENT_URI,
						getPhotosProjection(),
						android.provider.Contacts.Photos.PERSON_ID + " = " + personId,
	                    null,
	                    null);
			} 
		} 
		return cursor;
	
	}
	
	private static String[] getPhotosProjection() {
		return new String[] {android.provider.Contacts.Photos.DATA};
	}
}
