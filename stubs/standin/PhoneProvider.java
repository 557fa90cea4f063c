/*
 * Stand-in for the phone's call log and contacts providers, for runs under Robolectric. install()
 * registers it for the authorities call_log and contacts. Rows go in through
 * ContentResolver.insert into an in-memory SQLite database, one table per first path segment:
 * calls (number, type, duration, date), phones (person, name, number) and photos (person, data).
 * query answers with the projection, selection and sort order it is given; on phones/filter/NUMBER
 * it keeps the rows whose number is NUMBER.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Contacts;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.robolectric.Robolectric;

public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        Robolectric.setupContentProvider(PhoneProvider.class, "contacts");
    }

    /** Adds a call to the call log; date is in epoch milliseconds, duration in seconds. */
    public static void addCall(Context context, String number, long duration, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Adds a contact with one number and a solid photo of the given colour. */
    public static void addContact(Context context, long person, String name, String number, int color) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues phone = new ContentValues();
        phone.put(Contacts.Phones.PERSON_ID, person);
        phone.put(Contacts.Phones.NAME, name);
        phone.put(Contacts.Phones.NUMBER, number);
        resolver.insert(Contacts.Phones.CONTENT_URI, phone);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photos = new ContentValues();
        photos.put(Contacts.Photos.PERSON_ID, person);
        photos.put(Contacts.Photos.DATA, png.toByteArray());
        resolver.insert(Contacts.Photos.CONTENT_URI, photos);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, duration INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, person INTEGER, name TEXT, number TEXT)");
        db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, person INTEGER, data BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && path.get(1).equals("filter")) {
            selection = DatabaseUtils.concatenateWhere(selection, "number = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { path.get(2) });
        }
        return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the phone's data");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the phone's data");
    }
}
