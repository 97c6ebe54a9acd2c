/*
 * Reports whether the active network claims internet capability; with no active network the
 * capabilities are null, so the result is false, and the access itself is not validated.
 */
package com.norvario.core.base.coordinators;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.norvario.core.base.CoordinatorActivity;

public class NetworkCoordinator {
    private final CoordinatorActivity act;

    public NetworkCoordinator(CoordinatorActivity act) {
        this.act = act;
    }

    public boolean checkInternet() {
        ConnectivityManager manager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
