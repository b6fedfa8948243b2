// Stand-in for the host app (com.sytavik.sytavik, service .Service_externe_Apps), another
// program: under Robolectric it is a Messenger bound under the host's component. It answers the
// plug-in's parameter request (102) with one parameter set (100) per element, then the parameter
// end (122) and, holding no licence, 123; it answers each keep-alive (119) with 120 and records
// everything it receives.
package com.sytavik.sytavik_hue.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostApp {
    public static final ComponentName COMPONENT = new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    public final List<Message> received = new CopyOnWriteArrayList<>();
    private final List<Bundle> elements = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private Messenger plugIn;

    /** One element of the host's project: its id, kind (device name) and parameters. */
    public HostApp element(int elementId, String kind, String... parameters) {
        Bundle bundle = new Bundle();
        bundle.putInt("Element_ID", elementId);
        bundle.putInt("Element_Name_ID", -1);
        bundle.putString("Geraet", kind);
        bundle.putStringArray("Parameter", parameters);
        bundle.putString("Logger_Level", "INFO");
        elements.add(bundle);
        return this;
    }

    /** Lets the plug-in's bindService reach this host. */
    public HostApp install(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
        return this;
    }

    /** Object values (108) for an element: values[i] is taken where update[i] is set. */
    public void sendValues(int elementId, String[] values, boolean[] update) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt("Element_ID", elementId);
        bundle.putStringArray("Objekt_Wert_from_sytaVik", values);
        bundle.putBooleanArray("Objekt_update_from_sytaVik", update);
        send(Message.obtain(null, 108, bundle));
    }

    public void send(Message message) throws RemoteException {
        message.replyTo = messenger;
        plugIn.send(message);
    }

    /** What arrived with the given code, in order. */
    public List<Message> received(int what) {
        List<Message> result = new ArrayList<>();
        for (Message message : received) {
            if (message.what == what) result.add(message);
        }
        return result;
    }

    private boolean handle(Message msg) {
        received.add(Message.obtain(msg));
        plugIn = msg.replyTo;
        try {
            if (msg.what == 102) {
                for (Bundle element : elements) {
                    send(Message.obtain(null, 100, new Bundle(element)));
                }
                send(Message.obtain(null, 122));
                send(Message.obtain(null, 123));
            } else if (msg.what == 119) {
                send(Message.obtain(null, 120));
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
