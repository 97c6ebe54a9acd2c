/*
 * Robolectric tests of what ManifestActivity does with the app's manifest at launch. They cover
 * theming from its colours, the menu list, the tab bar, opening straight to one feature and the
 * saved appearance mode. They also cover the error dialogs when the server is down or has no
 * manifest. Each test serves a manifest, starts the activity and waits on the fragment stack or on
 * shown text.
 */
package com.norvario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.norvario.core.features.page.PageFragment;
import com.norvario.core.features.weather.AppearanceUnits;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.manifest.ManifestFragment;
import com.norvario.core.manifest.ManifestTabFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class ManifestStartTest extends AppTestBase {
    /**
     * Feature JSON fragments spliced into the features object; each page's content file is written
     * only where a test opens that page.
     */
    private static final String ABOUT = "'about': {'title': 'About Us', 'type': 'page', 'url': 'https://cdn.appvendor.example/pages/about.json'}";
    private static final String NEWS = "'news': {'title': 'News', 'type': 'page', 'url': 'https://cdn.appvendor.example/pages/news.json'}";

    @Test
    public void startWithoutLoginThemesListsFeaturesAndRunsTheTappedOne() throws Exception {
        manifest("{'primaryHex': '#336699', 'iOSStatusBarBackgroundHex': '#112233', 'features': {" + ABOUT + ", " + NEWS + "}}");
        write("files/pages/about.json", "{'content': 'We serve the town.'}");
        ManifestActivity act = start();
        await(() -> top(act) instanceof ManifestFragment && top(act).getView() != null);

        // primaryHex colours the toolbar and navigation bar, while the status bar takes
        // iOSStatusBarBackgroundHex.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) act.findViewById(R.id.toolbar_root).getBackground()).getColor());
        assertEquals(Color.parseColor("#112233"), act.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#336699"), act.getWindow().getNavigationBarColor());
        LinearLayout menu = act.findViewById(R.id.menu_list);
        assertEquals(2, menu.getChildCount());
        assertTrue(shows(menu, "About Us") && shows(menu, "News"));

        find(menu, "About Us").performClick();
        // Tapping a row opens its page with content from about.json, and the toolbar shows the
        // feature title.
        await(() -> shows(act.findViewById(R.id.fragment_container), "We serve the town."));
        assertTrue(top(act) instanceof PageFragment);
        assertTrue(shows(act.findViewById(R.id.toolbar_root), "About Us"));

        // The settings gear is the toolbar's last child, and laying the bar out at 1080 by 168 px
        // fixes its position for the checks.
        act.setSingleFeatureToolbar(act, "About Us");
        RelativeLayout bar = act.findViewById(R.id.toolbar_relative);
        View gear = bar.getChildAt(bar.getChildCount() - 1);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(168, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1080, 168);
        assertEquals("Settings", gear.getContentDescription());
        // The gear's right edge sits 15 dp in from the bar's right edge.
        assertEquals(1080 - act.getDP(15), gear.getRight());
        // Top plus bottom equal to the height means vertical centring. For example, a 60 px gear
        // at top 54 ends at 114, and 54 + 114 = 168; 1 px is allowed for rounding.
        assertTrue(Math.abs(gear.getTop() + gear.getBottom() - 168) <= 1);
    }

    @Test
    public void tabBarOpensTheTabFormWithTheFirstTabShown() throws Exception {
        // tabBar lists feature keys in tab order. news comes first, so only news.json is written,
        // and its content showing means the first tab opened.
        manifest("{'tabBar': ['news', 'about'], 'features': {" + ABOUT + ", " + NEWS + "}}");
        write("files/pages/news.json", "{'content': 'Road works next week.'}");
        ManifestActivity act = start();
        await(() -> shows(act.findViewById(R.id.fragment_container), "Road works next week."));

        assertTrue(top(act) instanceof ManifestTabFragment);
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.tab_bar)).getChildCount());
    }

    @Test
    public void openToFeatureOpensThatFeatureAsTheRoot() throws Exception {
        manifest("{'openToFeature': 'about', 'features': {" + ABOUT + ", " + NEWS + "}}");
        write("files/pages/about.json", "{'content': 'We serve the town.'}");
        ManifestActivity act = start();
        await(() -> shows(act.findViewById(R.id.fragment_container), "We serve the town."));

        // The feature opens as the only fragment, with no menu beneath it.
        assertEquals(1, act.fragmentCoordinator.getFragStack().size());
        assertTrue(top(act) instanceof PageFragment);
    }

    @Test
    public void savedAppearanceSetsTheNightModeAndRebuildWeatherKeepsItsMode() throws Exception {
        manifest("{'features': {" + ABOUT + "}}");
        // Night mode is switched off first so that the change to on can be seen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // DARK is cached as the saved appearance, then the activity is destroyed so the next start
        // reads it.
        start().transactionCoordinator.cache("Weather", "Appearance", AppearanceUnits.DARK);
        controller.pause().stop().destroy();

        ManifestActivity act = start();
        // Checked right after start, before any waiting, so the saved mode is applied during
        // launch.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        await(() -> top(act) instanceof ManifestFragment);
        // rebuildWeather sets the night mode from the new appearance and stores it under the same
        // keys.
        act.rebuildWeather(AppearanceUnits.LIGHT);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppearanceUnits.LIGHT, act.transactionCoordinator.load("Weather", "Appearance"));
    }

    @Test
    public void unreachableServerIsReportedWithoutACrash() throws Exception {
        // Stopping the server before start makes the manifest request fail.
        server.stop();
        ManifestActivity act = start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to load content. Please check your internet connection.", shadowOf(dialog).getMessage().toString());
        // Nothing is pushed on the stack after the failure.
        assertTrue(act.fragmentCoordinator.getFragStack().isEmpty());
    }

    @Test
    public void unknownManifestKeyIsReportedWithoutACrash() {
        // No manifest file is written, so the server has nothing for the app's key.
        ManifestActivity act = start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("No content was found for \"norvario-demo\".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(act.fragmentCoordinator.getFragStack().isEmpty());
    }
}
