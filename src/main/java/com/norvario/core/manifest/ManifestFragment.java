/*
 * Builds the main menu from the activity's current manifest when the view is inflated. The header
 * takes the app colour and gets a settings button. The list gets one row per feature from the
 * activity's builder, in the order the manifest's feature map iterates.
 */
package com.norvario.core.manifest;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.manifest.builders.ManifestBuilder;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.models.MainManifestFeed;
import com.norvario.core.utility.OCVArgs;

/**
 * The main menu: a header in the app's colour with the settings button, then one row per feature.
 */
public class ManifestFragment extends OCVFragment {

    public static BaseFragment newInstance(CoordinatorActivity act, OCVArgs args) {
        return withArgs(new ManifestFragment(), args, act);
    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.manifest_frag;
    }

    @Override
    public void onViewInflated() {
        ManifestActivity act = (ManifestActivity) mAct;
        MainManifestFeed manifest = act.getManifest();
        RelativeLayout header = findViewById(R.id.menu_header);
        header.setBackgroundColor(act.appColor);
        ImageView icon = findViewById(R.id.menu_icon);
        // The settings button is 32 dp square with a 12 dp end margin. It lines up with the menu
        // icon's top and bottom, or is centred when the icon is gone. It is drawn black or white
        // for contrast with the manifest's primary hex.
        header.addView(ManifestBuilder.buildSettingsWidget(act, manifest.getPrimaryHex(), icon, 32, 12));
        LinearLayout list = findViewById(R.id.menu_list);
        for (FeatureObject feature : manifest.getFeatures().values())
            list.addView(act.builder.buildMenuItem(feature));
    }

    @Override
    public void onClick(View view) {
    }
}
