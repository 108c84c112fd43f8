package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

/**
 * Lint's ValidFragment check is suppressed. The class adds nothing to Fragment.
 */
@SuppressLint("ValidFragment")
public class FragmentDetails extends Fragment {


}
