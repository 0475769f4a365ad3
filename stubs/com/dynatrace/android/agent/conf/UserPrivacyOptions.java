// Stand-in for the Dynatrace agent's privacy options (not served): holds the level it is built with.
package com.dynatrace.android.agent.conf;

public final class UserPrivacyOptions {
    private final DataCollectionLevel level;

    private UserPrivacyOptions(DataCollectionLevel level) { this.level = level; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private DataCollectionLevel level = DataCollectionLevel.OFF;

        public Builder withDataCollectionLevel(DataCollectionLevel level) { this.level = level; return this; }
        public UserPrivacyOptions build() { return new UserPrivacyOptions(level); }
    }
}
