// Stand-in for UXCam (a session-recording service, not served here): records nothing; it keeps the
// configuration of the running session until the session is stopped.
package com.uxcam;

import com.uxcam.datamodel.UXConfig;

public final class UXCam {
    private static UXConfig config;

    private UXCam() {
    }

    public static synchronized void startWithConfiguration(UXConfig configuration) {
        config = configuration;
    }

    public static synchronized void stopSessionAndUploadData() {
        config = null;
    }
}
