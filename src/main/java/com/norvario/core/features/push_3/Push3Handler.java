/*
 * Manages this device's push identity and its calls to the push server. loadToken makes a random
 * UUID once and keeps it in preferences. Every server call sends it with the app id from
 * resources, so the server can tell devices apart by it. register, deregisterOnSignout and
 * verifyUserPush each post form pairs to a path under PUSH_URL. Calls with no screen of their own
 * use the logged delegate, which only writes the outcome to the log.
 */
package com.norvario.core.features.push_3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.error.OCVLog;
import com.norvario.core.models.MessageModel;
import com.norvario.core.transactions.ReturnDelegate;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's push notifications: this device's token, and its channel registrations with the push
 * server.
 */
public final class Push3Handler {
    public static final String PUSH_URL = "https://api.appvendor.example/";
    /**
     * This is the channel id used by createNotificationChannel in initClient.
     */
    public static final String CHANNEL_ID = "push3";

    private Push3Handler() {}

    /**
     * Creates the notification channel pushes are shown in.
     */
    public static void initClient(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * This device's push token, made once and kept in the preference "push3_token".
     */
    public static String loadToken(Context context) {
        // Uses the package-named preferences file, so the token survives restarts but not a
        // reinstall or a data clear.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("push3_token", null);
        if (token == null) {
            // The token is a random UUID made on this device, not one issued by a messaging
            // service. apply saves it in the background, and this call returns it at once.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("push3_token", token).apply();
        }
        return token;
    }

    /**
     * Registers the device for channels it is not shown in the registration dialog, such as an
     * all-in-one department's.
     */
    public static void registerHiddenChannelList(CoordinatorActivity act, ArrayList<String> channels) {
        register(act, channels, true, logged("Hidden channel registration"));
    }

    /**
     * Registration is a full list, sent as comma-separated ids, for example ["a","b"] gives "a,b"
     * and an empty list gives "". The hidden flag marks lists sent without the settings dialog;
     * Registration sends false.
     */
    static void register(CoordinatorActivity act, ArrayList<String> channels, boolean hidden, ReturnDelegate<String> delegate) {
        act.apiCoordinator.POST(PUSH_URL, "push/register", delegate,
                new Pair<>("app", act.getString(R.string.app_id)),
                new Pair<>("token", loadToken(act)),
                new Pair<>("channels", String.join(",", channels)),
                new Pair<>("hidden", String.valueOf(hidden)));
    }

    /**
     * Sends only the app id and token, with the outcome logged.
     */
    public static void deregisterOnSignout(CoordinatorActivity act) {
        act.apiCoordinator.POST(PUSH_URL, "push/deregister", logged("Push deregistration"),
                new Pair<>("app", act.getString(R.string.app_id)),
                new Pair<>("token", loadToken(act)));
    }

    /**
     * Asks the push server what this device is registered for; with details "true" the answer
     * names the channels.
     */
    public static void verifyUserPush(CoordinatorActivity act, ReturnDelegate<String> callback, String details) {
        act.apiCoordinator.POST(PUSH_URL, "push/verify", callback,
                new Pair<>("app", act.getString(R.string.app_id)),
                new Pair<>("token", loadToken(act)),
                new Pair<>("details", details));
    }

    /**
     * Only writes a log line with the push id, tagged received or opened. Nothing is sent and
     * context is not used.
     */
    public static void sendPushAnalytics(Context context, MessageModel message, boolean received) {
        Log.i("Analytics", (received ? "push received " : "push opened ") + message.getPushID());
    }

    /**
     * Builds a delegate for calls that have no UI, logging the reply on success and the error
     * through OCVLog on failure.
     */
    private static ReturnDelegate<String> logged(String what) {
        return new ReturnDelegate<String>() {
            @Override
            public void receive(String value) {
                Log.i("Push3Handler", what + ": " + value);
            }

            @Override
            public void error(String error) {
                OCVLog.e("Push3Handler", what + " failed: " + error);
            }
        };
    }
}
