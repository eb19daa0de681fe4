/*
 * Stand-in for the file picker library's activity, under its shrunk name: it asks its subclass for
 * the picker fragment, with the values of its intent's extras, and shows it.
 */
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class a<T> extends Activity {
    public static final String EXTRA_START_PATH = "start_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        b<T> fragment = a(intent.getStringExtra(EXTRA_START_PATH), intent.getIntExtra("mode", 0),
                intent.getBooleanExtra("allow_multiple", false), intent.getBooleanExtra("allow_create_dir", false),
                intent.getBooleanExtra("allow_existing_file", true), intent.getBooleanExtra("single_click", true));
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    protected abstract b<T> a(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir,
                              boolean allowExistingFile, boolean singleClick);
}
