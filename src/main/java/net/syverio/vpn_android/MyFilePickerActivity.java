/*
 * Supplies the file picker with a ConfigFileFilter fragment over java.io.File, passing the mode,
 * multi-select, directory-creation, existing-file and single-click options through unchanged.
 */
package net.syverio.vpn_android;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

/**
 * Suppresses the lint check that every Activity subclass is registered in the manifest.
 */
@SuppressLint("Registered")
public class MyFilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {

    @Override
    protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(final String startPath, final int mode, final boolean allowMultiple,
                                                                                         final boolean allowCreateDir, final boolean allowExistingFile, final boolean singleClick) {
        // A new fragment is built on every call; ConfigFileFilter must be an
        // AbstractFilePickerFragment of File for this assignment to compile.
        com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> fragment = new ConfigFileFilter();
        // Fall back to external storage when no start path is given
        if (startPath == null) {
            fragment.setArgs(Environment.getExternalStorageDirectory().getPath(), mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        } else {
            fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        }
        return fragment;
    }
}
