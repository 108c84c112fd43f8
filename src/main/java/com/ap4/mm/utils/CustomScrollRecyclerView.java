package com.ap4.mm.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager whose scrolling can be switched off, e.g. while a list is emptied
 * and refilled.
 */
public class CustomScrollRecyclerView extends LinearLayoutManager {

    private boolean isScrollEnabled = true;

    public CustomScrollRecyclerView(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled && super.canScrollVertically();
    }
}
