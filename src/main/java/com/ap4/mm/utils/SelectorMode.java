package com.ap4.mm.utils;

/**
 * Classe que indica o modo de seleção (true : IN SELETOR | false OUT SELECTOR) nas listas de folders e files
 */
public class SelectorMode {

    /**
     * Public and static, so the field and the setter change one process-wide value.
     */
    public static boolean selectMode;

    public static boolean getSelectMode() {
        return selectMode;
    }

    public static void setSelectMode(boolean select_Mode) {
        selectMode = select_Mode;
    }
}
