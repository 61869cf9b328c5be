/*
 * Looks up the device's city, country and country code from a public IP geolocation service and
 * passes them to a callback. The constructor does all the work. It picks the endpoint and JSON key
 * names by Android version, queues a Volley request on the app-wide queue and returns at once. The
 * result arrives later through OnFinished; on any network or parsing failure it reports success
 * false with three empty strings.
 */
package mic.app.gastosdiarios.utils;

import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLocation {

    private static final String TAG = "REQUEST_LOCATION";
    /**
     * Key names default to the ip-api response fields, and the constructor replaces two of them
     * when the other service is used.
     */
    private String key_city = "city";
    private String key_country = "country";
    private String key_code = "countryCode";

    public interface OnFinished{
        void onFinish(boolean success, String city, String country, String code);
    }

    public RequestLocation(OnFinished onFinished) {

        Log.i(TAG, "RequestLocation()");

        // Below Android 9, where cleartext HTTP is allowed by default, the plain-HTTP endpoint is
        // used. A gastos.url.location system property replaces either base URL.
        boolean ipAPI = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
        String strUrl;
        int requestType;

        if (ipAPI) {
            strUrl = System.getProperty("gastos.url.location", "http://ip-api.com") + "/json";
            requestType = Request.Method.GET;
        } else {
            strUrl = System.getProperty("gastos.url.location", "https://freegeoip.app") + "/json/";
            requestType = Request.Method.GET;
            key_city = "city";
            key_country = "country_name";
            key_code = "country_code";
        }

        JsonObjectRequest request = new JsonObjectRequest(requestType, strUrl, null,
                response -> {

                    Log.i(TAG, "response: " + response.toString());

                    try {

                        JSONObject jsonObject = new JSONObject(response.toString());

                        // getString throws JSONException when a key is missing, which sends
                        // control to the failure callback below.
                        String city = jsonObject.getString(key_city);
                        String country = jsonObject.getString(key_country);
                        String code = jsonObject.getString(key_code);

                        Log.i(TAG, "city: " + city + ", country: " + country + ", code: " + code);

                        onFinished.onFinish(true, city, country, code);

                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(TAG, "error: " + e.getMessage());
                        onFinished.onFinish(false, "","","");
                    }

                }, error -> {
                    VolleyLog.d(TAG,"error: " + error.getMessage());
                    onFinished.onFinish(false, "","","");
                });

        // Adding request to request queue
        AppController.getInstance()
                .addToRequestQueue(request, TAG);

    }
}
