package com.norvario.core.manifest.builders;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.features.settings.SettingsFragment;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.manifest.ManifestParser;
import com.norvario.core.manifest.runners.ManifestResourceRunner;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.utility.OCVArgs;

/**
 * Builds the parts of the manifest's screens that are not a feature of their own.
 */
public class ManifestBuilder {
    private static ManifestBuilder instance;
    private ManifestActivity activity;
    private ManifestParser parser;

    public static ManifestBuilder getInstance() {
        // Created on first call. setActivity and setParser must both be called before
        // buildMenuItem, which uses them.
        if (instance == null)
            instance = new ManifestBuilder();
        return instance;
    }

    public void setActivity(ManifestActivity activity) {
        this.activity = activity;
    }

    public void setParser(ManifestParser parser) {
        this.parser = parser;
    }

    /**
     * A row of the main menu: the feature's bundled icon and title; a tap runs the feature.
     */
    public View buildMenuItem(FeatureObject feature) {
        TextView item = new TextView(activity);
        item.setText(feature.getTitle());
        item.setTextSize(18);
        item.setTextColor(Color.BLACK);
        item.setPadding(activity.getDP(16), activity.getDP(14), activity.getDP(16), activity.getDP(14));
        // A null or empty image name gives no icon, and an unknown name gets the placeholder.
        // getInstance is null only for a null activity.
        Drawable icon = ManifestResourceRunner.Companion.getInstance(activity).getMenuIcon(feature.getImage());
        if (icon != null) {
            // setCompoundDrawablesRelative draws at the drawable's bounds, so they are set here to
            // 32 dp square.
            icon.setBounds(0, 0, activity.getDP(32), activity.getDP(32));
            item.setCompoundDrawablesRelative(icon, null, null, null);
            item.setCompoundDrawablePadding(activity.getDP(16));
        }
        // The manifest is read at tap time, so a row runs its feature against whichever manifest
        // is current then.
        item.setOnClickListener(v -> activity.fragmentCoordinator.actionRunner.runFeature(parser.getAppManifest(), feature));
        return item;
    }

    /**
     * A settings button of size dp, margin dp from the end, on the line of the given icon (centred
     * vertically when the icon is hidden), drawn in white or black, whichever reads on the hex colour.
     */
    public static ImageView buildSettingsWidget(CoordinatorActivity act, String hex, ImageView icon, int size, int margin) {
        ImageView widget = new ImageView(act);
        widget.setImageResource(android.R.drawable.ic_menu_preferences);
        widget.setContentDescription("Settings");
        // parseColor throws IllegalArgumentException for a malformed hex.
        int color = Color.parseColor(hex);
        // Brightness is weighted 299/587/114 per mille, so it ranges from 0 to 255000, and 128000
        // is about halfway. White gives 255000 and a black button; pure blue gives 29070 and a
        // white one.
        boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
        widget.setColorFilter(light ? Color.BLACK : Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(act.getDP(size), act.getDP(size));
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        // A GONE icon has no position to align to, so the button is centred vertically instead.
        if (icon.getVisibility() == View.GONE) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, icon.getId());
        }
        params.setMarginEnd(act.getDP(margin));
        widget.setLayoutParams(params);
        widget.setOnClickListener(v -> openSettings(act));
        return widget;
    }

    public static void openSettings(CoordinatorActivity act) {
        act.fragmentCoordinator.newFragment(SettingsFragment.newInstance(new OCVArgs(), act));
    }
}
