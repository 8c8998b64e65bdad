/*
 * Runs once per process start: it publishes itself through a static accessor, starts quick-start
 * config setup on the disk-IO executor, and builds a context whose uiMode is chosen from whether
 * AppTheme's light-theme attribute is set.
 */
package com.mivarex.prescreen;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.util.TypedValue;

import com.mivarex.prescreen.core.TaskManager;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;

public class App extends Application {

    private static final String TAG = "Application";
    /**
     * Assigned in onCreate, so getApplication returns null before that runs.
     */
    private static App sApplication;

    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before init and updateTheme because updateTheme resolves the theme through this
        // static.
        sApplication = this;

        init();
        updateTheme();
    }

    public static App getApplication(){
        return sApplication;
    }

    public void init(){
        // Runs initConfigs off the main thread so onCreate does not wait on storage; nothing here
        // waits for it to finish.
        TaskManager.getDefault().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                QuickStartRepository.getDefault().initConfigs();
            }
        });
    }

    /**
     * Applies AppTheme to the given context, then returns true only when the attribute both
     * resolves and holds a nonzero value; an unresolved attribute counts as not light.
     */
    private boolean isLightTheme(Context context){
        context.setTheme(R.style.AppTheme);

        TypedValue typedValue = new TypedValue();
        return context.getTheme().resolveAttribute(com.journeyui.commonui.R.attr.isLightTheme, typedValue, true)
                && typedValue.data != 0;
    }

    public void updateTheme(){
        Configuration configuration = getResources().getConfiguration();

        boolean isLight = isLightTheme(sApplication);
        Log.d(TAG, "updateTheme: isLight="+isLight);
        if(isLight){
            configuration.uiMode = Configuration.UI_MODE_NIGHT_YES;
        }else{
            configuration.uiMode = Configuration.UI_MODE_NIGHT_NO;
        }

        // Replaced on every call; resources read through it follow the overridden uiMode rather
        // than the device's.
        mContext = createConfigurationContext(configuration);

        int prescreenBackgroundColor = mContext.getColor(R.color.prescreen_opaque_background);
        Log.d(TAG, "updateTheme: color="+Integer.toHexString(prescreenBackgroundColor));
    }

    public Context getContext(){
        return mContext;
    }

}
