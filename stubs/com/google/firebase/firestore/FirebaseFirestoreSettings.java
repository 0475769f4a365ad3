// Stand-in for Firestore's FirebaseFirestoreSettings (not served): the settings the app sets, kept as given.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    private final boolean timestampsInSnapshotsEnabled;

    private FirebaseFirestoreSettings(boolean timestampsInSnapshotsEnabled) {
        this.timestampsInSnapshotsEnabled = timestampsInSnapshotsEnabled;
    }

    public static class Builder {
        private boolean timestampsInSnapshotsEnabled;

        public Builder setTimestampsInSnapshotsEnabled(boolean enabled) {
            timestampsInSnapshotsEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(timestampsInSnapshotsEnabled); }
    }
}
