/*
 * Sends one POST per event to the stats endpoint. The endpoint function is named by the apicall
 * query parameter, and the body carries the stored country code and the device model. Each public
 * method only picks the function name, and the response or error is only logged.
 */
package mic.app.gastosdiarios.server;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.utils.Functions;

import org.json.JSONException;
import org.json.JSONObject;

// Counts on the backup server how often the App Store promotion is shown, clicked and turned off.
public class ServerStats {

    private static final String TAG = "SERVER_STATS";

    private final Context context;

    public ServerStats(Context context) {
        this.context = context;
    }

    public void insertStat() {
        send("insert_stat");
    }

    public void click() {
        send("click");
    }

    public void cancel() {
        send("cancel");
    }

    private void send(String func) {
        // The server base comes from the "gastos.url.server" system property, with a built-in
        // fallback when it is unset; func picks the endpoint function.
        String url = System.getProperty("gastos.url.server", "https://backup-server.example") + "/api-db/statsAPI.php?apicall=" + func;
        JSONObject json = new JSONObject();
        try {
            // The country code comes from the app preferences and is "" when never stored.
            json.put("country_code", new Functions(context).getSharedPreferences().getString("user_country_code", ""));
            json.put("device_model", Build.MODEL);
        } catch (JSONException e) {
            // A JSON failure is only logged, and the request is still sent with whatever fields
            // were added.
            Log.e(TAG, "send(): " + e.getMessage());
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> Log.i(TAG, func + ": " + response),
                error -> VolleyLog.d(TAG, func + ": " + error.getMessage()));
        // The request is queued with TAG as its tag through the app-wide queue, so send() returns
        // at once.
        AppController.getInstance().addToRequestQueue(request, TAG);
    }
}
