// Stand-in for Firebase Auth (not served): holds the signed-in user of the process. Signed out until a test signs a
// user in with signIn (nothing in the app calls it; the sign-in UI's answer does not sign in by itself).
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    /**
     * The user is held only in memory here, while Firebase Auth keeps the signed-in user across
     * app restarts.
     */
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return instance; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public FirebaseUser signIn(String uid, String displayName) {
        currentUser = new FirebaseUser(uid, displayName);
        return currentUser;
    }

    public void signOut() { currentUser = null; }
}
