/*
 * Stand-in for Android's part of a session under Robolectric, and the user's: MyVpnService created,
 * started and bound to MainActivity, a network, the user's consent to a VPN when the app asks for
 * it, and the user's taps on the screens.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import net.syverio.vpn_android.MainActivity;
import net.syverio.vpn_android.MyVpnService;
import net.syverio.vpn_android.R;
import net.syverio.vpn_android.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<MyVpnService> serviceController;
    public final MyVpnService service;
    public final MyVpnService.VpnBinder binder;
    public final MainActivity activity;
    /** The connection states that the service broadcast, in their order. */
    public final List<String> states = new ArrayList<>();

    public Host() {
        ShadowVpnBuilder.established = null;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("CONNECTION_STATE"));
            }
        }, new IntentFilter("net.syverio.vpn_android.connectionstate"));
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        serviceController = Robolectric.buildService(MyVpnService.class).create().startCommand(0, 1);
        service = serviceController.get();
        binder = (MyVpnService.VpnBinder) service.binder;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyVpnService.class), service.binder);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** The system ends the service, as when the app goes away. */
    public void destroy() {
        serviceController.destroy();
    }

    /** Makes a network of the given type the active one, connected or not, and broadcasts the change. */
    public void setNetwork(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(type, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Enters settings on a settings screen, as the user would: text, or "true" or "false" for a check box. */
    public void enterSettings(Class<? extends Activity> screen, int container, String... keysAndValues) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Preference preference = fragment.findPreference(keysAndValues[i]);
            if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(keysAndValues[i + 1]));
            } else {
                ((EditTextPreference) preference).setText(keysAndValues[i + 1]);
            }
        }
        shadowOf(activity).clickMenuItem(android.R.id.home);
    }

    public void enterAccount(String user, String password) {
        enterSettings(SettingsActivity.AccountSettingsActivity.class, R.id.pref_frag_id_account, "username", user, "password", password);
    }

    /** Clicks a server in MainActivity's list and gives the consent that the app asks for. */
    public void clickServer(int position) {
        shadowOf((ListView) activity.findViewById(R.id.server_list)).performItemClick(position);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            // The consent is always granted here. On Android the user may refuse the VPN consent
            // dialog, which returns RESULT_CANCELED.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        idle();
    }

    public void clickMenu(int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    public String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    public String notification() {
        Notification notification = shadowOf((Service) service).getLastForegroundNotification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs what the app's threads post to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle();
        }
    }
}
