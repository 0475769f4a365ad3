// Stand-in for Firebase Storage's StorageReference (not served): a path in the local bucket folder; putBytes writes the
// bytes to that file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public StorageReference child(String pathString) { return new StorageReference(root, path + "/" + pathString); }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // The file is written before putBytes returns in this stub, while Firebase Storage uploads
        // in the background.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }
}
