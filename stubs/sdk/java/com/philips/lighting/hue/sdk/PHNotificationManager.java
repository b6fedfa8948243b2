// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Holds the SDK's listeners and hands each report to them on the main thread. */
public class PHNotificationManager {
    private final List<PHSDKListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void registerSDKListener(PHSDKListener listener) {
        listeners.add(listener);
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        listeners.remove(listener);
    }

    void notifyListeners(Consumer<PHSDKListener> report) {
        mainHandler.post(() -> listeners.forEach(report));
    }

    void clear() {
        listeners.clear();
    }
}
