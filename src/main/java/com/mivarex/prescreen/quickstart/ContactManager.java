/*
 * Reads a contact's phone data from the Android contacts provider and places calls to it. Each
 * lookup runs a provider query on the shared disk-IO executor while the calling thread waits on a
 * FutureTask for the result. showCallDialog decides by how many numbers it finds: none removes the
 * contact's quick-start entry, one dials at once, and several show a single-choice dialog. Dialing
 * uses ACTION_CALL and stops quietly when CALL_PHONE is not granted. getDefault hands out one
 * instance from the Singleton helper; the application and its content resolver are captured when
 * an instance is constructed.
 */
package com.mivarex.prescreen.quickstart;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.core.TaskManager;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;
import com.mivarex.prescreen.util.BitmapUtils;
import com.mivarex.prescreen.util.LogUtils;
import com.mivarex.prescreen.util.Singleton;
import com.mivarex.prescreen.view.WindowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Looks up contact details and places calls for contact quick-start items
 */
public class ContactManager {

    private static final String TAG = ContactManager.class.getSimpleName();

    private ContentResolver mCr;

    private static final Singleton<ContactManager> gDefault = new Singleton<ContactManager>() {
        @Override
        protected ContactManager create() {
            return new ContactManager();
        }
    };

    /**
     * Static, so every construction overwrites it; showCallDialog and its dialog read it.
     */
    private static Application sApplication;

    public ContactManager() {
        sApplication = App.getApplication();
        mCr = sApplication.getContentResolver();
    }

    public static ContactManager getDefault() {
        return gDefault.get();
    }

    /**
     * Looks up the contact whose id is quickStart.intent and builds a record from the first phone
     * row only, so number holds at most one entry. If no row matches, the record keeps contactId
     * 0, a null name, a null number and a null drawable. Null is returned only if the wait is
     * interrupted or the task fails outside its own catch.
     */
    public ContactInfo getContactInfo(final QuickStart quickStart) {
        try{
            // The cast needs diskIO() to return an ExecutorService; any other executor throws
            // ClassCastException.
            ExecutorService executor = (ExecutorService) TaskManager.getDefault().diskIO();
            Callable<ContactInfo> task = new Callable<ContactInfo>() {
                @Override
                public ContactInfo call() throws Exception {
                    ContactInfo contactInfo = new ContactInfo();
                    List<String> phoneNumbers = new ArrayList<String>();
                    Cursor cursor = null;
                    try {
                        cursor = mCr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] {ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {quickStart.intent}, null);
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            // parseInt needs quickStart.intent to be numeric; a failure is caught
                            // below and the partly filled record is returned.
                            contactInfo.contactId = Integer.parseInt(quickStart.intent);
                            contactInfo.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            contactInfo.hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            if (contactInfo.hasPhone > 0) {
                                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumbers.add(number);
                            }

                            String photoThumbUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                            // With no thumbnail the drawable stays null; otherwise the image is
                            // decoded and wrapped on the IO thread.
                            if (photoThumbUri != null) {
                                Bitmap bitmap = BitmapUtils.getBitmapFromUri(sApplication, Uri.parse(photoThumbUri));
                                contactInfo.drawable = BitmapUtils.bitmap2Drawable(sApplication, bitmap);
                            }
                            contactInfo.number = phoneNumbers;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return contactInfo;
                }
            };

            FutureTask<ContactInfo> ft = new FutureTask<>(task);
            executor.submit(ft);
            // Blocks the caller until the query finishes, so a call from the main thread holds
            // that thread for the whole query.
            return ft.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns every number stored for the contact id, one per phone row, in the provider's default
     * order. The list is empty when nothing matches or the query throws; null is returned only on
     * interruption or an execution failure.
     */
    public List<String> getContactNumber(final int id) {
        try{
            ExecutorService executor = (ExecutorService) TaskManager.getDefault().diskIO();
            Callable<List<String>> task = new Callable<List<String>>() {
                @Override
                public List<String> call() throws Exception {
                    List<String> phoneNumbers = new ArrayList<String>();
                    Cursor cursor = null;
                    try {
                        cursor = mCr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id + ""}, null);
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            do {
                                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumbers.add(number);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return phoneNumbers;
                }
            };

            FutureTask<List<String>> ft = new FutureTask<>(task);
            executor.submit(ft);
            return ft.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * id is the contact id as decimal text, and getContactNumber blocks until the numbers are
     * loaded. With zero numbers, a new QuickStart carrying only the packageName "contacts" plus
     * the id (for example "contacts42") is passed to delete on the disk-IO thread.
     */
    public void showCallDialog(String id) {
        List<String> phoneNumbers = getContactNumber(Integer.parseInt(id));
        if (phoneNumbers.size() == 0) {
            TaskManager.getDefault().diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    QuickStart quickStart = new QuickStart();
                    quickStart.packageName = "contacts" + id;
                    QuickStartRepository.getDefault().delete(quickStart);
                }
            });
        } else if (phoneNumbers.size() < 2) {
            // Exactly one number is dialed without asking.
            call(sApplication, phoneNumbers.get(0));
        } else {
            final String[] items = phoneNumbers.toArray(new String[phoneNumbers.size()]);
            // The dialog is built on the application context rather than an activity. The -1
            // leaves no item preselected, and a tap dials the chosen number and closes the dialog.
            final WindowDialog dialog = new WindowDialog(sApplication.getApplicationContext());
            dialog.setTitle(sApplication.getString(R.string.call_title))
                    .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            call(sApplication, items[which]);
                            dialog1.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context used here is the application rather
     * than an activity. Without CALL_PHONE the method logs a warning and returns, so the caller
     * gets no sign that no call started.
     */
    private static void call(Context context, final String phone){
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "Don't has permission call phone...");
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Result of getContactInfo; hasPhone holds the provider's HAS_PHONE_NUMBER value, and number
     * stays null when no row matched.
     */
    public static class ContactInfo {
        public int contactId;
        public String displayName;
        public int hasPhone;
        public List<String> number;

        public Drawable drawable;
    }
}
