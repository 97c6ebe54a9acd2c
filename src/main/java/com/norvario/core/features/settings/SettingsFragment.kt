/*
 * Builds the settings screen as a list of rows, each pairing a title, subtitle and icon source
 * with an action to run on tap. onViewInflated adds the rows in display order, leaving out groups
 * whose conditions fail, such as manifest languages, weather preferences, login state, the
 * developer flag or custom privacy resources. It then hands the list to
 * BaseFragment.initSettingsList with the RecyclerView and row layout. A second path starts from
 * the app icon button: iconCount counts taps on a shared Handler, and the seventh tap opens a PIN
 * dialog whose entry is posted for checking against the manifest feature "settingsIconFeature".
 */
package com.norvario.core.features.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.recycler.BaseViewHolder
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.features.page.PageFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.push_3.Registration
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ValueDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.LanguageManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import net.steamcrafted.materialiconlib.MaterialIconView
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.Vector

/**
 * Gets its layout from setLayoutID. It should be created through newInstance, which attaches the
 * coordinator activity that every row action reaches through mAct.
 */
class SettingsFragment : OCVFragment() {

    var apiCoordinator: APICoordinator? = null
        private set
    /**
     * Taps counted since the last reset. iconCount returns it to 0 when it reaches seven, and when
     * a delayed reset fires.
     */
    private var iconNumCount: Int = 0
    /**
     * Set to true inside the delayed reset runnable. While it is true, the next tap clears every
     * pending callback on handler before counting.
     */
    var isRunning = false
    private var settingsRecycler: RecyclerView? = null
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment.
     * Every callback posted here is a tap-count reset from iconCount.
     */
    val handler = Handler()
    /**
     * Gets a click listener only when the manifest defines "settingsIconFeature", so without it
     * the secret tap sequence can never start.
     */
    private var appIconIB: ImageButton? = null

    override fun onViewInflated() {
        // Built as "<versionName> (<versionCode>) | <core version> | <manifestKey>" and later used
        // as the Licenses row subtitle. If a lookup throws, the exception is swallowed and the
        // string keeps whatever was appended before the failure, possibly nothing.
        var versionName = ""
        // Loading is stopped again just before the list is handed to initSettingsList, so it
        // covers the whole build of the rows.
        mAct.startLoading()
        header = "Settings"

        try {
            versionName += requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
            versionName += " (" + requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionCode
            versionName += ") | 4.4.0 | " + mAct.manifestKey
        } catch (e : Exception) {
        }

        // List of settings items, so we can add toasts, items, etc. if the criteria is met.
        // 1 - Append it to the list.
        val settingsList = Vector<SettingsItem>()

        // 2 - Create a new instance of the dialog for Registration.
        settingsList.add(this.SettingsItem("Notification Settings", "Register and deregister notification channels", R.drawable.bell_settings, {
            // A fresh Registration object is built on every tap, so dialog state is not kept
            // between taps.
            Registration(mAct).initDialog()
        }))

        // 3 - Create an instance button to allow the user to verify the push.
        settingsList.add(this.SettingsItem("Verify Push Registration", "Check to make sure your push registration is functioning properly.", R.drawable.badge_check, {
            // The result is handled by verifyPushCallback, which gets this fragment as its
            // context.
            Push3Handler.verifyUserPush(mAct, verifyPushCallback(this@SettingsFragment), "true")
        }))

        // 4 - Add the ability to check access permissions
        settingsList.add(this.SettingsItem("Access Controls", "View and change permissions, uninstall, etc.", R.drawable.location_arrow, {
            // Opens the system app-details page for this package, where permissions can be changed
            // and the app uninstalled.
            val i = Intent()
            i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            i.data = Uri.fromParts("package", mAct.packageName, null)
            mAct.startActivity(i)
        }))

        // The language row appears only when the manifest lists at least one language; a null or
        // empty list leaves it out.
        if ((mAct as ManifestActivity).manifest.languages != null && !(mAct as ManifestActivity).manifest.languages!!.isEmpty()){
            settingsList.add(this.SettingsItem(mAct.resources.getString(R.string.language_settings_title), mAct.resources.getString(R.string.language_settings_subtitle), R.drawable.settingslangauge, {
                val languageCode = (mAct as ManifestActivity).languageCode

                val dialog = Dialog(mAct)
                dialog.setContentView(
                    LayoutInflater.from(mAct).inflate(R.layout.dialog_language_settings, null, false))
                val window = dialog.getWindow()
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                val desc = dialog.findViewById<TextView>(R.id.widget_language_desc)
                // Falls back to "English" when the current code is not recognised by
                // LanguageManager.
                val languageName = LanguageManager.getLanguageFromCode(languageCode)?.languageName ?: "English"
                val languageDesc = mAct.resources.getString(R.string.language_settings_desc)
                desc.text = String.format(languageDesc, languageName)

                val line = View(mAct)
                line.setBackgroundColor(Color.GRAY)
                line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mAct.getDP(1))
                val container = dialog.findViewById<LinearLayout>(R.id.languages_container)
                container.addView(line)

                // English is always offered first unless it is already active. The loop below
                // skips "en" so it is not listed twice, and it also skips the active language.
                if (languageCode != "en") {
                    buildLanguageButton("en", container, dialog)
                }
                // Example: with the current code "es" and manifest languages ["fr", "es", "de"],
                // the dialog shows English, then French. Spanish is skipped as the active
                // language, and German is dropped by buildLanguageButton's allow-list.
                for(language in (mAct as ManifestActivity).manifest.languages!!.sortedWith(languageSortComparator())) {
                    if (languageCode != language && language != "en") {
                        buildLanguageButton(language, container, dialog)
                    }
                }

                dialog.findViewById<View>(R.id.cancel_btn).setOnClickListener {
                    dialog.dismiss()
                }

                dialog.show()
            }))
        }

        // 5 - Add the ability to change how the weather is displayed.
        if (mAct.preferences.contains("has_weather")) {
            // Shown only when the "has_weather" preference key exists, whatever its value.
            settingsList.add(this.SettingsItem("Weather Widget Settings", "Toggle between using the current location for weather and the built-in location", R.drawable.cloud_sun,
                    {
                        // The city comes from the fragment arguments. It is read only when the row
                        // is tapped, not when the list is built.
                        val cachedLocation = arguments.get("city") as String?

                        val location = if (mAct.transactionCoordinator.load("weather_location", "isUsingLocal") as Boolean) {
                            "your current location"
                        } else {
                            cachedLocation!!
                        }

                        val dialog = Dialog(mAct)
                        dialog.setContentView(
                            LayoutInflater.from(mAct)
                                .inflate(R.layout.dialog_weather_settings, null, false))
                        val window = dialog.getWindow()
                        window!!.setBackgroundDrawableResource(android.R.color.transparent)

                        val desc = dialog.findViewById<TextView>(R.id.widget_settings_desc)
                        // The description names either the current location or the cached city,
                        // depending on the stored "isUsingLocal" flag.
                        desc.text = mAct.resources.getString(R.string.weather_settings_desc) + " " + location + "."

                        // Each choice only stores the "isUsingLocal" flag under "weather_location"
                        // and closes the dialog. Any weather view has to read the flag again to
                        // see the change.
                        dialog.findViewById<View>(R.id.widget_settings_local).setOnClickListener {
                            mAct.transactionCoordinator.cache("weather_location", "isUsingLocal", true)
                            dialog.dismiss()
                        }

                        val cityBtn : Button = dialog.findViewById(R.id.widget_settings_county)
                        cityBtn.text = "Show " + cachedLocation

                        // Stores false, so the widget goes back to the city passed in the
                        // arguments.
                        dialog.findViewById<View>(R.id.widget_settings_county).setOnClickListener {
                            mAct.transactionCoordinator.cache("weather_location", "isUsingLocal", false)
                            dialog.dismiss()
                        }

                        dialog.findViewById<View>(R.id.widget_settings_cancel).setOnClickListener {
                            dialog.dismiss()
                        }

                        dialog.show()
                    }))
            // The row title is worked out once, here. execute(value) below rewrites it after each
            // change, because the list is not rebuilt.
            val units = mAct.preferences.getString("units", "auto")
            // Maps "auto" to Auto, "ca" to Canada and "us" to United States; any other stored
            // value is shown as SI Units.
            settingsList.add(this.SettingsItem("Weather Units - "+(if(units == "auto") "Auto" else if(units == "ca") "Canada" else if(units == "us") "United States" else "SI Units"), "Cycle through the units shown in the Weather Widget and Weather feature.", R.drawable.ruler,
                object : ValueDelegate<SettingsViewHolder>(){
                    override fun execute() {
                        // Cycles auto → ca → us → auto. Any other stored value, including an SI
                        // value, moves to "auto".
                        val newUnit = when(mAct.preferences.getString("units", "auto")){
                            "auto" -> "ca"
                            "ca" -> "us"
                            else -> "auto"
                        }

                        val editor = mAct.preferences.edit()
                        editor.putString("units", newUnit)
                        editor.apply()

                    }

                    // Cycles the unit first, then reads the saved preference back to relabel the
                    // tapped row's title. The row must already have had its views bound, or title
                    // is null.
                    override fun execute(value: SettingsViewHolder) {
                        execute()
                        val units = mAct.preferences.getString("units", "auto")
                        value.title!!.text = "Weather Units - "+(if(units == "auto") "Auto" else if(units == "ca") "Canada" else if(units == "us") "United States" else "SI Units")
                    }
                }))
        }

        // 6 - Add delete account if applicable to this app
        if (((mAct as ManifestActivity).isUserLoggedIn
                && (mAct as ManifestActivity).manifest.login != null
                && (mAct as ManifestActivity).manifest.login!!.showDeleteAccount == true
                && (mAct as ManifestActivity).manifest.login!!.deleteAccountFeature?.isNotEmpty() == true)) {

            // Added only when a user is logged in and the manifest login enables delete-account
            // with a non-empty feature key. A tap runs the manifest feature stored under that key.
            settingsList.add(this.SettingsItem("Delete Account", "Tap to delete account.", R.drawable.exit, {
                mAct.fragmentCoordinator.actionRunner.runFeature((mAct as ManifestActivity).manifest, (mAct as ManifestActivity).manifest.features[(mAct as ManifestActivity).manifest.login!!.deleteAccountFeature])
            }))
        }

        // 7 - Create the sign out button.
        if ((mAct as ManifestActivity).isUserLoggedIn
                && !(mAct as ManifestActivity).isAllInOnePublic) {

            // Hidden for all-in-one public apps even when a user is logged in.
            settingsList.add(this.SettingsItem("Sign Out", "Tap to sign out of the app.", R.drawable.exit, {
                (mAct as ManifestActivity).signOut()

                // After signing out, the activity rebuilds the current manifest. For all-in-one
                // private or dropdown apps it rebuilds a new manifest instead.
                if (!(mAct as ManifestActivity).isAllInOnePrivate && !(mAct as ManifestActivity).isDropdown) {
                    (mAct as ManifestActivity).rebuild()
                } else {
                    (mAct as ManifestActivity).rebuildNewManifest()
                }
            }))
        }

        // 7 - Add the ability to share this app!
        settingsList.add(this.SettingsItem("Share Our App", "Share a link to the " + getString(R.string.app_name) + " app!", R.drawable.share_alt, {
            // Sharing is left entirely to the transaction coordinator.
            mAct.transactionCoordinator.shareApp()
        }))

        // Developer-only items, shown when the "developer" preference is set.
        val settingsDeveloper = mAct.preferences.getBoolean("developer", false)

        // The next three rows are shown only when the boolean "developer" preference is true, and
        // it defaults to false.
        if (settingsDeveloper) {

            // 8a - Add the last session's log feature!
            settingsList.add(this.SettingsItem("Last Session Log", "View the log of the last session", R.drawable.checklist, {
                mAct.fragmentCoordinator.newFragment(LogFragment.newInstance(mAct, null))
            }))

            // 8.2 - Push token item; shows the stored push token.
            settingsList.add(this.SettingsItem("Push Token", "Share the push token", R.drawable.report, {
                // Shows the stored "push3_token" value, or a fallback message when none has been
                // saved.
                OCVDialog.createAlertDialog(mAct, mAct.preferences.getString("push3_token", "No push token found!"))
            }))

            // 8 - Set up the submit version dialog button.
            settingsList.add(this.SettingsItem("Feature Version Submission", "Submit the app's current versions to the Control Panel", R.drawable.submit_a_tip, {
                // 8.1 - Inflate the custom dialog, referencing it in a variable so its fields can be read and the dialog can be dismissed from the submit btn.
                val newFeatureDialog = Dialog(mAct, R.style.OCVDefaultDialog)
                // The dialog is kept in a variable so the submit callback can dismiss it after the
                // request.
                newFeatureDialog.setContentView(LayoutInflater.from(mAct).inflate(R.layout.version_dialog, null , false))

                // 8.2 - Match the editFields to their layout ID's.
                val usernameET = newFeatureDialog.findViewById<EditText>(R.id.feature_username)
                val userPassET = newFeatureDialog.findViewById<EditText>(R.id.feature_password)

                // 8.3 - Submit button logic..
                newFeatureDialog.findViewById<View>(R.id.feature_submit).setOnClickListener {
                    // 8.1.1 - Read the package version and submit it to the Control Panel.
                    try {
                        val packageInfo = mAct.packageManager.getPackageInfo(mAct.packageName, 0)

                        // Sends the typed email and password together with the package version
                        // code, version name, platform and core feature version.
                        // submitVersionCallback gets the dialog so it can react to the response.
                        mAct.apiCoordinator.POST("https://api.appvendor.example/", "apps/feature/version", submitVersionCallback(newFeatureDialog, this),
                                Pair("email", usernameET.text.toString()),
                                Pair("pass", userPassET.text.toString()),
                                Pair("parseFeed", "" + packageInfo.versionCode),
                                Pair("version", packageInfo.versionName),
                                Pair("os", "android"),
                                Pair("features[Core Feature Version]", "4.4.0")
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        // If the package lookup fails, nothing is sent and the dialog stays open.
                        e.printStackTrace()
                    }
                }

                // 8.3 - Show the dialog.
                newFeatureDialog.show()
            }))

        }

        // 9.1 - Give the user the ability to review the app
        settingsList.add(this.SettingsItem("Review on App Store", "Opens the Play Store where you can review the app", R.drawable.star, {
            val appPackageName = mAct.packageName
            // setPackage limits the view intent to the store app package, so no other handler is
            // offered for the link.
            startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).setPackage("com.android.vending"))
        }))

        // 9.2 - Give the user the ability to send some diagnostic
        settingsList.add(this.SettingsItem("Send App Diagnostic Report", "Submit feedback directly to the development team.", R.drawable.comments_settings, {
            // Opens the feedback screen with empty arguments.
            mAct.fragmentCoordinator.newFragment(DevFeedbackFragment.newInstance(mAct, OCVArgs()))
        }))

        // 10 - Add the custom extra settings.
        if ((mAct as ManifestActivity).manifest.settingsExtraFeatures != null) {
            // Each extra setting is a key into the manifest feature map. Keys with no matching
            // feature are skipped by the continue on the next line.
            for(extra in (mAct as ManifestActivity).manifest.settingsExtraFeatures!!){
                // The icon source is chosen in order: a bundled menu image first, then an image
                // URL, and otherwise no icon.
                val feature = ((mAct as ManifestActivity).manifest.features[extra]) ?: continue
                val runner = ManifestActionRunner.getInstance(mAct)
                val manifest = (mAct as ManifestActivity).manifest
                // Bundled menu icons are tinted black with MULTIPLY so they match the other row
                // icons.
                if(feature.image != null && feature.image!!.isNotEmpty()){
                    val icon = ManifestResourceRunner.getInstance(mAct)!!.getMenuIcon(feature.image)!!
                    icon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
                    settingsList.add(SettingsItem(feature.title!!, "Extra Feature Settings Button", icon){
                        runner.runFeature(manifest, feature)
                    })
                } else if(feature.imageURL != null && feature.imageURL!!.isNotEmpty()){
                    // This selects the String constructor, so the row loads its icon from the URL.
                    settingsList.add(SettingsItem(feature.title!!, "Extra Feature Settings Button", feature.imageURL!!){
                        runner.runFeature(manifest, feature)
                    })
                } else {
                    // A null icon can only match the constructor that takes Int?, so the row gets
                    // no icon resource.
                    settingsList.add(SettingsItem(feature.title!!, "Extra Feature Settings Button", null){
                        runner.runFeature(manifest, feature)
                    })
                }
            }
        }

        //Vertical
        if(arguments.get("vertical") != null && !(arguments.get("vertical") as String).equals("none", true)){
            // Appears only when the "vertical" argument is present and is not "none", ignoring
            // case. Tapping it does nothing.
            settingsList.add(this.SettingsItem("Vertical", "Vertical for current app.", R.drawable.moreplus) {

            })
        }

        // 11 - Add the Accessibility Statement
        settingsList.add(this.SettingsItem("Accessibility Statement", "View developer accessibility statement.", R.drawable.accessibility_statement, {
            mAct.fragmentCoordinator.newFragment(PageFragment.newInstance(OCVArgs(
                SerialPair("title", "Accessibility Statement"),
                SerialPair("feed", "https://cdn.appvendor.example/legal/accessibilityStatement.json"),
                SerialPair("analyticsID", "accessibilityStatement")
            ), mAct))
        }))

        // 12 - Add the licenses
        settingsList.add(this.SettingsItem("Licenses", versionName, R.drawable.file_certificate, {
            // The license text is read from the raw resource each time the row is tapped.
            val licenseView = LayoutInflater.from(mAct).inflate(R.layout.license_view, null, false) as ScrollView
            val licenseText = licenseView.findViewById<TextView>(R.id.license_text)
            // The stream is closed by use() on the reader that wraps it.
            val ins = resources.openRawResource(R.raw.licenses)

            val stringBuilder = StringBuilder()

            try {
                // Each line gets a "\n" appended, so the text ends with a trailing newline.
                BufferedReader(InputStreamReader(ins)).use { reader ->
                    var line: String? = reader.readLine()
                    while (line != null) {
                        stringBuilder.append(line).append("\n")
                        line = reader.readLine()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // After an IOException, the dialog still opens and shows whatever lines were read
            // before the error.
            licenseText.text = stringBuilder.toString()
            OCVDialog.createDialog(mAct, "License Information", licenseView)
        }))

        // 13 - Create the Privacy Policy intent.
        if(resources.getBoolean(R.bool.customPrivacyPolicy)){
            // Shown only when the customPrivacyPolicy bool resource is true. The name and link
            // come from string resources, and this row is listed before the standard privacy row.
            settingsList.add(this.SettingsItem(getString(R.string.customPrivacyPolicyName) + " Privacy Policy", "View " + getString(R.string.customPrivacyPolicyName) + " privacy policy.", R.drawable.lock_alt, {
                mAct.fragmentCoordinator.newFragment(PageFragment.newInstance(OCVArgs(
                    Pair("title", getString(R.string.customPrivacyPolicyName) + " Privacy Policy"),
                    Pair("feed", getString(R.string.customPrivacyPolicyLink)),
                    Pair("analyticsID", "privacyPolicy")
                ), mAct))
            }))
        }

        // Unlike the custom policy, this one opens as a link through the transaction coordinator
        // rather than in a PageFragment.
        settingsList.add(this.SettingsItem("Privacy Policy", "View developer privacy policy.", R.drawable.lock_alt, {
            mAct.transactionCoordinator.openLink("https://cdn.appvendor.example/legal/apps-privacy-english.html")
        }))

        // 14 - Create the EULA intent.
        settingsList.add(this.SettingsItem("EULA", "View developer EULA", R.drawable.shield_check, {
            mAct.transactionCoordinator.openLink("https://cdn.appvendor.example/legal/apps-eula-english.html")
        }))

        // 15 - Add the app version.
        settingsList.add(this.SettingsItem("App Version", "Version information for this app.", R.drawable.moreplus, {

        }, true))

        // Set up the settings list.
        settingsRecycler = findViewById(R.id.settings_list)
        // The recycler gets a vertical linear layout before the list is attached below.
        settingsRecycler!!.setLayoutManager(LinearLayoutManager(mAct))

        // Register the views to the click listener.
        appIconIB = findViewById(R.id.app_icon_btn)
        // The fragment registers itself as listener only when the secret feature exists, so
        // onClick never sees this button otherwise.
        if ((mAct as ManifestActivity).manifest.features.containsKey("settingsIconFeature")) {
            appIconIB!!.setOnClickListener(this)
        }

        // Loading stops before initSettingsList runs, so binding the list happens after the
        // loading indicator is gone.
        mAct.stopLoading()
        // The rows are shown in the order they were added to settingsList above.
        BaseFragment.initSettingsList(settingsList, this, versionName, mAct, settingsRecycler!!, R.layout.settings_item)
    }

    override fun setLayoutID() {
        layoutID = R.layout.settings_frag
    }

    /**
     * Only the app icon button is routed here; clicks from any other view id are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.app_icon_btn -> iconCount()
        }
    }

    /**
     * Holds the views of a single settings row.
     */
    inner class SettingsViewHolder(itemView: View) : BaseViewHolder(itemView) {

        /**
         * Read by the weather units row to rewrite its label after a tap.
         */
        var title: TextView? = null
        var icon: ImageView? = null
        var chevron: MaterialIconView? = null
        var layout: LinearLayout? = null

        /**
         * Each of the four fields stays null until bindViews runs.
         */
        override fun bindViews() {
            title = findViewById(R.id.settings_title)
            icon = findViewById(R.id.settings_icon)
            chevron = findViewById(R.id.item_go)
            layout = findViewById(R.id.settings_container)
        }
    }

    // Create a custom SettingsItem class.
    inner class SettingsItem {
        /**
         * Every constructor sets exactly one icon source: iconRes, iconDrawable or iconURL. The
         * other two stay null, and the renderer has to decide which one to use.
         */
        val title: String
        val description: String
        /**
         * Can be null when the first constructor is called with a null icon, which gives a row
         * with no icon.
         */
        var iconRes: Int? = null
        val delegate: Delegate
        /**
         * Only the five-argument constructor sets this, and only the App Version row uses that
         * constructor.
         */
        var isDevSecret: Boolean = false
            private set
        var iconDrawable: Drawable? = null
        var iconURL: String? = null

        // Item with an optional drawable resource icon.
        constructor(title: String, description: String, iconRes: Int?, onClick: Delegate) {
            // An Int? argument lets the extra-feature loop pass null for rows without an icon.
            this.title = title
            this.description = description
            this.iconRes = iconRes
            this.delegate = onClick
        }

        /**
         * Used for manifest menu icons that were tinted before being passed in.
         */
        constructor(title: String, description: String, iconDrawable: Drawable, onClick: Delegate) {
            this.title = title
            this.description = description
            this.iconDrawable = iconDrawable
            this.delegate = onClick
        }

        /**
         * Used for extra features that give only an image URL.
         */
        constructor(title: String, description: String, iconURL: String, onClick: Delegate) {
            this.title = title
            this.description = description
            this.iconURL = iconURL
            this.delegate = onClick
        }

        /**
         * The extra Boolean marks the row as the developer secret item.
         */
        constructor(title: String, description: String, iconRes: Int, onClick: Delegate, devSecret: Boolean) {
            this.title = title
            this.description = description
            this.iconRes = iconRes
            this.delegate = onClick
            this.isDevSecret = devSecret
        }

        /**
         * The row's tap handling reaches the delegate through here, using its no-argument execute.
         */
        fun execute(){
            delegate.execute()
        }
    }

    /**
     * Restores the standard card look: 48dp minimum height, 3dp elevation, 14dp corner radius,
     * compat padding and a white background. Dimensions go through getDP so they scale with screen
     * density.
     */
    fun resetSettingsCell(card: CardView) {
        card.minimumHeight = mAct.getDP(48)
        card.cardElevation = mAct.getDP(3).toFloat()
        card.radius = mAct.getDP(14).toFloat()
        card.useCompatPadding = true
        card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
    }

    /**
     * Each tap vibrates for 300 ms. Example: seven taps within 7000 ms of the first open
     * iconPress. If the first tap's pending reset fires before the seventh tap, the count returns
     * to 0 and the sequence has to start over.
     */
    private fun iconCount() {
        // The cast fails when the fragment has no context or the service is missing.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The flag is raised only by a reset that has already fired, so the first tap afterwards
        // clears any resets still pending.
        if (isRunning) {
            handler.removeCallbacksAndMessages(null)
            isRunning = false
        }

        var doNotCheck = false

        // Counts the tap before the threshold check, so the seventh tap itself triggers iconPress.
        iconNumCount++
        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))

        // Reaching seven zeroes the count and drops every pending reset, so a late reset cannot
        // interfere with the dialog.
        if (iconNumCount == 7) {
            iconPress()
            iconNumCount = 0
            handler.removeCallbacksAndMessages(null)
            isRunning = false
            doNotCheck = true
        }

        // Each tap below the threshold posts its own reset and never cancels earlier ones, so the
        // earliest pending reset decides the time window.
        if (!doNotCheck) {
            // The reset zeroes the count and gives two short 100 ms vibrations as a signal that
            // the window has expired.
            handler.postDelayed({
                iconNumCount = 0
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                isRunning = true
            }, 7000)
        }
    }

    /**
     * Opens the PIN dialog only when the manifest holds "settingsIconFeature"; otherwise it shows
     * a support toast.
     */
    private fun iconPress() {
        if ((mAct as ManifestActivity).manifest.features.containsKey("settingsIconFeature")) {

            // The feature is looked up now and passed to pinCheckCallback, which receives it along
            // with the entered PIN.
            val settingsSecretFeature = (mAct as ManifestActivity).manifest.features["settingsIconFeature"]!!

            // The dialog is built from a custom view with a PIN field and cancel and go buttons.
            val dialogView = LayoutInflater.from(activity as Context).inflate(R.layout.custom_settings_dialog_box, null)
            val settingsDialogPass = dialogView.findViewById<EditText>(R.id.passwordET)
            val cancelBtn = dialogView.findViewById<Button>(R.id.cancelBtn)
            val goBtn = dialogView.findViewById<Button>(R.id.goBtn)

            val alertDialogBuilder = AlertDialog.Builder(requireContext())
            // The dialog cannot be dismissed by back or outside taps. Only the cancel button, or
            // whatever pinCheckCallback does with alertDialog, closes it.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setView(dialogView)
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()

            settingsDialogPass.addTextChangedListener(passwordWatcher(settingsDialogPass, this@SettingsFragment))
            cancelBtn.setOnClickListener { alertDialog.dismiss() }
            goBtn.setOnClickListener {
                // An empty field sends no request; instead the field gets a red stroke and a toast
                // is shown.
                if (settingsDialogPass.text.toString().isNotEmpty()) {
                    val secEnter = settingsDialogPass.text.toString()

                    // The entered PIN is placed in the request path ahead of "/secretPin" with no
                    // extra parameters. pinCheckCallback gets the PIN, the dialog and the feature
                    // so it can act on the response.
                    mAct.apiCoordinator.POST("https://api.appvendor.example/apps/pin/check/", "$secEnter/secretPin", pinCheckCallback(this@SettingsFragment, secEnter, alertDialog, settingsSecretFeature))
                } else {
                    settingsDialogPass.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_grey_red_stroke)
                    Toast.makeText(requireContext(), "Oops! You left the password field blank...", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Reached only when the feature key is missing at the time of the seventh tap.
            Toast.makeText(requireContext(), "Uh oh! It looks like the secret page hasn't been set correctly. Please contact support.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Adds one language option followed by a 1dp grey divider, matching the divider placed above
     * the first option.
     */
    private fun buildLanguageButton(language: String, container: LinearLayout, dialog: Dialog){
        // The button is created before the allow-list check, but it is only added to the container
        // when the language passes.
        val button = Button(mAct, null, R.style.OCVOption)

        // Only English, Spanish, French and Italian get a button; any other manifest language is
        // skipped without a message.
        if(!listOf("en", "es", "fr", "it").contains(language)){
            return
        }

        // An unrecognised code gives a button with empty text.
        val languageName = LanguageManager.getLanguageFromCode(language)?.languageName ?: ""
        button.text = languageName
        button.foreground = ContextCompat.getDrawable(requireContext(), R.drawable.ripple_bg_rounded)
        button.textSize = 25.0f
        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        button.setPadding(mAct.getDP(10), mAct.getDP(10), mAct.getDP(10), mAct.getDP(10))

        // A tap stores the code under "Language"/"currentLanguageCode", logs it to analytics,
        // applies the locale to the default and to the resources configuration, and shows a toast
        // before dismissing the dialog.
        button.setOnClickListener {
            mAct.transactionCoordinator.cache("Language", "currentLanguageCode", language)
            AnalyticsManager.openLang(language)

            // This is the same configuration object that the resources use, changed in place
            // before updateConfiguration is called.
            val config: Configuration = resources.configuration

            // Builds a language-only locale, for example Locale("fr") with no country.
            val locale = Locale(language)
            Locale.setDefault(locale)
            config.setLocale(locale)
            mAct.createConfigurationContext(config)
            resources.updateConfiguration(config, resources.displayMetrics)

            // The toast uses the button's text, so it names the language in its displayed form
            // rather than the code.
            mAct.displayToast(String.format(mAct.resources.getString(R.string.language_settings_toast), button.text))
            dialog.dismiss()
        }

        // Buttons appear in the order of the calls, after the divider added before them.
        container.addView(button)

        // Every button is followed by its own divider, so each option sits between two lines.
        val line = View(mAct)
        line.setBackgroundColor(Color.GRAY)
        line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mAct.getDP(1))
        container.addView(line)
    }

    companion object {
        /**
         * The annotation lets Java callers use newInstance as a static method on SettingsFragment.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The activity is attached before the arguments, and the OCVArgs are stored as a
            // Serializable under "args".
            val mFrag = SettingsFragment()
            mFrag.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            mFrag.setArguments(bundle)
            return mFrag
        }
    }
}
