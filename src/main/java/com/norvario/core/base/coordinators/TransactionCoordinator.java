package com.norvario.core.base.coordinators;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps values across starts, one preferences file per store, and hands links to other apps.
 */
public class TransactionCoordinator {
    private final CoordinatorActivity act;

    public TransactionCoordinator(CoordinatorActivity act) {
        this.act = act;
    }

    /**
     * Keeps value, which must be Serializable (lists from Kotlin included), under store and key;
     * null removes it.
     */
    public void cache(String store, String key, Object value) {
        // Each store is its own preferences file, named "cache_" followed by the store.
        SharedPreferences.Editor editor = store(store).edit();
        if (value == null) {
            // apply writes asynchronously.
            editor.remove(key).apply();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (Exception e) {
            // A value that cannot be serialized throws, and the value stored before stays.
            throw new IllegalArgumentException("Cannot cache " + store + "/" + key, e);
        }
        // Stored as Base64 because preferences hold strings. The NO_WRAP flag must match the one
        // load decodes with.
        editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }

    /**
     * The value cached under store and key, or null when there is none or it cannot be read.
     */
    public Object load(String store, String key) {
        String saved = store(store).getString(key, null);
        if (saved == null)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            // Unreadable data, such as bytes from a changed class, reads as null like a missing
            // entry, and the entry is not removed.
            return null;
        }
    }

    public void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Check out the " + act.getString(R.string.app_name)
                + " app: https://play.google.com/store/apps/details?id=" + act.getPackageName());
        act.startActivity(Intent.createChooser(share, "Share"));
    }

    public void openLink(String url) {
        // Throws ActivityNotFoundException when no app handles the link.
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private SharedPreferences store(String store) {
        return act.getSharedPreferences("cache_" + store, CoordinatorActivity.MODE_PRIVATE);
    }
}
