/*
 * Builds a platform DatePickerDialog from the arguments dia, mes and ano, with mes counted from 1
 * and lowered by one for the picker, plus an optional minimumDate in milliseconds as the lower
 * bound; the date-set callback is kept as an Object and cast when the dialog is built.
 */
package com.ap4.mm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Janela que ajuda a selecionar a data
 *
 */
public class DatePickerDialogFragment extends DialogFragment {

	private Object mFragment;

	public DatePickerDialogFragment() {
	}

	public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener callback) {
		mFragment = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int day = getArguments().getInt("dia");
		int month = getArguments().getInt("mes");
		int year = getArguments().getInt("ano");

		DatePickerDialog datePickerDialog =  new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) mFragment, year, month - 1, day);
		
		if(getArguments().containsKey("minimumDate"))
			datePickerDialog.getDatePicker().setMinDate(getArguments().getLong("minimumDate"));
		
		return datePickerDialog;
	}
}
