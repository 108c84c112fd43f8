package com.ap4.mm.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ap4.mm.DatePickerDialogFragment;

import java.util.Calendar;

/**
 * DatePickerDialogFragment that hands the chosen date to a DateDialogFragmentListener as a
 * Calendar. As there, the initial date comes from the arguments "dia", "mes" (1-based) and "ano",
 * and "minimumDate" (ms), when present, is the earliest date allowed.
 */
public class DateDialogFragment extends DatePickerDialogFragment {

    private DateDialogFragmentListener listener;
    private int titleRes;

    public interface DateDialogFragmentListener {
        void dateDialogFragmentDateSet(Calendar date);
    }

    public static DateDialogFragment newInstance(Context context, int titleRes, Calendar date) {
        DateDialogFragment fragment = new DateDialogFragment();
        fragment.titleRes = titleRes;
        return fragment;
    }

    public DateDialogFragment() {
        this(new DateSetListener());
    }

    private DateDialogFragment(DateSetListener callback) {
        super(callback);
        callback.fragment = this;
    }

    public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("titleRes", titleRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (savedInstanceState != null) titleRes = savedInstanceState.getInt("titleRes", titleRes);
        if (titleRes != 0) dialog.setTitle(titleRes);
        return dialog;
    }

    /**
     * The parent takes its OnDateSetListener in the constructor, before this fragment exists, so
     * this one is told its fragment right after.
     */
    private static class DateSetListener implements DatePickerDialog.OnDateSetListener {
        private DateDialogFragment fragment;

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (fragment.listener != null) {
                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);
                fragment.listener.dateDialogFragmentDateSet(date);
            }
        }
    }
}
