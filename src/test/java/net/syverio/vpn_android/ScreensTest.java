package net.syverio.vpn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void serverListShowsNameFlagOrUnknownAndBadge() {
        ListView list = new Host().activity.findViewById(R.id.server_list);
        View free = list.getAdapter().getView(0, null, list);
        View premium = list.getAdapter().getView(1, null, list);
        assertEquals("Germany", ((TextView) free.findViewById(R.id.server_text)).getText().toString());
        assertEquals(R.drawable.de, image(free, R.id.country_flag));
        assertEquals(R.drawable.free, image(free, R.id.premium_image));
        assertEquals("Test Lab", ((TextView) premium.findViewById(R.id.server_text)).getText().toString());
        assertEquals(R.drawable.unknown, image(premium, R.id.country_flag));
        assertEquals(R.drawable.premium, image(premium, R.id.premium_image));
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsScreensShowTheirFragmentWithUpArrowAndCloseOnMenuItem() {
        checkSettingsScreen(SettingsActivity.class, R.id.pref_frag_id, "use-wifi");
        checkSettingsScreen(SettingsActivity.CustomSettingsActivity.class, R.id.pref_frag_id_custom, "proxy_host");
        checkSettingsScreen(SettingsActivity.AccountSettingsActivity.class, R.id.pref_frag_id_account, "password");
    }

    private static void checkSettingsScreen(Class<? extends Activity> screen, int container, String key) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
        assertNotNull(fragment.findPreference(key));
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerShowsFoldersAndConfigFilesOpensFolderAndReturnsPickedFile() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "configs");
        File folder = new File(root, "sub");
        folder.mkdirs();
        for (File file : new File[]{new File(root, "a.conf"), new File(root, "b.txt"), new File(folder, "c.conf")}) {
            file.createNewFile();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFilePickerActivity.class)
                .putExtra(com.nononsenseapps.filepicker.a.EXTRA_START_PATH, root.getPath());
        MyFilePickerActivity activity = Robolectric.buildActivity(MyFilePickerActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("a.conf", "sub/"), items(list));
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("c.conf"), items(list));
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(new File(folder, "c.conf")), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }
}
