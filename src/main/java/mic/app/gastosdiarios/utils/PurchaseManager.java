/*
 * Rebuilds the user's license and icon-pack purchase flags in shared preferences from a license
 * server and from the app store. execute() first syncs with the server through RequestLicense,
 * then opens either a Huawei IAP client or a Google Play BillingClient, chosen by the build. Each
 * store path clears the local purchase flags with resetLocalPurchases. It then writes a true flag,
 * keyed by product id, for each owned product. After a Google Play query, refundOnServer reports a
 * refund when the license is gone locally but was once bought. Every value lives in shared
 * preferences, so separate instances share it.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.huawei.IapApiCallback;
import mic.app.gastosdiarios.huawei.IapRequestHelper;
import mic.app.gastosdiarios.huawei.IapSignature;
import mic.app.gastosdiarios.models.ModelIconStore;

import org.json.JSONException;

public class PurchaseManager implements PurchasesUpdatedListener
{
    private static final String TAG = "PURCHASE_MANAGER";

    /**
     * Price-type value passed to obtainOwnedPurchases when querying owned non-consumable products.
     */
    private static final int IN_APP_NON_CONSUMABLE = 1;

    /**
     * Serves both as the store product id and as the preference key that holds the license flag.
     */
    public static final String ID_LICENSE = "daily_expenses_license";
    /**
     * Sent as "version" in every license-server request built by RequestLicense.
     */
    public static final String VERSION = "3";

    /**
     * Icon packs whose ids double as preference keys for their purchase flags.
     */
    private final List<ModelIconStore> listIconPack;
    private final SharedPreferences preferences;
    private final Functions functions;
    private final Context context;
    /**
     * Only one of these two clients is created, depending on which store the build targets.
     */
    private BillingClient billingClient;
    private IapClient purchaseClient;

    public PurchaseManager(Context context)
    {
        IconFactory iconFactory = new IconFactory(context);
        listIconPack = iconFactory.getListIconPack();
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        this.context = context;
    }

    /**
     * The two lists are parallel: the i-th purchase data string is verified against the i-th
     * signature. Entries that fail the signature check or JSON parsing are skipped, so their flags
     * keep the reset value. A purchase state of 0 marks the product as owned; any other state
     * writes false for it.
     */
    private void checkPurchaseState(List<String> listITransactionDetail, List<String> listSignature)
    {
        Log.i(TAG, "checkPurchaseState() - purchases: " + listITransactionDetail.size());

        boolean hasPurchases = false;
        // Clearing first means products missing from the result end up false rather than keeping
        // an old true value.
        resetLocalPurchases();

        for(int i = 0; i < listITransactionDetail.size(); i++)
        {
            if(IapSignature.check(listITransactionDetail.get(i), listSignature.get(i)))
            {
                InAppPurchaseData inAppPurchaseData = getPurchaseData(listITransactionDetail.get(i));
                if(inAppPurchaseData != null)
                {
                    String productId = inAppPurchaseData.getProductId();
                    if(inAppPurchaseData.getPurchaseState() == 0)
                    {
                        hasPurchases = true;
                        Log.i(TAG, "User is owner of: " + productId);
                        savePurchase(productId);
                    }
                    else
                    {
                        preferences.edit().putBoolean(productId, false).apply();
                    }
                }
            }
            else
            {
                Log.e(TAG, "Failed to verify signature.");
            }
        }

        if(!hasPurchases)
        {
            Log.i(TAG, "User has not purchases.");
        }
    }

    /**
     * Returns null when the string is not valid purchase JSON, and the caller then skips that
     * entry.
     */
    private InAppPurchaseData getPurchaseData(String purchaseData)
    {
        InAppPurchaseData inAppPurchaseData = null;

        try
        {
            inAppPurchaseData = new InAppPurchaseData(purchaseData);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error:"+ e.getMessage());
        }

        return inAppPurchaseData;
    }

    /**
     * Pass null for the first page. Each successful page is checked, and the method calls itself
     * with the continuation token until the token comes back empty. A failure is only logged and
     * leaves the flags as they were.
     */
    private void queryPurchasesOnAppGallery(String continuationToken)
    {
        Log.i(TAG, "queryPurchasesOnAppGallery()");

        IapRequestHelper.obtainOwnedPurchases(purchaseClient, IN_APP_NON_CONSUMABLE, continuationToken, new IapApiCallback<OwnedPurchasesResult>() {
            @Override
            public void onFail(Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

            @Override
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult)
            {
                Log.i(TAG, "OwnedPurchasesResult: success");
                if (null != ownedPurchasesResult)
                {
                    checkPurchaseState(ownedPurchasesResult.getInAppPurchaseDataList(), ownedPurchasesResult.getInAppSignature());
                    String token = ownedPurchasesResult.getContinuationToken();
                    if (!TextUtils.isEmpty(token))
                    {
                        // Continue to query owned goods.
                        queryPurchasesOnAppGallery(token);
                    }
                }
            }
        });
    }

    /**
     * Needs a connected billingClient, so it is called from onBillingSetupFinished. Only SKUs of
     * purchases in the PURCHASED state are collected; pending ones are ignored. A non-OK response
     * changes nothing.
     */
    private void queryPurchasesOnGooglePlay()
    {
        Log.i(TAG, "queryPurchasesOnGooglePlay()");

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                boolean hasPurchases = false;
                List<String> skuList = new ArrayList<>();

                for(Purchase purchase : purchases)
                {
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        hasPurchases = true;
                        skuList.addAll(purchase.getSkus());
                    }
                }

                // Flags are cleared only after a successful query, just before the owned SKUs are
                // written back.
                resetLocalPurchases();

                if(hasPurchases) {
                    for (String sku : skuList) {
                        Log.i(TAG, "purchase sku: " + sku);
                        savePurchase(sku);
                    }
                }
                else
                {
                    Log.i(TAG, "User has not purchases.");
                }

                // Runs after the flags are rewritten, so isLicensed reflects what the store just
                // reported.
                refundOnServer();
            }
        });
    }

    /**
     * Fires only when no license flag is set but bought_once is true. A successful server refund
     * clears bought_once, so the refund is not sent again on later runs.
     */
    private void refundOnServer()
    {
        boolean isPro = preferences.getBoolean("is_pro", false);
        boolean daily_expenses_license = preferences.getBoolean(ID_LICENSE, false);
        Log.i(TAG, "isPRO: " + isPro);
        Log.i(TAG, "isLicensed: " + daily_expenses_license);
        Log.i(TAG, "boughtLicenseOnce(): " + boughtLicenseOnce());

        if(!isLicensed() && boughtLicenseOnce())
        {
            Log.i(TAG, "User purchased a license once, refunds are updated on the server.");
            new RequestLicense(context, false).refund(getUserEmail(), isRefunded -> {
                if(isRefunded)
                {
                    Log.i(TAG, "Refunds are updated on the server.");
                    setBuyLicenseOnce(false);
                }
                else
                {
                    Log.i(TAG, "License cannot be refunded on the server.");
                }
            });
        }
    }

    /**
     * Clears every icon-pack flag. The license flags are cleared only for an in-app license, so an
     * APK license is not touched here.
     */
    private void resetLocalPurchases()
    {
        for(ModelIconStore iconStore : listIconPack)
        {
            iconStore.setPurchased(true);
            preferences.edit().putBoolean(iconStore.getId(), false).apply();
        }

        if(isInAppLicense())
        {
            setLicense(false);
        }
    }

    /**
     * A license purchase with no stored email is recorded as false. Any other SKU is recorded as
     * true under its own id.
     */
    private void savePurchase(String sku)
    {
        if(sku.equals(ID_LICENSE) && getUserEmail().isEmpty())
        {
            preferences.edit().putBoolean(ID_LICENSE, false).apply();
        }
        else
        {
            preferences.edit().putBoolean(sku, true).apply();
        }
    }

    private void startBillingConnection()
    {
        // The build type decides the store: the Huawei path queries owned purchases at once, while
        // the Google Play path must connect first.
        if(functions.isHuaweiCompilation())
        {
            purchaseClient = Iap.getIapClient(context);
            queryPurchasesOnAppGallery(null);
        }
        else
        {
            startGooglePlayConnection();
        }
    }

    private void startGooglePlayConnection()
    {
        Log.i(TAG, "startGooglePlayConnection()");

        // Registers this object as the purchases listener; its onPurchasesUpdated only logs.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected()
            {
                // Nothing reconnects automatically; a later execute() call builds a new client.
                Log.i(TAG, "Try to restart the connection on the next request to " +
                        "Google Play by calling the startGooglePlayConnection() method.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result)
            {
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Log.i(TAG, "BillingClient is ready.");
                    queryPurchasesOnGooglePlay();
                }
            }
        });
    }

    public boolean boughtLicenseOnce()
    {
        return preferences.getBoolean("bought_once", false);
    }

    /**
     * The server requests and the store query are asynchronous and start without waiting for each
     * other, so their callbacks may finish in any order.
     */
    public void execute()
    {
        Log.i(TAG, "PurchaseManager().execute()");
        String userEmail = getUserEmail();

        // For an APK license, search() itself rewrites the local license flags through
        // RequestLicense.updateLicense.
        if(isApkLicense() && !userEmail.isEmpty())
        {
            Log.i(TAG, "new RequestLicense().search()");
            new RequestLicense(context, false).search(userEmail, isFound -> {
                Log.i(TAG, "Found license apk on server: " + isFound);
            });
        }

        // An in-app license not yet recorded on the server is looked up first. If it is missing,
        // it is inserted with the stored order id, and the store defaults to "1" when none is
        // saved. The saved flag then follows the insert result.
        if(isInAppLicense() && !isSavedOnServer())
        {
            Log.i(TAG, "isSavedOnServer(): " + isSavedOnServer());

            new RequestLicense(context, false).search(userEmail, isFound -> {
                if(isFound)
                {
                    setSavedOnServer(true);
                }
                else
                {
                    String store = getStore();
                    store = store.isEmpty()? "1" : store;
                    new RequestLicense(context, false).insert(getUserEmail(), store, getOrderId(), isInserted -> {
                        Log.i(TAG, "new RequestLicense().insert(): " + isInserted);
                        setSavedOnServer(isInserted);
                    });
                }
            });

        }

        startBillingConnection();
    }

    public String getOrderId()
    {
        return preferences.getString("order_id", "");
    }

    public String getStore()
    {
        return preferences.getString("store", "");
    }

    public String getUserEmail()
    {
        return preferences.getString("user_email", "");
    }

    public boolean isApkLicense()
    {
        return preferences.getBoolean("apk_license", false);
    }

    public boolean isInAppLicense()
    {
        return preferences.getBoolean("in_app_license", false);
    }

    /**
     * Either flag alone counts as licensed.
     */
    public boolean isLicensed()
    {
        boolean isPro = preferences.getBoolean("is_pro", false);
        boolean daily_expenses_license = preferences.getBoolean(ID_LICENSE, false);

        return isPro || daily_expenses_license;
    }

    public boolean isSavedOnServer()
    {
        return preferences.getBoolean("saved_on_server", false);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
    {
        Log.i(TAG, "onPurchasesUpdated()");
    }

    public void setApkLicense(boolean isLicense)
    {
        preferences.edit().putBoolean("apk_license", isLicense).apply();
    }

    public void setBuyLicenseOnce(boolean isLicense)
    {
        preferences.edit().putBoolean("bought_once", isLicense).apply();
    }

    public void setInAppLicense(boolean isLicense)
    {
        preferences.edit().putBoolean("in_app_license", isLicense).apply();
    }

    /**
     * is_pro is written only when functions.isValidDate() is false, while the license flag is
     * always written.
     */
    public void setLicense(boolean isLicense)
    {
        if(!functions.isValidDate())
        {
            preferences.edit().putBoolean("is_pro", isLicense).apply();
        }
        preferences.edit().putBoolean(ID_LICENSE, isLicense).apply();
    }

    public void setOrderId(String orderId)
    {
        preferences.edit().putString("order_id", orderId).apply();
    }

    public void setSavedOnServer(boolean isSaved)
    {
        preferences.edit().putBoolean("saved_on_server", isSaved).apply();
    }

    public void setStore(String store)
    {
        preferences.edit().putString("store", store).apply();
    }

    public void setUserEmail(String email)
    {
        preferences.edit().putString("user_email", email).apply();
    }
}
