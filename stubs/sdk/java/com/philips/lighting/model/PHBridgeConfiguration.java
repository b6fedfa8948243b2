// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

/** The address the bridge was reached at (host, and port where there is one) and the user name. */
public class PHBridgeConfiguration {
    private final String ipAddress;
    private final String username;

    public PHBridgeConfiguration(String ipAddress, String username) {
        this.ipAddress = ipAddress;
        this.username = username;
    }

    public String getIpAddress() { return ipAddress; }
    public String getUsername() { return username; }
}
