package com.belrobex.TFLOW;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**  Network checks for downloads. Every query is false until init is called. */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /**  The active network is connected. */
    public static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**  Queued downloads may start by themselves: connected and not metered. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getManager();
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }

    private static ConnectivityManager getManager() {
        return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
