// Stand-in for the QQ SDK (not served here): why a QQ answer could not be read; the app reads none of it.
package com.tencent.tauth;

public class UiError {
    public UiError(int errorCode, String errorMessage, String errorDetail) {
    }
}
