/*
 * Shows the notification-type checkboxes and the sync frequency list defined in an XML resource,
 * and keeps the frequency in step with the application singleton. onCreate copies the singleton's
 * period into the "syncFrequence" preference, sets the list summary, then registers for changes. A
 * new choice is pushed back to the singleton and the summary is refreshed. The listener is removed
 * again in onDestroy.
 */
package com.ap4.mm.authentication;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;

/**
 * Preference screen for the notification filters and the sync frequency.
 */
public class NotificationsPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private CheckBoxPreference mCheckBoxTasks;
	private CheckBoxPreference mCheckBoxPhotos;
	private CheckBoxPreference mCheckBoxFiles;
	private CheckBoxPreference mCheckBoxComments;

	private ListPreference mListPreference;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.sync_preferences);		
		
		mCheckBoxTasks = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("notifications_tasks");
		
		mCheckBoxPhotos= (CheckBoxPreference) getPreferenceScreen()
				.findPreference("notifications_photos");
		
		mCheckBoxFiles = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("notifications_files");
		
		mCheckBoxComments = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("notifications_comments");
	
		mListPreference = (ListPreference) getPreferenceScreen()
				.findPreference("syncFrequence");
		
		SharedPreferences sharePref = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// This is written before the listener is registered, so copying the stored value here does
		// not fire onSharedPreferenceChanged.
		sharePref.edit()
		.putString("syncFrequence", "" + AP4Mobile.getInstance().getPeriodFrequenceInSeconds()).commit(); 
		
		setSummaryOfList();
		
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// When the sync frequency has changed, store it and update the
		// summary to reflect its new value.
		if (key.equals("syncFrequence")) {
			// The value is taken from the list preference, not from sharedPreferences, and must
			// parse as an integer count of seconds.
			AP4Mobile.getInstance().setPeriodFrequenceInSeconds(this,
					Integer.parseInt(mListPreference.getValue()));
			setSummaryOfList();
		}
	}

	/**
	 * Looks up the current period in syncValues and shows the label at the same index of
	 * syncOptions, so the two arrays must be parallel. For example, a period of 900 equal to
	 * syncValues[1] shows syncOptions[1]. No match leaves the summary unchanged.
	 */
	public void setSummaryOfList() {

		String array[] = getResources().getStringArray(R.array.syncValues);

		int periodSelected = AP4Mobile.getInstance()
				.getPeriodFrequenceInSeconds();

		for (int i = 0; i < array.length; i++) {
			if (array[i].equals("" + periodSelected)) {
				String arrayOptions[] = getResources().getStringArray(
						R.array.syncOptions);
				mListPreference.setSummary(arrayOptions[i]);
				break;
			}
		}

	}



}
