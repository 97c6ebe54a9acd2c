/*
 * Base for the Robolectric tests. Each test gets an empty temporary folder handed to a
 * BackendServer, writes the JSON files the app will fetch, then starts ManifestActivity. The test
 * then polls with await until the screen reaches the expected state. The server starts before each
 * test and stops after it, with the activity held by controller torn down first. Helpers read the
 * fragment stack through top and search the view tree with shows and find.
 */
package com.norvario.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.coordinators.APICoordinator;
import com.norvario.core.host.BackendServer;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.manifest.ManifestFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the server stand-in, with the data each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new empty folder for each test, deleted after it, so files written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Path data;
    protected BackendServer server;
    protected ActivityController<ManifestActivity> controller;

    @Before
    public void startServer() throws Exception {
        data = folder.getRoot().toPath();
        // The server is handed the test's folder. Its url is stored as a system property under
        // APICoordinator.SERVER_SETTING, which stopServer clears again.
        server = new BackendServer(data, 0);
        System.setProperty(APICoordinator.SERVER_SETTING, server.url());
    }

    @After
    public void stopServer() {
        // The activity is destroyed before the server stops. A test may already have destroyed it,
        // and the isDestroyed check skips that case.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        server.stop();
        System.clearProperty(APICoordinator.SERVER_SETTING);
    }

    protected void write(String path, String text) throws Exception {
        Path file = data.resolve(path);
        Files.createDirectories(file.getParent());
        // Single quotes become double quotes, so tests write JSON with single quotes inside Java
        // strings. For example, {'a': 'b'} is stored as {"a": "b"}, which means a text value
        // cannot hold an apostrophe.
        Files.writeString(file, text.replace('\'', '"'));
    }

    /** The app's own manifest, as the server gives it. */
    protected void manifest(String json) throws Exception {
        // The file name matches the norvario-demo key the app asks for, the key the
        // unknown-manifest test sees in its error.
        write("manifests/norvario-demo.json", json);
    }

    protected ManifestActivity start() {
        return start(null);
    }

    protected ManifestActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume until visible; a null
        // intent gives the default launch intent.
        controller = Robolectric.buildActivity(ManifestActivity.class, intent).setup();
        return controller.get();
    }

    /** Stops the server and takes the device off the network. */
    protected void goOffline() {
        server.stop();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network info cleared, ConnectivityManager reports no connection, in
        // addition to the stopped server.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected ManifestActivity restart() {
        // The new activity runs in the same test, so the folder and whatever the app stored
        // survive; tests use this to check what is remembered across launches.
        controller.pause().stop().destroy();
        return start();
    }

    protected static boolean menuShows(ManifestActivity act, String title) {
        // The menu only counts when the top fragment is the menu fragment with its view built. A
        // title matches as a substring of any shown TextView under menu_list.
        return top(act) instanceof ManifestFragment && top(act).getView() != null && shows(act.findViewById(R.id.menu_list), title);
    }

    /** Runs the main looper until the condition holds, waiting for the server's answers. */
    protected static void await(BooleanSupplier condition) {
        // At most 250 rounds with 20 ms sleeps, about 5 seconds of sleeping in all. The sleep
        // gives background work time to post its results to the main looper before the next idle.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static BaseFragment top(ManifestActivity act) {
        List<BaseFragment> stack = act.fragmentCoordinator.getFragStack();
        // Null when the stack is empty, as after a failed start, so callers that then use the
        // fragment's view check for null first.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Whether a shown TextView under the view has the text. */
    protected static boolean shows(View view, String text) {
        // isShown is false if the view or any ancestor is not visible, so text on hidden screens
        // never matches.
        if (view == null || !view.isShown())
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    protected static TextView find(View view, String text) {
        // Unlike shows, find needs the whole text and ignores visibility. The first match in
        // depth-first order wins, and null means none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
