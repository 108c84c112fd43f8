/*
 * Declares one method for opening a fragment, plus ten int codes: OTHERS and nine fragment
 * identifiers.
 */
package com.ap4.mm.utils;

import android.support.v4.app.Fragment;

public interface ManageFragmentsInterface {

    /**
     * The codes run from 0 to 9 with no repeats, so each value names exactly one kind.
     */
    int OTHERS = 0;
    int PROJECT_FRAGMENT = 1;
    int DASHBOARD_FRAGMENT = 2;
    int PROGRESS_FRAGMENT = 3;
    int TODO_FRAGMENT = 4;
    int FOLDERS_FRAGMENT = 5;
    int PHOTOS_FRAGMENT = 6;
    int DISCUSSIONS_FRAGMENT = 7;
    int INVITE_FRAGMENT = 8;
    int SETTINGS_FRAGMENT = 9;

    void openFragment(Fragment fragment, boolean keepState, int project_fragment);
}
