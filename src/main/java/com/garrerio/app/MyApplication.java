/*
 * Starts crash reporting in every process that creates the application, but registers push only in
 * the main process. It also keeps a weak reference to the main activity, so the activity can be
 * looked up without being kept alive.
 */
package com.garrerio.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyApplication extends Application {

    /**
     * A weak reference does not keep a destroyed activity in memory; getMainActivity returns null
     * if nothing was set or the activity was collected.
     */
    private WeakReference<Activity> mMainActivityRef;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the process check, so crash reports are collected from every process.
        CrashReport.initCrashReport(getApplicationContext(), Const.BUGLY_ID, true);

        if (shouldInit()) {
            MiPushClient.registerPush(this, Const.MI_PUSH_APPID, Const.MI_PUSH_APPKEY);
        }
    }

    public Activity getMainActivity() {
        return mMainActivityRef != null ? mMainActivityRef.get() : null;
    }

    public void setMainActivity(Activity activity) {
        mMainActivityRef = new WeakReference<>(activity);
    }

    // Push is registered only from the main process
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        // True only when this pid's entry has the package name as its process name; processes with
        // other names, such as ones with a suffix, get false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
