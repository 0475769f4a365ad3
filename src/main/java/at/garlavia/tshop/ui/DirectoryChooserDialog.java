/*
 * Builds a chain of list dialogs over the file system, starting at external storage. Each dialog
 * lists the folders of one directory. Tapping an entry opens a fresh dialog for that folder or its
 * parent, and OK reports the directory of the dialog it belongs to. No state is kept between
 * steps: each dialog captures its own directory and entry list in its listeners.
 */
package at.garlavia.tshop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import at.garlavia.tshop.R;

/**
 * Lets the user walk the folders from external storage down and pick one; the picked path goes to the Result.
 * The dialog shows as soon as it is created; no caller lets it make new folders.
 */
public class DirectoryChooserDialog {

    public interface Result {
        void onChooseDirectory(String dirPath);
    }

    private final Context context;
    private final Result result;

    public DirectoryChooserDialog(Context context, boolean newFolderEnabled, Result result) {
        this.context = context;
        this.result = result;
        show(Environment.getExternalStorageDirectory());
    }

    /**
     * Entries are '..' first, when a parent exists, then the subfolder names in natural String
     * order, so upper-case names come before lower-case ones. Files are left out.
     */
    private void show(final File dir) {
        final List<String> entries = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add("..");
        }
        List<String> names = new ArrayList<String>();
        File[] children = dir.listFiles();
        // listFiles gives null when the directory can't be read, which leaves only '..' to show.
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) names.add(f.getName());
            }
        }
        Collections.sort(names);
        entries.addAll(names);

        new AlertDialog.Builder(context)
                .setTitle(dir.getAbsolutePath())
                .setItems(entries.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list the dialog displays, so index 0 is '..'
                        // whenever the directory has a parent.
                        String name = entries.get(which);
                        show("..".equals(name) ? dir.getParentFile() : new File(dir, name));
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onChooseDirectory(dir.getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
