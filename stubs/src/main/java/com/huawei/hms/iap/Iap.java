// Stand-in for Huawei IAP: gives the client of a store that answers unpaid.
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
