package com.norvario.core.base.coordinators;

import androidx.fragment.app.FragmentTransaction;

import com.norvario.core.R;
import com.norvario.core.base.BaseFragment;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.manifest.runners.ManifestActionRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of screens: a new one is shown over the others, which stay hidden until it is popped.
 */
public class FragmentCoordinator {
    private final CoordinatorActivity act;
    private final List<BaseFragment> fragStack = new ArrayList<>();
    public final ManifestActionRunner actionRunner;

    public FragmentCoordinator(CoordinatorActivity act) {
        this.act = act;
        this.actionRunner = ManifestActionRunner.Companion.getInstance(act);
    }

    public List<BaseFragment> getFragStack() {
        return fragStack;
    }

    public void newFragment(BaseFragment fragment) {
        // A null fragment means the feature is unavailable. The spinner the caller started is
        // stopped here.
        if (fragment == null) {
            act.stopLoading();
            act.displayToast("This feature is not available.");
            return;
        }
        FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        // Only the current top is hidden; the screens below it are already hidden.
        if (!fragStack.isEmpty())
            transaction.hide(fragStack.get(fragStack.size() - 1));
        transaction.add(R.id.fragment_container, fragment);
        // The stack is updated before the asynchronous commit, so getFragStack includes the new
        // screen before it is attached.
        fragStack.add(fragment);
        // This may run after state was saved, in which case the change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the screen on top and shows the one below; an empty stack leaves the activity open.
     */
    public void popBackStackNoClose() {
        if (fragStack.isEmpty())
            return;
        FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        // The screen leaves the list and the fragment manager in the same transaction.
        transaction.remove(fragStack.remove(fragStack.size() - 1));
        if (!fragStack.isEmpty())
            transaction.show(fragStack.get(fragStack.size() - 1));
        transaction.commitAllowingStateLoss();
    }
}
