/*
 * Acts as the app's host screen, driving startup from a remote app manifest. On create it applies
 * a saved night-mode choice, starts crash reporting and the auth framework, and registers a media
 * picker. It then builds: it asks for permissions, binds the shared ManifestBuilder and
 * ManifestParser to this activity, and parses the manifest. When parsing finishes,
 * handleLoginTypes picks a path from the manifest's login auth type; most paths either restore a
 * cached key and reload, or open a login or department screen, and success ends in openManifest.
 * Push intents go through onNewIntent and wait on the built and parsed flags and
 * openPushAfterParse until the manifest is ready. Async callbacks hop to the UI thread before
 * touching theme or fragments.
 */
package com.norvario.core.manifest;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;

import com.amplifyframework.core.Amplify;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.coordinators.PermissionCoordinator;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.error.OCVLog;
import com.norvario.core.features.all_in_one.AllInOneDepartment;
import com.norvario.core.features.all_in_one.AllInOneFragment;
import com.norvario.core.features.all_in_one.AllInOnePublicPushConfig;
import com.norvario.core.features.app_pin_protection.PinProtectionFragment;
import com.norvario.core.features.onboarding_popup.LaunchPopupOnboardingFragment;
import com.norvario.core.features.onboarding_popup.OnboardingFragment;
import com.norvario.core.features.push_3.Push3Handler;
import com.norvario.core.features.push_3.PushHistoryFragment;
import com.norvario.core.features.weather.AppearanceUnits;
import com.norvario.core.manifest.builders.ManifestBuilder;
import com.norvario.core.manifest.runners.ManifestActionRunner;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.models.LoginObject;
import com.norvario.core.models.MainManifestFeed;
import com.norvario.core.models.MessageModel;
import com.norvario.core.models.PopupObject;
import com.norvario.core.transactions.Delegate;
import com.norvario.core.transactions.ExtraLifecycleDelegate;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.transactions.ValueDelegate;
import com.norvario.core.utility.AnalyticsManager;
import com.norvario.core.utility.OCVArgs;
import com.norvario.core.utility.SerialPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Owns the login state, the all-in-one mode flags and the manifest lifecycle that fragments read
 * and change through the public fields and methods below.
 */
public class ManifestActivity extends CoordinatorActivity {
    /**
     * When true, back presses skip the default handling and are forwarded to every registered
     * ExtraLifecycleDelegate instead.
     */
    public boolean silenceBack = false;
    /**
     * Shared builder instance, bound to this activity in build and again in
     * setSingleFeatureToolbar.
     */
    public ManifestBuilder builder = null;
    /**
     * Set true when build starts, after openManifest shows the main screen, and on PIN
     * verification; cleared by the rebuild methods and safeClose. onCreate and onNewIntent only
     * build while it is false.
     */
    protected boolean built = false;
    /**
     * Set at the end of the parse callback; onNewIntent uses it to decide whether a push must be
     * queued in openPushAfterParse.
     */
    protected boolean parsed = false;
    /**
     * Returned by isUserLoggedIn; set only by the login paths that verify or restore credentials,
     * and cleared by signOut.
     */
    protected boolean loggedIn = false;
    public ManifestParser parser = null;
    /**
     * Guards plugin configuration within this instance; a new activity instance starts false
     * again, which is why the configure call sits in a try.
     */
    public boolean amplifyConfigured = false;
    /**
     * Login object taken from the manifest at each full parse, before login handling can swap in a
     * department or dropdown manifest.
     */
    public LoginObject originalLoginObject = null;
    /**
     * These mode flags are set by handleLoginTypes from the auth type. signOut reads the private
     * and dropdown flags to pick which cached key to clear.
     */
    public boolean isDropdown = false;
    public boolean isAllInOnePrivate = false;
    public boolean isAllInOnePublic = false;
    public boolean isAllInOnePublicNoSearch = false;
    /**
     * Set by openManifestAfterPin in either all-in-one mode and passed to ocvSetup once the main
     * screen opens.
     */
    protected boolean pushConfigRegister = false;
    /**
     * Department chosen on a successful public all-in-one login; null until then.
     */
    public AllInOneDepartment currentDepartment = null;
    /**
     * Reset to false on every back press.
     */
    public boolean widgetDoNotHideToolbar = false;
    /**
     * Once set by proceedFromLaunchPopup, openManifest skips launch popups for the rest of this
     * instance.
     */
    public boolean overrideLaunchPopup = false;
    public boolean pinFragmentOpeningSuccessfully = false;
    /**
     * Does nothing by default; the pickMedia callback forwards the chosen Uri to whatever delegate
     * is stored here when the result arrives, so a caller must assign it before launching the
     * picker.
     */
    public ValueDelegate<Uri> imageDelegate = new ValueDelegate<Uri>() {
        @Override
        public void execute(Uri value) {}

        @Override
        public void execute() { }
    };
    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * activity is started.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Common finish for every successful login or department restore. It clears the whole fragment
     * stack so the login screen is not left under the manifest, caches the force-load flag, then
     * opens the manifest on the UI thread.
     */
    private final Delegate openManifestAfterPin = () -> {
        runOnUiThread(() -> {
            if (isAllInOnePrivate || isAllInOnePublic) {
                pushConfigRegister = true;
            }
            loggedIn = true;
            while (fragmentCoordinator.getFragStack().size() != 0)
                fragmentCoordinator.popBackStackNoClose();
            transactionCoordinator.cache("Login", "ForceLoadManifest", true);
            openManifest();
        });
    };
    /**
     * Holds at most one push handler that arrived after build but before parsing finished; the
     * parse callback runs it once and clears it.
     */
    private Delegate openPushAfterParse = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //load theme preference
        AppearanceUnits viewMode = (AppearanceUnits) this.transactionCoordinator.load("Weather", "Appearance");
        if(viewMode != null){
            switch(viewMode){
                case LIGHT:
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case DARK:
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case AUTO:
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                    break;
                case SYSTEM:
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }

        // Load Bugsnag configuration
        Configuration configuration = Configuration.load(this);
        configuration.setAppVersion("4.4.0");
        configuration.setUser(getString(R.string.app_id), null, null);
        configuration.setVersionCode(1);
        try {
            //add android:versionCode="int" and android:versionName="x.y" to the <manifest> element in new app's AndroidManifest.xml
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            configuration.addMetadata("Manifest", "AppVersion", pInfo.versionName);
            configuration.addMetadata("Manifest", "AppCode", pInfo.versionCode);
        } catch (Exception e) {
        }
        // Must come after all configuration changes, since the configuration is consumed when the
        // client starts.
        Bugsnag.start(this, configuration);
        //take note of onCreate
        Bugsnag.leaveBreadcrumb("ManifestActivity onCreate()");
        //configure authentication framework
        try {
            // Plugins are configured only once per instance; a failure, such as one from
            // configuring again in the same process, is only logged.
            AmplifySetup amplify = new AmplifySetup();
            if (!this.amplifyConfigured) {
                amplify.configurePlugins(this.getApplicationContext(), this.getApplication());
                this.amplifyConfigured = true;
            }
        } catch (Exception e) {
            Log.e("AmplifySetup", "Amplify setup failed, most likely already completed this app instance");
        }
        AnalyticsManager.openApp(this, "4.4.0");
        // The photo picker returns a null Uri when the user cancels, and that null is passed on to
        // imageDelegate as is.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            imageDelegate.execute(uri);
        });
        // built starts false, so a fresh instance builds here with no follow-up delegate.
        if (!this.built)
            //continue with normal operations
            build(null);
        // Runs after build, so a push in the launch intent finds built true. It is queued if
        // parsing has not finished, or opened at once otherwise.
        handlePush();
    }

    private void build(Delegate d) {
        Bugsnag.leaveBreadcrumb("ManifestActivity build()");
        // Set before any async work so that an onNewIntent arriving mid-build does not start a
        // second build.
        this.built = true;
        startLoading();
        // The toolbar stays hidden and the loading indicator shown until a fragment replaces them.
        findViewById(R.id.toolbar_root).setVisibility(View.GONE);
        //request location and notifications
        if(transactionCoordinator.load("permissions","locationAndNotification") == null ||
                !(boolean)transactionCoordinator.load("permissions","locationAndNotification")) {
            // Notification permission is requested only on API 33 and above and outside test runs;
            // older devices get the two location permissions only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isTestRun()) { //if tiramisu (33) or higher and not testing
                this.permissionCoordinator.requestPermissions(PermissionCoordinator.FINE_LOCATION, PermissionCoordinator.COARSE_LOCATION, PermissionCoordinator.NOTIFICATIONS);
            } else {
                this.permissionCoordinator.requestPermissions(PermissionCoordinator.FINE_LOCATION, PermissionCoordinator.COARSE_LOCATION);
            }
            transactionCoordinator.cache("permissions","locationAndNotification",true);
        }
        this.locationCoordinator.getLocation();
        // Both singletons are reused across builds. Each needs the activity before parsing, and
        // the builder needs the parser set before it builds anything.
        if (this.builder == null)
            this.builder = ManifestBuilder.getInstance();
        this.builder.setActivity(this);
        if (this.parser == null)
            this.parser = ManifestParser.Companion.getInstance();
        this.parser.setActivity(this);
        this.builder.setParser(this.parser);
        parseManifest(d);
    }

    public void parseManifest(Delegate d) {
        // The callback runs once the manifest is available. It themes from the primary hex,
        // records the login object, starts the login path, runs the caller's delegate, runs any
        // queued push, and only then marks parsing done.
        this.parser.parse(ManifestActivity.this, () -> {
            //theme app off of primaryHex
            setAppColor(Color.parseColor(parser.getAppManifest().getPrimaryHex()));
            setTheme();
            if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex()))
                setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
            originalLoginObject = this.parser.getAppManifest().getLogin();
            handleLoginTypes();
            // The delegate runs right after handleLoginTypes returns, which for async login paths
            // can be before the login finishes; onNewIntent uses this to open a push after
            // building.
            if(d != null)
                d.execute();
            if(openPushAfterParse != null) {
                openPushAfterParse.execute();
                openPushAfterParse = null;
            }
            parsed = true;
        });
    }

    private void handleLoginTypes() {
        //handle various login types by reading parser.appManifest.login
        if (this.parser.getAppManifest().getLogin() == null) {
            openManifest();//no login required
        } else {
            switch (this.parser.getAppManifest().getLogin().getAuthType()) {
                // Dropdown mode restores the last chosen key and re-parses that manifest. A
                // missing key, or a load or cast failure, sends the user to the login screen
                // instead.
                case "dropdown":
                    this.isDropdown = true;
                    String savedDropdownKey;
                    try {
                        savedDropdownKey = (String) this.transactionCoordinator.load("login", "dropdownKey");
                    } catch (Exception e) {
                        Log.i("OCV - Caching Error", "Could not retrieve previous login");
                        openLoginFragment();
                        break;
                    }
                    if (savedDropdownKey == null || savedDropdownKey.equals("")) {
                        openLoginFragment();
                        break;
                    }
                    // Both callbacks move to the UI thread before retheming or changing fragments.
                    this.parser.parseManifestByKey(savedDropdownKey, new ReturnDelegate<String>() {
                        @Override
                        public void receive(String ret) {
                            runOnUiThread(() -> {
                                appColor = Color.parseColor(parser.getAppManifest().getPrimaryHex());
                                setTheme();
                                if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex()))
                                    setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
                                openManifestAfterPin.execute();
                            });
                        }

                        @Override
                        public void error(String err) {
                            runOnUiThread(() -> {
                                try {
                                    // Offline fallback: the last dropdown manifest stored under
                                    // the login table. If loading or configuring it throws, an
                                    // alert is shown and the login screen opens.
                                    MainManifestFeed m = (MainManifestFeed) transactionCoordinator.load("login", "dropdownManifest");
                                    parser.setAndConfigureManifest(m, false);
                                    // The cached-content warning appears only when there is no
                                    // connection; a server error while online falls back silently.
                                    if (!networkCoordinator.checkInternet())
                                        OCVDialog.createAlertDialog(ManifestActivity.this, "You are viewing cached content. Check your internet connection.");
                                    openManifestAfterPin.execute();
                                } catch (Exception e) {
                                    OCVLog.e("OCV - Caching Error", "No cached manifest  - error: " + e);
                                    OCVDialog.createAlertDialog(ManifestActivity.this, "Unable to load content. Please check your internet connection.");
                                    openLoginFragment();
                                }
                            });
                        }
                    });
                    break;
                // Private all-in-one restores its department key from the login table and
                // re-verifies it. Passing no backup delegate means a failure lands on the login
                // screen, and false skips the public cache.
                case "allInOnePrivate":
                    this.isAllInOnePrivate = true;
                    String aioPrivKey;
                    try {
                        aioPrivKey = (String) this.transactionCoordinator.load("login", "allInOnePrivateKey");
                    } catch (Exception e) {
                        Log.i("OCV - Caching Error", "Could not retrieve previous login");
                        openLoginFragment();
                        break;
                    }
                    if (aioPrivKey == null || aioPrivKey.equals("")) {
                        openLoginFragment();
                        break;
                    }
                    allInOnePrivateLogin(aioPrivKey, null, false);
                    break;
                // Public all-in-one reads its key from the manifest table, not the login table.
                // With no key it shows the department picker rather than the login screen.
                case "allInOnePublic":
                    this.isAllInOnePublic = true;
                    String aioPublicKey;
                    try {
                        aioPublicKey = (String) this.transactionCoordinator.load("manifest", "allInOnePublicKey");
                    } catch (Exception e) {
                        Log.i("OCV - Caching Error", "Could not retrieve previous login");
                        openAllInOneFragment();
                        break;
                    }
                    if (aioPublicKey == null || aioPublicKey.equals("")) {
                        openAllInOneFragment();
                        break;
                    }
                    allInOnePublicLogin(aioPublicKey, null);
                    break;
                // PIN mode re-checks a cached PIN with the server on every launch. The request
                // carries the PIN and the manifest's pin ID joined by a slash.
                case "pinID":
                    //check if a pin was cached
                    String tempPin = null;
                    try {
                        tempPin = (String) this.transactionCoordinator.load("login", "pin");
                    } catch (Exception e) {
                        Log.i("OCV - Caching Error", "Could not retrieve previous login");
                        openLoginFragment();
                        break;
                    }
                    if (tempPin == null || tempPin.equals("")) {
                        //there is no saved pin
                        openLoginFragment();
                        break;
                    }
                    try {
                        this.apiCoordinator.POST("https://api.appmaker.example/apps/pin/check/", tempPin + "/" + this.parser.getAppManifest().getLogin().getPinID(),
                                new ReturnDelegate<String>() {
                                    @Override
                                    public void receive(String ret) {
                                        //in the event of a success, ret would be "PIN verified."
                                        if (ret.contains("PIN verified")) {
                                            displayToast("PIN Verified.");
                                            // Unlike openManifestAfterPin, this path opens the
                                            // manifest without clearing the fragment stack or
                                            // caching the force-load flag.
                                            built = true;
                                            loggedIn = true;
                                            openManifest();
                                        } else {
                                            displayToast("Your credentials have changed. Please log in again.");
                                            openLoginFragment();
                                        }
                                    }

                                    @Override
                                    public void error(String err) {
                                        //the saved pin could not be verified
                                        displayToast("Could not verify previous credentials. Please log in again.");
                                        openLoginFragment();
                                    }
                                });
                    } catch (Exception e) {
                        Log.i("OCV - Caching Error", "Could not retrieve previous login");
                        openLoginFragment();
                    }
                    break;
                case "cognito":
                    //check if already loggedIn to amplify (cognito)
                    setupAuthentication();
                    break;
                // Unrecognised auth types open the manifest without any login, leaving loggedIn
                // false.
                default:  //any other auth type falls through to here
                    openManifest();
                    break;
            }
        }
    }

    /**
     * Clears loggedIn and the cached credential for the current mode, so the next handleLoginTypes
     * finds no key. The mode flags themselves are not reset.
     */
    public void signOut() {
        this.loggedIn = false;
        // Private and dropdown modes are checked first by flag. Public all-in-one falls to the
        // default case below, so its department key in the manifest table is left in place.
        if (this.isAllInOnePrivate) {
            this.transactionCoordinator.cache("login", "allInOnePrivateKey", null);
        } else if (this.isDropdown) {
            this.transactionCoordinator.cache("login", "dropdownKey", null);
        } else if (this.parser.getAppManifest().getLogin() == null) {
            //do nothing
        } else {
            String authType = this.parser.getAppManifest().getLogin().getAuthType();
            if (authType == null)
                return;
            switch (authType) {
                case "pinID":
                    this.transactionCoordinator.cache("login", "pin", null);
                    break;
                case "cognito":
                    // Sign-out is async; its result is only logged and no screen change follows
                    // from it.
                    Amplify.Auth.signOut(
                            () -> Log.i("Amplify.Auth", "Signed out Successfully"),
                            error -> Log.e("Amplify.Auth", error.toString())
                    );
                    break;
                default:
                    break;
            }
        }
    }

    //Used to open PIN Protection screen
    protected void openLoginFragment() {
        // Requires the manifest to have a login object, since its pin ID is read here;
        // openManifestAfterPin is handed over as the success callback.
        OCVArgs args = new OCVArgs(new SerialPair("toolbar", false),
                new SerialPair("manifest", this.parser.getAppManifest()),
                new SerialPair("pinID", this.parser.getAppManifest().getLogin().getPinID()));
        this.fragmentCoordinator.newFragment(PinProtectionFragment.newInstance(args, this, openManifestAfterPin));
    }

    //open All In One fragment
    public void openAllInOneFragment() {
        // The title is a left-to-right mark, an invisible character, so the toolbar shows no
        // visible text.
        OCVArgs args = new OCVArgs(new SerialPair("title", "\u200e"), new SerialPair("toolbar", true));
        this.fragmentCoordinator.newFragment(AllInOneFragment.newInstance(args, this));
    }

    //Amplify methods
    private void setupAuthentication() {
        try {
            // Asks the auth framework for the current session; both outcomes switch to the UI
            // thread to open either the login screen or the manifest.
            Amplify.Auth.fetchAuthSession(
                    authResult -> {
                        Log.i("AmplifyQuickstart", authResult.toString());
                        if (!authResult.isSignedIn()) {
                            runOnUiThread(() -> openLoginFragment());
                        } else {
                            runOnUiThread(() -> {
                                this.loggedIn = true;
                                openManifest();
                            });
                        }
                    },
                    error -> {
                        Log.e("AmplifyQuickstart", error.toString());
                        runOnUiThread(() -> openLoginFragment());
                    }
            );
        } catch (Exception e) {
            Log.e("OCV - Error", "Could not intialize Amplify: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bugsnag.leaveBreadcrumb("ManifestActivity onNewIntent()");
        //upon receiving a new intent, if it is a notification handle it
        //Pass in intent with manifest and MessageModel to the activity and handle it from there
        Push3Handler.initClient(this);
        // The push client and token are set up on every new intent before the message is read.
        Push3Handler.loadToken(this);
        intent.putExtra("manifest", parser.getAppManifest());
        MessageModel pushMessage = null;
        // A missing extra, or one of another type, leaves pushMessage null; the cast failure is
        // swallowed.
        try {
            pushMessage = (MessageModel) intent.getSerializableExtra("message");
        } catch (Exception e) {
        }
        // A plain intent without a push only makes sure the activity is built.
        if (pushMessage == null) {
            if (!this.built)
                this.build(null);
            return;
        }
        MessageModel finalPushMessage = pushMessage;
        // Wrapped in a delegate because it reads the parsed manifest, so it can run later, once
        // parsing completes.
        Delegate openPushDelegate = () -> {
            Push3Handler.sendPushAnalytics(getApplicationContext(), finalPushMessage, false);
            Log.d("NEW_INTENT", "Received notification intent");
            Log.i("NEW_INTENT", "Starting Push History activity with Push ID " + finalPushMessage.getPushID());
            // A manifestOpen entry with an empty title counts as absent, and the push opens in
            // push history instead. The analytics key defaults to pushHistory unless the
            // manifest's analytics override supplies another name.
            if (finalPushMessage.getManifestOpen() == null || finalPushMessage.getManifestOpen().title.isEmpty()) {
                //display normally only if no manifestOpen
                if (!isNullOrEmpty(finalPushMessage.getPushID())) {
                    OCVDialog.dismissAll();
                    String dbKey = "pushHistory";
                    if (getManifest().getAnalyticsOverride() != null && getManifest().getAnalyticsOverride().getPushHistory() != null)
                        dbKey = getManifest().getAnalyticsOverride().getPushHistory();
                    //use dbKey in the analyticsID arg for override.
                    this.fragmentCoordinator.newFragment(PushHistoryFragment.newInstance(this, new OCVArgs(new Pair<String, Serializable>("pushID", finalPushMessage.getPushID()), new Pair<String, Serializable>("analyticsID", dbKey))));
                }
            } else {
                // Builds a feature from the push's open item and runs it as if picked in the menu.
                // submenuID is copied only when non-empty; malformed data is logged and dropped.
                try {
                    //create featureObject from parameter manifestOpen (OpenItem structure)
                    MessageModel.OpenItem o = finalPushMessage.getManifestOpen();
                    FeatureObject fo = new FeatureObject();
                    fo.setImage(o.image);
                    fo.setTitle(o.title);
                    fo.setAnalyticsName(o.analyticsName);
                    fo.setUrl(o.url);
                    if (o.submenuID != null && !o.submenuID.equals("")) {
                        fo.setSubmenuID(o.submenuID);
                    }
                    fo.setType(o.type);
                    fo.setSubtypes(o.subtypes);
                    OCVDialog.dismissAll();
                    ManifestActionRunner.Companion.getInstance(ManifestActivity.this).runFeatureFromPush(parser.getAppManifest(), fo, finalPushMessage.getPushID());
                } catch (Exception e) {
                    OCVLog.e("OCV - Parse Error", "Malformed featureObject attached to push notification.");
                }
            }
            //empty intent
            this.setIntent(null);
        };
        // Three cases: not built, so build and run the push after parsing; built but not parsed,
        // so queue it, replacing any earlier queued push; otherwise open it now.
        if (!this.built) {
            this.build(openPushDelegate);
        } else if (!parsed) {
            openPushAfterParse = openPushDelegate;
        } else {
            openPushDelegate.execute();
        }
        // Only reached when a push message was present; plain intents returned earlier.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // Any back press clears the widget toolbar flag before deciding how to handle it.
        this.widgetDoNotHideToolbar = false;
        if (!silenceBack)
            super.onBackPressed();
        else {
            //execute methods subscribed for back-pressed.
            for (ExtraLifecycleDelegate extra : extraLifecycleDelegates) {
                extra.onBackPressed();
            }
        }
    }

    /**
     * Chooses the first screen after login, in priority order: forced-update popup, launch popups,
     * a configured open-to feature, then the tab or list main screen. Only the last two branches
     * run ocvSetup and set built.
     */
    protected void openManifest() {
        List<PopupObject> launchPopups = parser.getAppManifest().getLaunchPopups();
        Boolean showForcedUpdatePopup = parser.getAppManifest().getShowForcedUpdatePopup();
        // The forced-update popup wins over everything and is built locally with fixed text and
        // button labels.
        if (showForcedUpdatePopup != null && parser.getAppManifest().getShowForcedUpdatePopup()) {
            PopupObject forcedUpdate = new PopupObject(
                    null,
                    "There is a new version of the app available. Please press the button below to download the update.",
                    false,
                    "alert",
                    null,
                    "onboarding",
                    null,
                    "Go to Play Store",
                    null,
                    null,
                    null,
                    "Update",
                    null);
            OCVArgs args = new OCVArgs(new SerialPair("popupObject", forcedUpdate), new SerialPair("toolbar", false), new SerialPair("showForcedUpdatePopup", true));
            this.fragmentCoordinator.newFragment(OnboardingFragment.newInstance(args, this));
        } else if (launchPopups != null && !launchPopups.isEmpty() && !launchPopups.get(0).getPopupType().equals("normal") && !overrideLaunchPopup && (!launchPopups.get(0).getPopupShowOnce() || transactionCoordinator.load("OnboardingLaunchPopup", "hasShown") == null || !(boolean) transactionCoordinator.load("OnboardingLaunchPopup", "hasShown"))) {
            OCVArgs args = new OCVArgs(new SerialPair("popups", (Serializable) parser.getAppManifest().getLaunchPopups()), new SerialPair("toolbar", false));
            this.fragmentCoordinator.newFragment(LaunchPopupOnboardingFragment.newInstance(args, this));
        } else {
            if (!isNullOrEmpty(parser.getAppManifest().getOpenToFeature())) {
                openToFeature(parser.getAppManifest().getOpenToFeature());
            } else {
                // A tab bar in the manifest selects the tabbed main screen; both variants hide the
                // toolbar and receive the ads feed.
                if (this.parser.getAppManifest() != null && parser.getAppManifest().getTabBar() != null) {
                    this.fragmentCoordinator.newFragment(ManifestTabFragment.newInstance(this, new OCVArgs(new SerialPair("toolbar", false), new SerialPair("ads", true), new SerialPair("adFeed", this.parser.getAppManifest() != null ? this.parser.getAppManifest().getAdsFeed() : null))));
                } else {
                    this.fragmentCoordinator.newFragment(ManifestFragment.newInstance(this, new OCVArgs(new SerialPair("toolbar", false), new SerialPair("ads", true), new SerialPair("adFeed", this.parser.getAppManifest() != null ? this.parser.getAppManifest().getAdsFeed() : null))));
                }
            }
            // Push configuration happens only once the main screen is shown, using the all-in-one
            // flag set by openManifestAfterPin.
            ocvSetup(pushConfigRegister);
            built = true;
        }
    }

    protected void openToFeature(String key) {
        // Looks the key up in the manifest's feature map; an unknown key passes a null feature on
        // to the action runner.
        FeatureObject feat = this.parser.getAppManifest().getFeatures().get(key);
        this.fragmentCoordinator.newFragment(ManifestActionRunner.Companion.getInstance(ManifestActivity.this).getFragmentFromFeature(feat, parser.getAppManifest(), !this.isAllInOnePublic));
    }

    /**
     * Loads a public department's manifest by ID. On success the key and manifest are cached, for
     * the next launch's handleLoginTypes and for this method's offline fallback.
     */
    public void allInOnePublicLogin(String deptID, AllInOneDepartment department) {
        startLoading();
        this.parser.parseAllInOneLogin(deptID, new ReturnDelegate<String>() {
            @Override
            public void receive(String ret) {
                runOnUiThread(() -> {
                    displayToast("Successfully logged in, please wait.");
                    transactionCoordinator.cache("manifest", "allInOnePublicKey", deptID);
                    transactionCoordinator.cache("manifest", "allInOnePublicManifest", getManifest());
                    // Logs the department menu open as the ID plus a suffix, such as 42|menu for
                    // department 42.
                    AnalyticsManager.openFeature(deptID + "|menu");
                    appColor = Color.parseColor(parser.getAppManifest().getPrimaryHex());
                    setTheme();
                    if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex()))
                        setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
                    currentDepartment = department;
                    openManifestAfterPin.execute();
                });
            }

            @Override
            public void error(String err) {
                runOnUiThread(() -> {
                    try {
                        // Offline fallback uses the last cached public manifest; if that fails,
                        // the department picker is shown again.
                        MainManifestFeed m = (MainManifestFeed) transactionCoordinator.load("manifest", "allInOnePublicManifest");
                        parser.setAndConfigureManifest(m, false);
                        if (!networkCoordinator.checkInternet())
                            OCVDialog.createAlertDialog(ManifestActivity.this, "You are viewing cached content. Check your internet connection.");
                        openManifestAfterPin.execute();
                    } catch (Exception e) {
                        OCVLog.e("OCV - Caching Error", "No cached manifest  - error: " + e);
                        OCVDialog.createAlertDialog(ManifestActivity.this, "Unable to load content. Please check your internet connection.");
                        openAllInOneFragment();
                    }
                });
            }
        });
    }

    /**
     * Unlike the public login, this does not start the loading indicator. cacheAllInOnePublic is
     * unboxed, so it must not be null.
     */
    public void allInOnePrivateLogin(String deptID, Delegate backupDel, Boolean cacheAllInOnePublic) { //cacheAllInOnePublic is for single department AIO
        this.parser.parseAllInOneLogin(deptID, new ReturnDelegate<String>() {
            @Override
            public void receive(String ret) {
                runOnUiThread(() -> {
                    displayToast("Login Verified");
                    transactionCoordinator.cache("login", "allInOnePrivateKey", deptID);
                    // For a single-department setup the key and manifest are also stored where
                    // public all-in-one restores them.
                    if (cacheAllInOnePublic) {
                        transactionCoordinator.cache("manifest", "allInOnePublicKey", deptID);
                        transactionCoordinator.cache("manifest", "allInOnePublicManifest", getManifest());
                    }
                    appColor = Color.parseColor(parser.getAppManifest().getPrimaryHex());
                    setTheme();
                    if (!isNullOrEmpty(parser.getAppManifest().getIOSStatusBarBackgroundHex()))
                        setStatusBarColor(Color.parseColor(parser.getAppManifest().getIOSStatusBarBackgroundHex()));
                    openManifestAfterPin.execute();
                });
            }

            @Override
            public void error(String err) {
                runOnUiThread(() -> {
                    // A caller-supplied backup delegate replaces the default
                    // toast-and-login-screen handling on failure.
                    if (backupDel == null) {
                        displayToast("Could not verify previous credentials. Please log in again.");
                        openLoginFragment();
                    } else {
                        //execute method from calling fragment
                        backupDel.execute();
                    }
                });
            }
        });
    }

    /**
     * Read-modify-write on the cached per-department push list, matched by department ID. A new
     * entry starts unregistered, an existing entry only gets its channel name replaced, and a null
     * department is ignored.
     */
    public void attachPushChannelNameToDepartment(AllInOneDepartment dept, String model) {
        if (dept == null)
            return;
        List<AllInOnePublicPushConfig> cachedRegistration = (List<AllInOnePublicPushConfig>) this.transactionCoordinator.load("AllInOnePublic", "CachedPushRegistrations");
        if (cachedRegistration == null)
            cachedRegistration = new ArrayList<AllInOnePublicPushConfig>();
        AllInOnePublicPushConfig cachedPushConfig = cachedRegistration.stream().filter(reg -> reg.getDepartmentID().equals(dept.getId())).findAny().orElse(null);
        if (cachedPushConfig == null) {
            cachedRegistration.add(new AllInOnePublicPushConfig(dept.getId(), model, false));
        } else {
            cachedPushConfig.setPushChannelName(model);
        }
        //cache back
        this.transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations", cachedRegistration);
    }

    /**
     * Expects attachPushChannelNameToDepartment to have stored an entry for the department first.
     * Without one it only shows an error toast, though the list is still written back.
     */
    public void addPushRegistration(AllInOneDepartment dept) {
        if (dept == null)
            return;
        List<AllInOnePublicPushConfig> cachedRegistration = (List<AllInOnePublicPushConfig>) this.transactionCoordinator.load("AllInOnePublic", "CachedPushRegistrations");
        if (cachedRegistration == null)
            cachedRegistration = new ArrayList<AllInOnePublicPushConfig>();
        AllInOnePublicPushConfig cachedPushConfig = cachedRegistration.stream().filter(reg -> reg.getDepartmentID().equals(dept.getId())).findAny().orElse(null);
        if (cachedPushConfig != null) {
            cachedPushConfig.setRegistered(true);
            // Updates the department's observable registration flag so the UI reflects the change,
            // then subscribes to that single channel in the hidden list.
            dept.isPushRegistered().setValue(true);
            //register for a special hidden list for AllInOnePublic
            Push3Handler.registerHiddenChannelList(this, new ArrayList<String>(Collections.singletonList(cachedPushConfig.getPushChannelName())));
        } else {
            //inform about push notification registration error
            displayToast("There was an error registering for the channel");
        }
        //cache back
        this.transactionCoordinator.cache("AllInOnePublic", "CachedPushRegistrations", cachedRegistration);
    }

    /**
     * Sets the feature title, then, only when the right-hand widget is visible, adds a settings
     * widget to the toolbar layout and hides the original widget while keeping its space.
     */
    public void setSingleFeatureToolbar(CoordinatorActivity mAct, String feature) {
        //set title of custom toolbar to feature name and attach widget to toolbar_right
        setToolbar(feature, null, false);
        RelativeLayout toolbar = findViewById(R.id.toolbar_relative);
        ImageView icon = findViewById(R.id.toolbar_icon);
        View widget = findViewById(R.id.toolbar_right);
        if (widget.getVisibility() == View.VISIBLE) {
            //attach to toolbar
            this.builder.setActivity(this);
            toolbar.addView(ManifestBuilder.buildSettingsWidget(mAct, getManifest().getPrimaryHex(), icon, 21, 15));
            //do not display button widget
            widget.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Treats extras on the current intent as a possible push and routes them through onNewIntent,
     * which ignores intents without a message.
     */
    public void handlePush() {
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            this.onNewIntent(this.getIntent());
        }
    }

    /**
     * Clears every fragment and shows the login screen; the manifest must have a login object for
     * that screen to open.
     */
    public void rebuild() {
        //repeat process as if starting a new earth.
        this.built = false;
        while (this.fragmentCoordinator.getFragStack().size() != 0) {
            this.fragmentCoordinator.popBackStackNoClose();
        }
        openLoginFragment();
    }

    public void rebuildNewManifest() {
        // Forces the loading indicator on and locks it while the stack is cleared and push
        // channels are dropped, then unlocks and stops it after parseManifest is called.
        unblockLoadingChanges();
        startLoading();
        blockLoadingChanges();
        built = false;
        while (this.fragmentCoordinator.getFragStack().size() != 0) {
            this.fragmentCoordinator.popBackStackNoClose();
        }

        Push3Handler.deregisterOnSignout(this);
        parseManifest(null);
        unblockLoadingChanges();
        stopLoading();
    }

    public void rebuildWeather(AppearanceUnits viewMode) {
        // Caches the new mode so onCreate re-applies it on the next start, then applies it now.
        this.transactionCoordinator.cache("Weather", "Appearance", viewMode);
        switch(viewMode){
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case AUTO:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                break;
            case SYSTEM:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        //repeat process as if starting a new earth.
        this.built = false;
        // Normally keeps the bottom fragment and pops the rest; for example, a stack of three pops
        // two. With the initial-redirect flag set it clears everything and forces a manifest load.
        int offset = 1;
        if(transactionCoordinator.load("Weather", "InitialRedirectTabbar") != null && (boolean) transactionCoordinator.load("Weather", "InitialRedirectTabbar")) {
            offset = 0;
            this.transactionCoordinator.cache("Login", "ForceLoadManifest", true);
        }
        while (this.fragmentCoordinator.getFragStack().size() > offset) {
            this.fragmentCoordinator.popBackStackNoClose();
        }
        // The manifest screen is opened on top of whatever fragment remains.
        openManifest();
    }

    /**
     * Marks the activity for a fresh build and caches the configured flag for the auth framework.
     */
    public void safeClose() {
        this.built = false;
        this.transactionCoordinator.cache("Amplify", "Configured", true);
    }

    /**
     * Clears the popup screens and reopens the manifest with launch popups suppressed; a forced
     * update would still take precedence.
     */
    public void proceedFromLaunchPopup() {
        while (this.fragmentCoordinator.getFragStack().size() != 0) {
            this.fragmentCoordinator.popBackStackNoClose();
        }
        this.overrideLaunchPopup = true;
        openManifest();
    }

    /**
     * The cached language choice wins. Otherwise the device language is used if the manifest lists
     * it and it is es, fr or it, so a device on fr with fr listed gets fr, and a listed de falls
     * back to en.
     */
    public String getLanguageCode(){
        String cachedLang = (String) this.transactionCoordinator.load("Language", "currentLanguageCode");
        if(cachedLang != null)
            return cachedLang;
        //if that doesn't exist, grab from device
        String deviceLanguageCode = Locale.getDefault().getLanguage();
        if(getManifest() != null && getManifest().getLanguages() != null) {
            if(getManifest().getLanguages().contains(deviceLanguageCode)) {
                if(deviceLanguageCode.equals(new Locale("es").getLanguage()))
                    return "es";
                else if(deviceLanguageCode.equals(new Locale("fr").getLanguage()))
                    return "fr";
                else if(deviceLanguageCode.equals(new Locale("it").getLanguage()))
                    return "it";
            }
        }
        //on fall
        return "en";
    }

    /**
     * Reflects only the loggedIn flag; the no-login and unknown auth paths never set it.
     */
    public boolean isUserLoggedIn() {
        return loggedIn;
    }

    /**
     * Valid only after build has assigned the parser.
     */
    public MainManifestFeed getManifest() {
        return parser.getAppManifest();
    }
}
