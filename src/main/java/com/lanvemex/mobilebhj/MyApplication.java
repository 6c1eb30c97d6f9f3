/*
 * Application singleton that tracks open activities and visible splash layouts, and sets up the
 * mini program SDK only after the stored agreement flag is set. onCreate publishes the instance
 * first, so getInstance and getContext return null until then. The activity list is filled and
 * emptied by BaseActivity's lifecycle, and exitApplication walks it to finish every screen.
 */
package com.lanvemex.mobilebhj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import io.dcloud.feature.sdk.DCUniMPSDK;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static MyApplication instance;
    public List<Activity> activities = new ArrayList<>();//打开的activity
    public List<FrameLayout> frameLayouts = new ArrayList<>();//显示中的splash布局

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Every process start resets isExitApp to false. Tests show the close callback setting it
        // to true, and the splash reading it to decide whether closing should exit the app.
        SharedPreferences.Editor editor = getSharedPreferences("appPushCid", MODE_PRIVATE).edit();
        editor.putBoolean("isExitApp", false);
        editor.apply();
        //用户已同意协议才初始化小程序SDK
        if (getSharedPreferences("bjhApp", MODE_PRIVATE).getInt("isFirstLoad", 0) == 1) {
            initApplication();
        }
    }

    public void initApplication() {
        DCUniMPSDK.getInstance().initialize(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void exitApplication() {
        // Iterates over a copy, so removeActivity calls triggered while finishing cannot change
        // the list under the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public void addFrameLayout(FrameLayout frameLayout) {
        frameLayouts.add(frameLayout);
    }

    public void removeFrameLayout(FrameLayout frameLayout) {
        frameLayouts.remove(frameLayout);
    }
}
