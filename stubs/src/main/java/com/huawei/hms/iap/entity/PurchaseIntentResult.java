// Stand-in for Huawei IAP PurchaseIntentResult: the status that opens the (cancelling) payment step.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {

    private final Status status = new Status();

    public Status getStatus() {
        return status;
    }
}
