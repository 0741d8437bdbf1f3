package com.Ralnoza.RepairOrderManager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, read by the other screens through the default shared preferences. It also
 * holds the entries that open the operation, location, custom field, backup and legal screens.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
