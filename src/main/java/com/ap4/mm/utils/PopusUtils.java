package com.ap4.mm.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ap4.mm.R;

/**
 * Classe que contém funções estáticas úteis para a criação de popups:
 * 1. Snackbars
 * 2. AlertDialogs
 */

public class PopusUtils {

    //Construtor do Popup de Alerta para realização de configurações no mesmo e lançamento
    public static AlertDialog.Builder builder;

    /**
     * Returns the builder of the most recent popup from either createPopup method, or null before
     * the first one.
     */
    public static AlertDialog.Builder getBuilder() {
        return builder;
    }

    /**
     * Método estático que cria e lança um AlertDialog
     *
     * @param activity              Representa a atividade em que é suposto o popup aparecer
     * @param title                 Título do Popup
     * @param viewToGetSnackMessage View colocada no conteúdo do popup
     * @param listener1             Listener de Click no botão positivo do popup
     * @param listener2             Listener de Click no botão negativo do popup
     * @param et_descricao          Edit text a receber o texto. Após click em qualquer um dos botões do dialog o teclado desaparecerá
     */
    public static void createPopup(final Context activity, String title, final View viewToGetSnackMessage, final DialogInterface.OnClickListener listener1, final DialogInterface.OnClickListener listener2, final EditText et_descricao) {
        // et_descricao must not be null, even when it is not inside viewToGetSnackMessage, because
        // its max lines are set and its window token is used to hide the keyboard.

        // Inicialização Popup
        Context wrapper = new ContextThemeWrapper(activity, R.style.Input_Data_Popus);

        // This overwrites the shared static builder, so getBuilder reflects this popup from now
        // on.
        builder = new AlertDialog.Builder(wrapper);

        // Input
        et_descricao.setMaxLines(1);

        // Colocar predefinições do popup (incluindo acção do botão Ok (positiveButton)
        builder.setTitle(title).setView(viewToGetSnackMessage)
                .setPositiveButton(activity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK runs the caller's listener before hiding the keyboard; Cancel
                                // hides it first and then runs listener2.
                                listener1.onClick(dialog, which);
                                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_descricao.getWindowToken(), 0);
                            }
                        })
                .setNegativeButton(activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_descricao.getWindowToken(), 0);
                                listener2.onClick(dialog, which);
                            }
                        });
        // Inicializar Popup
        AlertDialog popup = builder.create();
        // The popup's window asks for the keyboard, so the keyboard goes with it however it closes.
        popup.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        popup.show();
    }

    /**
     * Método que cria e inicia um popup para confirmar de eliminação de uma discussão ou comentário.
     *
     * @param activity            Activity que invoca o popup.
     * @param title               Título do popup.
     * @param viewToGetSnackClick View em que a snackBar é colocada.
     * @param snackMessage        String a mostrar na snackBar depois de o utilizador clicar no botão de confirmação.
     * @param listener1           Listener invocado quando o utilizador confirma a intenção de remover o elemento, clicando no "Ok".
     * @param listener2           Listener invocado quando o utilizador cancela a intenção de remover o elemento, clicando no "Cancel".
     */
    public static void createPopup_Delete(FragmentActivity activity, String title, View viewToGetSnackClick, String snackMessage, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {

        //Construtor do Popup de Alerta para realização de configurações no mesmo e lançamento
        builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Input_Data_Popus));

        // Inicialização SnackBar
        final Snackbar snack = Snackbar.make(viewToGetSnackClick, snackMessage, Snackbar.LENGTH_SHORT);

        // Forces the snackbar message text to white through the support library's snackbar_text
        // view.
        TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);

        //Colocar predefinições do popup
        builder.setTitle(title)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The snackbar is shown only after listener1 returns and only on OK;
                        // Cancel runs listener2 and shows nothing.
                        listener1.onClick(dialog, which);
                        snack.show();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), listener2);
        // Inicializar Popup
        builder.show();
    }

    /**
     * Método que cria uma snack bar com botão; se for fechada sem ser pelo botão executa o listener por omissão,
     * se o botão for clicado executa o listener do botão
     *
     * @param viewToGetSnackClick  View da snackBar no seio da qual é colocada a snackBar
     * @param snackMessage         String que aparece no snackBar
     * @param stringButton         Texto do butão a revelar dentro da snackBar
     * @param listenerDefaultClick Listener executado se a snackBar for fechada sem ser pelo botão
     * @param listenerButtonClick  Listener a chamar após a chamada de click no butão
     */
    public static void createSnackBarWithClick(View viewToGetSnackClick, String snackMessage, String stringButton, final View.OnClickListener listenerDefaultClick, final View.OnClickListener listenerButtonClick) {
        // Inicialização SnackBar
        final Snackbar snack = Snackbar.make(viewToGetSnackClick, snackMessage, Snackbar.LENGTH_SHORT);

        TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);

        // Any dismissal other than the action button, such as a timeout, a swipe or replacement by
        // another snackbar, runs listenerDefaultClick, so exactly one of the two listeners runs
        // per snackbar.
        snack.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);

                //Check that the Snackbar was not dismissed by its action button
                if (event != DISMISS_EVENT_ACTION) {
                    // This receives the snackbar's own view, not viewToGetSnackClick.
                    listenerDefaultClick.onClick(transientBottomBar.getView());
                }
            }
        })
                // Customizar SnackBar
                .setAction(stringButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listenerButtonClick.onClick(v);
                    }
                });

        // Inicializar SnackBar
        snack.show();
    }

    /**
     * Método que cria e mostra uma snack bar informativa, sem botão
     *
     * @param viewToGetSnackClick View da snackBar no seio da qual é colocada a snackBar
     * @param snackMessage        String que aparece no snackBar
     */
    public static void createSnackBarToInform(View viewToGetSnackClick, String snackMessage) {

        // Inicialização SnackBar
        final Snackbar snack = Snackbar.make(viewToGetSnackClick, snackMessage, Snackbar.LENGTH_LONG );

        TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);

        // This uses LENGTH_LONG, while the other snackbars in this class use LENGTH_SHORT.
        snack.show();
    }

}
