/*
 * Shows the pushlink layout and closes itself when the Hue SDK reports a connected bridge or one
 * of two error codes; the screen only listens and never starts an authentication itself. Its
 * listener is added to the SDK's notification manager in onCreate and removed in onDestroy, so
 * callbacks reach the screen only between those two calls.
 */
package com.sytavik.sytavik_hue;

import android.app.Activity;
import android.os.Bundle;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

/**
 * Fordert zum Drücken des Link-Knopfs der Bridge auf, solange das SDK auf ihn wartet. Schließt,
 * sobald die Bridge verbunden ist oder die Authentifizierung fehlschlägt.
 */
public class PHPushlinkActivity extends Activity {
    private PHHueSDK phHueSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pushlink);
        phHueSDK = PHHueSDK.getInstance();
        // The listener is a field initializer, set when the activity is constructed and so before
        // onCreate, which means the instance registered here is never null.
        phHueSDK.getNotificationManager().registerSDKListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same instance added in onCreate, so a destroyed screen gets no further
        // callbacks.
        phHueSDK.getNotificationManager().unregisterSDKListener(listener);
    }

    private final PHSDKListener listener = new PHSDKListener() {

        @Override
        public void onBridgeConnected(PHBridge bridge, String username) {
            // A connected bridge closes the screen; whatever follows the connection is handled
            // elsewhere.
            finish();
        }

        @Override
        public void onError(int code, String message) {
            // 1: Authentifizierung fehlgeschlagen, 1158: Pushlink-Knopf nicht gedrückt
            if (code == 1 || code == 1158) {
                finish();
            }
        }

        // The remaining callbacks need no action here and are left empty.
        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
        }

        @Override
        public void onCacheUpdated(List<Integer> changes, PHBridge bridge) {
        }

        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
        }

        @Override
        public void onConnectionResumed(PHBridge bridge) {
        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
        }

        @Override
        public void onParsingErrors(List<PHHueParsingError> parsingErrors) {
        }
    };
}
