/*
 * Fetches one currency exchange rate over HTTP with Volley and passes it, as a string, to a
 * callback. The request is queued as soon as the object is constructed, so no other call is
 * needed. A response that cannot be parsed, or a network error, produces a callback with false and
 * "1.0", so a caller that uses the value anyway converts at a neutral rate. The base URL comes
 * from a system property with a default.
 */
package mic.app.gastosdiarios.utils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.AppController;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class RequestExchangeRate
{
    private static final String TAG = "REQUEST_EXCHANGE_RATE";

    /**
     * isSuccessful is false whenever value is the fallback "1.0".
     */
    public interface OnFinished
    {
        void onFinish(Boolean isSuccessful, String value);
    }

    public RequestExchangeRate(String from, String to, OnFinished finished)
    {
        Log.i(TAG, "RequestExchangeRate()");

        // The currency codes are appended to the query string as given, without URL encoding.
        String url = System.getProperty("gastos.url.exchange", "https://www.alphavantage.co") + "/query?function=CURRENCY_EXCHANGE_RATE" +
                "&from_currency=" + from +
                "&to_currency=" + to +
                "&apikey=YOUR_API_KEY";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, response ->
        {
            Log.i(TAG, "response: " + response.toString());

            try {
                JSONObject jsonObject = new JSONObject(response.toString());
                JSONObject realtime = jsonObject.getJSONObject("Realtime Currency Exchange Rate");
                // The rate is kept as the string from the response; the callback decides how to
                // parse it.
                String rate = realtime.getString("5. Exchange Rate");
                Log.i(TAG, "rate: " + rate);

                finished.onFinish(true, rate);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "error: " + e.getMessage());
                finished.onFinish(false, "1.0");
            }

        }, error -> {
            VolleyLog.d(TAG, "error: " + error.getMessage());
            finished.onFinish(false, "1.0");
        });

        // The tag lets queued exchange-rate requests be identified in the shared application
        // request queue.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, TAG);
    }
}
