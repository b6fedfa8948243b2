// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.listener;

/** Gets the body of a GET answer, or null when the request failed. */
public interface PHHTTPListener {
    void onHTTPResponse(String response);
}
