/*
 * Client for a license server that offers search, insert and refund calls. Each call POSTs a JSON
 * body to the base URL with the apicall name appended. The response arrives through a Volley
 * callback and is reported to an OnFinishedListener. When show is true, insert and search display
 * a progress dialog and close it when the request ends. A successful search also writes its result
 * into the preferences kept by PurchaseManager. The JSON helpers return false, an empty string or
 * an empty object when a key is missing, so parsing never throws into the callbacks.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class RequestLicense
{
    public interface OnFinishedListener
    {
        void finish(boolean isSuccess);
    }

    private static final String TAG = "REQUEST_LICENSE";
    /**
     * The apicall name, such as "search_license", is appended to this base URL.
     */
    private final String URL = System.getProperty("gastos.url.license", "https://api.example") + "/licenses/dbFunctions.php?apicall=";

    private final Context context;
    /**
     * Created only when show is true; may stay null otherwise.
     */
    private Dialog dlgProgress;

    private final boolean show;

    public RequestLicense(Context context, boolean show)
    {
        this.context = context;
        this.show = show;
    }

    private void dismissDialogProgress()
    {
        if(show)
        {
            if (dlgProgress != null)
            {
                dlgProgress.dismiss();
            }
        }
    }

    /**
     * A missing or non-boolean "found" key counts as not found.
     */
    private boolean found(JSONObject json)
    {
        boolean found = false;
        try
        {
            found = json.getBoolean("found");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "found(): ", e);
        }

        return found;
    }

    /**
     * apk_license "0" tells the server this record is for an in-app license.
     */
    private JSONObject getInsertParams(String email, String store, String orderID)
    {
        JSONObject json = new JSONObject();
        Log.i(TAG, "getParams()");

        try
        {
            json.put("email", email);
            json.put("version", PurchaseManager.VERSION);
            json.put("store", store);
            json.put("order_id", orderID);
            json.put("apk_license", "0");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Failed to get params: " + e.getMessage());
        }

        Log.i(TAG, "json: " + json);
        return json;
    }

    /**
     * Falls back to an empty object, so later getString calls on it return "".
     */
    private JSONObject getRecord(JSONObject json)
    {
        JSONObject record = new JSONObject();

        try
        {
            record = json.getJSONObject("record");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getRecord(): ", e);
        }

        return record;
    }

    private JSONObject getSearchParams(String email)
    {
        JSONObject json = new JSONObject();
        Log.i(TAG, "getParams()");

        try
        {
            json.put("email", email);
            json.put("version", PurchaseManager.VERSION);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Failed to get params: " + e.getMessage());
        }

        Log.i(TAG, "json: " + json);
        return json;
    }

    private String getString(String key, JSONObject json)
    {
        String value = "";

        try
        {
            value = json.getString(key);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getString(): ", e);
        }

        return value;
    }

    private boolean isSuccess(JSONObject json)
    {
        boolean success = false;

        try
        {
            success = json.getBoolean("success");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "isSuccess(): ", e);
        }

        return success;
    }

    /**
     * Does nothing unless show is true. The dialog can be cancelled by the user, and its close
     * button is hidden.
     */
    private void showDialogProgress(String email)
    {
        if(show)
        {
            dlgProgress = new Dialog(context);
            dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgProgress.setContentView(R.layout.dialog_connection);
            dlgProgress.setCancelable(true);
            dlgProgress.show();

            ImageView logo = dlgProgress.findViewById(R.id.imageLogo);
            TextView title = dlgProgress.findViewById(R.id.textTitle);
            logo.setImageResource(R.drawable.server);
            title.setText(R.string.server);

            TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
            TextView textMessage = dlgProgress.findViewById(R.id.textMessage);
            TextView textFileName = dlgProgress.findViewById(R.id.textFileName);
            textEmail.setText(email);
            textFileName.setVisibility(View.GONE);
            textMessage.setText(R.string.message_progress_07);

            Button buttonClose = dlgProgress.findViewById(R.id.buttonClose);
            buttonClose.setVisibility(View.GONE);

            buttonClose.setOnClickListener(view -> dlgProgress.dismiss());
        }
    }

    /**
     * The order id and the license flag are written even when nothing was found. In that case the
     * method stops and the APK and in-app flags keep their values. For a found record, apk_license
     * "1" marks an APK license and any other value marks an in-app one. Example: found true with
     * record {"order_id":"A1","apk_license":"1"} stores order id A1, license true, APK true and
     * in-app false.
     */
    private void updateLicense(JSONObject json)
    {
        JSONObject record = getRecord(json);

        String orderID = getString("order_id", record);
        String isLicense = getString("apk_license", record);

        PurchaseManager purchaseManager = new PurchaseManager(context);
        purchaseManager.setOrderId(orderID);
        purchaseManager.setLicense(found(json));
        if(!found(json)) return;

        if(isLicense.equals("1"))
        {
            purchaseManager.setApkLicense(true);
            purchaseManager.setInAppLicense(false);
        }
        else
        {
            purchaseManager.setApkLicense(false);
            purchaseManager.setInAppLicense(true);
        }
    }

    /**
     * The listener is called only when the server responds. On a network error only the dialog is
     * closed.
     */
    public void insert(String email, String store, String orderID, OnFinishedListener listener)
    {
        Log.i(TAG, "insert()");
        showDialogProgress(email);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL + "insert_license", getInsertParams(email, store, orderID), response -> {
            Log.i(TAG, "" + response.toString());
            boolean isSuccess = isSuccess(response);

            listener.finish(isSuccess);
            dismissDialogProgress();

        }, error -> {
            VolleyLog.d(TAG, "" + error.getMessage());
            Log.e(TAG, "" + error.getMessage());

            dismissDialogProgress();
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "insert_license");
    }

    /**
     * Shows no dialog. The listener receives the server's success value only when a response
     * arrives.
     */
    public void refund(String email, OnFinishedListener listener)
    {
        Log.i(TAG, "refund()");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL + "refund_license", getSearchParams(email), response -> {
            Log.i(TAG, "" + response.toString());
            boolean isSuccess = isSuccess(response);

            listener.finish(isSuccess);

        }, error -> {
            VolleyLog.d(TAG, "" + error.getMessage());
            Log.e(TAG, "" + error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "insert_license");
    }

    /**
     * When success is true, the local flags are updated and the listener gets the "found" value.
     * When success is false, the listener gets false and the server message is logged.
     */
    public void search(String email, OnFinishedListener listener)
    {
        Log.i(TAG, "search()");
        showDialogProgress(email);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL + "search_license", getSearchParams(email), response -> {
            Log.i(TAG, "" + response.toString());

            boolean isSuccess = isSuccess(response);

            if(isSuccess)
            {
                updateLicense(response);
                listener.finish(found(response));
            }
            else
            {
                listener.finish(false);
                String message = getString("message", response);
                Log.e(TAG, message);
            }

            dismissDialogProgress();

        }, error -> {
            VolleyLog.d(TAG, "" + error.getMessage());
            Log.e(TAG, "" + error.getMessage());

            dismissDialogProgress();
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "search_license");
    }
}
