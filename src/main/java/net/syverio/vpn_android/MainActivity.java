/*
 * Lists the servers from resources, then both starts and binds MyVpnService. Because the service
 * is started and not only bound, a running tunnel outlives this activity's unbind. A click stores
 * the server's JSON and asks for VPN consent. On approval, saved settings are merged into that
 * JSON and the profile goes to the binder's connect. The service's events come back through
 * VpnEventListener and refresh one status line. Until the binding arrives, binder is null and
 * connect or disconnect requests are dropped.
 */
package net.syverio.vpn_android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The server list. A click on a server asks for the user's consent to a VPN, then connects
 * through MyVpnService, whose state shows in the status line.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements VpnEventListener, ServiceConnection,
        AdapterView.OnItemClickListener {
    // Settings that go into the server's JSON, as TunnelConnector and the connection loop read them
    private static final String[] PROFILE_SETTINGS = {"use-wifi", "proxy_host", "proxy_port", "url_host", "url_port", "direct_tls"};

    private MyVpnService.VpnBinder binder;
    /**
     * JSON text of the last clicked server list entry, which createProfile parses.
     */
    private String server;
    private TextView statusText;
    private boolean connected = false;
    private long downloaded = 0;
    private long uploaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = (TextView) findViewById(R.id.status_text);
        ListView serverList = (ListView) findViewById(R.id.server_list);
        serverList.setAdapter(new ServerListAdapter(this, getResources().getStringArray(R.array.servers)));
        serverList.setOnItemClickListener(this);
        showStatus();

        Intent service = new Intent(this, MyVpnService.class);
        startService(service);
        bindService(service, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (MyVpnService.VpnBinder) service;
        // Hands this activity to the service through its binder.
        binder.setContext(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        server = (String) parent.getItemAtPosition(position);
        // prepare returns null once the user has already consented, so the result path is called
        // directly with RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refusal, or a click before the binding arrives, connects nothing. A server entry that
        // is not a JSON object is only logged.
        if (resultCode == RESULT_OK && binder != null) {
            try {
                binder.connect(createProfile());
            } catch (JSONException e) {
                Log.d("EXCEPTION", "E", e);
            }
        }
    }

    private ServerProfile createProfile() throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> settings = preferences.getAll();
        // Each saved setting replaces the server's value for the same key, always as a string. A
        // boolean true becomes "true", which TunnelConnector compares with equals. Keys that were
        // never set keep the server's value.
        JSONObject json = new JSONObject(server);
        for (String key : PROFILE_SETTINGS) {
            Object value = settings.get(key);
            if (value != null) {
                json.put(key, value.toString());
            }
        }
        // The username and password come from preferences, not from the server entry.
        return new ServerProfile(preferences.getString("username", ""), preferences.getString("password", ""), json.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking the menu event as handled.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.action_disconnect && binder != null) {
            binder.disconnect();
        }
        return true;
    }

    private void showStatus() {
        // Shows the state text followed by the totals: 1200 bytes down and 800 up read " ↓1200 B
        // ↑800 B".
        statusText.setText(getString(connected ? R.string.connected : R.string.disconnected)
                + " \u2193" + downloaded + " B \u2191" + uploaded + " B");
    }

    @Override
    public void onOpen() {
        connected = true;
        showStatus();
    }

    @Override
    public void onClose() {
        connected = false;
        showStatus();
    }

    @Override
    public void onDownloaded(long bytes) {
        // The value replaces the previous one rather than adding to it, so it must be a running
        // total.
        downloaded = bytes;
        showStatus();
    }

    @Override
    public void onUploaded(long bytes) {
        uploaded = bytes;
        showStatus();
    }
}
