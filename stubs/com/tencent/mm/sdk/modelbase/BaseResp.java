// Stand-in for the WeChat SDK (not served here): WeChat's answer, read by IWXAPI.handleIntent.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
