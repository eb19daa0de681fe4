/*
 * Robolectric tests of the app's screens. They cover the server list rows of MainActivity, the
 * three settings screens with their preference fragments and up arrow, and MyFilePickerActivity
 * browsing a folder tree and returning a picked file. Each test builds its activity with
 * Robolectric's buildActivity(...).setup(), which runs it through its start-up lifecycle, then
 * inspects views and shadows. The server list comes from a Host, which also starts and binds
 * MyVpnService.
 */
package net.syverio.vpn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;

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
        // getView is called directly with no recycled view, so each row is inflated fresh without
        // the list being laid out. Row 0 must be a free server and row 1 a premium one shown with
        // the unknown flag.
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
        // Robolectric records the resource ID a drawable was created from, which tells which image
        // was set without comparing bitmaps.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsScreensShowTheirFragmentWithUpArrowAndCloseOnMenuItem() {
        // Each settings activity hosts its fragment in its own container ID. The key proves that
        // the fragment added the expected preferences.
        checkSettingsScreen(SettingsActivity.class, R.id.pref_frag_id, "use-wifi");
        checkSettingsScreen(SettingsActivity.CustomSettingsActivity.class, R.id.pref_frag_id_custom, "proxy_host");
        checkSettingsScreen(SettingsActivity.AccountSettingsActivity.class, R.id.pref_frag_id_account, "password");
    }

    private static void checkSettingsScreen(Class<? extends Activity> screen, int container, String key) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The cast fails if the container holds another fragment type. If the container is empty,
        // fragment is null and the next line fails.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
        assertNotNull(fragment.findPreference(key));
        assertTrue((((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the item ID the up arrow sends, so this imitates tapping it, and
        // the screen must finish in response.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerShowsFoldersAndConfigFilesOpensFolderAndReturnsPickedFile() throws Exception {
        // The tree sits in the app's cache folder, so no external storage is needed. b.txt is
        // there to show that only .conf files and folders are listed.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "configs");
        File folder = new File(root, "sub");
        // mkdirs creates the root folder too, so the files below can be created in both folders.
        folder.mkdirs();
        for (File file : new File[]{new File(root, "a.conf"), new File(root, "b.txt"), new File(folder, "c.conf")}) {
            file.createNewFile();
        }
        // The picker lists files only with the storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_FILE allows only files to be picked. Single-click mode makes one tap on a file
        // return it at once, while a tap on a folder opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFilePickerActivity.class)
                .putExtra(AbstractFilePickerActivity.EXTRA_START_PATH, root.getPath())
                .putExtra(AbstractFilePickerActivity.EXTRA_MODE, AbstractFilePickerActivity.MODE_FILE)
                .putExtra(AbstractFilePickerActivity.EXTRA_SINGLE_CLICK, true);
        MyFilePickerActivity activity = Robolectric.buildActivity(MyFilePickerActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Child 0 is always the ".." row, so child 1 is the folder sub here, and then c.conf once
        // inside it.
        waitForItems(list, "..", "sub", "a.conf");
        list.getChildAt(1).performClick();
        waitForItems(list, "..", "c.conf");
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picker hands the file over through the app's FileProvider, under its "root" path.
        assertEquals(Uri.parse("content://net.syverio.vpn_android.provider/root" + new File(folder, "c.conf").getCanonicalPath()),
                shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    /** Waits for the picker's loader to list the given names, the first being its ".." row. */
    private static void waitForItems(RecyclerView list, String... names) throws InterruptedException {
        // The picker fills the list asynchronously, so the rows are polled until they match
        // exactly, in order. A missing or extra row keeps the test waiting until Host.waitFor
        // times out after 20 s.
        Host.waitFor("the picker to list " + Arrays.asList(names), () -> items(list).equals(Arrays.asList(names)));
    }

    private static List<Object> items(RecyclerView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are read, so every expected row must fit on screen. text1 is
            // the name view of each picker row.
            items.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return items;
    }
}
