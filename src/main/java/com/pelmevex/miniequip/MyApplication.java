/*
 * Tracks the app's open activities in one static list, ordered by when each one last resumed, and
 * sets up process-wide state when the process starts. onCreate fills in the version name and
 * registers the WeChat API. It then initialises the Bluetooth and database helpers with the
 * application, and finally hooks lifecycle callbacks that keep the list current. findActivity,
 * currentActivity and appExit read that list from anywhere through static calls.
 */
package com.pelmevex.miniequip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelmevex.miniequip.utils.BluetoothUtil;
import com.pelmevex.miniequip.utils.GreenDaoManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every open activity, newest on top, and the app-wide state: the version name (a
 * preference key), whether the app info was sent, and the WeChat API.
 */
public class MyApplication extends Application {

    public static String version;
    public static boolean sendAppInfo = false;
    public static IWXAPI api;

    private static Context context;
    /**
     * Holds the oldest entry at index 0 and the most recently resumed at the end. Only the
     * lifecycle callbacks and the static helpers below change it.
     */
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        activities.clear();
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Leaves an empty version rather than null when the package lookup fails.
            version = "";
        }
        String appId = getString(R.string.wechat_app_id);
        api = WXAPIFactory.createWXAPI(this, appId, true);
        api.registerApp(appId);
        // Both helpers are set up before any activity is created, so activities can use them from
        // their own onCreate.
        BluetoothUtil.init(this);
        GreenDaoManager.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Removing and then re-adding moves the activity to the end, so the last element
                // is the one most recently resumed. For example, the list A, B becomes B, A when A
                // resumes again.
                activities.remove(activity);
                activities.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    /** The open instance of the given activity class, or null. */
    public static <T extends Activity> T findActivity(Class<T> activityClass) {
        // Matches the exact class only, so an instance of a subclass is not returned. With two
        // open instances of the class, the one earlier in the list wins.
        for (Activity activity : activities) {
            if (activity.getClass().equals(activityClass)) {
                return activityClass.cast(activity);
            }
        }
        return null;
    }

    /** The activity in front. */
    public static Activity currentActivity() {
        // Returns null instead of throwing when no activity is open.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Finishes every open activity. */
    public static void appExit() {
        // Loops over a copy so that changes to the list while activities finish cannot break the
        // iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at once, so currentActivity returns null before the destroy callbacks arrive.
        activities.clear();
    }
}
