/*
 * Builds a tab bar from the manifest's tabBar keys and shows the chosen feature's screen in a
 * child fragment above it. Each tab is a TextView kept in the tabs list. A click asks the action
 * runner for the feature's screen, bolds only that tab and replaces the tab_content child. The
 * first tab is clicked once the bar is built, so its screen opens without user input.
 */
package com.norvario.core.manifest;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.models.FeatureObject;
import com.norvario.core.models.MainManifestFeed;
import com.norvario.core.utility.OCVArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu as a tab bar: one tab per feature key in the manifest's tabBar, the chosen one's
 * screen above the bar.
 */
public class ManifestTabFragment extends OCVFragment {
    private final List<TextView> tabs = new ArrayList<>();

    public static BaseFragment newInstance(CoordinatorActivity act, OCVArgs args) {
        return withArgs(new ManifestTabFragment(), args, act);
    }

    @Override
    public void setLayoutID() {
        layoutID = R.layout.manifest_tab_frag;
    }

    @Override
    public void onViewInflated() {
        MainManifestFeed manifest = ((ManifestActivity) mAct).getManifest();
        LinearLayout bar = findViewById(R.id.tab_bar);
        bar.setBackgroundColor(mAct.appColor);
        // Clearing first keeps tabs from an earlier inflation, which belong to an old bar, out of
        // the list.
        tabs.clear();
        for (String key : manifest.getTabBar()) {
            FeatureObject feature = manifest.getFeatures().get(key);
            // Keys with no feature in the manifest get no tab. For example, a tabBar of three keys
            // with one unknown key yields two equal-width tabs.
            if (feature == null)
                continue;
            TextView tab = new TextView(mAct);
            tab.setText(feature.getTitle());
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, mAct.getDP(14), 0, mAct.getDP(14));
            // A width of 0 with weight 1 shares the bar's width equally between the tabs.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tab.setOnClickListener(v -> select(tab, feature, manifest));
            tabs.add(tab);
            bar.addView(tab);
        }
        if (!tabs.isEmpty())
            tabs.get(0).performClick();
    }

    private void select(TextView tab, FeatureObject feature, MainManifestFeed manifest) {
        BaseFragment screen = mAct.fragmentCoordinator.actionRunner.getFragmentFromFeature(feature, manifest, false);
        // A feature type the runner does not know leaves the shown screen and the tab styling as
        // they were.
        if (screen == null) {
            mAct.displayToast("This feature is not available.");
            return;
        }
        for (TextView other : tabs)
            other.setTypeface(null, other == tab ? Typeface.BOLD : Typeface.NORMAL);
        // commitAllowingStateLoss lets the replace go ahead even after the fragment's state was
        // saved.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_content, screen).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
    }
}
