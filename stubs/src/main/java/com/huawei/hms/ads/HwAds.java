// Stand-in for Huawei Ads: initialising does nothing, no ad is ever served.
package com.huawei.hms.ads;

import android.content.Context;

public class HwAds {

    public static void init(Context context) {
    }
}
