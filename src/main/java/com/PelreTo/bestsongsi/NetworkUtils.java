package com.PelreTo.bestsongsi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. BestSongsApplication hands over the application context when the app starts.
 */
final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Whether the device has a connected network.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
