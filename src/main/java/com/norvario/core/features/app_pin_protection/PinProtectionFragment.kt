/*
 * Shows a login screen picked by the manifest's login auth type and calls the stored onLogin
 * delegate once the user gets in. onViewInflated reads the "manifest" argument, sets up the shared
 * title, input, password and submit views for one auth type, and wires each action to its own
 * path. The PIN check posts to the server, the location choice parses another manifest by key, and
 * the user name and password sign-in goes through Amplify Auth. The access code path hands off to
 * ManifestActivity.allInOnePrivateLogin and does not call onLogin itself. onLogin is set by
 * newInstance after the fragment is built.
 */
package com.norvario.core.features.app_pin_protection

import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.amplifyframework.core.Amplify
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.LoginChoice
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

/**
 * The login screen for the manifest's auth type: a PIN, a choice of manifests, an access code, or
 * a user name and password. onLogin runs once the user is in.
 */
class PinProtectionFragment : OCVFragment() {
    /**
     * Held only in this instance and never put in the arguments, so until newInstance sets it
     * every successful login calls nothing.
     */
    private var onLogin: Delegate? = null

    override fun setLayoutID() {
        layoutID = R.layout.pin_frag
    }

    override fun onViewInflated() {
        val manifest = arguments["manifest"] as MainManifestFeed
        // The "manifest" argument must carry a login block, because the non-null assertion throws
        // when login is null.
        val login = manifest.login!!
        val title = findViewById<TextView>(R.id.pin_title)
        val input = findViewById<EditText>(R.id.pin_input)
        val password = findViewById<EditText>(R.id.pin_password)
        val submit = findViewById<Button>(R.id.pin_submit)
        submit.setBackgroundColor(mAct.appColor)
        submit.setTextColor(Color.WHITE)
        // Any authType not matched here, including null, falls through to the PIN screen.
        when (login.authType) {
            "dropdown" -> {
                title.text = "Choose your location"
                // A location choice logs in straight away, so the text box and submit button are
                // hidden and only the generated buttons stay.
                input.visibility = View.GONE
                submit.visibility = View.GONE
                val choices = findViewById<LinearLayout>(R.id.pin_choices)
                // A null dropdown list adds no buttons and leaves the screen with only its title.
                login.dropdown?.forEach { choice ->
                    val button = Button(mAct)
                    button.text = choice.title
                    button.setOnClickListener { chooseManifest(choice) }
                    choices.addView(button)
                }
            }
            "allInOnePrivate" -> {
                title.text = "Enter your access code"
                input.inputType = InputType.TYPE_CLASS_TEXT
                submit.setOnClickListener {
                    mAct.startLoading()
                    (mAct as ManifestActivity).allInOnePrivateLogin(input.text.toString(), {
                        mAct.stopLoading()
                        mAct.displayToast("That access code was not recognised.")
                    }, false)
                }
            }
            "cognito" -> {
                title.text = "Sign in"
                input.hint = "Username"
                input.inputType = InputType.TYPE_CLASS_TEXT
                password.visibility = View.VISIBLE
                submit.setOnClickListener { signIn(input.text.toString(), password.text.toString()) }
            }
            else -> {
                title.text = "Enter your PIN"
                submit.setOnClickListener { checkPin(input.text.toString(), login.pinID) }
            }
        }
    }

    private fun checkPin(pin: String, pinID: String?) {
        // An empty PIN is rejected here without a request.
        if (pin.isEmpty()) {
            mAct.displayToast("Please enter your PIN.")
            return
        }
        mAct.startLoading()
        // The body is the PIN and pinID joined by a slash, for example PIN 1234 with pinID 7 gives
        // "1234/7".
        mAct.apiCoordinator.POST("https://api.appmaker.example/apps/pin/check/", "$pin/$pinID", object : ReturnDelegate<String> {
            override fun receive(value: String) {
                mAct.stopLoading()
                // Success is a substring match on the reply, so any body containing "PIN verified"
                // counts, such as a JSON message that holds that phrase. The PIN is then cached
                // under login/pin before onLogin runs.
                if (value.contains("PIN verified")) {
                    mAct.transactionCoordinator.cache("login", "pin", pin)
                    mAct.displayToast("PIN Verified.")
                    onLogin?.execute()
                } else {
                    mAct.displayToast("Incorrect PIN. Please try again.")
                }
            }

            override fun error(error: String?) {
                mAct.stopLoading()
                mAct.displayToast("Could not check your PIN. Please check your internet connection.")
            }
        })
    }

    private fun chooseManifest(choice: LoginChoice) {
        val act = mAct as ManifestActivity
        act.startLoading()
        act.parser.parseManifestByKey(choice.key, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                // The key and act.manifest, as it stands after the parse has returned, are cached
                // under "login" before the app colour and theme are taken from that manifest.
                act.transactionCoordinator.cache("login", "dropdownKey", choice.key)
                act.transactionCoordinator.cache("login", "dropdownManifest", act.manifest)
                act.setAppColor(Color.parseColor(act.manifest.primaryHex))
                act.setTheme()
                onLogin?.execute()
            }

            override fun error(error: String?) {
                act.stopLoading()
                act.displayToast(error ?: "Unable to load content.")
            }
        })
    }

    private fun signIn(username: String, password: String) {
        mAct.startLoading()
        try {
            // Amplify may run these callbacks off the main thread, so each one hops to the UI
            // thread before it touches the spinner or shows a toast.
            Amplify.Auth.signIn(username, password, { result ->
                mAct.runOnUiThread {
                    mAct.stopLoading()
                    // A sign-in that succeeds but needs another step, so that isSignInComplete is
                    // false, is treated as not logged in.
                    if (result.isSignInComplete) {
                        onLogin?.execute()
                    } else {
                        mAct.displayToast("Sign in could not be completed.")
                    }
                }
            }, { error ->
                mAct.runOnUiThread {
                    mAct.stopLoading()
                    mAct.displayToast(error.message ?: "Sign in failed.")
                }
            })
        } catch (e: Exception) {
            mAct.stopLoading()
            mAct.displayToast("Sign in is not available.")
        }
    }

    override fun onClick(view: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity, onLogin: Delegate): BaseFragment =
            withArgs(PinProtectionFragment(), args, activity).also { it.onLogin = onLogin }
    }
}
