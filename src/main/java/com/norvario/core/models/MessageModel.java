/*
 * Carries one push notification: its pushID and an optional OpenItem. When the notification is
 * opened, pushID picks the entry in push history and the OpenItem describes the feature to open.
 */
package com.norvario.core.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A push notification's payload; manifestOpen, when it has a title, names the feature it opens.
 */
public class MessageModel implements Serializable {
    private final String pushID;
    /**
     * May be null; the push test sends a null manifestOpen to reach the history entry instead of a
     * feature.
     */
    private final OpenItem manifestOpen;

    public MessageModel(String pushID, OpenItem manifestOpen) {
        this.pushID = pushID;
        this.manifestOpen = manifestOpen;
    }

    public String getPushID() {
        return pushID;
    }

    public OpenItem getManifestOpen() {
        return manifestOpen;
    }

    /**
     * Fields are public and mutable, so callers fill them in one by one after construction.
     */
    public static class OpenItem implements Serializable {
        public String title = "";
        public String image;
        public String analyticsName;
        public String url;
        public String submenuID;
        public String type;
        public ArrayList<String> subtypes;
    }
}
