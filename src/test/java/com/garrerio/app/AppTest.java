/*
 * Robolectric tests of MainActivity, each starting the app through open() so the shared view
 * fields are set before use. They drive the WebView's clients, the "yqmiot" JavaScript bridge, the
 * top bar, the back key and the WeChat, QQ and push entry points. They then check the URL last
 * loaded, started intents, dialogs and toasts. Pay and login answers are expected to reach the
 * page as javascript: URLs loaded into the main WebView.
 */
package com.garrerio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alipay.sdk.app.PayTask;
import com.garrerio.app.wxapi.WXEntryActivity;
import com.garrerio.app.wxapi.WXPayEntryActivity;
import com.tencent.connect.common.Constants;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Start page the app should load, and the base of the served update URL and of links that stay
     * in the main view.
     */
    private static final String HOME = "https://www.shop.example/mobile";

    private MainActivity activity;
    private WebView webView;
    /**
     * Holds only webView at first; each new tab is added after it, so the last child is the
     * visible one.
     */
    private ViewGroup tabs;
    private View topBar;

    private void open() {
        activity = Start.launch();
        webView = activity.findViewById(R.id.webView);
        tabs = activity.findViewById(R.id.webContainer);
        topBar = activity.findViewById(R.id.topBar);
    }

    private static String lastUrl(View view) {
        return shadowOf((WebView) view).getLastLoadedUrl();
    }

    private WebView topTab() {
        return (WebView) tabs.getChildAt(tabs.getChildCount() - 1);
    }

    // Calls the bridge as the page does.
    private Object yqmiot(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("yqmiot");
        // The first public method with this name and @JavascriptInterface wins, so overloads are
        // not told apart and args must fit it, or invoke throws.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets invoke reach the method even when the bridge's class is not public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * WeChat counts as installed once a com.tencent.mm package exists, which is what
     * isWXAppInstalled asks; without it sendReq starts nothing.
     */
    private void installWeixin() {
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weixin);
    }

    private Intent nextStarted() {
        // Takes the next recorded activity start off the queue; null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AlertDialog updateDialog(int versionCode, int oldVersionCode, int updateType) throws Exception {
        // For (2, 1, 0) the served JSON has versioncode 2, oldversioncode 1, updatetype 0,
        // updateurl HOME/app.apk and versionname "2.0"; the https.proxyPort property must be set
        // or unboxing fails.
        try (ServerSocket server = ShopServer.start(Integer.getInteger("https.proxyPort"), String.format(
                "{\"update\":{\"versioncode\":%d,\"oldversioncode\":%d,\"updatetype\":%d,\"updateurl\":\"%s/app.apk\","
                + "\"versionname\":\"%d.0\",\"explain\":\"修复问题\"}}", versionCode, oldVersionCode, updateType, HOME, versionCode))) {
            open();
            // The dialog shows only after the version answer is handled, so the looper is pumped
            // for up to about 5 s; null comes back if it never shows.
            Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            return ShadowAlertDialog.getLatestAlertDialog();
        }
    }

    private static int negativeButton(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility();
    }

    @Test
    public void openingLoadsHomeWithBridge() {
        open();
        assertEquals(activity, ((MyApplication) RuntimeEnvironment.getApplication()).getMainActivity());
        // initCrashReport logs "initCrashReport <package> <appId>", so a message ending in the ID
        // shows set-up used Const.BUGLY_ID; registerPush logs alike.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").get(0).msg.endsWith(Const.BUGLY_ID));
        assertTrue(ShadowLog.getLogsForTag("MiPushClient").get(0).msg.endsWith(Const.MI_PUSH_APPID));
        assertEquals(HOME, lastUrl(webView));
        assertEquals(View.GONE, topBar.getVisibility());
    }

    @Test
    public void newerVersionOffersUpdateThatOpensItsUrl() throws Exception {
        AlertDialog dialog = updateDialog(2, 1, 0);
        // Title and message carry the served versionname and explain text.
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, negativeButton(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(HOME + "/app.apk"), nextStarted().getData());
        // After starting the update URL the activity ends itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateHasNoLater() throws Exception {
        // updatetype 1 hides the negative button; with updatetype 0, raising oldversioncode from 1
        // to 2 hides it as well.
        assertEquals(View.GONE, negativeButton(updateDialog(2, 1, 1)));
        assertEquals(View.GONE, negativeButton(updateDialog(3, 2, 0)));
    }

    @Test
    public void outsideLinksAndWindowsOpenTabsAndShopLinksStay() {
        open();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, HOME + "/goods");
        // A URL under HOME loads in the main view and opens no tab.
        assertEquals(HOME + "/goods", lastUrl(webView));
        assertEquals(1, tabs.getChildCount());

        client.shouldOverrideUrlLoading(webView, "http://pay.example/order");
        // A URL outside HOME opens in a new tab and shows the top bar.
        assertEquals("http://pay.example/order", lastUrl(topTab()));
        assertEquals(View.VISIBLE, topBar.getVisibility());

        // This link, even from a tab, is started as an activity, and the tab that met it is
        // closed.
        client.shouldOverrideUrlLoading(topTab(), "http://wpa.qq.com/msgrd");
        assertEquals(Uri.parse("http://wpa.qq.com/msgrd"), nextStarted().getData());
        assertEquals(1, tabs.getChildCount());
        assertEquals(View.GONE, topBar.getVisibility());

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Returning true and filling the transport with the new tab's WebView means the window was
        // accepted.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        assertEquals(topTab(), transport.getWebView());
        assertEquals(2, tabs.getChildCount());
        // The http form of the shop address is not under HOME, which is https, so it opens a third
        // child.
        client.shouldOverrideUrlLoading(webView, "http://www.shop.example/mobile");
        assertEquals(3, tabs.getChildCount());
    }

    @Test
    public void topBarGoesBackRefreshesAndCloses() {
        open();
        activity.openNewTab("http://a.example/1");
        activity.openNewTab("http://a.example/2");
        ViewGroup bar = (ViewGroup) topBar;
        WebView top = topTab();
        // Top bar children by position: 0 goes back, 1 reloads, 2 closes the top tab.
        bar.getChildAt(1).performClick();
        assertEquals(1, shadowOf(top).getReloadInvocations());
        shadowOf(top).setCanGoBack(true);
        bar.getChildAt(0).performClick();
        assertEquals(1, shadowOf(top).getGoBackInvocations());
        // With no history left, back closes the top tab instead, 3 children down to 2.
        shadowOf(top).setCanGoBack(false);
        bar.getChildAt(0).performClick();
        assertEquals(2, tabs.getChildCount());
        bar.getChildAt(2).performClick();
        assertEquals(1, tabs.getChildCount());
        assertEquals(View.GONE, topBar.getVisibility());
    }

    @Test
    public void backKeyClosesTabThenGoesBackThenWarnsBeforeExit() {
        open();
        activity.openNewTab("http://a.example/1");
        // Back first closes the open tab, then goes back in the main view, and with neither it
        // only warns by toast while the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, tabs.getChildCount());
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsShippedErrorPage() throws Exception {
        open();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; on it the main view should load the bundled
        // asset.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR", HOME);
        assertEquals("file:///android_asset/error.html", lastUrl(webView));
        assertTrue(activity.getAssets().open("error.html").read() >= 0);
    }

    @Test
    public void progressBarShowsAtLeastTenUntilLoaded() {
        open();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.process);
        // Progress below 10 shows as 10, so 3 shows 10; 60 shows as is, and 100 hides the bar.
        chrome.onProgressChanged(webView, 3);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(10, bar.getProgress());
        chrome.onProgressChanged(webView, 60);
        assertEquals(60, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void alipayAnswersOnPayComplete() throws Exception {
        open();
        yqmiot("payAlipay", "order");
        // The looper is pumped until a javascript: URL arrives; by default payV2 answers "6001",
        // which the page gets as 'error'.
        Start.idleUntil(() -> lastUrl(webView).startsWith("javascript:"));
        assertEquals("javascript:onPayComplete('error');", lastUrl(webView));
        PayTask.answerPaid(true);
        try {
            yqmiot("payAlipay", "order");
            // The earlier 'error' URL contains no "ok", so this waits for the new answer that
            // "9000" brings.
            Start.idleUntil(() -> lastUrl(webView).contains("ok"));
            assertEquals("javascript:onPayComplete('ok');", lastUrl(webView));
        } finally {
            // sPaid is static, so it is reset for later tests.
            PayTask.answerPaid(false);
        }
    }

    @Test
    public void weixinPaySendsRequestAndAnswerReachesPage() throws Exception {
        open();
        installWeixin();
        yqmiot("payWeixin", "{\"appId\":\"wx1\",\"nonceStr\":\"n\",\"packageValue\":\"Sign=WXPay\","
                + "\"partnerId\":\"p\",\"prepayId\":\"pre\",\"timeStamp\":\"1\",\"sign\":\"s\"}");
        // sendReq puts the PayReq, filled from the JSON, in extra "wx_req" of the intent that
        // starts WeChat.
        PayReq req = (PayReq) nextStarted().getSerializableExtra("wx_req");
        assertEquals("pre", req.prepayId);
        // Created with errCode 0 then handed -2 by newIntent, the entry activity answers both; the
        // later 'error' remains.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("wx_errCode", 0)).setup()
                .newIntent(new Intent().putExtra("wx_errCode", -2));
        assertEquals("javascript:onWxPayComplete('error');", lastUrl(webView));
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("wx_errCode", 0)).setup();
        assertEquals("javascript:onWxPayComplete('ok');", lastUrl(webView));

        yqmiot("payWeixin", "{bad");
        assertNull(nextStarted());
    }

    @Test
    public void weixinLoginAnswerReachesPageAndOtherAnswersAreDropped() throws Exception {
        open();
        installWeixin();
        yqmiot("loginWeixin");
        assertEquals("snsapi_userinfo", ((SendAuth.Req) nextStarted().getSerializableExtra("wx_req")).scope);
        // wx_type "auth" makes handleIntent build a SendAuth.Resp whose code reaches the page with
        // errCode 0.
        Activity login = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_errCode", 0)
                .putExtra("wx_type", "auth").putExtra("wx_code", "code")).setup().get();
        assertEquals("javascript:onLoginWxComplete(0, 'code');", lastUrl(webView));
        assertTrue(login.isFinishing());
        // Without wx_type the answer is a plain BaseResp: the page keeps the login result, yet the
        // activity still finishes.
        Activity other = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("wx_errCode", -1)).setup().get();
        assertEquals("javascript:onLoginWxComplete(0, 'code');", lastUrl(webView));
        assertTrue(other.isFinishing());
    }

    @Test
    public void weixinInstalledFollowsDevice() throws Exception {
        open();
        assertEquals(false, yqmiot("isWeixinInstalled"));
        installWeixin();
        assertEquals(true, yqmiot("isWeixinInstalled"));
    }

    @Test
    public void qqLoginAnswersReachPage() throws Exception {
        open();
        ShadowActivity shadow = shadowOf(activity);
        // Parsed JSON gives its openid and token; null is sent as RESULT_CANCELED, so onCancel
        // gives -2; "oops" fails JSONObject, so onError gives -1.
        String[] answers = {"{\"ret\":0,\"openid\":\"openid\",\"access_token\":\"token\",\"expires_in\":\"90\"}", null, "oops"};
        String[] results = {"0, 'openid', 'token'", "-2, '', ''", "-1, '', ''"};
        for (int i = 0; i < answers.length; i++) {
            yqmiot("loginQQ");
            ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
            assertEquals(Constants.REQUEST_LOGIN, login.requestCode);
            shadow.receiveResult(login.intent, answers[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra("key_response", answers[i]));
            assertEquals("javascript:onLoginQQComplete(" + results[i] + ");", lastUrl(webView));
        }
    }

    @Test
    public void pushClickOpensUrlInNewTab() {
        open();
        MiPushMessage message = new MiPushMessage();
        message.getExtra().put("url", HOME + "/goods/1");
        Intent push = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(activity.getPackageName());
        // onReceive takes the MiPushMessage from extra "message" and passes it to
        // onNotificationMessageClicked.
        activity.sendBroadcast(push.putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted();
        // The start comes from a broadcast, not an activity, so it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A fresh MainActivity built from that intent opens the pushed url as child 1, a tab above
        // its main view.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(HOME + "/goods/1", lastUrl(((ViewGroup) cold.findViewById(R.id.webContainer)).getChildAt(1)));

        message.getExtra().put("url", "");
        activity.sendBroadcast(push.putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }
}
