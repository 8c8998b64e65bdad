/*
 * Turns stored quick-start entries into actions and keeps in-memory copies of the shown, hidden
 * and tools lists for the views. start dispatches by entry: contact entries open a call dialog,
 * and external packages that aren't installed get a store prompt. The PACKAGENAME_TENCENT package
 * goes through a per-user launch path that may first ask which profile copy to use, entries with
 * an intent URI are parsed and launched, and the rest map to tool actions. refresh loads the lists
 * on the disk-IO executor, publishes them on the main thread and tells registered UpdateListeners.
 * In start, isDualAppOpen runs before both launch branches because it fills mDualAppModels, which
 * the choose dialog and the single-profile launch read.
 */
package com.mivarex.prescreen.quickstart;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.BSDualAppChooseAdapter;
import com.mivarex.prescreen.contacts.LetterTileDrawable;
import com.mivarex.prescreen.core.TaskManager;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;
import com.mivarex.prescreen.model.DualAppModel;
import com.mivarex.prescreen.util.BitmapUtils;
import com.mivarex.prescreen.util.LogUtils;
import com.mivarex.prescreen.util.PowerManagerReflect;
import com.mivarex.prescreen.util.ResourceUtils;
import com.mivarex.prescreen.util.Singleton;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.WindowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class QuickStartManager {

    private static final String TAG = QuickStartManager.class.getSimpleName();
    /**
     * Set by the constructor; being static, each new instance overwrites it, and the dialog,
     * launch and contact code all read it.
     */
    private static Application sApplication = null;

    public static final int QUICK_START_MAX_COUNT = 10;

    /**
     * Visibility flag passed to the repository queries: refresh asks for SHOW entries overall and
     * for HIDE entries by type.
     */
    public static final int QUICK_START_HIDE = 0;
    public static final int QUICK_START_SHOW = 1;

    /**
     * Values of QuickStart.type; start treats only contacts specially, while refresh uses qs and
     * tools to select the hidden and tools lists.
     */
    public static final String QUICK_START_TYPE_QS = "qs";
    public static final String QUICK_START_TYPE_CONTACTS = "contacts";
    public static final String QUICK_START_TYPE_TOOLS = "tools";

    /**
     * Values compared against QuickStart.packageName; within this class only the four tencent keys
     * are switched on, in startTencentActivity.
     */
    public static final String QUICK_START_QS_ALIPAY_SCAN = "alipay_scan";
    public static final String QUICK_START_QS_ALIPAY_QRCODE = "alipay_qrcode";
    public static final String QUICK_START_QS_ALIPAY_CARD = "alipay_card_qrcode";
    public static final String QUICK_START_QS_TENCENT_MM_SCAN = "tencent_mm_scan";
    public static final String QUICK_START_QS_TENCENT_MM_QRCODE = "tencent_mm_qrcode";
    public static final String QUICK_START_QS_TENCENT_CARD = "tencent_card_qrcode";
    public static final String QUICK_START_QS_TENCENT_TIMELINE = "tencent_mm_timeline";
    public static final String QUICK_START_QS_NEW_CONTACTS = "new_contacts";
    public static final String QUICK_START_QS_NEW_NOTE = "new_note";

    /**
     * Tool keys matched in start's switch when an entry carries no intent.
     */
    public static final String QUICK_START_TOOLS_PERFORMANCE = "performance";
    public static final String QUICK_START_TOOLS_CLEAR_RAM = "clear_ram";
    public static final String QUICK_START_TOOLS_LOCK_SCREEN = "lock_screen";

    /**
     * start treats any realPackageName containing this text as built in and skips the installed
     * check for it.
     */
    private static final String QUICK_START_INNER_APP = "xxx";
    private static final String PACKAGENAME_TENCENT = "com.tencent.mm";
    private static final String TENCENT_MAIN_CLASS = "com.tencent.mm.ui.LauncherUI";

    private ContentResolver mCr;
    /**
     * Used by isDualAppOpen to walk the user profiles and find the package's launcher activities
     * in each one.
     */
    private UserManager mUserManager;
    private LauncherApps mLauncherApps;

    /**
     * Filled in place by refresh on the main thread; these same list objects are handed to
     * listeners, so they are cleared and refilled rather than replaced.
     */
    private List<QuickStart> mShowQsList = new ArrayList<QuickStart>();
    private List<QuickStart> mHideQsList = new ArrayList<QuickStart>();
    private List<QuickStart> mToolsQsList = new ArrayList<QuickStart>();

    /**
     * Called in registration order; since ArrayList allows duplicates, a listener added twice is
     * called twice, and remove drops only one occurrence.
     */
    private List<UpdateListener> mListeners = new ArrayList<UpdateListener>();

    /**
     * Contact info keyed by QuickStart.packageName; cleared at the start of each refresh and
     * filled only when a contact query finds a row.
     */
    private HashMap<String,ContactManager.ContactInfo> mCacheContacts = new HashMap<>();

    /**
     * Rebuilt by each isDualAppOpen call with one entry per profile holding the package; its
     * indexes match the rows of the choose dialog.
     */
    private List<DualAppModel> mDualAppModels;

    /**
     * Creates the shared instance on the first getDefault call, so the constructor runs then and
     * App.getApplication must already return the application.
     */
    private static final Singleton<QuickStartManager> gDefault = new Singleton<QuickStartManager>() {
        @Override
        protected QuickStartManager create() {
            return new QuickStartManager();
        }
    };

    public static QuickStartManager getDefault() {
        return gDefault.get();
    }

    /**
     * Caches the resolver and the user and launcher-apps services used by contact queries and
     * profile lookups.
     */
    public QuickStartManager() {
        sApplication = App.getApplication();
        mCr = sApplication.getContentResolver();
        mUserManager = (UserManager) sApplication.getSystemService(Context.USER_SERVICE);
        mLauncherApps = (LauncherApps) sApplication.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    public void start(QuickStart quickStart) {
        if (null == quickStart) {
            LogUtils.w(TAG, "quick start was NULL");
            return;
        }

        // For contacts the intent field holds the contact id rather than a URI; getContactInfo
        // queries by the same value.
        if (QUICK_START_TYPE_CONTACTS.equals(quickStart.type)) {
            ContactManager.getDefault().showCallDialog(quickStart.intent);
        } else {
            // A null realPackageName, or one containing QUICK_START_INNER_APP, skips the check; an
            // external package that isn't installed gets the store prompt and nothing is launched.
            if (quickStart.realPackageName != null && !quickStart.realPackageName.contains(QUICK_START_INNER_APP)) {
                LogUtils.d(TAG, "pakcage name = " + quickStart.realPackageName + " , was not inner app");
                if(!Utils.isPackageExisted(sApplication, quickStart.realPackageName)){
                    showDownload(sApplication,quickStart.realPackageName,quickStart.subTitle);
                    return;
                }
            }

            // This package is handled here in full and never reaches the generic intent launch,
            // because the launch has to target a user profile. With one profile the else branch
            // uses the first model's id, e.g. 0 for the owner.
            if (PACKAGENAME_TENCENT.equals(quickStart.realPackageName)) {
                if(isDualAppOpen(quickStart.realPackageName)){
                    showDualAppChooseDialog(quickStart);
                }else {
                    startTencentActivity(quickStart,mDualAppModels.get(0).getUserId());
                }

                return;
            }

            if (quickStart.intent != null) {
                try {
                    // Flags 0 reads the intent: URI format; setFlags then replaces any parsed
                    // flags with NEW_TASK, which starting an activity from the application context
                    // requires.
                    Intent intent = Intent.parseUri(quickStart.intent, 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getApplication().startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                // Entries with no intent must have a non-null packageName, since switching on a
                // null String throws NullPointerException; unknown keys do nothing.
                switch (quickStart.packageName) {
                    case QUICK_START_TOOLS_PERFORMANCE:
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(
                                    "com.mivarex.performancemaster",
                                    "com.mivarex.performancemaster.module.home.FloatWindowService"
                            ));
                            sApplication.startService(intent);
                        } catch (Exception e) {
                            LogUtils.d(TAG, "start performance master exception = " + e);
                        }
                        break;
                    case QUICK_START_TOOLS_CLEAR_RAM:
                        try {
                            Intent killIntent = new Intent();
                            killIntent.setComponent(new ComponentName(
                                    "com.mivarex.phonemanager",
                                    "com.zeusis.zsphonemanager.module.powersaving.background.CleanBackgroundService"
                            ));
                            // Literal key and value sent to another package's service; renaming
                            // either string changes what that service receives.
                            killIntent.putExtra("CLEAN_SCEAN", "SCEAN_NOTIFICATION_PANEL");
                            sApplication.startService(killIntent);
                        } catch (Exception e) {
                            LogUtils.d(TAG, "start phonemanager exception = " + e);
                        }
                        break;
                    case QUICK_START_TOOLS_LOCK_SCREEN:
                        PowerManager pm = (PowerManager)sApplication.getSystemService(Context.POWER_SERVICE);
                        // Passes an uptime one millisecond in the past as the event time of the
                        // sleep request.
                        PowerManagerReflect.goToSleep(pm, SystemClock.uptimeMillis()-1L);
                        break;
                }
            }
        }
    }

    /**
     * Lists mDualAppModels with no row preselected (-1); tapping row which launches as that
     * model's user and dismisses, while cancel has no listener. It relies on isDualAppOpen having
     * filled the list just before.
     */
    private void showDualAppChooseDialog(QuickStart quickStart){
        BSDualAppChooseAdapter dualAppChooseAdapter=new BSDualAppChooseAdapter(sApplication,mDualAppModels);
        WindowDialog windowDialog = new WindowDialog(sApplication).setTitle(sApplication.getString(R.string.dualapp_dialog_title))
                .setSingleChoiceItems(dualAppChooseAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DualAppModel dualAppModel=mDualAppModels.get(which);
                        startTencentActivity(quickStart,true,dualAppModel.getUserHandle(),dualAppModel.getUserId());
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, null);
        windowDialog.show();
    }

    /**
     * Single-profile path: with no UserHandle, the plain startActivity on the application is used.
     */
    private void startTencentActivity(QuickStart quickStart,int userId){
        startTencentActivity(quickStart,false,null,userId);
    }

    /**
     * Any packageName other than the four tencent keys does nothing here. For QR code, scan and
     * timeline, the main activity is started first when no recent task of the package exists for
     * userId, and the entry's intent follows.
     */
    private void startTencentActivity(QuickStart quickStart, boolean isDualApp, UserHandle userHandle, int userId){
        try {
            switch (quickStart.packageName) {
                case QUICK_START_QS_TENCENT_MM_QRCODE:
                case QUICK_START_QS_TENCENT_MM_SCAN:
                case QUICK_START_QS_TENCENT_TIMELINE: {
                    boolean isRunning = isLaunchedActivity(sApplication, PACKAGENAME_TENCENT, userId);
                    Log.d(TAG, "startTencentActivity: isRunning=" + isRunning + "----userId=" + userId);
                    if (!isRunning) {
                        startTencentMM(sApplication, isDualApp, userHandle);
                    }
                    Intent intent = Intent.parseUri(quickStart.intent, 0);
                    // addFlags keeps flags parsed from the URI, unlike the card case, which
                    // replaces them with setFlags.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (isDualApp) {
                        startActivityAsUser(intent, userHandle);
                    } else {
                        App.getApplication().startActivity(intent);
                    }
                    break;
                }
                case QUICK_START_QS_TENCENT_CARD: {
                    boolean isRunning = isLaunchedActivity(sApplication, PACKAGENAME_TENCENT, userId);
                    Log.d(TAG, "startTencentActivity: isRunning=" + isRunning + "----userId=" + userId);
                    if (!isRunning) {
                        startTencentMM(sApplication, isDualApp, userHandle);
                        // Leaves right after starting the main activity, so when the package isn't
                        // running a tap only opens it and the card intent waits for a later tap.
                        break;
                    }
                    Intent intent = Intent.parseUri(quickStart.intent, 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (isDualApp) {
                        startActivityAsUser(intent, userHandle);
                    } else {
                        App.getApplication().startActivity(intent);
                    }
                    break;
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the profile's numeric id by reflecting getIdentifier; any reflection failure is logged
     * and yields 0, the value isDualAppOpen treats as the owner profile.
     */
    private int getUserIdByUserHandle(UserHandle userHandle){
        int userId=0;
        try {
            Class userHandleClass=userHandle.getClass();
            Method method=userHandleClass.getDeclaredMethod("getIdentifier");
            method.setAccessible(true);
            userId= (int) method.invoke(userHandle);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Calls Context.startActivityAsUser reflectively on the application; failures are logged and
     * the launch doesn't happen.
     */
    private void startActivityAsUser(Intent intent,UserHandle userHandle){
        try {
            Class contextClass=Class.forName("android.content.Context");
            Method method=contextClass.getDeclaredMethod("startActivityAsUser", Intent.class,UserHandle.class);
            method.setAccessible(true);
            method.invoke(sApplication,intent,userHandle);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reaches the activity manager service through a reflected getService, calls its
     * getRecentTasks with 20, 0 and userId, and unwraps the result with getList. Any caught
     * reflection failure returns false, which makes callers start the app's main activity first.
     */
    private boolean isLaunchedActivity(Context context, String pkgName, int userId){
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Class amClass=am.getClass();
            Method method=amClass.getDeclaredMethod("getService");
            method.setAccessible(true);
            Object amsObject=method.invoke(am);
            //获取ActivityManagerService对象
            Class amsClass=amsObject.getClass();
            Method recentTaskMethod=amsClass.getDeclaredMethod("getRecentTasks",int.class,int.class,int.class);
            recentTaskMethod.setAccessible(true);
            Object list = recentTaskMethod.invoke(amsObject, 20, 0, userId);
            //正确调用getRecentTasks，返回ParceledListSliceclass类对象
            Class parceledClass=list.getClass();
            Method listMethod=parceledClass.getDeclaredMethod("getList");
            listMethod.setAccessible(true);
            //正确调用getList方法，返回List<RecentTaskInfo>
            List<ActivityManager.RecentTaskInfo> recentTaskInfos= (List<ActivityManager.RecentTaskInfo>) listMethod.invoke(list);
            for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTaskInfos) {
                // Matching the package alone isn't enough, since a cloned copy in another profile
                // shares the package name; the reflected userId field tells them apart.
                if (recentTaskInfo != null && recentTaskInfo.topActivity != null && pkgName.equals(recentTaskInfo.topActivity.
                        getPackageName())) {
                    Class clazz = recentTaskInfo.getClass();
                    Field field = clazz.getDeclaredField("userId");
                    field.setAccessible(true);
                    int id = (int) field.get(recentTaskInfo);
                    if (id == userId) {
                        return true;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens TENCENT_MAIN_CLASS with NEW_TASK and CLEAR_TOP, as the given user when isDualApp is
     * true.
     */
    private void startTencentMM(Context context, boolean isDualApp, UserHandle userHandle) {
        Intent intent = new Intent();
        intent.setClassName(PACKAGENAME_TENCENT, TENCENT_MAIN_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isDualApp) {
            startActivityAsUser(intent, userHandle);
        } else {
            context.startActivity(intent);
        }
    }

    // Collects one entry per user profile that has the package; more than one means a cloned app exists
    private boolean isDualAppOpen(String pkgName){
        // Reassigning mDualAppModels on each call keeps it matching the latest profile scan.
        int userCount=0;
        mDualAppModels = new ArrayList<>();
        for (UserHandle userHandle: mUserManager.getUserProfiles()) {
            List<LauncherActivityInfo> apps=mLauncherApps.getActivityList(pkgName,userHandle);
            // Profiles without a launcher activity for the package are skipped and not counted.
            if(apps==null||apps.size()==0){
                continue;
            }
            LauncherActivityInfo activityInfo = apps.get(0);
            DualAppModel dualAppModel;
            int userId=getUserIdByUserHandle(userHandle);
            // User id 0 keeps the plain label; any other id gets the label formatted into the
            // duplicate string so the two dialog rows differ.
            if(userId==0){
                dualAppModel=new DualAppModel(activityInfo.getLabel().toString(),activityInfo.getBadgedIcon(0),userHandle,userId);
            }else {
                dualAppModel=new DualAppModel(sApplication.getString(R.string.dualapp_dialog_duplicate,activityInfo.getLabel().toString()),activityInfo.getBadgedIcon(0),userHandle, userId);
            }
            mDualAppModels.add(dualAppModel);
            userCount++;
        }
        // E.g. owner plus one cloned profile give userCount 2 and true; the owner alone gives 1
        // and false.
        return userCount>1;
    }

    /**
     * Reads on the disk-IO executor, then replaces the list contents in place on the main thread,
     * where the views read them. Listeners are notified there, right after the shown list and its
     * contact info are loaded and before the hidden and tools lists are refreshed.
     */
    public void refresh() {
        TaskManager.getDefault()
                .diskIO()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<QuickStart> showQs = QuickStartRepository.getDefault().getQuickStarts(QUICK_START_SHOW);

                        // Cleared before the lookups so getContactInfo queries each contact again
                        // instead of returning an earlier entry.
                        mCacheContacts.clear();
                        for (QuickStart quickStart : showQs) {
                            // Only contact entries get contactInfo, attached to the loaded objects
                            // before they reach the main thread.
                            if (QUICK_START_TYPE_CONTACTS.equals(quickStart.type))
                               quickStart.contactInfo = getContactInfo(quickStart);
                        }

                        final List<QuickStart> hideQs = QuickStartRepository.getDefault().getQuickStartsByType(QUICK_START_TYPE_QS, QUICK_START_HIDE);
                        final List<QuickStart> toolsQs = QuickStartRepository.getDefault().getQuickStartsByType(QUICK_START_TYPE_TOOLS, QUICK_START_HIDE);
                        TaskManager.getDefault().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                mShowQsList.clear();
                                mShowQsList.addAll(showQs);
                                // Listeners receive the shared mShowQsList itself, not a copy.
                                notifyListener(mShowQsList);

                                mHideQsList.clear();
                                mHideQsList.addAll(hideQs);

                                mToolsQsList.clear();
                                mToolsQsList.addAll(toolsQs);
                            }
                        });
                    }
                });
    }

    /**
     * Returns the cached info when present; otherwise queries phone rows whose CONTACT_ID equals
     * the entry's intent. If no row matches, the id isn't numeric or the query fails, an empty
     * ContactInfo is returned uncached, so the next call queries again.
     */
    public ContactManager.ContactInfo getContactInfo(QuickStart quickStart){
        ContactManager.ContactInfo contactInfo = null;
        if (mCacheContacts != null) {
            contactInfo = mCacheContacts.get(quickStart.packageName);
        }
        if (contactInfo != null) return contactInfo;

        contactInfo = new ContactManager.ContactInfo();
        List<String> phoneNumbers = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = mCr.query(
                    Phone.CONTENT_URI,
                    new String[]{
                            Phone.HAS_PHONE_NUMBER,
                            Phone.DISPLAY_NAME,
                            Phone.NUMBER,
                            Phone.PHOTO_THUMBNAIL_URI,
                            Phone.LOOKUP_KEY
                    },
                    Phone.CONTACT_ID + " = ?", new String[]{quickStart.intent}, null);

            // Column indexes follow the projection order: 0 has-phone flag, 1 name, 2 number, 3
            // thumbnail URI, 4 lookup key; only the first row is read.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                contactInfo.contactId = Integer.parseInt(quickStart.intent);
                contactInfo.hasPhone = cursor.getInt(0);
                contactInfo.displayName = cursor.getString(1);
                // A single number is taken, from the first row, even when the contact has several
                // phone rows.
                if (contactInfo.hasPhone > 0) {
                    String phoneNum = cursor.getString(2);
                    phoneNumbers.add(phoneNum);
                }
                String photoThumb = cursor.getString(3);
                // Without a thumbnail, a letter tile built from the name and lookup key is drawn
                // at 0.35 scale.
                if (photoThumb != null) {
                    Bitmap bitmap = BitmapUtils.getBitmapFromUri(sApplication,Uri.parse(photoThumb));
                    contactInfo.drawable = BitmapUtils.bitmap2Drawable(sApplication,bitmap);
                } else {
                    String lookupKey = cursor.getString(4);
                    LetterTileDrawable letterTileDrawable = new LetterTileDrawable(sApplication.getResources());
                    letterTileDrawable.setLetterAndColorFromContactDetails(contactInfo.displayName, lookupKey);
                    letterTileDrawable.setScale(0.35f);
                    contactInfo.drawable = letterTileDrawable;
                }

                contactInfo.number = phoneNumbers;
                mCacheContacts.put(quickStart.packageName,contactInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return contactInfo;
    }

    /**
     * When the field is null, loads synchronously by submitting to the disk-IO executor and
     * blocking on the result; interruption or a failed load is logged and the field stays null.
     */
    public List<QuickStart> getShowList() {
        if (mShowQsList == null) {
            try {
                // diskIO is cast to ExecutorService so a task can be submitted; any other executor
                // type would throw ClassCastException.
                ExecutorService executor = (ExecutorService) TaskManager.getDefault().diskIO();
                Callable<List<QuickStart>> call = new Callable<List<QuickStart>>() {
                    @Override
                    public List<QuickStart> call() throws Exception {
                        return QuickStartRepository.getDefault().getQuickStarts(QUICK_START_SHOW);
                    }
                };
                FutureTask<List<QuickStart>> ft = new FutureTask<>(call);
                executor.submit(ft);
                mShowQsList = ft.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return mShowQsList;
    }

    /**
     * Same blocking pattern, except the callable assigns the field itself on the executor thread
     * and ft.get only waits for it.
     */
    public List<QuickStart> getHideList() {
        if (mHideQsList == null) {
            try {
                ExecutorService executor = (ExecutorService) TaskManager.getDefault().diskIO();
                Callable<List<QuickStart>> call = new Callable<List<QuickStart>>() {
                    @Override
                    public List<QuickStart> call() throws Exception {
                        mHideQsList = QuickStartRepository.getDefault().getQuickStartsByType(QUICK_START_TYPE_QS, QUICK_START_HIDE);
                        return mHideQsList;
                    }
                };
                FutureTask<List<QuickStart>> ft = new FutureTask<>(call);
                executor.submit(ft);
                ft.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return mHideQsList;
    }

    /**
     * Same pattern as getHideList, for the hidden entries of the tools type.
     */
    public List<QuickStart> getToolsList() {
        if (mToolsQsList == null) {
            try {
                ExecutorService executor = (ExecutorService) TaskManager.getDefault().diskIO();
                Callable<List<QuickStart>> call = new Callable<List<QuickStart>>() {
                    @Override
                    public List<QuickStart> call() throws Exception {
                        mToolsQsList = QuickStartRepository.getDefault().getQuickStartsByType(QUICK_START_TYPE_TOOLS, QUICK_START_HIDE);
                        return mToolsQsList;
                    }
                };
                FutureTask<List<QuickStart>> ft = new FutureTask<>(call);
                executor.submit(ft);
                ft.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return mToolsQsList;
    }

    /**
     * subTitle is a string resource name resolved through ResourceUtils to the label shown in the
     * download message; OK opens the store page and cancel dismisses. The theme is set on the
     * passed context before the dialog is built on it.
     */
    public void showDownload(final Context context, final String packageName, String subTitle) {
        context.setTheme(R.style.AppTheme);
        String appName = context.getText(ResourceUtils.getStringId(context,subTitle)).toString();
        String messageFormat = context.getResources().getString(R.string.download_from_martket);
        final String message = String.format(messageFormat, appName);
        new WindowDialog(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMarket(context, packageName);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    /**
     * Opens the market details page for packageName, restricted by setPackage to one store
     * package; if that store is absent, ActivityNotFoundException is swallowed and nothing
     * happens.
     */
    public void startMarket(Context context, String packageName){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.xiaomi.market");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void addListener(UpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        mListeners.remove(listener);
    }

    protected void notifyListener() {
        notifyListener(mShowQsList);
    }

    /**
     * Runs on the caller's thread; refresh calls it on the main thread. A listener must not add or
     * remove listeners inside onUpdate, since changing mListeners mid-iteration throws
     * ConcurrentModificationException.
     */
    protected void notifyListener(List<QuickStart> quickStarts) {
        for (UpdateListener listener : mListeners) {
            listener.onUpdate(quickStarts);
        }
    }

    /**
     * Receives the shown list after each refresh.
     */
    public interface UpdateListener {
        void onUpdate(List<QuickStart> list);
    }
}
