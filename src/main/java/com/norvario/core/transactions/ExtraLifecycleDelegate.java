/*
 * Callback for a back button press passed on to it.
 */
package com.norvario.core.transactions;

public interface ExtraLifecycleDelegate {
    void onBackPressed();
}
