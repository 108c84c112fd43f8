/*
 * Builds a 24-hour TimePickerDialog from the fragment's arguments and passes the picked time to a
 * listener set with setDateDialogFragmentListener. The title resource is written to the saved
 * state, so it survives re-creation; the listener is held only in a field.
 */
package com.ap4.mm;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog to pick a time. The initial time comes from the arguments "hour" and "min"; the chosen
 * time goes to the listener as a Calendar with HOUR_OF_DAY and MINUTE set.
 */
public class TimePickerDialogFragment extends DialogFragment {

	private int titleRes;
	private DateDialogFragmentListener listener;

	public interface DateDialogFragmentListener {
		void dateDialogFragmentDateSet(Calendar date);
	}

	public static TimePickerDialogFragment newInstance(Context context, int titleRes, Calendar date) {
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		fragment.titleRes = titleRes;
		return fragment;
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

		// On re-creation the field set by newInstance is gone, so the title comes back from the
		// bundle, with the current value as the fallback when the key is absent.
		if (savedInstanceState != null) {
			titleRes = savedInstanceState.getInt("titleRes", titleRes);
		}
		// A key that is missing from the arguments reads as 0, so the dialog would open at 00:00.
		int hour = getArguments().getInt("hour");
		int minute = getArguments().getInt("min");

		// The final argument true makes the picker use 24-hour mode.
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only the hour and minute are replaced: the date stays today's, and seconds and
				// milliseconds keep the clock's current values, so picking 14:05 gives today at
				// 14:05 plus the current seconds.
				Calendar date = Calendar.getInstance();
				date.set(Calendar.HOUR_OF_DAY, hourOfDay);
				date.set(Calendar.MINUTE, minute);
				if (listener != null) {
					listener.dateDialogFragmentDateSet(date);
				}
			}
		}, hour, minute, true);
		timePickerDialog.setTitle(titleRes);

		return timePickerDialog;
	}
}
