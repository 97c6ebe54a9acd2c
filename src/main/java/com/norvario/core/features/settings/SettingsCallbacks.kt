package com.norvario.core.features.settings

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.norvario.core.R
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.LanguageManager

/**
 * Shows the push server's answer about this device's registration.
 */
fun verifyPushCallback(fragment: SettingsFragment) = object : ReturnDelegate<String> {
    override fun receive(value: String) {
        OCVDialog.createAlertDialog(fragment.mAct, value)
    }

    override fun error(error: String?) {
        OCVDialog.createAlertDialog(fragment.mAct, "Your push registration could not be verified: $error")
    }
}

/**
 * Orders language codes by the name of their language; codes without one go last.
 */
fun languageSortComparator(): Comparator<String> =
    compareBy<String> { LanguageManager.getLanguageFromCode(it) == null }.thenBy { LanguageManager.getLanguageFromCode(it)?.languageName ?: it }

/**
 * Takes the red stroke off the password field once the user types in it.
 */
fun passwordWatcher(editText: EditText, fragment: SettingsFragment) = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    // This runs after every edit, so any typing in the field clears the red stroke set by
    // pinCheckCallback.
    override fun afterTextChanged(s: Editable?) {
        editText.background = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.rounded_grey)
    }
}

/**
 * Opens the secret feature when the server verified the PIN; otherwise marks the password field.
 */
fun pinCheckCallback(fragment: SettingsFragment, pin: String, dialog: Dialog, feature: FeatureObject) = object : ReturnDelegate<String> {
    override fun receive(value: String) {
        // Success is read from the reply's text. Any reply containing "PIN verified" opens the
        // feature, and any other reply counts as a wrong password.
        if (value.contains("PIN verified")) {
            // The dialog is dismissed only on success, so a wrong PIN leaves it open for another
            // try.
            dialog.dismiss()
            fragment.mAct.fragmentCoordinator.actionRunner.runFeature((fragment.mAct as ManifestActivity).manifest, feature)
        } else {
            // The red stroke marks the wrong PIN. passwordWatcher puts the grey background back on
            // the next edit.
            dialog.findViewById<EditText>(R.id.passwordET).background = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.rounded_grey_red_stroke)
            Toast.makeText(fragment.requireContext(), "That password is not correct.", Toast.LENGTH_SHORT).show()
        }
    }

    // A failed request leaves the dialog and the field as they are; only the toast reports it.
    override fun error(error: String?) {
        Toast.makeText(fragment.requireContext(), "The password could not be checked. Please check your internet connection.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Closes the version dialog once the Control Panel took the submission.
 */
fun submitVersionCallback(dialog: Dialog, fragment: SettingsFragment) = object : ReturnDelegate<String> {
    override fun receive(value: String) {
        dialog.dismiss()
        fragment.mAct.displayToast("The app's versions were submitted.")
    }

    // On failure the dialog stays open, so the versions can be submitted again.
    override fun error(error: String?) {
        fragment.mAct.displayToast("The versions could not be submitted: $error")
    }
}
