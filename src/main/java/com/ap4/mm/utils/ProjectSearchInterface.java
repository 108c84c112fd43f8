package com.ap4.mm.utils;

import android.view.Menu;
import android.view.MenuItem;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.List;

/**
 * Interface da Search Bar da activity do projeto
 * <br>
 * Implemetar os seguintes métodos:<br>
 * 1. setMenuItemSearch<br>
 * 2. initSearchView<br>
 * <br>
 * Extras<br>
 * 1. showHideSearchButton
 */
public interface ProjectSearchInterface {

    /**
     * Define o objeto MenuItem que representa a button "Search"
     *
     * @param item objeto menuItem
     */
    void setMenuItemSearch(MenuItem item);

    /**
     * Inicializa o objeto searchview, incluindo ouvintes para comunicação das modificações de estado
     *
     * @param listerSearch      listener que acciona as mudanças de estado (search on ou search off)
     * @param listerQueryChange listener que detecta mudanças na string a ser procurada a cada tecla pressionada
     */
    void initSearchView(MaterialSearchView.SearchViewListener listerSearch, MaterialSearchView.OnQueryTextListener listerQueryChange);

    /**
     * Mostra ou esconde o objeto MenuItem que representa a button "Search"
     *
     * @param list        lista a ser averiguada o tamanho
     * @param menu        menu a ser referenciado para mostrar
     * @param RES_BUTTONS ID do menu button a ser mostrado
     */
    void showHideSearchButton(List<?> list, Menu menu, int RES_BUTTONS);
}
