// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.sdk;

/** A bridge to connect to: its address (host, and port where there is one), user name and id. */
public class PHAccessPoint {
    private String ipAddress;
    private String username;
    private String bridgeId;

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getBridgeId() { return bridgeId; }
    public void setBridgeId(String bridgeId) { this.bridgeId = bridgeId; }
}
