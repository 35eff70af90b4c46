// Stand-in for the WeChat SDK (not served here): a request that IWXAPI.sendReq hands to WeChat.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {
}
