/*
 * Stand-in for the Xiaomi push SDK (a push service, not rebuilt). The push app plays a clicked
 * notification by broadcasting action "com.xiaomi.mipush.RECEIVE_MESSAGE" to this app with the
 * MiPushMessage as Serializable extra "message"; onReceive hands it to onNotificationMessageClicked.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("message");
        if (message != null) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
