// Stand-in for FirebaseUI's IdpResponse (not served): the answer to the sign-in intent. No result intent means the
// sign-in was cancelled; a failed sign-in is answered with getErrorIntent(error).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_ERROR = "com.firebase.ui.auth.ERROR";
    private final Exception error;

    private IdpResponse(Exception error) { this.error = error; }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        // Any non-null intent gives a response in this stub, a success when it has no error extra;
        // FirebaseUI gives null for an intent that holds no response.
        return new IdpResponse((Exception) resultIntent.getSerializableExtra(EXTRA_ERROR));
    }

    public static Intent getErrorIntent(Exception error) { return new Intent().putExtra(EXTRA_ERROR, error); }

    public Exception getError() { return error; }
}
