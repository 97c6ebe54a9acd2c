/*
 * Builds alert dialogs with a single OK button and shows them at once. Each open dialog is tracked
 * in a static list so that dismissAll can close all of them.
 */
package com.norvario.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class OCVDialog {
    private static final List<AlertDialog> shown = new ArrayList<>();

    private OCVDialog() {}

    public static AlertDialog createAlertDialog(Activity act, String message) {
        return show(new AlertDialog.Builder(act).setMessage(message));
    }

    public static AlertDialog createDialog(Activity act, String title, View view) {
        return show(new AlertDialog.Builder(act).setTitle(title).setView(view));
    }

    public static void dismissAll() {
        for (AlertDialog dialog : shown)
            dialog.dismiss();
        shown.clear();
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.setPositiveButton("OK", null).create();
        // Removing the dialog on dismiss keeps the list to dialogs still open, whether they were
        // closed by OK, by back or by dismissAll.
        dialog.setOnDismissListener(d -> shown.remove(dialog));
        shown.add(dialog);
        dialog.show();
        return dialog;
    }
}
