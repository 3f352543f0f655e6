// Stand-in for UXCam's configuration (a session-recording service, not served here): holds the
// app key and the two options the app sets.
package com.uxcam.datamodel;

public class UXConfig {
    private final String appKey;
    private final boolean automaticScreenNameTagging;
    private final boolean improvedScreenCapture;

    private UXConfig(Builder builder) {
        appKey = builder.appKey;
        automaticScreenNameTagging = builder.automaticScreenNameTagging;
        improvedScreenCapture = builder.improvedScreenCapture;
    }

    public static class Builder {
        private final String appKey;
        private boolean automaticScreenNameTagging;
        private boolean improvedScreenCapture;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder enableAutomaticScreenNameTagging(boolean enable) {
            automaticScreenNameTagging = enable;
            return this;
        }

        public Builder enableImprovedScreenCapture(boolean enable) {
            improvedScreenCapture = enable;
            return this;
        }

        public UXConfig build() {
            return new UXConfig(this);
        }
    }
}
