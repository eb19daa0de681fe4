/*
 * Stand-in for the file picker library's fragment, under its shrunk name. It lists the files of a
 * folder that isItemVisible lets through; a folder opens, a file goes back to the activity's caller
 * as its result and the activity finishes.
 */
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b<T> extends ListFragment {
    private File folder;
    private final List<File> items = new ArrayList<>();

    public void a(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir,
                  boolean allowExistingFile, boolean singleClick) {
        folder = new File(startPath);
    }

    protected boolean isItemVisible(File file) {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        show(folder);
    }

    private void show(File dir) {
        folder = dir;
        items.clear();
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (isItemVisible(file)) {
                    items.add(file);
                    names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        File file = items.get(position);
        if (file.isDirectory()) {
            show(file);
        } else {
            getActivity().setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            getActivity().finish();
        }
    }
}
