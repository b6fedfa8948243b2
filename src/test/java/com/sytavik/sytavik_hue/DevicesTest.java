/*
 * Each test puts devices on the bridge, starts the service against a host whose elements name
 * them, sets objects with 108 messages and checks the bridge's light or sensor state, then lets
 * Query poll and checks the status values (101) the host receives. Timing rests on two clocks:
 * idle and poll move the main looper's clock on for the service's timers, while Thread.sleep and
 * waitFor's pauses give network replies real time to arrive. Object indexes and expected numbers
 * are those the service uses for each device kind.
 */
package com.sytavik.sytavik_hue;

import static com.sytavik.sytavik_hue.example.HueExample.idle;
import static com.sytavik.sytavik_hue.example.HueExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytavik.sytavik_hue.example.HostApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** J13 to J15 and J19 to J24: commands reach the bridge stand-in, polled states reach the host. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppTestSupport {

    /**
     * Reads the current JSON state of the bridge's light with that id.
     */
    private JSONObject light(String id) throws Exception {
        return bridge.lightState(id);
    }

    /** Sends one object value and waits until the bridge's light shows the expected attribute. */
    private void command(HostApp host, int element, int object, String value, String lightId, String key, Object expected) throws Exception {
        set(host, element, object, value);
        // Comparing as text lets Boolean, Integer and JSON values match a plain expected value,
        // e.g. true against "true"; the 250 ms that follow keep the next value from landing within
        // 200 ms.
        waitFor(() -> String.valueOf(expected).equals(String.valueOf(light(lightId).opt(key))));
        idle(Duration.ofMillis(250));
    }

    /** Waits while Query keeps polling: its timers run on the advancing clock. */
    private void waitForStatus(HostApp host, int element, int object, String expected) throws Exception {
        // Each round moves the clock on by 100 ms, because status only arrives when Query's timers
        // fire.
        waitFor(() -> {
            idle(Duration.ofMillis(100));
            return expected.equals(status(host, element, object));
        });
    }

    @Test
    public void colorAmbianceCommandsAndItsEightStatusObjects() throws Exception {
        bridge.addLight("1", "Farbe", "Extended color light", "LCT015", "00:17:88:01:00:00:00:01-0b");
        // Waiting for one object list (107) means the single element is set up.
        HostApp host = startService(new HostApp().element(1, "ColorAmbiance", "Farbe", "1", "5", "100", "0", "0"), 1);
        // Eight seconds pass the first light poll, which runs 7 s after the parameter end.
        poll(Duration.ofSeconds(8));
        waitForStatus(host, 1, 15, "1");
        for (int object = 8; object <= 15; object++) {
            assertTrue("status " + object, status(host, 1, object) != null);
        }

        // Switching on is expected to give full brightness 254 and an x colour value above 0.6.
        command(host, 1, 0, "1", "1", "on", true);
        assertTrue(light("1").getJSONArray("xy").getDouble(0) > 0.6);
        assertEquals(254, light("1").getInt("bri"));
        waitForStatus(host, 1, 8, "1");

        // Object 2 with "100" gives bri 100, and then object 1 with "9" is expected to bring it to
        // 254.
        command(host, 1, 2, "100", "1", "bri", 100);
        command(host, 1, 1, "9", "1", "bri", 254);
        set(host, 1, 4, "255");
        waitFor(() -> light("1").getJSONArray("xy").getDouble(1) > 0.6);
        set(host, 1, 6, Integer.toString(0x0000FF));
        waitFor(() -> light("1").getJSONArray("xy").getDouble(1) < 0.1);
        // ein voller Kanal meldet 255, die gepackte Farbe hat ihn im untersten Byte
        waitForStatus(host, 1, 12, "255");
        assertEquals(255, Integer.parseInt(status(host, 1, 13)) & 0xFF);
        // die Helligkeit behält die Farbe, die Lampe ist schon an
        command(host, 1, 2, "200", "1", "bri", 199);
        // y is still below 0.1, so the brightness change kept the blue.
        assertTrue(light("1").getJSONArray("xy").getDouble(1) < 0.1);
        // Object 7 with "2000" is expected to give ct 500 and colour mode ct, and status 14
        // reports back "2000".
        command(host, 1, 7, "2000", "1", "ct", 500);
        assertEquals("ct", light("1").getString("colormode"));
        waitForStatus(host, 1, 14, "2000");
        // die Farbtemperatur hält Statusmeldungen 1 s zurück; kam ihre Antwort vorher an, läuft die Sperre noch
        idle(Duration.ofSeconds(1));
        // nach der Farbtemperatur meldet schon die Antwort auf eine Farbe diese, ohne Abfrage
        int reported = statuses(host, 1, 10).size();
        set(host, 1, 6, Integer.toString(0xFF0000));
        waitFor(() -> statuses(host, 1, 10).subList(reported, statuses(host, 1, 10).size()).contains("255"));
        // eine Farbe in drei Objekten und gleich danach die Helligkeit: die Bridge behält die Helligkeit
        String[] values = new String[16];
        boolean[] update = new boolean[16];
        for (int object = 3; object <= 5; object++) {
            values[object] = object == 4 ? "255" : "0";
            update[object] = true;
        }
        // For 150, 151 and 152 the bridge is expected to end at 149, 150 and 151; the 500 ms real
        // sleep gives both requests time to reach the bridge.
        for (int brightness = 150; brightness < 153; brightness++) {
            host.sendValues(1, values, update);
            set(host, 1, 2, Integer.toString(brightness));
            waitForStatus(host, 1, 9, Integer.toString(brightness));
            Thread.sleep(500);
            assertEquals(brightness - 1, light("1").getInt("bri"));
        }
    }

    @Test
    public void whiteAmbianceSwitchesOnWithItsBrightnessAndColourTemperature() throws Exception {
        bridge.addLight("2", "Flur", "Color temperature light", "LTW001", "00:17:88:01:00:00:00:02-0b");
        // The element's parameters decide what switching on sets: bri 127 and ct 250 here, with
        // status 6 reporting "4000".
        HostApp host = startService(new HostApp().element(2, "WhiteAmbiance", "Flur", "1", "5", "50", "4000"), 1);
        command(host, 2, 0, "1", "2", "on", true);
        assertEquals(127, light("2").getInt("bri"));
        assertEquals(250, light("2").getInt("ct"));
        waitForStatus(host, 2, 4, "1");
        assertEquals("4000", status(host, 2, 6));

        // "200" gives bri 199, as on the colour light; status 5 echoes "200".
        command(host, 2, 2, "200", "2", "bri", 199);
        waitForStatus(host, 2, 5, "200");
        command(host, 2, 3, "2500", "2", "ct", 400);
        // die Antwort nennt nur "ct": die Lampe bleibt an
        waitForStatus(host, 2, 6, "2500");
        // No "0" on object 4 at any point means the light was never reported off.
        assertFalse(statuses(host, 2, 4).contains("0"));
        // Object 1 with "1" drives bri to 1; after polling, status 7 reports "1".
        command(host, 2, 1, "1", "2", "bri", 1);
        poll(Duration.ofSeconds(8));
        waitForStatus(host, 2, 7, "1");
    }

    @Test
    public void whiteDimsAndReportsThreeStatusObjects() throws Exception {
        bridge.addLight("3", "Keller", "Dimmable light", "LWB010", "00:17:88:01:00:00:00:03-0b");
        HostApp host = startService(new HostApp().element(3, "White", "Keller", "1", "5", "80"), 1);
        // Switching on gives bri 203 while status 4 reports "204".
        command(host, 3, 0, "1", "3", "bri", 203);
        waitForStatus(host, 3, 4, "204");
        command(host, 3, 1, "1", "3", "bri", 1);
        // The real sleep lets the dim reply arrive, and the short idle hands it to the looper
        // while the lock is still active.
        Thread.sleep(300);
        idle(Duration.ofMillis(100));
        // die Dimm-Sperre (208) hält die Teilantwort des Dimmbefehls zurück, die sonst "aus" meldete
        assertFalse(statuses(host, 3, 3).contains("0"));
        // nach der Sperre: die Antwort des Dimmstopps nennt nur "bri_inc", die Lampe bleibt an
        idle(Duration.ofMillis(1500));
        set(host, 3, 1, "0");
        idle(Duration.ofMillis(100));
        Thread.sleep(300);
        idle(Duration.ofMillis(100));
        assertFalse(statuses(host, 3, 3).contains("0"));
        // Object 2 at "0" switches the light off; after that, statuses 3 and 4 both read "0".
        command(host, 3, 2, "0", "3", "on", false);
        waitForStatus(host, 3, 3, "0");
        assertEquals("0", status(host, 3, 4));
        // After polling, object 5 reports "1".
        poll(Duration.ofSeconds(8));
        waitForStatus(host, 3, 5, "1");
    }

    @Test
    public void onOffSwitchesAndReportsOnAndReachable() throws Exception {
        bridge.addLight("4", "Steckdose", "On/Off light", "LOM001", "00:17:88:01:00:00:00:04-0b");
        HostApp host = startService(new HostApp().element(4, "OnOff", "Steckdose", "1"), 1);
        poll(Duration.ofSeconds(8));
        // Before any command, the light reports off on object 1 and "1" on object 2.
        waitForStatus(host, 4, 1, "0");
        waitForStatus(host, 4, 2, "1");
        command(host, 4, 0, "1", "4", "on", true);
        waitForStatus(host, 4, 1, "1");
        set(host, 4, 1, "0");
        idle(Duration.ofMillis(500));
        assertEquals(true, light("4").getBoolean("on"));
    }

    @Test
    public void valueWithin200msIsAppliedAfterwardsAndPollingFollowsTheBridge() throws Exception {
        bridge.addLight("5", "Bad", "Dimmable light", "LWB010", "00:17:88:01:00:00:00:05-0b");
        bridge.addLight("6", "Spiegel", "On/Off light", "LOM001", "00:17:88:01:00:00:00:06-0b");
        // Two elements, so startService waits for two object lists.
        HostApp host = startService(new HostApp().element(5, "White", "Bad", "0").element(6, "OnOff", "Spiegel", "2"), 2);
        set(host, 5, 2, "100");
        set(host, 5, 2, "120");
        // Trace: "100" is applied at once and "120", sent within 200 ms, is held. 300 ms of real
        // sleep leave bri at 100 because the looper clock has not moved. Only the 200 ms idle
        // releases 120.
        waitFor(() -> light("5").getInt("bri") == 100);
        Thread.sleep(300);
        assertEquals(100, light("5").getInt("bri"));
        idle(Duration.ofMillis(200));
        waitFor(() -> light("5").getInt("bri") == 120);

        // J13, J15: polling every 2 s, the shortest positive interval, follows the bridge
        poll(Duration.ofSeconds(8));
        // Element 6 has interval "2" and element 5 has "0", so 2 s is the shortest positive one.
        waitForStatus(host, 6, 1, "0");
        command(host, 6, 0, "1", "6", "on", true);
        waitForStatus(host, 6, 1, "1");
    }

    @Test
    public void dimmerSwitchEventsBecomeSwitchDimAndButtonObjects() throws Exception {
        bridge.addSensor("7", "Dimmer", "ZLLSwitch", "00:17:88:01:00:00:00:07-02-fc00",
                new JSONObject().put("buttonevent", 1002), new JSONObject().put("on", true).put("battery", 50).put("reachable", true));
        HostApp host = startService(new HostApp().element(7, "DimmerSwitch", "Dimmer", "5", "60"), 1);
        // Seven seconds reach the first sensor poll, which reports the initial event 1002 on
        // object 4.
        poll(Duration.ofSeconds(7));
        waitForStatus(host, 7, 4, "1002");
        assertEquals("1", status(host, 7, 0));
        assertEquals("1", status(host, 7, 2));
        assertEquals("127", status(host, 7, 3));
        assertEquals("true", status(host, 7, 5));

        // Event 2001 is expected to put "9" on object 1, and 3002 brings object 1 back to "0".
        bridge.setSensorState("7", "buttonevent", 2001);
        poll(Duration.ofSeconds(1));
        waitForStatus(host, 7, 1, "9");
        bridge.setSensorState("7", "buttonevent", 3002);
        poll(Duration.ofSeconds(1));
        waitForStatus(host, 7, 4, "3002");
        waitForStatus(host, 7, 1, "0");
        // das Halten meldet 1, dann 0 (zwei sich überholende Abfragen können es doppelt melden)
        List<String> dim = statuses(host, 7, 1);
        // The "1" must come after the "9", whatever duplicates occur in between.
        assertTrue(dim.indexOf("1") > dim.indexOf("9"));
        // Event 4002 switches object 0 to "0".
        bridge.setSensorState("7", "buttonevent", 4002);
        poll(Duration.ofSeconds(1));
        waitForStatus(host, 7, 0, "0");
    }

    @Test
    public void motionSensorReportsItsValuesAndGetsItsSensitivity() throws Exception {
        bridge.addSensor("8", "Bewegung", "ZLLPresence", "00:17:88:01:02:00:af:28-02-0406",
                new JSONObject().put("presence", true), new JSONObject().put("on", true).put("battery", 90).put("reachable", true).put("sensitivity", 2));
        bridge.addSensor("9", "Helligkeit", "ZLLLightLevel", "00:17:88:01:02:00:af:28-02-0400",
                new JSONObject().put("lightlevel", 12000).put("dark", false).put("daylight", true), new JSONObject().put("on", true));
        bridge.addSensor("10", "Temperatur", "ZLLTemperature", "00:17:88:01:02:00:af:28-02-0402",
                new JSONObject().put("temperature", 2150), new JSONObject().put("on", true));
        // Element 11's name matches no sensor on the bridge and is listed first, so its device is
        // index 0 and element 8's is index 1.
        HostApp host = startService(new HostApp().element(11, "MotionSensor", "Fehlt", "5", "20", "0")
                .element(8, "MotionSensor", "Bewegung", "5", "20", "0"), 2);
        // The element's third parameter "0" is written to the bridge, replacing sensitivity 2.
        waitFor(() -> bridge.sensorConfig("8").getInt("sensitivity") == 0);
        poll(Duration.ofSeconds(7));
        // Object 7 is the temperature divided by 100: 2150 gives "21.5".
        waitForStatus(host, 8, 7, "21.5");
        assertEquals("1", status(host, 8, 0));
        assertEquals("1", status(host, 8, 1));
        assertEquals("0", status(host, 8, 2));
        assertEquals("229", status(host, 8, 3));
        assertEquals("12000.0", status(host, 8, 4));
        assertEquals("0", status(host, 8, 5));
        assertEquals("1", status(host, 8, 6));
        assertEquals("1", status(host, 8, 8));

        bridge.setSensorState("8", "presence", false);
        poll(Duration.ofSeconds(1));
        waitForStatus(host, 8, 0, "0");

        // ein Element ohne Sensor auf der Bridge hält das Beenden der folgenden Geräte nicht auf
        Thread sensorThread = (Thread) service.get().devices.get(1);
        service.destroy();
        // A five-second join; the thread must have ended by then, even with element 11 before it.
        sensorThread.join(5000);
        assertFalse(sensorThread.isAlive());
    }
}
