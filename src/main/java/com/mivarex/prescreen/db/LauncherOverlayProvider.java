/*
 * Serves a single SQLite table of key/value rows. Every query, insert, update and delete uses that
 * table whatever Uri is passed. Each write then posts a change notice on Notification.CONTENT_URI
 * so that observers can reload. The helper is only built in onCreate, and the database file is
 * opened on first access.
 */
package com.mivarex.prescreen.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The overlay's notification table; every write notifies Notification.CONTENT_URI, which
 * ViewManager observes while a window is attached.
 */
public class LauncherOverlayProvider extends ContentProvider {

    public static final String AUTHORITY = "com.mivarex.prescreen.overlay";

    public static final class Notification {
        public static final String TABLE = "notification";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The file is created and onCreate below runs on the first getReadableDatabase or
        // getWritableDatabase call, not at this point.
        mHelper = new SQLiteOpenHelper(getContext(), "launcher_overlay.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because of AUTOINCREMENT, SQLite never reuses an _id after a delete, so the ids
                // in Uris returned by insert stay distinct.
                db.execSQL("CREATE TABLE " + Notification.TABLE
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The Uri is ignored. Selection, arguments and order go straight to SQLite, and a null
        // projection returns every column.
        return mHelper.getReadableDatabase().query(Notification.TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is rejected. The returned Uri then ends in
        // -1, and observers are still notified.
        long id = mHelper.getWritableDatabase().insert(Notification.TABLE, null, values);
        notifyChange();
        return Uri.withAppendedPath(Notification.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row, and count is then the number of rows removed.
        int count = mHelper.getWritableDatabase().delete(Notification.TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(Notification.TABLE, values, selection,
                selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        Context context = getContext();
        // A null observer excludes no one, so every observer registered on CONTENT_URI is told,
        // including any held by the writer.
        context.getContentResolver().notifyChange(Notification.CONTENT_URI, null);
    }
}
