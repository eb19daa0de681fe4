package net.syverio.vpn_android;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

@SuppressLint("Registered")
public class MyFilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {

    /**
     * Builds the picker fragment. The mode and flag arguments are forwarded unchanged; only a null
     * start path is replaced.
     */
    @Override
    protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(final String string, final int mode, final boolean checkable,
                                                                                         final boolean secondFlag, final boolean thirdFlag, final boolean fourthFlag) {
        // Every picker this activity opens is a ConfigFileFilter, whatever the caller asks for.
        com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> fragment = new ConfigFileFilter();
        // Fall back to external storage when no start path is given
        if (string == null) {
            fragment.setArgs(Environment.getExternalStorageDirectory().getPath(), mode, checkable, secondFlag, thirdFlag, fourthFlag);
        } else {
            fragment.setArgs(string, mode, checkable, secondFlag, thirdFlag, fourthFlag);
        }
        return fragment;
    }
}
