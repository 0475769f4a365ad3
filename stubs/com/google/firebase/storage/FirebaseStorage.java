// Stand-in for Firebase Storage (not served): the bucket is a local folder, given by the system property
// firebase.storage.dir (default: firebase-storage in the temporary folder); an object's path is its file's path in it.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return instance; }

    public StorageReference getReference(String location) {
        File root = new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
        return new StorageReference(root, location);
    }
}
