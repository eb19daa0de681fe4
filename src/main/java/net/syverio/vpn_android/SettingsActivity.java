/*
 * Three activities, each showing a single preference fragment in its own layout: SettingsActivity
 * holds SettingsFragment, CustomSettingsActivity its CustomSettingsFragment and
 * AccountSettingsActivity its AccountSettingsFragment. Each enables the action bar's up arrow and
 * closes itself on any menu selection.
 */
package net.syverio.vpn_android;

import android.os.Bundle;
import android.view.MenuItem;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        SettingsFragment settingsFragment = new SettingsFragment();
        // Uses the platform FragmentManager, so SettingsFragment must extend the platform
        // Fragment; replace runs on every onCreate, so after recreation a new fragment takes the
        // container.
        getFragmentManager().beginTransaction().replace(R.id.pref_frag_id, settingsFragment).commit();
        // getSupportActionBar returns null under a theme without an action bar, so this screen
        // needs a theme that has one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Any item, not only the up arrow, closes the screen; returning true consumes the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Same pattern as SettingsActivity, with its own layout and the pref_frag_id_custom container.
     */
    public static class CustomSettingsActivity extends android.support.v7.app.AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.custom_settings_layout);

            SettingsFragment.CustomSettingsFragment settingsFragment = new SettingsFragment.CustomSettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.pref_frag_id_custom, settingsFragment).commit();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            finish();
            return true;
        }
    }

    public static class AccountSettingsActivity extends android.support.v7.app.AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.account_settings_layout);

            SettingsFragment.AccountSettingsFragment settingsFragment = new SettingsFragment.AccountSettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.pref_frag_id_account, settingsFragment).commit();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            finish();
            return true;
        }
    }
}
