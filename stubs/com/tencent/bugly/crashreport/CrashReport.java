// Stand-in for Bugly's crash reporter, whose servers no run may reach: initCrashReport records
// the set-up in the log and sends nothing anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "initCrashReport " + context.getPackageName() + " " + appId);
    }
}
