package com.norvario.core.base.recycler;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Looks up the row's views; called once the holder is constructed.
     */
    public abstract void bindViews();

    public <T extends View> T findViewById(int id) {
        // Searches only within this row's view.
        return itemView.findViewById(id);
    }
}
