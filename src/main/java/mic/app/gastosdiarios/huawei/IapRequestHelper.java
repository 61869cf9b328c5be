/*
 * Wraps IapClient calls so each reports through an IapApiCallback instead of throwing. Every
 * request method logs, calls the client synchronously, and passes the returned value to onSuccess.
 * Any exception goes to onFail. startResolutionForResult is the exception: it only logs failures
 * and has no callback.
 */
package mic.app.gastosdiarios.huawei;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class IapRequestHelper {

    private static final String TAG = "IAP_REQUEST_HELPER";

    public static void obtainProductInfo(IapClient client, List<String> productIds, int priceType,
                                         IapApiCallback<ProductInfoResult> callback) {
        Log.i(TAG, "obtainProductInfo()");
        try {
            // onSuccess runs inside the try, so an exception thrown by the callback itself also
            // reaches onFail.
            callback.onSuccess(client.obtainProductInfo(productIds, priceType));
        } catch (Exception e) {
            callback.onFail(e);
        }
    }

    public static void createPurchaseIntent(IapClient client, String productId, int priceType,
                                            IapApiCallback<PurchaseIntentResult> callback) {
        Log.i(TAG, "createPurchaseIntent(): " + productId);
        try {
            callback.onSuccess(client.createPurchaseIntent(productId, priceType));
        } catch (Exception e) {
            callback.onFail(e);
        }
    }

    /**
     * continuationToken is handed to the client unchanged.
     */
    public static void obtainOwnedPurchases(IapClient client, int priceType, String continuationToken,
                                            IapApiCallback<OwnedPurchasesResult> callback) {
        Log.i(TAG, "obtainOwnedPurchases()");
        try {
            callback.onSuccess(client.obtainOwnedPurchases(priceType, continuationToken));
        } catch (Exception e) {
            callback.onFail(e);
        }
    }

    /**
     * A null status is logged and ignored. Exceptions from starting the resolution are only
     * logged, so the caller gets no signal that it failed.
     */
    public static void startResolutionForResult(Activity activity, Status status, int requestCode) {
        if (status == null) {
            Log.e(TAG, "status is null");
            return;
        }
        try {
            status.startResolutionForResult(activity, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "startResolutionForResult(): " + e.getMessage());
        }
    }
}
