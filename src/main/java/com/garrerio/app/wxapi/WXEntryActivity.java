/*
 * Receives the result activity that the WeChat SDK opens after a login request. onCreate hands the
 * launching intent to the SDK, which calls back onResp. onResp forwards the error code and auth
 * code to the main activity held by the application, then closes itself.
 */
package com.garrerio.app.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garrerio.app.Const;
import com.garrerio.app.MainActivity;
import com.garrerio.app.MyApplication;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXEntryActivity";
	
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
    	try{
	    	// A response that is not a SendAuth.Resp throws ClassCastException here, and the catch
	    	// below absorbs it, so only login responses reach the main activity.
	    	SendAuth.Resp loginResp = (SendAuth.Resp)resp;
	    	if(loginResp != null){
	    		MyApplication application = (MyApplication)getApplication();
	    		MainActivity activity = (MainActivity)application.getMainActivity();
	    		// When the application holds no main activity, the login result is dropped without
	    		// notice.
	    		if(activity != null){
	    			activity.onWeiLoginResult(resp.errCode, loginResp.code);
	    		}
	    	}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	// This runs whether or not forwarding succeeded, so the activity never stays open after a
    	// response.
    	finish();
    }

}
