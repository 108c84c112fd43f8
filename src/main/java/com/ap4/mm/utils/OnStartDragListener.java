/*
 * Declares a single callback that receives the RecyclerView view holder to start dragging.
 */
package com.ap4.mm.utils;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
