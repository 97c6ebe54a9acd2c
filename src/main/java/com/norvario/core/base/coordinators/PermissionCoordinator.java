/*
 * Maps this class's own request codes to Android permissions and asks for all of them in a single
 * system request.
 */
package com.norvario.core.base.coordinators;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import com.norvario.core.base.CoordinatorActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionCoordinator {
    public static final int FINE_LOCATION = 41;
    public static final int COARSE_LOCATION = 42;
    public static final int NOTIFICATIONS = 61;
    private final CoordinatorActivity act;

    public PermissionCoordinator(CoordinatorActivity act) {
        this.act = act;
    }

    /**
     * Asks for the permissions behind the given codes in one request.
     */
    public void requestPermissions(int... codes) {
        List<String> permissions = new ArrayList<>();
        for (int code : codes) {
            // Unknown codes are ignored, so a call made only with unknown codes asks for nothing.
            switch (code) {
                case FINE_LOCATION:
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case COARSE_LOCATION:
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case NOTIFICATIONS:
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                    break;
            }
        }
        if (!permissions.isEmpty())
            ActivityCompat.requestPermissions(act, permissions.toArray(new String[0]), codes[0]);
    }
}
