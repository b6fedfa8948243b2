// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model.sensor;

import com.philips.lighting.hue.sdk.PHHttpConnection;

import java.io.IOException;

/** The configuration of a presence sensor; a change is written to the bridge. */
public class PHPresenceSensorConfiguration {
    private final String configUrl;

    PHPresenceSensorConfiguration(String configUrl) {
        this.configUrl = configUrl;
    }

    /** PUT /sensors/&lt;id&gt;/config {"sensitivity": n}, off the calling thread. */
    public void setMotionSensitivity(int sensitivity) {
        PHHttpConnection.execute(() -> {
            try {
                PHHttpConnection.request("PUT", configUrl, "{\"sensitivity\":" + sensitivity + "}");
            } catch (IOException ignored) {
                // the bridge keeps its sensitivity
            }
        });
    }
}
