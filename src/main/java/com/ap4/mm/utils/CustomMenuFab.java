package com.ap4.mm.utils;

import android.content.Context;
import android.view.View;

import com.ap4.mm.R;
import com.github.clans.fab.FloatingActionButton;

/**
 * Classe que define um fabObject com o seu respetivo nome para colocar a acompanhar os botões do FabMenu
 */
public class CustomMenuFab extends FloatingActionButton {

    public CustomMenuFab(Context context, String nameOfButton, int drawable_icon, View.OnClickListener listenerFab) {
        super(context);
        setLabelText(nameOfButton);
        setImageResource(drawable_icon);
        // Normal and pressed colours are both colorPrimary, so a press shows no colour change.
        setColorNormal(getResources().getColor(R.color.colorPrimary));
        setColorPressed(getResources().getColor(R.color.colorPrimary));
        // Mini size is applied to every button built by this constructor.
        setButtonSize(FloatingActionButton.SIZE_MINI);
        setOnClickListener(listenerFab);
    }

}
