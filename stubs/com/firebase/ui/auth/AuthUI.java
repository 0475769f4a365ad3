// Stand-in for FirebaseUI's AuthUI (not served): the sign-in intent is a plain intent with the action SIGN_IN and the
// provider ids in EXTRA_PROVIDERS, for a test to answer (it signs in through FirebaseAuth.signIn, then gives the result);
// signing out signs FirebaseAuth out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() { return instance; }

    public SignInIntentBuilder createSignInIntentBuilder() { return new SignInIntentBuilder(); }

    /**
     * FirebaseUI's signOut also signs out of Google sign-in and completes asynchronously. Here
     * only FirebaseAuth is signed out, and the task is already complete.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) { this.providerId = providerId; }

        public String getProviderId() { return providerId; }

        public static class GoogleBuilder {
            public IdpConfig build() { return new IdpConfig("google.com"); }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            providers.clear();
            for (IdpConfig config : configs) providers.add(config.getProviderId());
            return this;
        }

        public Intent build() { return new Intent(SIGN_IN).putStringArrayListExtra(EXTRA_PROVIDERS, providers); }
    }
}
