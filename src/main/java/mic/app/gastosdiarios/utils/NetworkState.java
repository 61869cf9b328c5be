/*
 * Takes one snapshot of the active network in the constructor; every query answers from that
 * snapshot, so a later change needs a new instance.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's current connection.
 */
public class NetworkState {

    private final NetworkInfo info;

    public NetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        info = manager.getActiveNetworkInfo();
    }

    /**
     * No active network leaves info null, which reads as offline.
     */
    public boolean isOnline() {
        return info != null && info.isConnected();
    }

    public boolean isWiFiAvailable() {
        return isOnline() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // Mobile data.
    public boolean isNetworkAvailable() {
        return isOnline() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
