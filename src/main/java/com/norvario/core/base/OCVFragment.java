package com.norvario.core.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A screen inflated from its layoutID; onViewInflated runs once its views exist, after the
 * loading spinner of whatever opened it stopped.
 */
public abstract class OCVFragment extends BaseFragment implements View.OnClickListener {
    public abstract void setLayoutID();

    public abstract void onViewInflated();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // layoutID must be set here, before inflation. Left at 0, inflation throws.
        setLayoutID();
        return inflater.inflate(layoutID, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The spinner stops before onViewInflated, so a load started there keeps spinning. The
        // toolbar is set afterwards by super.
        mAct.stopLoading();
        onViewInflated();
        super.onViewCreated(view, savedInstanceState);
    }
}
