/*
 * Base for the app's screens. withArgs gives a new fragment its activity and its OCVArgs, and
 * onAttach reads those arguments back. Each time the screen is created or unhidden, showToolbar
 * applies the "toolbar" and "title" arguments to the activity's shared toolbar. The back arrow
 * appears only when the activity's fragment stack holds more than one screen. A static helper also
 * fills a RecyclerView with settings rows.
 */
package com.norvario.core.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvario.core.R;
import com.norvario.core.features.settings.SettingsFragment;
import com.norvario.core.transactions.ValueDelegate;
import com.norvario.core.utility.OCVArgs;

import java.io.Serializable;
import java.util.List;

import coil.Coil;
import coil.request.ImageRequest;

/**
 * A screen of the app. It is opened with OCVArgs under the bundle key "args" and honours its
 * "title" and "toolbar" arguments whenever it is shown.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set by withArgs and set again in onAttach, where the host context is cast, so a host that is
     * not a CoordinatorActivity fails there with a ClassCastException.
     */
    public CoordinatorActivity mAct;
    /**
     * Starts empty so the get calls in showToolbar still work when no "args" bundle was given;
     * onAttach replaces it when one was.
     */
    protected OCVArgs arguments = new OCVArgs();
    /**
     * Toolbar title used when the arguments carry no "title".
     */
    public String header;
    public int layoutID;

    /**
     * The fragment, attached to the activity and given its OCVArgs under the bundle key "args".
     */
    public static <T extends BaseFragment> T withArgs(T fragment, OCVArgs args, CoordinatorActivity act) {
        fragment.setCoordinatorAct(act);
        Bundle bundle = new Bundle();
        bundle.putSerializable("args", args);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCoordinatorAct(CoordinatorActivity act) {
        mAct = act;
    }

    public CoordinatorActivity getCoordinatorAct() {
        return mAct;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mAct = (CoordinatorActivity) context;
        Bundle bundle = getArguments();
        // Arguments are read on attach, before the view exists, so the showToolbar call from
        // onViewCreated already sees them.
        if (bundle != null && bundle.getSerializable("args") != null)
            arguments = (OCVArgs) bundle.getSerializable("args");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showToolbar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            showToolbar();
    }

    private void showToolbar() {
        // Nested fragments leave the activity toolbar to their parent, and a hidden screen must
        // not overwrite the toolbar of the one on top.
        if (isHidden() || getParentFragment() != null)
            return;
        // Only an explicit false hides the toolbar; a missing "toolbar" value shows it. The early
        // return keeps setToolbar from making the toolbar visible again.
        if (Boolean.FALSE.equals(arguments.get("toolbar"))) {
            mAct.findViewById(R.id.toolbar_root).setVisibility(View.GONE);
            return;
        }
        Serializable title = arguments.get("title");
        // A non-null title must be a String or the cast throws. Example: with the root screen plus
        // one pushed screen the stack size is 2, so the back arrow shows and setToolbar hides the
        // settings button.
        mAct.setToolbar(title != null ? (String) title : header, null, mAct.fragmentCoordinator.getFragStack().size() > 1);
    }

    public <T extends View> T findViewById(int id) {
        // requireView throws when called before onCreateView returned a view or after that view is
        // destroyed.
        return requireView().findViewById(id);
    }

    /**
     * Back pressed while the activity's back is silenced; true when this screen closed.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Shows the settings rows in the recycler: each row's title and icon (a resource, a drawable
     * or a URL), its description for accessibility; a tap runs the row, handing a ValueDelegate
     * its row. The developer's secret row also shows versionName.
     */
    public static void initSettingsList(List<SettingsFragment.SettingsItem> items, SettingsFragment fragment, String versionName,
                                        CoordinatorActivity act, RecyclerView recycler, int layout) {
        recycler.setAdapter(new RecyclerView.Adapter<SettingsFragment.SettingsViewHolder>() {
            @NonNull
            @Override
            public SettingsFragment.SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // SettingsViewHolder is an inner class, so it is built on the given fragment
                // instance; bindViews runs once per holder here, not on every bind.
                SettingsFragment.SettingsViewHolder holder = fragment.new SettingsViewHolder(LayoutInflater.from(act).inflate(layout, parent, false));
                holder.bindViews();
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull SettingsFragment.SettingsViewHolder holder, int position) {
                SettingsFragment.SettingsItem item = items.get(position);
                // Example: a secret row titled "About" with versionName "2.1" reads "About" and
                // then "2.1" on a second line, while the accessibility text below keeps the title
                // alone.
                holder.getTitle().setText(item.isDevSecret() ? item.getTitle() + "\n" + versionName : item.getTitle());
                holder.getLayout().setContentDescription(item.getTitle() + ". " + item.getDescription());
                holder.getIcon().setVisibility(View.VISIBLE);
                // Icon sources are tried in the order resource, drawable, URL; with none,
                // INVISIBLE keeps the row's spacing. The icon is made visible first because a
                // recycled holder may still be INVISIBLE from an earlier row.
                if (item.getIconRes() != null)
                    holder.getIcon().setImageResource(item.getIconRes());
                else if (item.getIconDrawable() != null)
                    holder.getIcon().setImageDrawable(item.getIconDrawable());
                else if (item.getIconURL() != null)
                    Coil.imageLoader(act).enqueue(new ImageRequest.Builder(act).data(item.getIconURL()).target(holder.getIcon()).build());
                else
                    holder.getIcon().setVisibility(View.INVISIBLE);
                holder.getLayout().setOnClickListener(v -> {
                    // A ValueDelegate receives the tapped holder so it can change the row in
                    // place; every other row runs its own execute.
                    if (item.getDelegate() instanceof ValueDelegate)
                        ((ValueDelegate<SettingsFragment.SettingsViewHolder>) item.getDelegate()).execute(holder);
                    else
                        item.execute();
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
    }
}
