/*
 * Shows a settings screen built from R.xml.preferences. The framework writes each change to the
 * default shared preferences.
 */
package com.torledex.droid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torledex.droid.lite.R;

/**
 * Edits the default SharedPreferences that Globals.preferences reads.
 */
public class PreferencesEditorActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
