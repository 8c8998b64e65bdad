// Stand-in for the system contacts provider (authority com.android.contacts) that the quick start
// card reads: phone rows at ContactsContract.CommonDataKinds.Phone.CONTENT_URI (contact_id,
// display_name, data1 = the number, photo_thumb_uri, lookup, has_phone_number) and the contact
// rows content://com.android.contacts/contacts/<id> that the contact picker hands back.
// An in-memory SQLite table; tests register it (Robolectric.setupContentProvider with AUTHORITY)
// and fill it through ContentResolver.insert on the phone uri.
package com.mivarex.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String PHONES = "phones";
    private static final String CONTACTS = "contacts";
    private static final int MATCH_PHONES = 1;
    private static final int MATCH_CONTACT = 2;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Only these two uris are matched; the system contacts provider also serves contact lists,
        // raw contacts and other data kinds, which throw IllegalArgumentException here.
        mMatcher.addURI(AUTHORITY, "data/phones", MATCH_PHONES);
        mMatcher.addURI(AUTHORITY, "contacts/#", MATCH_CONTACT);
        // A null name keeps the database in memory, so each run starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + PHONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Phone.CONTACT_ID + " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, "
                        + Phone.NUMBER + " TEXT, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT, "
                        + Phone.LOOKUP_KEY + " TEXT, " + Phone.HAS_PHONE_NUMBER + " INTEGER DEFAULT 1)");
                // One row per contact, as the contacts table has.
                db.execSQL("CREATE VIEW " + CONTACTS + " AS SELECT " + Phone.CONTACT_ID + " AS "
                        + ContactsContract.Contacts._ID + ", MAX(" + Phone.DISPLAY_NAME + ") AS "
                        + ContactsContract.Contacts.DISPLAY_NAME + ", MAX(" + Phone.PHOTO_THUMBNAIL_URI
                        + ") AS " + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " FROM " + PHONES
                        + " GROUP BY " + Phone.CONTACT_ID);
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
        switch (mMatcher.match(uri)) {
            case MATCH_PHONES:
                return mHelper.getReadableDatabase().query(PHONES, projection, selection,
                        selectionArgs, null, null, sortOrder);
            case MATCH_CONTACT:
                // A contact uri drops the caller's selection and arguments, which the system
                // provider applies together with the id; this view also has only the id, name and
                // thumbnail columns.
                return mHelper.getReadableDatabase().query(CONTACTS, projection,
                        ContactsContract.Contacts._ID + " = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (mMatcher.match(uri)) {
            case MATCH_PHONES:
                return Phone.CONTENT_TYPE;
            case MATCH_CONTACT:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mMatcher.match(uri) != MATCH_PHONES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(PHONES, null, values);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mMatcher.match(uri) != MATCH_PHONES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return mHelper.getWritableDatabase().delete(PHONES, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mMatcher.match(uri) != MATCH_PHONES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return mHelper.getWritableDatabase().update(PHONES, values, selection, selectionArgs);
    }
}
