// Stand-in for Firebase Storage's UploadTask (not served): the outcome of a finished upload, given to the listeners
// through a play-services Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class UploadTask {
    private final Task<TaskSnapshot> task;

    UploadTask(Task<TaskSnapshot> task) { this.task = task; }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) { return task.addOnFailureListener(listener); }

    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}
