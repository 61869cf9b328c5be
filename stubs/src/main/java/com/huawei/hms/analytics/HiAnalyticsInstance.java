// Stand-in for Huawei HiAnalyticsInstance: accepts settings and drops events.
package com.huawei.hms.analytics;

public class HiAnalyticsInstance {

    public void setAnalyticsEnabled(boolean enabled) {
    }
}
