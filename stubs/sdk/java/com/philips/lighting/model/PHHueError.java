// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.model;

/** An error entry of a bridge answer: its type code and description. */
public class PHHueError {
    private final String message;

    public PHHueError(int code, String message) {
        this.message = code + ": " + message;
    }

    public String getMessage() { return message; }
}
