package com.ap4.mm.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

/**
 * Interface do FAB da activity do projeto.<br>
 * Implementar os seguintes métodos:<br>
 * 1. getMenuFab<br>
 * 2. initMenuFabButton_2<br>
 * 3. initMenuFabButton_3<br>
 * 4. getFab<br>
 * 5. initFabButton<br>
 * 6. initFabMenuScroll<br>
 * 7. hideFabButtonScroll<br>
 * <br>
 * Extras<br>
 * 1. showMenuFab<br>
 * 2. showFab<br>
 * 3. hideMenuFab<br>
 * 4. hideFab<br>
 * 5. removeAllButtonFab<br>
 * 6. isVisible<br>
 * 7. closeMenuFab<br>
 */
public interface ProjectFabInterface {

    /**
     * Returns the FabMenu object
     *
     * @return objeto FabMenu
     */
    FloatingActionMenu getMenuFab();

    /**
     * Initiates a FabMenu with max 2 buttons
     *
     * @param titleFab1        Title of the top button in the Menu;
     * @param titleFab2        Title of the bottom button in the Menu;
     * @param drawableIconFab1 ID of the top button icon in the FabMenu
     * @param drawableIconFab2 ID of the bottom button icon in the FabMenu
     * @param listenerFab1     Click Listener for the top button in the Menu;
     * @param listenerFab2     Click Listener for the bottom button in the Menu
     */
    void initMenuFabButton_2(String titleFab1, String titleFab2, int drawableIconFab1, int drawableIconFab2, View.OnClickListener listenerFab1, View.OnClickListener listenerFab2);

    /**
     * Initiates a FabMenu with max 3 buttons
     *
     * @param titleFab1        Title of the top button in the Menu;
     * @param titleFab2        Title of the first button in the Menu;
     * @param titleFab3        Title of the second button in the Menu
     * @param drawableIconFab1 ID of the top button icon in the FabMenu
     * @param drawableIconFab2 ID of the first button icon in the FabMenu
     * @param drawableIconFab3 ID of the second button icon in the FabMenu
     * @param listenerFab1     Click Listener for the top button in the Menu;
     * @param listenerFab2     Click Listener for the first button in the Menu;
     * @param listenerFab3     Click Listener for the second button in the Menu
     */
    void initMenuFabButton_3(String titleFab1, String titleFab2, String titleFab3, int drawableIconFab1, int drawableIconFab2, int drawableIconFab3, View.OnClickListener listenerFab1, View.OnClickListener listenerFab2, View.OnClickListener listenerFab3);

    /**
     * Show the FabMenu object
     */
    void showMenuFab();

    /**
     * Returns the FAB object
     *
     * @return objeto Fab
     */
    FloatingActionButton getFab();

    /**
     * Initiates the FAB button
     *
     * @param listener     Click Listener for the FAB
     * @param drawableIcon ID do ícone do FAB
     */
    void initFabButton(View.OnClickListener listener, int drawableIcon);

    /**
     * Show the FAB
     */
    void showFab();

    /**
     * Hide the FabMenu
     */
    void hideMenuFab();

    /**
     * Hide the FAB
     */
    void hideFab();

    /**
     * Remove the FabMenu
     */
    void removeAllButtonFab();

    /**
     * Checks FabIsVisible
     *
     * @return boolean true or false
     */
    boolean isVisible();

    /**
     * Close the FabMenu
     */
    void closeMenuFab();

    /**
     * Define o comportamento do click do fabMenu após o scroll estar no fim da página.<br>
     *
     * @param recyclerView lista onde se fez scroll down
     */
    void initFabMenuScroll(RecyclerView recyclerView);

    /**
     * Define o comportamento do fab na respetiva lista depois de se fazer scroll num recyclerView
     * @param mRecyclerView lista onde se fez scroll
     */
    void hideFabButtonScroll(final RecyclerView mRecyclerView);
}
