/*
 * Stand-in for com.daimajia.swipe's implments.SwipeItemRecyclerMangerImpl (AndroidSwipeLayout
 * 1.2.0), which no registry here serves: only the members this app calls.
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers which adapter positions are swiped open and applies that state to the SwipeLayout
 * of each row as it is bound. In Mode.Single, opening one row closes all the others.
 */
public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> adapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    /** Positions that are open, including rows that are off screen at the moment. */
    private final Set<Integer> openPositions = new HashSet<>();
    /** Every SwipeLayout bound so far, with the position it currently shows. */
    private final Map<SwipeLayout, Integer> boundLayouts = new WeakHashMap<>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        for (SwipeLayout layout : layouts()) {
            layout.close(false);
        }
    }

    /**
     * Finds the row's SwipeLayout (by getSwipeLayoutResourceId), starts tracking it and opens or
     * closes it to match the state remembered for this position.
     */
    public void bindView(View view, int position) {
        int id = adapter.getSwipeLayoutResourceId(position);
        View found = view.getId() == id ? view : view.findViewById(id);
        if (!(found instanceof SwipeLayout)) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        SwipeLayout layout = (SwipeLayout) found;
        boolean known = boundLayouts.containsKey(layout);
        boundLayouts.put(layout, position);
        if (!known) {
            layout.addSwipeListener(new Tracker());
        }
        if (openPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    /**
     * Closes every tracked row but this one and forgets every open position but its own.
     */
    public void closeAllExcept(SwipeLayout keep) {
        Integer keptPosition = keep == null ? null : boundLayouts.get(keep);
        boolean keptOpen = keptPosition != null && openPositions.contains(keptPosition);
        openPositions.clear();
        if (keptOpen) {
            openPositions.add(keptPosition);
        }
        for (SwipeLayout layout : layouts()) {
            if (layout != keep) {
                layout.close(true);
            }
        }
    }

    /**
     * Closes every tracked row and forgets every open position.
     */
    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : layouts()) {
            layout.close(true);
        }
    }

    private List<SwipeLayout> layouts() {
        return new ArrayList<>(boundLayouts.keySet());
    }

    /** Keeps openPositions in step with what the user does to a row. */
    private class Tracker implements SwipeLayout.SwipeListener {

        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                closeAllExcept(layout);
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            Integer position = boundLayouts.get(layout);
            if (position == null) {
                return;
            }
            if (mode == Attributes.Mode.Single) {
                closeAllExcept(layout);
            }
            openPositions.add(position);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            Integer position = boundLayouts.get(layout);
            if (position != null) {
                openPositions.remove(position);
            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
