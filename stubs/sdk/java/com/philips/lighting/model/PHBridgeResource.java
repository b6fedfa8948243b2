// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

/** A light or sensor as the bridge lists it. */
public class PHBridgeResource {
    private final String identifier;
    private final String name;
    private final String uniqueId;
    private final String manufacturerName;

    public PHBridgeResource(String identifier, String name, String uniqueId, String manufacturerName) {
        this.identifier = identifier;
        this.name = name;
        this.uniqueId = uniqueId;
        this.manufacturerName = manufacturerName;
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public String getUniqueId() { return uniqueId; }
    public String getManufacturerName() { return manufacturerName; }
}
