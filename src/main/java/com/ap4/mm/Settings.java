/*
 * Shows the preference screen from R.xml.settings and keeps the AP4Mobile singleton in step with
 * it. onResume looks up the preferences, copies the notification state and sync period from
 * AP4Mobile into the screen, attaches browser links to credit entries, and only then registers
 * this activity as the shared-preference listener; onPause unregisters it, so changes are handled
 * only while the screen is visible. onSharedPreferenceChanged writes the sync period and the
 * notification toggle back to AP4Mobile and enables or disables the dependent entries. The
 * notifications entry may be a CheckBoxPreference or a SwitchPreference, and its class decides
 * which of the two fields is set.
 */
package com.ap4.mm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.ap4.mm.utils.AppCompatPreferenceActivity;

public class Settings extends AppCompatPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * At most one of this and mSwitchNotifications is set in onResume; onSharedPreferenceChanged
     * relies on a null here to use the switch instead.
     */
    private CheckBoxPreference mCheckBoxNotifications;
    private SwitchPreference mSwitchNotifications;
    private CheckBoxPreference mCheckBoxTasks;
    private CheckBoxPreference mCheckBoxPhotos;
    private CheckBoxPreference mCheckBoxFiles;
    private CheckBoxPreference mCheckBoxComments;
    /**
     * Sync-frequency list whose values are numbers of seconds stored as strings.
     */
    private ListPreference mListPreference;
    private Preference apache;
    private Preference gson;
    private Preference espresso_tests;
    private Preference volley;
    private Preference materialSearchView;
    private Preference fab_clans;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(null);

        // Only the layout is loaded here; every lookup and listener is done in onResume, so the
        // state is refreshed each time the screen comes back.
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCheckBoxTasks = (CheckBoxPreference) getPreferenceScreen().findPreference("notifications_tasks");
            mCheckBoxPhotos =
                    (CheckBoxPreference) getPreferenceScreen().findPreference("notifications_photos");
            mCheckBoxFiles =
                    (CheckBoxPreference) getPreferenceScreen().findPreference("notifications_files");
            mCheckBoxComments =
                    (CheckBoxPreference) getPreferenceScreen().findPreference("notifications_comments");
            mListPreference = (ListPreference) getPreferenceScreen().findPreference("syncFrequence");

            // Compares exact classes, so a subclass of either preference type would match neither
            // branch and leave both fields null.
            if(getPreferenceScreen().findPreference("notifications").getClass().equals(CheckBoxPreference.class)) {
                mCheckBoxNotifications =
                        (CheckBoxPreference) getPreferenceScreen().findPreference("notifications");
                mCheckBoxNotifications.setChecked(AP4Mobile.getInstance().isNotificationsActive(this));

                // An unchecked toggle disables the category checkboxes and the sync list from the
                // start.
                if (!mCheckBoxNotifications.isChecked()) setNotificationsFieldsActive(false);

            } else if(getPreferenceScreen().findPreference("notifications").getClass().equals(SwitchPreference.class)) {
                mSwitchNotifications =
                        (SwitchPreference) getPreferenceScreen().findPreference("notifications");
                mSwitchNotifications.setChecked(AP4Mobile.getInstance().isNotificationsActive(this));

                if (!mSwitchNotifications.isChecked()) setNotificationsFieldsActive(false);
            }

            apache = (Preference) getPreferenceScreen().findPreference("apache");
            // Each credit entry opens an external page with ACTION_VIEW; returning true marks the
            // click as handled.
            apache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hc.apache.org/"));
                    startActivity(browserIntent);
                    return true;
                }
            });

            volley = (Preference) getPreferenceScreen().findPreference("volley");
            volley.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://android.googlesource.com/platform/frameworks/volley/"));
                    startActivity(browserIntent);
                    return true;
                }
            });

            materialSearchView = (Preference) getPreferenceScreen().findPreference("materialSearchView");
            materialSearchView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/MiguelCatalan/MaterialSearchView"));
                    startActivity(browserIntent);
                    return true;
                }
            });

            fab_clans = (Preference) getPreferenceScreen().findPreference("clans_fab");
            fab_clans.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/Clans/FloatingActionButton"));
                    startActivity(browserIntent);
                    return true;
                }
            });

            espresso_tests = (Preference) getPreferenceScreen().findPreference("espresso_tests");
            espresso_tests.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.android.com/training/testing/espresso/index.html"));
                    startActivity(browserIntent);
                    return true;
                }
            });

        } catch (Exception ex) { }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes AP4Mobile's current period to the stored "syncFrequence" value, e.g. 3600 becomes
        // "3600"; the listener is registered only afterwards, so this write does not come back
        // through onSharedPreferenceChanged.
        prefs.edit().putString("syncFrequence", "" + AP4Mobile.getInstance().getPeriodFrequenceInSeconds()).commit();

        setSummaryOfList();

        // Registered last, after all fields are assigned, so callbacks never see unset
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing with the registration in onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls back to the superclass only when the item is neither logout nor the home arrow.
        boolean handled = false;

        if (item.getItemId() == R.id.option_logout) {
            handled = true;
            AP4Mobile.getInstance().logout(getApplicationContext());
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            handled = true;
            finish();
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("syncFrequence")) {
            // The list value is seconds as text, e.g. "900" becomes 900, and the summary is
            // refreshed to match.
            AP4Mobile.getInstance().setPeriodFrequenceInSeconds(this, Integer.parseInt(mListPreference.getValue()));
            setSummaryOfList();
        } else if(key.equals("notifications")) {
            // Whichever field onResume filled tells which preference type holds the toggle.
            if(mCheckBoxNotifications != null) {
                AP4Mobile.getInstance().setNotificationsActive(this, mCheckBoxNotifications.isChecked());
                setNotificationsFieldsActive(mCheckBoxNotifications.isChecked());
            } else {
                AP4Mobile.getInstance().setNotificationsActive(this, mSwitchNotifications.isChecked());
                setNotificationsFieldsActive(mSwitchNotifications.isChecked());
            }
        }
    }

    /**
     * syncValues and syncOptions are read as parallel arrays: the index of the entry equal to the
     * current period picks the label, e.g. a period matching syncValues[2] shows syncOptions[2];
     * with no match the summary is left unchanged.
     */
    public void setSummaryOfList() {
        String[] array = getResources().getStringArray(R.array.syncValues);

        int periodSelected = AP4Mobile.getInstance().getPeriodFrequenceInSeconds();

        for(int i = 0; i < array.length; i++) {
            if(array[i].equals("" + periodSelected)) {
                String summary = getResources().getStringArray(R.array.syncOptions)[i];
                mListPreference.setSummary(summary);
                break;
            }
        }
    }

    /**
     * The four category checkboxes and the sync list are switched together, so they follow the
     * main notifications toggle.
     */
    public void setNotificationsFieldsActive(boolean active) {
        mCheckBoxTasks.setEnabled(active);
        mCheckBoxPhotos.setEnabled(active);
        mCheckBoxFiles.setEnabled(active);
        mCheckBoxComments.setEnabled(active);
        mListPreference.setEnabled(active);
    }
}
