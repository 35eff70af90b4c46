// Stand-in for the QQ SDK (not served here): the request code of QQ's login screen.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 1001;
}
