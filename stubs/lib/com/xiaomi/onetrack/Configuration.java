// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack), which can't be had here:
// holds the configuration values OneTrackHelper builds.
package com.xiaomi.onetrack;

public class Configuration {
    private final String appId;
    private final OneTrack.Mode mode;
    private final boolean useCustomPrivacyPolicy;

    private Configuration(Builder b) {
        appId = b.appId;
        mode = b.mode;
        useCustomPrivacyPolicy = b.useCustomPrivacyPolicy;
    }

    public static class Builder {
        private String appId;
        private OneTrack.Mode mode;
        private boolean useCustomPrivacyPolicy;

        public Builder() {
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean use) {
            this.useCustomPrivacyPolicy = use;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
