package mic.app.gastosdiarios.huawei;

import android.app.Activity;
import android.util.Log;

public class ExceptionHandle {

    private static final String TAG = "IAP_EXCEPTION";
    private static final int UNKNOWN = -1;

    // The stand-in store reports no status codes, so every failure is logged as unknown.
    public static int handle(Activity activity, Exception e) {
        Log.e(TAG, activity.getLocalClassName() + ": " + e.getMessage());
        return UNKNOWN;
    }
}
