/*
 * Sells icon packs through Google Play Billing or Huawei in-app purchases, picking the store with
 * functions.isHuaweiCompilation(). onCreate builds the pack list and its adapter, then
 * startBillingConnection either queries AppGallery product info or connects to Play and caches SKU
 * details in listSkuDetails. Tapping an unowned pack shows a progress dialog and starts the
 * purchase on the chosen store. Huawei results come back through onActivityResult and Play results
 * through onPurchasesUpdated. Both stores end in setPurchased, which stores a flag in
 * SharedPreferences keyed by product id and marks the matching list item; a Play purchase only
 * works once listSkuDetails holds that SKU.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterStore;
import mic.app.gastosdiarios.adapters.recyclerview.OnPurchaseListener;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.huawei.ExceptionHandle;
import mic.app.gastosdiarios.huawei.IapApiCallback;
import mic.app.gastosdiarios.huawei.IapRequestHelper;
import mic.app.gastosdiarios.huawei.IapSignature;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

import org.json.JSONException;

public class ActivityStore extends AppCompatActivity implements PurchasesUpdatedListener, OnPurchaseListener {

    /**
     * Request code given to startResolutionForResult and matched in onActivityResult, so only
     * Huawei purchase results are parsed there.
     */
    private static final int REQUEST_PURCHASE = 1001;
    /**
     * Product type argument passed to IapRequestHelper for both the product-info query and the
     * purchase intent.
     */
    private static final int IN_APP_NON_CONSUMABLE = 1;
    private static final String TAG = "BILLING_LIBRARY";

    //GALLERY
    private IapClient purchaseClient;

    //PLAY STORE
    private boolean isServiceConnected = false;
    /**
     * Rebuilt on every startGooglePlayConnection call; its listener is this activity, so Play
     * purchase results arrive in onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * Replaced by queryGooglePlayProducts on an OK response; until then getGooglePlaySkuDetails
     * finds nothing and a Play purchase shows an error instead of opening the billing flow.
     */
    private List<SkuDetails> listSkuDetails = new ArrayList<>();
    /**
     * Text of the last response code from Play setup or the SKU query; startGooglePlayPurchase
     * shows it as the error message when a SKU has no cached details.
     */
    private String billingAnswer = "";

    private Functions functions;
    private CustomDialog customDialog;
    /**
     * Created in OnPurchaseClick and dismissed by showMessage, onActivityResult and
     * onPurchasesUpdated; it is only dismissed when non-null.
     */
    private ProgressDialog dlgProgress;

    //DATA
    private SharedPreferences preferences;
    /**
     * Same list instance handed to the adapter, so setPurchased changes the items the adapter
     * displays in place.
     */
    private List<ModelIconStore> listIconPack;
    private AdapterStore adapter;

    /**
     * Opens the Play purchase screen for the given details; the result comes back asynchronously
     * through onPurchasesUpdated, not from this call.
     */
    private void billingGooglePlayFlow(SkuDetails skuDetails) {
        Log.i(TAG, "billingGooglePlayFlow()");

        Log.i(TAG, "skuDetails: " + skuDetails);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingClient billingClient = this.billingClient;
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    private void dlgProgressDismiss() {
        if (dlgProgress != null) dlgProgress.dismiss();
    }

    /**
     * Runs the request at once when Play is connected; otherwise it reconnects and runs the
     * request only if setup reports OK, so a failed setup means the request never runs.
     */
    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");

        if (isServiceConnected) {
            runnable.run();
        } else {
            startGooglePlayConnection(runnable);
        }
    }

    /**
     * Checks the signature of the purchase JSON with IapSignature.check, then parses the JSON to
     * get the product id to record. If parsing fails, getPurchaseData returns null, so nothing is
     * recorded but the thanks dialog still appears.
     */
    private void finalizeAppGalleryPurchase(PurchaseResultInfo purchaseResultInfo) {
        String InAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
        boolean success = IapSignature.check(
                InAppPurchaseData, purchaseResultInfo.getInAppDataSignature()
        );
        if (success) {
            Log.i(TAG, "Purchase successful!");
            Log.i(TAG, InAppPurchaseData);

            InAppPurchaseData inAppPurchaseDataBean = getPurchaseData(InAppPurchaseData);

            if (inAppPurchaseDataBean != null) {
                setPurchased(inAppPurchaseDataBean.getProductId());
            }

            showDialogThanks();
        } else {
            showMessage(getString(R.string.message_purchase_03));
        }
    }

    /**
     * Linear search of the cached SKU details by id; returns null when the cache is empty or has
     * no match, for example before the SKU query has answered.
     */
    private SkuDetails getGooglePlaySkuDetails(String sku) {
        if (!listSkuDetails.isEmpty()) {
            for (SkuDetails skuDetails : listSkuDetails) {
                if (sku.equals(skuDetails.getSku())) {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    /**
     * One id per icon pack, in list order; the same ids serve as AppGallery product ids, Play SKUs
     * and preference keys.
     */
    private List<String> getProductIds() {
        List<String> list = new ArrayList<>();
        for (ModelIconStore item : listIconPack) {
            list.add(item.getId());
        }
        return list;
    }

    private InAppPurchaseData getPurchaseData(String inAppPurchaseData) {
        try {
            return new InAppPurchaseData(inAppPurchaseData);
        } catch (JSONException e) {
            Log.e(TAG, "Error:" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the same id list as getProductIds; queryGooglePlayProducts uses it as the Play SKU
     * query.
     */
    private List<String> getSkuList() {
        Log.i(TAG, "getSkuList()");

        List<String> list = new ArrayList<>();
        for (ModelIconStore item : listIconPack) {
            list.add(item.getId());
        }
        return list;
    }

    /**
     * Only purchases in the PURCHASED state are acknowledged and recorded; purchases in any other
     * state are passed over here.
     */
    private void handleGooglePlayPurchase(Purchase purchase) {
        Log.i(TAG, "handleGooglePlayPurchase()");
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Acknowledge the purchase.
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            BillingClient billingClient = this.billingClient;
            // Ownership is recorded only after the acknowledgement returns OK; any other code is
            // shown to the user and nothing is stored.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    List<String> skus = purchase.getSkus();

                    // A purchase with no SKUs records nothing and shows no dialog.
                    if (!skus.isEmpty()) {
                        for (String sku : purchase.getSkus()) {
                            setPurchased(sku);
                        }
                        Log.i(TAG, "Purchase successful! (" + purchase + ")");

                        // Refreshes the list so packs marked by setPurchased show as owned.
                        adapter.notifyDataSetChanged();
                        showDialogThanks();
                    }
                } else {
                    showMessage(
                            "responseCode: "
                                    + billingResult.getResponseCode()
                    );
                }
            });
        }
    }

    /**
     * Asks the Huawei client for info on every pack id. On success the names and prices are only
     * logged; the purchase path uses the ids directly. On failure the error text is shown.
     */
    private void queryAppGalleryProducts() {
        Log.i(TAG, "queryAppGalleryProducts()");

        IapRequestHelper.obtainProductInfo(
                purchaseClient,
                getProductIds(),
                IN_APP_NON_CONSUMABLE,
                new IapApiCallback<ProductInfoResult>() {
                    @Override
                    public void onSuccess(ProductInfoResult result) {
                        if (result != null) {
                            for (ProductInfo item : result.getProductInfoList()) {

                                Log.i(TAG, item.getProductName() + ": " + item.getPrice());
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(TAG, "Error: " + e.getMessage());
                        showMessage(e.getMessage());
                    }
                });
    }

    /**
     * Runs through executeServiceRequest so it waits for a live connection. An OK response with a
     * list replaces listSkuDetails; otherwise the old list is kept and the response code goes into
     * billingAnswer.
     */
    private void queryGooglePlayProducts() {
        Log.i(TAG, "queryGooglePlayProducts()");

        executeServiceRequest(() -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            List<String> skuList = getSkuList();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            BillingClient billingClient = this.billingClient;
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                    this.listSkuDetails = skuDetailsList;

                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        String price = skuDetails.getPrice();

                        Log.i(TAG, "sku: " + sku + " => " + price);

                    }
                } else {
                    billingAnswer = "responseCode: " + billingResult.getResponseCode();
                    Log.i(TAG, "Failed to access inventory: " + billingResult);
                }
            });
        });
    }

    /**
     * Writes true under a preference key equal to the SKU, then flags the first list item with
     * that id. A SKU not in the list is still written to preferences.
     */
    private void setPurchased(String sku) {
        Log.i(TAG, "setPurchased: " + sku);
        preferences.edit().putBoolean(sku, true).apply();

        for (ModelIconStore item : listIconPack) {
            if (sku.equals(item.getId())) {
                item.setPurchased(true);
                break;
            }
        }
    }

    /**
     * Help dialog shown when the user taps a pack already marked purchased; the OK button closes
     * it.
     */
    private void showDialogInformation() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_icon_store_help, true);
        customDialog.setTextDialog(R.id.textTitle1);
        customDialog.setTextDialog(R.id.textTitle2);
        customDialog.setTextDialog(R.id.textCategory1);
        customDialog.setTextDialog(R.id.textCategory2);
        customDialog.setTextDialog(R.id.textCategory3);
        customDialog.setTextDialog(R.id.textCategory4);
        customDialog.setTextDialog(R.id.textCategory5);
        customDialog.setTextDialog(R.id.textAccount1);
        customDialog.setTextDialog(R.id.textAccount2);
        customDialog.setTextDialog(R.id.textAccount3);
        customDialog.setTextDialog(R.id.textAccount4);
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Thanks dialog after a recorded purchase; the heart image plays a Tada animation for 3000 ms.
     */
    private void showDialogThanks() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_purchased_icons, false);
        YoYo.with(Techniques.Tada)
                .duration(3000)
                .playOn(dialog.findViewById(R.id.imageHeart));
        customDialog.setTextDialog(R.id.text1);
        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Shows the error dialog with the message as its body, then dismisses the progress dialog so
     * it is not left over the error.
     */
    private void showMessage(String message) {
        customDialog.createDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
        dlgProgressDismiss();
    }

    /**
     * Requests a Huawei purchase intent for the product. On success it launches the resolution
     * with REQUEST_PURCHASE so the outcome reaches onActivityResult. On failure the error code is
     * logged through ExceptionHandle and the message is shown.
     */
    private void startAppGalleryPurchase(String productId) {
        Log.i(TAG, "startAppGalleryPurchase()");

        IapRequestHelper.createPurchaseIntent(
                purchaseClient,
                productId,
                IN_APP_NON_CONSUMABLE,
                new IapApiCallback<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        if (result != null) {
                            IapRequestHelper.startResolutionForResult(
                                    ActivityStore.this,
                                    result.getStatus(),
                                    REQUEST_PURCHASE
                            );
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(TAG, "Error code: " + ExceptionHandle.handle(ActivityStore.this, e));
                        showMessage(e.getMessage());
                    }
                });
    }

    /**
     * Picks the store once, at creation: Huawei needs no connection step before the product query,
     * while Play connects first and queries SKUs once setup is OK.
     */
    private void startBillingConnection() {
        if (functions.isHuaweiCompilation()) {
            purchaseClient = Iap.getIapClient(this);
            queryAppGalleryProducts();
        } else {
            startGooglePlayConnection(this::queryGooglePlayProducts);
        }
    }

    /**
     * Builds a new client with pending purchases enabled each time it is called. Setup success
     * sets isServiceConnected and runs the given request; a disconnect clears the flag so the next
     * executeServiceRequest reconnects.
     */
    private void startGooglePlayConnection(Runnable runnable) {
        Log.i(TAG, "startGooglePlayConnection()");
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // Records the setup code even when it is OK, so billingAnswer always reflects the
                // latest setup attempt.
                billingAnswer = "responseCode: " + billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");
                    if (runnable != null) runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                Log.i(TAG, "Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });
    }

    /**
     * Needs the SKU in listSkuDetails; if it is missing, the error dialog shows billingAnswer,
     * which also closes the progress dialog.
     */
    private void startGooglePlayPurchase(String sku) {
        Log.i(TAG, "startGooglePlayPurchase()");
        SkuDetails skuDetails = getGooglePlaySkuDetails(sku);
        if (skuDetails != null) {
            billingGooglePlayFlow(skuDetails);
        } else {
            Log.i(TAG, "skuDetails is null.");
            showMessage(billingAnswer);
        }
    }

    @Override
    public void OnPurchaseClick(ModelIconStore item) {
        Log.i(TAG, "OnPurchaseClick(): " + item.getId());
        if (item.isPurchased()) {
            showDialogInformation();
        } else {
            dlgProgress = ProgressDialog.show(
                    this,
                    getString(R.string.message_progress_07),
                    getString(R.string.message_progress_05)
            );

            if (functions.isHuaweiCompilation()) {
                startAppGalleryPurchase(item.getId());
            } else {
                startGooglePlayPurchase(item.getId());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dlgProgressDismiss();
        if (requestCode == REQUEST_PURCHASE) {
            IapClient iapClient = Iap.getIapClient(this);
            PurchaseResultInfo purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data);
            switch (purchaseResultInfo.getReturnCode()) {
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    Log.i(TAG, "User cancelled the purchase flow.");
                    Toast.makeText(ActivityStore.this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    finalizeAppGalleryPurchase(purchaseResultInfo);
                    break;
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    Toast.makeText(ActivityStore.this, R.string.message_purchase_02, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        customDialog = new CustomDialog(this);
        listIconPack = new IconFactory(this).getListIconPack();

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        adapter = new AdapterStore(this, listIconPack);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        startBillingConnection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.i(TAG, "Google Play: onPurchasesUpdated()");

        dlgProgressDismiss();
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handleGooglePlayPurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User cancelled the purchase flow.");
            Toast.makeText(ActivityStore.this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
        } else {
            Log.w(TAG, "responseCode: " + responseCode);
            showMessage("responseCode: " + responseCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }
}
