// Stand-in for the Huawei IAP client: a store that sells nothing here, owns nothing for the user and cancels every purchase.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.ArrayList;
import java.util.List;

public class IapClient {

    /**
     * Returns an empty product list at once, where Huawei IAP takes a request object and returns a
     * Task.
     */
    public ProductInfoResult obtainProductInfo(List<String> productIds, int priceType) {
        return new ProductInfoResult(new ArrayList<>());
    }

    public PurchaseIntentResult createPurchaseIntent(String productId, int priceType) {
        return new PurchaseIntentResult();
    }

    public OwnedPurchasesResult obtainOwnedPurchases(int priceType, String continuationToken) {
        return new OwnedPurchasesResult(new ArrayList<>(), new ArrayList<>(), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
    }
}
