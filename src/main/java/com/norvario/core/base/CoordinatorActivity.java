/*
 * Single host activity. onCreate builds the layout and toolbar, starts the log session, points
 * Coil at the shared HTTP client and creates the coordinators, each given this activity. Fragments
 * then call back into it for the toolbar, the loading spinner, theming and toasts. Back presses
 * pop the FragmentCoordinator's stack until one screen is left. ocvSetup runs later to set up push
 * and re-register the cached department channels.
 */
package com.norvario.core.base;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norvario.core.R;
import com.norvario.core.base.coordinators.APICoordinator;
import com.norvario.core.base.coordinators.FragmentCoordinator;
import com.norvario.core.base.coordinators.LocationCoordinator;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.PermissionCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.error.OCVLog;
import com.norvario.core.features.all_in_one.AllInOnePublicPushConfig;
import com.norvario.core.features.push_3.Push3Handler;
import com.norvario.core.manifest.builders.ManifestBuilder;
import com.norvario.core.transactions.ExtraLifecycleDelegate;

import java.util.ArrayList;
import java.util.List;

import coil.Coil;
import coil.ImageLoader;

/**
 * Hosts the app's fragments under a toolbar and a loading spinner, and holds the coordinators
 * every screen works through.
 */
public class CoordinatorActivity extends AppCompatActivity {
    public TransactionCoordinator transactionCoordinator;
    public FragmentCoordinator fragmentCoordinator;
    public PermissionCoordinator permissionCoordinator;
    public LocationCoordinator locationCoordinator;
    public NetworkCoordinator networkCoordinator;
    public APICoordinator apiCoordinator;
    public SharedPreferences preferences;
    /**
     * Colour applied by setTheme; setAppColor only stores it, so a new colour takes effect at the
     * next setTheme call.
     */
    public int appColor;
    public int navBarColor;
    /**
     * Callbacks registered here; onCreate adds one that forwards silenced back presses to the top
     * fragment's onBackPressed.
     */
    public final List<ExtraLifecycleDelegate> extraLifecycleDelegates = new ArrayList<>();
    public String manifestKey;
    /**
     * While true, startLoading and stopLoading leave the spinner as it is.
     */
    private boolean loadingBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinator);
        setSupportActionBar(findViewById(R.id.toolbar_root));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Started early so that later OCVLog.e calls are also written to this session's file
        // rather than only to Logcat.
        OCVLog.startSession(getFilesDir());
        // images load through the app's one HTTP client too
        Coil.setImageLoader(new ImageLoader.Builder(getApplicationContext()).okHttpClient(APICoordinator.client).build());
        // Same file name that the platform's default shared preferences use.
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        manifestKey = getString(R.string.app_id);
        appColor = getColor(R.color.primary);
        navBarColor = appColor;
        transactionCoordinator = new TransactionCoordinator(this);
        fragmentCoordinator = new FragmentCoordinator(this);
        permissionCoordinator = new PermissionCoordinator(this);
        locationCoordinator = new LocationCoordinator(this);
        networkCoordinator = new NetworkCoordinator(this);
        apiCoordinator = new APICoordinator(this);
        // back, when silenced, goes to the fragment on top
        extraLifecycleDelegates.add(() -> {
            List<BaseFragment> stack = fragmentCoordinator.getFragStack();
            // The return value of the fragment's onBackPressed is ignored here.
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).onBackPressed();
        });
        // The toolbar icon acts as back, using the same stack pop as the system button.
        findViewById(R.id.toolbar_icon).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.toolbar_right).setOnClickListener(v -> ManifestBuilder.openSettings(this));
    }

    @Override
    public void onBackPressed() {
        // Example: with stack size 2 the top screen is removed and the root is shown; with 1 or 0
        // the activity finishes, so the root screen is never popped.
        if (fragmentCoordinator.getFragStack().size() > 1)
            fragmentCoordinator.popBackStackNoClose();
        else
            finish();
    }

    public void startLoading() {
        if (!loadingBlocked)
            findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        if (!loadingBlocked)
            findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    /**
     * Pins the spinner in its current state while screens start or stop loading; until
     * unblockLoadingChanges is called, every spinner call is ignored.
     */
    public void blockLoadingChanges() {
        loadingBlocked = true;
    }

    public void unblockLoadingChanges() {
        loadingBlocked = false;
    }

    public void setAppColor(int color) {
        appColor = color;
    }

    /**
     * Applies appColor to the toolbar, the navigation bar and the status bar; navBarColor is reset
     * to appColor on each call.
     */
    public void setTheme() {
        navBarColor = appColor;
        findViewById(R.id.toolbar_root).setBackgroundColor(appColor);
        getWindow().setNavigationBarColor(navBarColor);
        setStatusBarColor(appColor);
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Shows the toolbar with the title; the icon, when given, takes the back arrow's place. The
     * settings button shows on the root screen.
     */
    public void setToolbar(String title, Drawable icon, boolean showBack) {
        // Undoes the GONE that BaseFragment sets when a screen asks for no toolbar.
        findViewById(R.id.toolbar_root).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        ImageView iconView = findViewById(R.id.toolbar_icon);
        // Without a new icon the view keeps its previous drawable.
        if (icon != null)
            iconView.setImageDrawable(icon);
        iconView.setVisibility(icon != null || showBack ? View.VISIBLE : View.GONE);
        // Only a screen without back shows the settings button.
        findViewById(R.id.toolbar_right).setVisibility(showBack ? View.GONE : View.VISIBLE);
    }

    public void displayToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public int getDP(int dp) {
        // Converts dp to pixels using the display density and truncates the result; at density
        // 2.75, 10 dp gives 27.5 and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public boolean isTestRun() {
        // Robolectric reports its fingerprint as "robolectric", so this is true only under those
        // tests.
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * Setup once a manifest is open: the push client and token, and with registerDepartments the
     * push channels of the all-in-one departments the user registered for.
     */
    public void ocvSetup(boolean registerDepartments) {
        Push3Handler.initClient(this);
        Push3Handler.loadToken(this);
        // Without registerDepartments only the push client and the token are set up.
        if (!registerDepartments)
            return;
        // Reads the same store and key that AllInOneFragment uses; the result is null when nothing
        // was cached or the value cannot be read.
        List<AllInOnePublicPushConfig> configs = (List<AllInOnePublicPushConfig>) transactionCoordinator.load("AllInOnePublic", "CachedPushRegistrations");
        ArrayList<String> channels = new ArrayList<>();
        // Example: configs for department A (registered, channel "a") and department B (not
        // registered) give channels ["a"]; an empty result skips the registration call.
        if (configs != null)
            for (AllInOnePublicPushConfig config : configs)
                if (config.getRegistered())
                    channels.add(config.getPushChannelName());
        if (!channels.isEmpty())
            Push3Handler.registerHiddenChannelList(this, channels);
    }
}
