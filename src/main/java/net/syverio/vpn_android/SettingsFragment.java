/*
 * Three preference screens, each inflating one XML resource into the default shared preferences,
 * which MainActivity reads when it builds a profile.
 */
package net.syverio.vpn_android;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The main settings screen; the nested fragments below hold the connection and account settings.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * The nested fragments are public static so the framework can recreate them without an
     * enclosing instance. The tests fill the proxy and URL keys through this screen's activity.
     */
    public static class CustomSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.custom_preferences);
        }
    }

    public static class AccountSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.account_preferences);
        }
    }
}
