package com.ap4.mm.utils;

import android.support.v7.widget.Toolbar;

/**
 * Interface da Toolbar da activity do projeto
 * <br>
 * Implemetar os seguintes métodos:<br>
 * 1. getToolbar<br>
 * 2. initToolbar<br>
 * 3. setSubTitle<br>
 * 4. setTitle<br>
 * 5. isSearchMode<br>
 * <br>
 * Extras<br>
 * 1. setScrollFlags
 */
public interface ProjectToolbarInterface {

    /**
     * Retorna o object Toolbar
     *
     * @return toolbar myToolbar
     */
    Toolbar getToolbar();

    /**
     * Inicializa o objeto Toolbar com definições default mais o click da seta previous
     */
    void initToolbar();

    /**
     * Define a subTitulo para os fragmentos da toolbar
     *
     * @param subTitle string a ser edificada como subTitulo
     */
    void setSubTitle(String subTitle);

    /**
     * Define o titulo da toolbar
     *
     * @param title titulo a ser definido
     */
    void setTitle(String title);

    /**
     * Verifica se a toolbar está em modo pesquisa
     *
     * @return true se estiver em modo pesquisa (search), false se estiver em modo normal
     */
    boolean isSearchMode();

    /**
     * Definir o que fazer aos componentes na visualização
     *
     * @param flag_scroll_enabled true ou false para deixar scrollar ou não
     */
    void setScrollFlags(boolean flag_scroll_enabled);
}
