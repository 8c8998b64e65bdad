/*
 * Gives the app one shared access point to the quickStart table. The constructor opens the
 * database through DBHelper and takes its DAO, and every public method funnels through mLock, so
 * only one DAO call per repository object runs at a time. initConfigs seeds the table from a
 * bundled JSON asset the first time it finds the table empty. It turns each kept config entry into
 * a stored QuickStart whose intent string is built by getIntent. QuickStartBean mirrors the parsed
 * JSON, and its nested QuickStart is a separate class from the table entity of the same name.
 */
package com.mivarex.prescreen.database.quickstart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.database.DBConfigs;
import com.mivarex.prescreen.database.DBHelper;
import com.mivarex.prescreen.database.QuickStartDatabase;
import com.mivarex.prescreen.util.FileIOUtils;
import com.mivarex.prescreen.util.JsonHelper;
import com.mivarex.prescreen.util.Singleton;

import java.util.List;

public class QuickStartRepository {
    private final static String QUICK_START_FILES = "quickstart.json";
    private static final String TAG = QuickStartRepository.class.getSimpleName();

    /**
     * Supplies the instance returned by getDefault; create builds it with the public constructor,
     * which callers can also use directly to get a separate instance with its own mLock.
     */
    private static final Singleton<QuickStartRepository> gDefault = new Singleton<QuickStartRepository>() {
        @Override
        protected QuickStartRepository create() {
            return new QuickStartRepository();
        }
    };

    public static QuickStartRepository getDefault() {
        return gDefault.get();
    }

    private QuickStartDao quickStartDao;
    /**
     * Guards every DAO call in this class; because each instance has its own lock, it serializes
     * calls only among users of the same repository object.
     */
    private Object mLock = new Object();
    public QuickStartRepository() {
        // Uses the application context rather than a caller's, so the repository keeps no
        // reference to a shorter-lived context.
        Context context = App.getApplication().getApplicationContext();

        QuickStartDatabase quickStartDatabase = DBHelper.provider(context, QuickStartDatabase.class, DBConfigs.DB_NAME);
        quickStartDao = quickStartDatabase.quickStartDao();
    }

    /**
     * Read by getIntent to reach the PackageManager.
     */
    private Context mContext = App.getApplication().getApplicationContext();

    /**
     * 保存全部数据到数据库中
     */
    public void insertOrUpdate(QuickStart quickStart) {
        synchronized (mLock) {
            quickStartDao.insert(quickStart);
        }
    }

    /**
     * 保存全部数据到数据库中
     */
    public void insertOrUpdate(List<QuickStart> quickStartList) {
        synchronized (mLock) {
            quickStartDao.insert(quickStartList);
        }
    }

    /**
     * 删除保存数据到数据库中
     */
    public void delete(QuickStart quickStart) {
        synchronized (mLock) {
            quickStartDao.delete(quickStart);
        }
    }

    /**
     * 从数据库中获取保存过的数据
     */
    public List<QuickStart> getQuickStarts(int show) {
        synchronized (mLock) {
            return quickStartDao.getQuickStarts(show);
        }
    }

    /**
     * 从数据库中获取保存过的数据
     */
    public List<QuickStart> getQuickStartsByType(String type, int show) {
        synchronized (mLock) {
            return quickStartDao.getQuickStartsByType(type, show);
        }
    }

    /**
     * 从数据库中获取保存过的数据
     */
    public List<QuickStart> getAllQuickStarts() {
        synchronized (mLock) {
            return quickStartDao.getAllQuickStarts();
        }
    }

    /**
     * Seeds only once: if the table already has any row the method returns at once, so later
     * changes to the asset never reach an existing database.
     */
    public void initConfigs() {
        synchronized (mLock) {
            List<QuickStart> quickStarts = quickStartDao.getAllQuickStarts();
            if (quickStarts != null && quickStarts.size() > 0)
                return ;

            // Reads quickstart.json from the app's assets and maps it onto QuickStartBean; when
            // parsing yields null, nothing is inserted.
            String json = FileIOUtils.readFileFromAsset(App.getApplication(), QUICK_START_FILES);
            QuickStartBean bean = JsonHelper.fromJson(json, QuickStartBean.class);
            if (bean != null){
                List<QuickStartBean.QuickStart> configs = bean.quickstart;
                for (QuickStartBean.QuickStart config : configs){
                    // Only -1 drops an entry; 0, which is the field's default, or any other value
                    // keeps it.
                    if (config.remove != -1) {
                        QuickStart quickStart = new QuickStart();
                        quickStart.packageName = config.packageName;
                        // pn is stored as realPackageName, while packageName is copied separately,
                        // so the two may differ.
                        quickStart.realPackageName = config.pn;
                        quickStart.type = config.type;
                        quickStart.orderDefault = config.orderDefault;
                        quickStart.order = config.order;
                        quickStart.show = config.show;
                        quickStart.intent = getIntent(config);
                        quickStart.icon = config.icon;
                        quickStart.title = config.title;
                        quickStart.subTitle = config.subTitle;
                        // Each entry is inserted one by one in its own DAO transaction, all while
                        // mLock is held, so no other call on this repository interleaves.
                        quickStartDao.insert(quickStart);
                    }
                }
            }
        }
    }

    /**
     * With neither uri nor cn set, it returns null; with only uri, it returns uri unchanged. With
     * cn set, it takes the package's launch intent, or an ACTION_VIEW intent aimed at pn when
     * there is none. It then sets component pn/cn, adds uri as data if present, and serializes the
     * intent with toUri(0). For example, pn a.b with cn a.b.Main and no uri gives the launch
     * intent pointed explicitly at a.b.Main.
     */
    private String getIntent(QuickStartBean.QuickStart quickStart) {
        String intentData = null;
        if (quickStart.uri == null){
            //如果当前没有指定 uri，但是指定了 cn 字段.
            if (quickStart.cn != null){
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(quickStart.pn);
                if (intent == null){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(quickStart.pn);
                }
                ComponentName componentName = new ComponentName(quickStart.pn, quickStart.cn);
                intent.setComponent(componentName);
                intentData = intent.toUri(0);
            }
        }else {
            if (quickStart.cn != null){
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(quickStart.pn);
                if (intent == null){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(quickStart.pn);

                }
                ComponentName componentName = new ComponentName(quickStart.pn, quickStart.cn);
                intent.setComponent(componentName);
                intent.setData(Uri.parse(quickStart.uri));
                intentData = intent.toUri(0);
            } else {
                intentData = quickStart.uri;
            }
        }
        return intentData;
    }

    public static class QuickStartBean {
        /**
         * remove = -1, 说明不使用, remove=0, 使用.
         */
        public int version = 1;
        /**
         * initConfigs walks these entries in list order, so rows are inserted in the order they
         * appear in the JSON.
         */
        public List<QuickStart> quickstart;

        public static class QuickStart {
            public String packageName = "";
            public String type;
            public int orderDefault;
            public int order;
            public int show;
            public int remove = 0;
            /**
             * pn is the package that getIntent targets and the value stored as realPackageName; cn
             * is the class name used with it to build the ComponentName.
             */
            public String pn = null;
            public String cn = null;
            public String uri = null;
            public String icon;
            public String title;
            public String subTitle;

            @Override
            public String toString() {
                return "QuickStart{" +
                        "packageName='" + packageName + '\'' +
                        ", type='" + type + '\'' +
                        ", orderDefault=" + orderDefault +
                        ", order=" + order +
                        ", show=" + show +
                        ", pn='" + pn + '\'' +
                        ", cn='" + cn + '\'' +
                        ", uri='" + uri + '\'' +
                        ", icon='" + icon + '\'' +
                        ", title='" + title + '\'' +
                        ", subTitle='" + subTitle + '\'' +
                        '}';
            }
        }

    }
}
