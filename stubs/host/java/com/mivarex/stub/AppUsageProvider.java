// Stand-in for the ROM's app usage provider, content://com.mivarex.AppUsageProvider/appUsage, that
// GameDataManager reads (one row per foreground session: pkg, start, stop in epoch milliseconds).
// An in-memory SQLite table; the start and the tests register it (Robolectric.setupContentProvider
// with AUTHORITY) and fill it through ContentResolver.insert.
package com.mivarex.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AppUsageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.mivarex.AppUsageProvider";
    public static final Uri APP_USAGE_URI = Uri.parse("content://" + AUTHORITY + "/appUsage");
    private static final String TABLE = "appUsage";
    private static final int APP_USAGE = 1;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(AUTHORITY, TABLE, APP_USAGE);
        // A null name keeps the database in memory, so each run starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT, start INTEGER, stop INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private void check(Uri uri) {
        if (mMatcher.match(uri) != APP_USAGE) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        check(uri);
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
