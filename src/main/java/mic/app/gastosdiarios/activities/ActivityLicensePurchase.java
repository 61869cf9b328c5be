/*
 * Sells the licence through the billing library and also looks up an earlier licence by email. To
 * buy, it shows a progress dialog, connects the client if needed, queries the product details and
 * launches the billing flow. The result arrives in onPurchasesUpdated, which acknowledges each
 * completed licence purchase and then records it in PurchaseManager. Both buttons first read the
 * email into a field that the later callbacks use. Failures reported with a BillingResult go
 * through showAnswer, which closes the progress dialog and shows the response code.
 */
package mic.app.gastosdiarios.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestLicense;
import mic.app.gastosdiarios.utils.Theme;

/**
 * The PRO licence offer: its benefits, the purchase of PurchaseManager.ID_LICENSE on Google Play,
 * and the look-up by email of a licence bought before (licence server).
 */
public class ActivityLicensePurchase extends AppCompatActivity implements PurchasesUpdatedListener {

    private static final String TAG = "LICENSE_PURCHASE";

    /**
     * Built once per activity and connected only when buy() is first called; onDestroy ends the
     * connection.
     */
    private BillingClient billingClient;
    private PurchaseManager purchaseManager;
    private CustomDialog customDialog;
    private ProgressDialog dlgProgress;
    private EditText editEmail;
    private TextView textStatus;
    private Button buttonBuy;
    /**
     * Set by isEmailEntered on each button tap and read later by the acknowledge and search
     * callbacks, so it holds the address entered at the last tap.
     */
    private String email;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_purchase);

        purchaseManager = new PurchaseManager(this);
        customDialog = new CustomDialog(this);
        // The billing library requires enablePendingPurchases before build(). Purchase results are
        // delivered to onPurchasesUpdated on this activity.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        toolbar.setTitle(R.string.title_about_pro);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        theme.setLayoutMain(R.id.layoutMain);

        textStatus = theme.setTextAccent(R.id.textStatus);
        theme.setTextView(R.id.textBenefits);
        theme.setTextView(R.id.textBenefit1);
        theme.setTextView(R.id.textBenefit2);
        theme.setTextView(R.id.textBenefit3);
        theme.setTextView(R.id.textBenefit4);
        theme.setTextView(R.id.textRestore);
        editEmail = theme.setEditText(R.id.editEmail);
        editEmail.setText(purchaseManager.getUserEmail());
        buttonBuy = theme.setButton(R.id.buttonBuy);
        Button buttonSearch = theme.setButton(R.id.buttonSearch);

        buttonBuy.setOnClickListener(v -> {
            if (isEmailEntered()) buy();
        });
        buttonSearch.setOnClickListener(v -> {
            if (isEmailEntered()) search();
        });
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection before the activity is destroyed, so the service stays bound
        // only while this screen exists.
        billingClient.endConnection();
        super.onDestroy();
    }

    // The licence bought is tied to an email (PurchaseManager keeps it only with one).
    private boolean isEmailEntered() {
        // The text is trimmed, so input made only of spaces counts as empty and shows the
        // attention dialog.
        email = editEmail.getText().toString().trim();
        if (email.isEmpty()) {
            customDialog.createDialog(R.string.message_email_empty, "", R.layout.dialog_attention);
        }
        return !email.isEmpty();
    }

    private void updateStatus() {
        // Decides whether the status text or the buy button is shown. It is called on create and
        // again after each search.
        boolean isLicensed = purchaseManager.isLicensed();
        textStatus.setVisibility(isLicensed ? View.VISIBLE : View.GONE);
        buttonBuy.setVisibility(isLicensed ? View.GONE : View.VISIBLE);
    }

    private void buy() {
        // The dialog stays open until onPurchasesUpdated or showAnswer closes it.
        dlgProgress = ProgressDialog.show(this,
                getString(R.string.message_progress_07), getString(R.string.message_progress_05));
        // A later tap reuses a live connection instead of starting a new one.
        if (billingClient.isReady()) {
            launchPurchase();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchPurchase();
                } else {
                    showAnswer(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged. A later buy sees isReady as false and connects again.
                Log.i(TAG, "Billing service disconnected.");
            }
        });
    }

    private void launchPurchase() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(PurchaseManager.ID_LICENSE))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // Only the first product detail is used, since the query asks for the single licence ID.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                BillingResult result = billingClient.launchBillingFlow(this,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
                // When the flow starts, the call returns OK and the purchase result arrives later
                // in onPurchasesUpdated, so only a launch failure is shown here.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showAnswer(result);
                }
            } else {
                showAnswer(billingResult);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Closes the progress dialog for every outcome, a cancel included.
        dlgProgressDismiss();
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases and other products are skipped; only a completed purchase of
                // the licence is acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getSkus().contains(PurchaseManager.ID_LICENSE)) {
                    acknowledge(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
        } else {
            showAnswer(billingResult);
        }
    }

    private void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The licence flags are written only after the store confirms the acknowledgement. A
        // failed acknowledgement stores nothing and shows the code.
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchaseManager.setUserEmail(email);
                purchaseManager.setOrderId(purchase.getOrderId());
                purchaseManager.setInAppLicense(true);
                purchaseManager.setApkLicense(false);
                purchaseManager.setBuyLicenseOnce(true);
                // The licence itself comes from the store's list of purchases, which execute()
                // reads again; it also registers the licence on the server.
                purchaseManager.execute();
                customDialog.createDialog(R.string.title_success,
                        getString(R.string.message_success_01), R.layout.dialog_information);
            } else {
                showAnswer(billingResult);
            }
        });
    }

    // The store's answer, as ActivityStore shows it.
    private void showAnswer(BillingResult billingResult) {
        dlgProgressDismiss();
        // The message shows the numeric response code followed by the library's debug message.
        customDialog.createDialog(R.string.message_error_try_again,
                "responseCode: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage(),
                R.layout.dialog_attention);
    }

    private void dlgProgressDismiss() {
        // dlgProgress is null until the first buy, so a result that comes before then closes
        // nothing.
        if (dlgProgress != null) dlgProgress.dismiss();
    }

    // RequestLicense shows its own progress dialog and stores what the server finds.
    private void search() {
        // When a licence is found, the email is saved for later use. In both cases updateStatus
        // reads the licence state again, so the buy button hides if the lookup stored a licence.
        new RequestLicense(this, true).search(email, isFound -> {
            if (isFound) {
                purchaseManager.setUserEmail(email);
                customDialog.createDialog(R.string.title_success,
                        getString(R.string.message_found_01) + " " + email, R.layout.dialog_information);
            } else {
                customDialog.createDialog(R.string.screens_license_not_found, email, R.layout.dialog_attention);
            }
            updateStatus();
        });
    }
}
