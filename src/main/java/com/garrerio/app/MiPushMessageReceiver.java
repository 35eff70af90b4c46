/*
 * Turns a tap on a push notification carrying a non-empty "url" extra into a MainActivity launch
 * with that URL, which MainActivity opens as a tab.
 */
package com.garrerio.app;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushMessageReceiver extends PushMessageReceiver {
    public static final String TAG = "MiPushMessageReceiver";

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        String url = message.getExtra().get("url");
        if (url != null && url.length() != 0) {
            Intent intent = new Intent(context, MainActivity.class);
            // Starting an activity from a receiver's context, which is not an activity, needs a
            // new task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }
}
