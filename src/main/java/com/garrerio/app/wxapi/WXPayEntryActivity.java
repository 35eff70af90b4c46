/*
 * Receives WeChat payment results. The SDK is created in onCreate and reused in onNewIntent, which
 * handles intents delivered to an existing instance. Either path lets the SDK call back onResp,
 * which passes only the error code to the main activity held by the application and then closes
 * this activity.
 */
package com.garrerio.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garrerio.app.Const;
import com.garrerio.app.MainActivity;
import com.garrerio.app.MyApplication;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";
	private final String APPID = Const.WEIXIN_APPID;
	private IWXAPI mWeixin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mWeixin = WXAPIFactory.createWXAPI(this, APPID);
		mWeixin.handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "onReq");

	}
    @Override
    public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp");
        MyApplication application = (MyApplication)getApplication();
        MainActivity activity = (MainActivity)application.getMainActivity();
        if(activity != null){
    		// Unlike the login handler, this path has no cast or catch and reads only the generic
    		// errCode.
    		activity.onWeiPayResult(resp.errCode);
    	}
        finish();
    }
	
	@Override
    protected void onNewIntent(Intent intent){
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the intent just handled.
        setIntent(intent);
        mWeixin.handleIntent(intent, this);
    }
	
}
