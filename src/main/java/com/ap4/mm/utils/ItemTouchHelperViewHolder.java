/*
 * Declares two no-argument callbacks for a view holder's selected and cleared states.
 */
package com.ap4.mm.utils;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();

}
