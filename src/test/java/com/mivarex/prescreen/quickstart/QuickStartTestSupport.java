/*
 * Shared helpers for the quick start tests: they reset state, run the app's init, and keep the
 * test thread in step with the disk IO executor and the main looper. Reads and writes of
 * QuickStart rows go through onDisk, so they share the executor with the app's own repository
 * calls. Contact phone rows are inserted through the content resolver, and the view helpers lay
 * out a view at a fixed width or list a group's children.
 */
package com.mivarex.prescreen.quickstart;

import android.arch.persistence.room.RoomDatabase;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.core.TaskManager;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;
import com.mivarex.prescreen.util.Singleton;
import com.mivarex.stub.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the quick start tests. The repository, manager and contact manager are process
 * singletons that outlive one test's application, so each test starts by dropping them and the
 * database file; start() then runs the app's own seeding (App.init) as its onCreate does.
 */
final class QuickStartTestSupport {

    private QuickStartTestSupport() {
    }

    static void freshStart() throws Exception {
        // Finishes queued disk work before the old database is closed and its file deleted.
        drain();
        Object repository = take(QuickStartRepository.class);
        if (repository != null) {
            // Only when a repository instance existed: its DAO's Room database held in the "db"
            // field is closed, so deleting the file does not leave an open database behind.
            Object dao = field(repository, "quickStartDao");
            ((RoomDatabase) field(dao, "db")).close();
        }
        take(QuickStartManager.class);
        take(ContactManager.class);
        App.getApplication().deleteDatabase("qs");
    }

    static void start() throws Exception {
        App.getApplication().init();
        drain();
    }

    /**
     * Lets the disk IO worker finish its queue, then runs what it posted to the main thread, a few
     * times over for work that hops between the two.
     */
    static void drain() throws Exception {
        // Three rounds cover work that hops disk, then main, then disk again. Each get waits up to
        // 10 s for an empty task on the executor, and a TimeoutException fails the test.
        for (int i = 0; i < 3; i++) {
            ((ExecutorService) TaskManager.getDefault().diskIO()).submit(() -> { }).get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    static <T> T onDisk(Callable<T> call) throws Exception {
        // Any exception thrown by call arrives wrapped in an ExecutionException from get, and so
        // fails the calling test.
        return ((ExecutorService) TaskManager.getDefault().diskIO()).submit(call).get(10, TimeUnit.SECONDS);
    }

    static List<String> shownInDb() throws Exception {
        // Names of the rows whose show flag equals QUICK_START_SHOW, in the order the repository
        // returns them.
        return names(onDisk(() -> QuickStartRepository.getDefault().getQuickStarts(QuickStartManager.QUICK_START_SHOW)));
    }

    static List<String> names(List<QuickStart> list) {
        List<String> names = new ArrayList<>();
        for (QuickStart quickStart : list) {
            names.add(quickStart.packageName);
        }
        return names;
    }

    static void setShow(String packageName, int show, int order) throws Exception {
        onDisk(() -> {
            // Updates every row with that package name. If none matches, nothing changes and no
            // error is raised.
            for (QuickStart quickStart : QuickStartRepository.getDefault().getAllQuickStarts()) {
                if (quickStart.packageName.equals(packageName)) {
                    quickStart.show = show;
                    quickStart.order = order;
                    QuickStartRepository.getDefault().insertOrUpdate(quickStart);
                }
            }
            return null;
        });
    }

    static void addContactEntry(int contactId) throws Exception {
        QuickStart quickStart = new QuickStart();
        // The entry's key is "contacts" plus the id, and its intent field holds the contact id as
        // text. Contact 7 therefore becomes "contacts7" with intent "7", the names shownInDb
        // reports.
        quickStart.packageName = "contacts" + contactId;
        quickStart.realPackageName = "com.android.dialer";
        quickStart.type = "contacts";
        quickStart.intent = String.valueOf(contactId);
        quickStart.subTitle = "contacts";
        quickStart.show = 1;
        quickStart.order = 9;
        onDisk(() -> {
            QuickStartRepository.getDefault().insertOrUpdate(quickStart);
            return null;
        });
    }

    static void registerContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    }

    static void addPhone(Context context, int contactId, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.LOOKUP_KEY, "lookup" + contactId);
        context.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    static void layout(View view) {
        // The width is exactly 1080 px and the height unspecified, so the view measures to its
        // full content height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        return children;
    }

    private static Object take(Class<?> owner) throws Exception {
        // Reads the owner's static gDefault Singleton and clears its mInstance. The old instance
        // is returned, or null if none was ever made, so the caller can close what it holds.
        Singleton<?> singleton = (Singleton<?>) staticField(owner, "gDefault");
        Field instance = Singleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object old = instance.get(singleton);
        instance.set(singleton, null);
        return old;
    }

    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
