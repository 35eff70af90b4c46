/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt): payV2 answers unpaid,
 * resultStatus "6001", unless a test has called answerPaid(true); then "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean sPaid = false;

    public PayTask(Activity activity) {
    }

    // For tests only.
    public static void answerPaid(boolean paid) {
        sPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", sPaid ? "9000" : "6001");
        return result;
    }
}
