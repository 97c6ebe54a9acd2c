/*
 * Robolectric tests of launch popups, the forced update screen, push messages and the back button.
 * Popups and the update screen are OnboardingFragment pages advanced with onboarding_button.
 * Pushes arrive as a MessageModel under the intent's message extra, both at launch and through
 * newIntent on a running activity.
 */
package com.norvario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvario.core.features.onboarding_popup.OnboardingFragment;
import com.norvario.core.features.page.PageFragment;
import com.norvario.core.features.push_3.PushHistoryFragment;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.models.MessageModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PopupAndPushTest extends AppTestBase {
    private static final String ABOUT = "'about': {'title': 'About Us', 'type': 'page', 'url': 'https://cdn.appvendor.example/pages/about.json'}";

    private static void next(ManifestActivity act) {
        act.findViewById(R.id.onboarding_button).performClick();
    }

    @Test
    public void launchPopupsShowOnceBeforeTheMenu() throws Exception {
        manifest("{'launchPopups': [{'popupType': 'onboarding', 'popupShowOnce': true, 'title': 'Welcome', 'message': 'Hello'},"
                + " {'popupType': 'onboarding', 'title': 'Tips', 'message': 'Tap a feature'}], 'features': {" + ABOUT + "}}");
        ManifestActivity act = start();
        // The show-once Welcome popup comes first, then Tips, and the menu appears only after both
        // have been passed.
        await(() -> top(act) != null && shows(top(act).getView(), "Welcome"));
        next(act);
        assertTrue(shows(top(act).getView(), "Tap a feature"));
        next(act);
        await(() -> menuShows(act, "About Us"));

        ManifestActivity again = restart();
        // The second launch with the same manifest goes straight to the menu.
        await(() -> menuShows(again, "About Us"));

        // Reordered, the popup list starts with Tips. Welcome has already been seen, so one press
        // reaches the menu.
        manifest("{'launchPopups': [{'popupType': 'onboarding', 'title': 'Tips', 'message': 'Tap a feature'},"
                + " {'popupType': 'onboarding', 'popupShowOnce': true, 'title': 'Welcome', 'message': 'Hello'}], 'features': {" + ABOUT + "}}");
        ManifestActivity third = restart();
        await(() -> top(third) != null && shows(top(third).getView(), "Tap a feature"));
        next(third);
        await(() -> menuShows(third, "About Us"));
    }

    @Test
    public void forcedUpdateSendsToTheStoreAndKeepsTheAppBehindIt() throws Exception {
        manifest("{'showForcedUpdatePopup': true, 'features': {" + ABOUT + "}}");
        ManifestActivity act = start();
        await(() -> top(act) instanceof OnboardingFragment && shows(top(act).getView(), "Update"));
        next(act);
        Intent store = shadowOf(act).getNextStartedActivity();
        // The update button starts an intent for the app's store page, keyed by its package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.norvario.core", store.getDataString());

        // Back neither closes the app nor leaves the update screen.
        act.onBackPressed();
        assertTrue(top(act) instanceof OnboardingFragment && !act.isFinishing());
    }

    @Test
    public void pushOpensItsHistoryEntryOrItsFeature() throws Exception {
        manifest("{'features': {" + ABOUT + "}}");
        write("push/norvario-demo/history.json", "[{'pushID': 'p2', 'title': 'Road closure', 'message': 'Main Street is closed.'}]");
        write("files/pages/about.json", "{'content': 'We serve the town.'}");
        // A message without manifestOpen opens push history. p2 matches the entry written in
        // history.json, which is shown in a dialog.
        ManifestActivity act = start(new Intent().putExtra("message", new MessageModel("p2", null)));
        await(() -> top(act) instanceof PushHistoryFragment && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Road closure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        MessageModel.OpenItem open = new MessageModel.OpenItem();
        open.title = "About Us";
        open.type = "page";
        open.url = "https://cdn.appvendor.example/pages/about.json";
        Intent page = new Intent().putExtra("message", new MessageModel("p3", open));
        // A message whose OpenItem names a page opens that page, whether it is sent to the running
        // activity or used to launch a new one.
        controller.newIntent(page);
        await(() -> top(act) instanceof PageFragment && shows(top(act).getView(), "We serve the town."));

        controller.pause().stop().destroy();
        ManifestActivity launched = start(page);
        await(() -> top(launched) instanceof PageFragment && shows(top(launched).getView(), "We serve the town."));
    }

    @Test
    public void backReturnsToTheMenuAndClosesTheAppFromIt() throws Exception {
        manifest("{'features': {" + ABOUT + "}}");
        ManifestActivity act = start();
        await(() -> menuShows(act, "About Us"));
        find(act.findViewById(R.id.menu_list), "About Us").performClick();
        await(() -> top(act) instanceof PageFragment);

        // Back from a page returns to the menu; back from the menu finishes the activity.
        act.onBackPressed();
        await(() -> menuShows(act, "About Us"));
        assertTrue(!act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
