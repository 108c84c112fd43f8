/*
 * Declares two callbacks: moving an item between two positions and dismissing one at a position.
 */
package com.ap4.mm.utils;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
