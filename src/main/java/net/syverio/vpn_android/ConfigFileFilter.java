/*
 * Hides every plain file whose name does not end in ".conf". The check is case-sensitive, so
 * "vpn.CONF" is hidden.
 */
package net.syverio.vpn_android;

import java.io.File;

/**
 * A picker that shows folders and config files only.
 */
public class ConfigFileFilter extends com.nononsenseapps.filepicker.FilePickerFragment {
    @Override
    protected boolean isItemVisible(File file) {
        return file.isDirectory() || file.getName().endsWith(".conf");
    }
}
