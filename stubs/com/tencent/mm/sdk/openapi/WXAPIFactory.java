/*
 * Stand-in for the WeChat SDK (not served here). Its IWXAPI talks to WeChat (com.tencent.mm) by intents:
 * - sendReq, when WeChat is installed, starts it with String extra "wx_appid" and the request as
 *   Serializable extra "wx_req";
 * - handleIntent reads WeChat's answer from an intent started into the app's wxapi activities:
 *   int extra "wx_errCode" (no answer without it); String extra "wx_type" "auth" marks a login
 *   answer, with String extra "wx_code"; others are a plain BaseResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                context.startActivity(new Intent().setPackage(WEIXIN_PACKAGE)
                        .putExtra("wx_appid", appId).putExtra("wx_req", req));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("wx_errCode")) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                if ("auth".equals(intent.getStringExtra("wx_type"))) {
                    SendAuth.Resp loginResp = new SendAuth.Resp();
                    loginResp.code = intent.getStringExtra("wx_code");
                    resp = loginResp;
                }
                resp.errCode = intent.getIntExtra("wx_errCode", 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
