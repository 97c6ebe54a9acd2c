/*
 * Runs the notification settings dialog. initDialog posts the app id and token to push/channels.
 * It expects a JSON array of channels with "title", "registered" and "id". showDialog lists the
 * titles with current registrations checked. Save collects the ids of checked channels and passes
 * them to Push3Handler.register as a visible, non-hidden registration. Cancel sends nothing.
 */
package com.norvario.core.features.push_3;

import android.app.AlertDialog;
import android.util.Pair;

import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.transactions.ReturnDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The notification settings dialog: the app's push channels, checked where this device is
 * registered; saving registers the device for the checked ones.
 */
public class Registration {
    private final CoordinatorActivity act;

    public Registration(CoordinatorActivity act) {
        this.act = act;
    }

    public void initDialog() {
        act.startLoading();
        act.apiCoordinator.POST(Push3Handler.PUSH_URL, "push/channels", new ReturnDelegate<String>() {
            @Override
            public void receive(String value) {
                act.stopLoading();
                try {
                    // A reply that is not an array, or a channel without "title", throws
                    // JSONException here and shows the read-error toast instead of a dialog.
                    showDialog(new JSONArray(value));
                } catch (JSONException e) {
                    act.displayToast("The notification channels could not be read.");
                }
            }

            @Override
            public void error(String error) {
                act.stopLoading();
                act.displayToast("Could not load the notification channels. Please check your internet connection.");
            }
        }, new Pair<>("app", act.getString(R.string.app_id)), new Pair<>("token", Push3Handler.loadToken(act)));
    }

    private void showDialog(JSONArray channels) throws JSONException {
        String[] titles = new String[channels.length()];
        // This array is shared by the checkbox listener and the Save handler, so Save sees the
        // user's latest ticks. A missing "registered" starts unchecked.
        boolean[] checked = new boolean[channels.length()];
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            titles[i] = channel.getString("title");
            checked[i] = channel.optBoolean("registered");
        }
        new AlertDialog.Builder(act)
                .setTitle("Notification Settings")
                .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    // For example, channels A (id "1") and B (id "2") with only B ticked send
                    // ["2"]. Unticking everything sends an empty list.
                    ArrayList<String> chosen = new ArrayList<>();
                    for (int i = 0; i < titles.length; i++)
                        if (checked[i])
                            chosen.add(channels.optJSONObject(i).optString("id"));
                    Push3Handler.register(act, chosen, false, new ReturnDelegate<String>() {
                        @Override
                        public void receive(String value) {
                            act.displayToast("Your notification settings were saved.");
                        }

                        @Override
                        public void error(String error) {
                            act.displayToast("Your notification settings could not be saved.");
                        }
                    });
                })
                .show();
    }
}
