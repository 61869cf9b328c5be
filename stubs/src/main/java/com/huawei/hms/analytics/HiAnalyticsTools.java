// Stand-in for Huawei HiAnalytics tools: nothing is sent, so there is no log to enable.
package com.huawei.hms.analytics;

public class HiAnalyticsTools {

    public static void enableLog() {
    }
}
