/*
 * Shows the shop's mobile site in a main WebView and stacks extra WebViews (tabs) over it in
 * webContainer for off-site links, popup windows and push-opened URLs. listWebView holds those
 * tabs with the topmost last, and the top bar is visible whenever a tab is open. A JavaScript
 * bridge named "yqmiot" lets the main page start Alipay or Weixin payments and Weixin or QQ
 * logins. Results go back by loading javascript: URLs that call page callbacks on the main
 * webView. onCreate also checks a version endpoint that may show an update dialog, then passes its
 * launch intent to onNewIntent so a pushed URL opens as a tab.
 */
package com.garrerio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.connect.common.Constants;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	private static String TAG = "MainActivity";
	private static final String APPID = Const.WEIXIN_APPID;
	/**
	 * Start page; its scheme and host also decide, in isHomeSite, which links stay in the main
	 * view.
	 */
	private static final String HOME_URL = "https://www.shop.example/mobile";

	private RelativeLayout mTopBar = null;
	private FrameLayout webContainer = null;
	private WebView webView = null;
	/**
	 * Tab stack in the same order as the views were added to webContainer, so the last entry is
	 * the one drawn on top and the one the close, back and refresh actions act on.
	 */
	private List<WebView> listWebView = new ArrayList<>();
	private ProgressBar progressBar = null;

	private IWXAPI mWeixin;
	private Tencent mQQ;
	private RequestQueue mQueue;

	/**
	 * Time of the last "press again to exit" toast; starting at 0 means the first press always
	 * shows the toast.
	 */
	private long exitTime = 0;
	/**
	 * One listener shared by loginQQ and onActivityResult, so the SDK result reaches the handler
	 * that reports to the page.
	 */
	private QQLoginListener mQQListener = new QQLoginListener();

	/**
	 * Pushes a new tab covering everything below it. Unlike the main view it gets no JavaScript
	 * bridge, so pages in tabs cannot call the pay or login methods.
	 */
	public void openNewTab(final String url) {
		final WebView newWebView = new WebView(this);
		webContainer.addView(newWebView);
		listWebView.add(newWebView);
		mTopBar.setVisibility(View.VISIBLE);

		newWebView.setWebViewClient(new MyWebViewClient());
		newWebView.setWebChromeClient(new MyWebChromeClient());

		WebSettings webSettings = newWebView.getSettings();
		// Uses cached copies even when they are stale and only goes to the network on a cache
		// miss; the main view keeps the default cache mode.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Replaces the whole default user agent, matching the main view.
		webSettings.setUserAgentString("ZbgWebBrows");

		newWebView.loadUrl(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((MyApplication)getApplication()).setMainActivity(this);

        // 微信SDK
		mWeixin = WXAPIFactory.createWXAPI(this, APPID);

        // QQ SDK
        mQQ = Tencent.createInstance(Const.QQ_APPID, this);

		// 初始化
		mTopBar = findViewById(R.id.topBar);
		webContainer = findViewById(R.id.webContainer);
		webView = findViewById(R.id.webView);
		progressBar = findViewById(R.id.process);
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString("ZbgWebBrows");
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Needed so window.open and target=_blank links reach MyWebChromeClient.onCreateWindow
		// instead of loading in place.
		settings.setSupportMultipleWindows(true);
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		// Only the main view exposes the bridge, and every callback result is loaded back into
		// this same view.
		webView.addJavascriptInterface(new YqmiotInterface(), "yqmiot");
		webView.loadUrl(HOME_URL);

        // 检查更新
		mQueue = Volley.newRequestQueue(this);
		// Asynchronous update check; with a null body, Volley sends a GET, and the response
		// arrives on the UI thread, so the dialog can be built directly.
		JsonObjectRequest request = new JsonObjectRequest("https://www.shop.example/mobile/cs/version.php", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            JSONObject obj = jsonObject.getJSONObject("update");
                            int oldVersionCode = obj.getInt("oldversioncode");
                            int newVersionCode = obj.getInt("versioncode");
                            int curVersionCode = Util.getVersionCode(MainActivity.this);
                            boolean isMustUpdate = obj.getInt("updatetype") == 1;
                            final String updateUrl = obj.getString("updateurl");
                            // oldversioncode is the oldest version still allowed. Example: with
                            // old=6 and new=8, current 5 gets a forced dialog; current 7 gets an
                            // optional one unless updatetype is 1; current 8 gets none.
                            if (curVersionCode < oldVersionCode) {
                                isMustUpdate = true;
                            }
                            if (curVersionCode < newVersionCode) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("发现新版本 " + obj.getString("versionname"))
                                        .setMessage(obj.getString("explain"))
                                        .setCancelable(false)
                                        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Uri uri = Uri.parse(updateUrl);
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(it);
                                                finish();
                                            }
                                        });
                                if (!isMustUpdate) {
                                    // The empty handler just lets the dialog close, keeping the
                                    // current version running.
                                    dialog.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
		mQueue.add(request);

		// 推送打开页面
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");

		super.onNewIntent(intent);
		String url = intent.getStringExtra("url");
		if (url != null && url.length() > 0) {
			openNewTab(url);
		}
	}
	
	/**
	 * Pops and destroys the topmost tab; with no tabs it only hides the top bar. The view argument
	 * is never read, so code passes null.
	 */
	public void onClickClose(View view) {
		Log.d(TAG, "onClickClose");
		
		if (!listWebView.isEmpty()) {
			WebView w = listWebView.remove(listWebView.size()-1);
			webContainer.removeView(w);
			w.destroy();
		}
		if (listWebView.isEmpty()) {
			mTopBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Goes back in the top tab's history, or closes the tab when it has none; with no tabs open it
	 * does nothing, and the main view is left alone.
	 */
	public void onClickBack(View view) {
		if (!listWebView.isEmpty()) {
			WebView wv = listWebView.get(listWebView.size()-1);
			if (wv.canGoBack()) {
				wv.goBack();
			} else {
				onClickClose(null);
			}
			Log.d(TAG, "sub web view");
		}
	}

	public void onClickRefresh(View view) {
		if (!listWebView.isEmpty()) {
			WebView wv = listWebView.get(listWebView.size()-1);
			wv.reload();
		}
	}
	
	/**
	 * Tries, in order, the top tab's history or closing it, then the main view's history, then a
	 * double-press exit. Example: a press at 5000 ms shows the toast; one at 5600 (600 ≤ 1000)
	 * exits; one at 6200 instead would show the toast again.
	 */
	@Override  
	public void onBackPressed() {  
		Log.d(TAG, "onBackPressed");

		if (!listWebView.isEmpty()) {
			WebView wv = listWebView.get(listWebView.size()-1);
			if (wv.canGoBack()) {
				wv.goBack();
			} else {
				onClickClose(null);
			}
			Log.d(TAG, "sub web view");
		} else if (webView.canGoBack()) {
			webView.goBack();
			Log.d(TAG, "main web view");
		} else {
			Log.d(TAG, "exit hanler");
			 
			if ((System.currentTimeMillis() - exitTime) > 1000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		}
	}

	/**
	 * A result of 0 maps to 'ok' and any other value to 'error', always reported to the main view
	 * rather than the top tab.
	 */
	public void onWeiPayResult(int result) {
		webView.loadUrl("javascript:onWxPayComplete('" + (result == 0 ? "ok" : "error") + "');");
	}

	public void onWeiLoginResult(int result, String data) {
        Log.d(TAG, String.valueOf(result));
        webView.loadUrl("javascript:onLoginWxComplete(" + result + ", '" + data + "');");
	}

    /**
     * Null openId or token become empty strings; this file reports 0 for success, -1 for failure
     * and -2 for cancel.
     */
    public void onQQLoginResult(int result, String openId, String accessToken) {
        webView.loadUrl(String.format("javascript:onLoginQQComplete(%d, '%s', '%s');",
                result, openId == null ? "" : openId, accessToken == null ? "" : accessToken));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the QQ login request is handed to the SDK, which parses it and calls mQQListener.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Routes every navigation itself and returns true, so the WebView never loads a URL on its
	 * own.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These links are handed to an external app; onClickClose then closes whatever tab is
			// on top, whichever view the link came from.
			if (url.contains("wpa.qq.com")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				onClickClose(view);
			} else if (view == webView && !isHomeSite(url)) {
				openNewTab(url);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any reported load error replaces the page with the bundled error page.
			view.loadUrl("file:///android_asset/error.html");
		}

		private boolean isHomeSite(String url) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			Uri home = Uri.parse(HOME_URL);
			return home.getScheme().equals(uri.getScheme()) && host != null && host.equalsIgnoreCase(home.getHost());
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * Highest progress seen in the current load, with a floor of 10; popup views reuse this
		 * instance, so they share it with their opener.
		 */
		private int oldProgress = 0;

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			Log.d(TAG, "onCreateWindow");

			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			final WebView wv = new WebView(view.getContext());
			webContainer.addView(wv);
			listWebView.add(wv);
			mTopBar.setVisibility(View.VISIBLE);

			wv.setWebViewClient(new MyWebViewClient());
			wv.setWebChromeClient(this);

			WebSettings webSettings = wv.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setUserAgentString("ZbgWebBrows");

			transport.setWebView(wv);
			
			Log.d(TAG, webView.getUrl());
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Keeps the bar from moving backwards. Example: 0 resets it and then shows 10; 30
			// shows 30; a later 20 still shows 30; 100 hides the bar.
			if (newProgress == 0) {
				this.oldProgress = 0;
			} else if (newProgress > this.oldProgress) {
				this.oldProgress = newProgress;
			}

			if (this.oldProgress < 10) {
				this.oldProgress = 10;
			}

			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(this.oldProgress);
			}

			super.onProgressChanged(view, newProgress);
		}
	}

	private class YqmiotInterface
	{
		@JavascriptInterface
		public void payAlipay(final String orderInfo) {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(MainActivity.this);
					Map<String, String> result = alipay.payV2(orderInfo, true);
					final boolean isOk = "9000".equals(result.get("resultStatus"));
					Log.i("msp", result.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:onPayComplete('" + (isOk ? "ok" : "error") + "');");
						}
					});
				}
			};
			new Thread(payRunnable).start();
		}
		
		@JavascriptInterface
		public void payWeixin(String data) {
			try {
				JSONObject json = new JSONObject(data);
				PayReq req = new PayReq();
				req.appId = json.getString("appId");
				req.nonceStr = json.getString("nonceStr");
				req.packageValue = json.getString("packageValue");
				req.partnerId = json.getString("partnerId");
				req.prepayId = json.getString("prepayId");
				req.timeStamp = json.getString("timeStamp");
				req.sign = json.getString("sign");
				mWeixin.sendReq(req);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        @JavascriptInterface
		public void loginWeixin() {
			try {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_login";
				mWeixin.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public Boolean isWeixinInstalled() {
			return mWeixin.isWXAppInstalled();
		}

        @JavascriptInterface
        public void loginQQ() {
            try {
                mQQ.login(MainActivity.this, "all", mQQListener);
            } catch (Exception e) {
                e.printStackTrace();
                onQQLoginResult(-1, null, null);
            }
        }
	}

    /**
     * Reports 0 only when ret is 0 and openid, access_token and expires_in are present, storing
     * them on mQQ first. A nonzero ret, a missing field or a non-JSON result gives -1, an SDK
     * error gives -1, and a cancel gives -2.
     */
    private class QQLoginListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            try {
                JSONObject json = (JSONObject) o;

                int ret = json.getInt("ret");
                if (ret == 0) {
                    String openId = json.getString("openid");
                    String accessToken = json.getString("access_token");
                    String expires = json.getString("expires_in");

                    mQQ.setOpenId(openId);
                    mQQ.setAccessToken(accessToken, expires);

                    onQQLoginResult(0, openId, accessToken);

                    System.out.println("openId: " + openId);
                    System.out.println("expires: " + expires);
                } else {
                    onQQLoginResult(-1, null, null);
                }
            } catch (Exception e) {
                onQQLoginResult(-1, null, null);
                e.printStackTrace();
            }
        }
        @Override
        public void onError(UiError uiError) {
            onQQLoginResult(-1, null, null);
        }
        @Override
        public void onCancel() {
            onQQLoginResult(-2, null, null);
        }
    }
}
