/*
 * An empty ListFragment subclass; all behavior is inherited from ListFragment.
 */
package com.ap4.mm.tablet;

import android.support.v4.app.ListFragment;

public class ListProgress extends ListFragment {

}
