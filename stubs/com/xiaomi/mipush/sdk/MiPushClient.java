// Stand-in for the Xiaomi push SDK (a push service, not rebuilt): registerPush records the
// registration in the log and sends nothing anywhere.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    private static final String TAG = "MiPushClient";

    public static void registerPush(Context context, String appId, String appKey) {
        Log.i(TAG, "registerPush " + context.getPackageName() + " " + appId);
    }
}
