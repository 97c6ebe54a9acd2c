/*
 * Robolectric tests of the login screen: pin, dropdown, access code and password sign-in. Each
 * test serves a manifest whose login object selects the auth type and waits for
 * PinProtectionFragment. It then checks what wrong and right entries lead to, and restarts the
 * activity to see that the login is remembered.
 */
package com.norvario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;

import com.norvario.core.features.app_pin_protection.PinProtectionFragment;
import com.norvario.core.manifest.ManifestActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    /**
     * Manifest for the north key, used by the dropdown and access-code tests. Its primaryHex shows
     * that this manifest, not the app's own, styles the app.
     */
    private static final String NORTH = "{'primaryHex': '#AA3300', 'features': {'north': {'title': 'North News', 'type': 'page'}}}";

    private ManifestActivity loginScreen(String login) throws Exception {
        // The app's own manifest has one Main feature, so reaching its menu means the login was
        // accepted without switching manifests.
        manifest("{'login': " + login + ", 'features': {'main': {'title': 'Main', 'type': 'page'}}}");
        ManifestActivity act = start();
        // Waiting for the view as well means pin_input and pin_submit exist before enter is
        // called.
        await(() -> top(act) instanceof PinProtectionFragment && top(act).getView() != null);
        return act;
    }

    private void enter(ManifestActivity act, String text) {
        ((EditText) act.findViewById(R.id.pin_input)).setText(text);
        act.findViewById(R.id.pin_submit).performClick();
    }

    @Test
    public void pinLoginChecksThePinAndRemembersIt() throws Exception {
        // The pin for id abc is kept in pins/abc on the server.
        write("pins/abc", "1234");
        ManifestActivity act = loginScreen("{'authType': 'pinID', 'pinID': 'abc'}");
        enter(act, "0000");
        await(() -> "Incorrect PIN. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong pin only shows a toast and leaves the login screen on top.
        assertTrue(top(act) instanceof PinProtectionFragment);

        enter(act, "1234");
        await(() -> menuShows(act, "Main"));
        // The login screen is replaced rather than kept under the menu, so the stack holds only
        // the menu.
        assertEquals(1, act.fragmentCoordinator.getFragStack().size());

        ManifestActivity again = restart();
        await(() -> menuShows(again, "Main"));

        write("pins/abc", "9999");
        // After the pin changes on the server, the remembered login fails at the next start and
        // the user is sent back to log in with a toast.
        ManifestActivity changed = restart();
        await(() -> top(changed) instanceof PinProtectionFragment);
        assertEquals("Your credentials have changed. Please log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropdownLoginOpensAndRemembersTheChosenManifest() throws Exception {
        write("manifests/north.json", NORTH);
        ManifestActivity act = loginScreen("{'authType': 'dropdown', 'dropdown': [{'key': 'north', 'title': 'North'}]}");
        find(act.findViewById(R.id.pin_choices), "North").performClick();
        await(() -> menuShows(act, "North News"));
        // appColor takes the north manifest's primaryHex.
        assertEquals(android.graphics.Color.parseColor("#AA3300"), act.appColor);

        ManifestActivity again = restart();
        await(() -> menuShows(again, "North News"));

        goOffline();
        ManifestActivity offline = restart();
        await(() -> menuShows(offline, "North News"));
        // Offline, the remembered choice's cached manifest is used and a dialog says so.
        assertEquals("You are viewing cached content. Check your internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Caching null under login and dropdownManifest drops the remembered choice. Still
        // offline, the next start has nothing to open and returns to the login screen with the
        // load error.
        offline.transactionCoordinator.cache("login", "dropdownManifest", null);
        ManifestActivity uncached = restart();
        await(() -> top(uncached) instanceof PinProtectionFragment);
        assertEquals("Unable to load content. Please check your internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void allInOnePrivateLoginTakesAnAccessCode() throws Exception {
        write("manifests/north.json", NORTH);
        ManifestActivity act = loginScreen("{'authType': 'allInOnePrivate'}");
        // Access codes use plain text input, not a number pad.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) act.findViewById(R.id.pin_input)).getInputType());
        enter(act, "south");
        // south has no manifest file, so the code is refused with a toast.
        await(() -> "That access code was not recognised.".equals(ShadowToast.getTextOfLatestToast()));

        enter(act, "north");
        await(() -> menuShows(act, "North News"));
        ManifestActivity again = restart();
        await(() -> menuShows(again, "North News"));
    }

    @Test
    public void cognitoSignInLastsUntilSignOut() throws Exception {
        // The password goes into pin_password, and the user name goes into pin_input through
        // enter.
        ManifestActivity act = loginScreen("{'authType': 'cognito'}");
        ((EditText) act.findViewById(R.id.pin_password)).setText("secret");
        enter(act, "ana");
        await(() -> menuShows(act, "Main"));

        ManifestActivity again = restart();
        await(() -> menuShows(again, "Main"));
        again.signOut();
        // After signOut, rebuild brings back the login screen, and a fresh restart stays there, so
        // the sign-out is kept.
        again.rebuild();
        await(() -> top(again) instanceof PinProtectionFragment);
        ManifestActivity signedOut = restart();
        await(() -> top(signedOut) instanceof PinProtectionFragment);
    }
}
