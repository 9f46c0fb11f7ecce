package com.talvirex.dev1.clientserenity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: edits the default SharedPreferences that the app reads (tcp_protocol, SMS,
 * remote_address, remote_port).
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
