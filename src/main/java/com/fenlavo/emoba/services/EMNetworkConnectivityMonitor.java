package com.fenlavo.emoba.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlavo.emoba.delegates.EMNetworkConnectivityCallback;

/**
 * Receives connectivity broadcasts (register it for ConnectivityManager.CONNECTIVITY_ACTION) and
 * tells the callback whether the network is there. Needs the ACCESS_NETWORK_STATE permission.
 */
public class EMNetworkConnectivityMonitor extends BroadcastReceiver {

    /**
     * The last known state.
     */
    public static boolean hasNetworkConnection = true;

    private static EMNetworkConnectivityCallback netConnectivityCallback;

    public static void setNetConnectivityCallback(EMNetworkConnectivityCallback callback) {
        netConnectivityCallback = callback;
    }

    /**
     * True when the active network is connected. Without a context the last known state is
     * answered.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return hasNetworkConnection;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        hasNetworkConnection = isNetworkAvailable(context);
        if (netConnectivityCallback == null) {
            return;
        }
        if (hasNetworkConnection) {
            netConnectivityCallback.onNetworkConnected();
        } else {
            netConnectivityCallback.onNetworkDisconnected();
        }
    }
}
