/*
 * Stand-in for com.daimajia.swipe's adapters.RecyclerSwipeAdapter (AndroidSwipeLayout 1.2.0),
 * which no registry here serves: only the members this app calls.
 */
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.util.Attributes;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout. Subclasses call
 * {@code mItemManger.bindView(holder.itemView, position)} at the end of onBindViewHolder so the
 * open or closed state of each position survives view recycling.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Tracks which positions are swiped open. Public: activities reach it from outside. */
    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    /**
     * Returns the id of the SwipeLayout inside the row bound at this position.
     */
    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Sets whether one row (Single, the default) or many rows (Multiple) may stay open.
     */
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }
}
