// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

/** A resource of the bridge's state that could not be read. */
public class PHHueParsingError extends PHHueError {
    public PHHueParsingError(String message) {
        super(0, message);
    }
}
