package com.fenlavo.emoba.delegates;

/**
 * Told by EMNetworkConnectivityMonitor when the network comes or goes.
 */
public interface EMNetworkConnectivityCallback {
    void onNetworkConnected();

    void onNetworkDisconnected();
}
