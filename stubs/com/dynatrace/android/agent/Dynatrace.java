// Stand-in for the Dynatrace agent API (not served): accepts each call and reports nothing.
package com.dynatrace.android.agent;

import com.dynatrace.agent.api.EventData;
import com.dynatrace.android.agent.conf.UserPrivacyOptions;

public final class Dynatrace {
    private Dynatrace() {}

    /**
     * Ignored here. The real agent applies these privacy settings to what it collects.
     */
    public static void applyUserPrivacyOptions(UserPrivacyOptions options) {}
    public static void identifyUser(String user) {}
    public static void sendEvent(EventData data) {}
    public static void reportError(String message, Throwable error) {}
    public static DTXAction enterAction(String name) { return new DTXAction(); }

    /** A user action; leaving it reports nothing. */
    public static final class DTXAction {
        public void leaveAction() {}
    }
}
