/*
 * Robolectric tests that open the settings screen of ManifestActivity from the header's Settings
 * button, then drive its rows, dialogs and child screens by clicking views. They check what
 * appears on screen or what lands in the data folder. Tests that need server data first seed that
 * folder through write, using the layout BackendServer serves (files/, pins/, accounts/,
 * push/APP/), and each passes a manifest whose features shape the settings list. Steps that finish
 * later are waited for with await; results the app applies at once are asserted straight after the
 * click.
 */
package com.norvario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norvario.core.features.page.PageFragment;
import com.norvario.core.features.settings.DevFeedbackFragment;
import com.norvario.core.features.settings.SettingsFragment;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.manifest.ManifestFragment;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    /**
     * Clicks the direct parent of the view that find returns for the title, not that view itself.
     */
    private static void clickRow(RecyclerView list, String title) {
        ((View) find(list, title).getParent()).performClick();
    }

    /**
     * Starts the activity with the given manifest, waits until the manifest screen has a view,
     * taps the header view whose content description is Settings, and waits for the settings
     * screen. The list is then measured unbounded and laid out 1080 by 10000 pixels. A
     * RecyclerView only binds rows that fit its bounds, so without this tall layout, rows further
     * down would not exist as views and find or shows could not reach them.
     */
    private ManifestActivity openSettings(String manifest) throws Exception {
        manifest(manifest);
        ManifestActivity act = start();
        await(() -> top(act) instanceof ManifestFragment && top(act).getView() != null);
        ArrayList<View> gear = new ArrayList<>();
        // gear.get(0) fails the test with an index error if no view in the header carries that
        // content description.
        act.findViewById(R.id.menu_header).findViewsWithText(gear, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        gear.get(0).performClick();
        await(() -> top(act) instanceof SettingsFragment && top(act).getView() != null);
        RecyclerView list = act.findViewById(R.id.settings_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return act;
    }

    @Test
    public void settingsListsItsRowsAndTheAccessibilityStatementOpens() throws Exception {
        write("files/legal/accessibilityStatement.json", "{'content': 'Everyone is welcome.'}");
        // The feature named in settingsExtraFeatures must still appear as its own row, by title,
        // with this image value.
        ManifestActivity act = openSettings("{'settingsExtraFeatures': ['guide'], 'features': {'guide': {'title': 'Town Guide', 'type': 'page', 'image': 'no_such_icon'}}}");
        RecyclerView list = act.findViewById(R.id.settings_list);
        assertTrue(shows(list, "Notification Settings"));
        assertTrue(shows(list, "Town Guide"));
        // Title and value sit in one text, split by a newline, so the expected string holds both.
        assertTrue(shows(list, "App Version\n1.0 (1) | 4.4.0 | norvario-demo"));
        assertTrue(shows(act.findViewById(R.id.toolbar_root), "Settings"));

        clickRow(list, "Accessibility Statement");
        // The statement opens in a PageFragment showing the written content, and back must return
        // to the settings screen.
        await(() -> top(act) instanceof PageFragment && shows(act.findViewById(R.id.fragment_container), "Everyone is welcome."));
        act.onBackPressed();
        await(() -> top(act) instanceof SettingsFragment);
    }

    @Test
    public void secretIconFeatureOpensOnlyWithTheRightPin() throws Exception {
        write("pins/secretPin", "2468");
        write("files/pages/secret.json", "{'content': 'Staff only.'}");
        ManifestActivity act = openSettings("{'features': {'settingsIconFeature': {'title': 'Staff', 'type': 'page', 'url': 'https://cdn.appvendor.example/pages/secret.json'}}}");
        // Seven taps on the app icon are what this test uses to open the PIN dialog, which
        // getLatestAlertDialog then returns.
        for (int i = 0; i < 7; i++)
            act.findViewById(R.id.app_icon_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = dialog.findViewById(R.id.passwordET);

        // Go with an empty field is checked at once: the field gets the red stroke background with
        // no wait.
        dialog.findViewById(R.id.goBtn).performClick();
        assertEquals(R.drawable.rounded_grey_red_stroke, shadowOf(password.getBackground()).getCreatedFromResId());
        password.setText("1111");
        dialog.findViewById(R.id.goBtn).performClick();
        // A wrong PIN is only rejected after the check completes, so the test waits for the same
        // red background and then expects the dialog to stay open.
        await(() -> shadowOf(password.getBackground()).getCreatedFromResId() == R.drawable.rounded_grey_red_stroke);
        assertTrue(dialog.isShowing());

        password.setText("2468");
        // The matching PIN opens the feature's page and closes the dialog.
        dialog.findViewById(R.id.goBtn).performClick();
        await(() -> shows(act.findViewById(R.id.fragment_container), "Staff only."));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void developerSubmitsVersionsAndSeesThePushToken() throws Exception {
        write("accounts/dev@example.com", "secret");
        manifest("{'features': {}}");
        // The first launch only stores the developer flag and a push token. commit writes them
        // synchronously, so they are saved before this activity is destroyed and a second one
        // opens Settings.
        start().preferences.edit().putBoolean("developer", true).putString("push3_token", "token-1").commit();
        controller.pause().stop().destroy();
        ManifestActivity act = openSettings("{'features': {}}");
        RecyclerView list = act.findViewById(R.id.settings_list);

        clickRow(list, "Push Token");
        // The Push Token row shows the stored token as the dialog message.
        assertEquals("token-1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        clickRow(list, "Feature Version Submission");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feature_username)).setText("dev@example.com");
        ((EditText) dialog.findViewById(R.id.feature_password)).setText("secret");
        dialog.findViewById(R.id.feature_submit).performClick();
        await(() -> !dialog.isShowing());
        // Each accepted submission is appended to versions.log as the text of the form map, so the
        // check looks for key=value pieces rather than a whole line.
        String log = Files.readString(data.resolve("versions.log"));
        assertTrue(log.contains("version=1.0") && log.contains("email=dev@example.com"));
    }

    @Test
    public void diagnosticReportIsSentToTheTeam() throws Exception {
        ManifestActivity act = openSettings("{'features': {}}");
        clickRow(act.findViewById(R.id.settings_list), "Send App Diagnostic Report");
        await(() -> top(act) instanceof DevFeedbackFragment && top(act).getView() != null);
        ((EditText) act.findViewById(R.id.feedback_message)).setText("The map does not load.");
        act.findViewById(R.id.feedback_send).performClick();
        await(() -> top(act) instanceof SettingsFragment);

        // Takes the first file in reports/, so the test relies on its report being the only one
        // there. The server writes each form field as a "key: value" line.
        Path report = Files.list(data.resolve("reports")).findFirst().get();
        assertTrue(Files.readString(report).contains("message: The map does not load."));
    }

    @Test
    public void pushChannelsAreRegisteredAndVerified() throws Exception {
        write("push/norvario-demo/channels.json", "[{'id': 'news', 'title': 'News'}, {'id': 'events', 'title': 'Events'}]");
        ManifestActivity act = openSettings("{'features': {}}");
        RecyclerView list = act.findViewById(R.id.settings_list);

        clickRow(list, "Verify Push Registration");
        // Before any channel is chosen there is no registration file, so verifying shows the app's
        // failure message wrapped around the HTTP 404 text.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your push registration could not be verified: HTTP 404: This device is not registered for notifications.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        clickRow(list, "Notification Settings");
        // The latest dialog stays the verify result until the channel list arrives, so the wait
        // keys on the title.
        await(() -> "Notification Settings".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(channels).clickOnItem(0);
        channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The registration file is named after the push3_token preference, so its appearance shows
        // the register call for the first channel went through.
        await(() -> Files.exists(data.resolve("push/norvario-demo/registrations").resolve(act.preferences.getString("push3_token", ""))));

        clickRow(list, "Verify Push Registration");
        // Waiting on the prefix skips the earlier failure dialog. The reply counts one channel in
        // the singular and appends the channel id after a space.
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your device"));
        assertEquals("Your device is registered for 1 channel. news", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void chosenLanguageIsKept() throws Exception {
        ManifestActivity act = openSettings("{'languages': ['fr', 'es'], 'features': {}}");
        clickRow(act.findViewById(R.id.settings_list), "Language");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping Français must switch the language code and close the dialog, with no wait in
        // between.
        find(dialog.findViewById(R.id.languages_container), "Français").performClick();

        assertEquals("fr", act.getLanguageCode());
        assertTrue(!dialog.isShowing());
    }
}
