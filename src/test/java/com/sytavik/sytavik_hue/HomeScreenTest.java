/*
 * Robolectric tests that drive PHHomeActivity through its launch intents, permission answers,
 * bridge search, pushlink, reconnect and reset button. Each test checks what the screen shows,
 * which activity or service intent it starts, and what ends up in HueSharedPreferences and in the
 * selected bridge of PHHueSDK. The fields app and bridge and the helpers launch and
 * connectSavedBridge come from AppTestSupport. HueExample supplies permission answers, looper
 * idling and the waitFor condition, which is how these tests wait for the background search and
 * connect steps to finish.
 */
package com.sytavik.sytavik_hue;

import static com.sytavik.sytavik_hue.example.HueExample.answerPermissions;
import static com.sytavik.sytavik_hue.example.HueExample.idle;
import static com.sytavik.sytavik_hue.example.HueExample.startedActivity;
import static com.sytavik.sytavik_hue.example.HueExample.text;
import static com.sytavik.sytavik_hue.example.HueExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.sytavik.stubs.HueBridgeStandIn;
import com.sytavik.sytavik_hue.data.HueSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** J1 to J8: the start screen, permissions, bridge search, pushlink, reconnect, reset, service start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestSupport {

    @Test
    public void startScreenShowsTheNoticeTheIntentAsksFor() {
        // With no extras the screen shows the waiting-for-host notice and keeps the reset button
        // invisible; later checks compare each extra against this default.
        PHHomeActivity waiting = launch(new Intent(app, PHHomeActivity.class)).get();
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), text(waiting, R.id.textViewStartScreen));
        assertEquals(View.INVISIBLE, waiting.findViewById(R.id.reset_IP_Adresse).getVisibility());

        // The Framework extra "kein_sytavik" switches the same text view to the host-not-present
        // notice.
        PHHomeActivity noHost = launch(new Intent(app, PHHomeActivity.class).putExtra("Framework", "kein_sytavik")).get();
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden), text(noHost, R.id.textViewStartScreen));

        // Any user handle under "profile" (here the test's own) makes the screen show the
        // may-only-be-started-by-host notice, in its own text view rather than
        // textViewStartScreen.
        PHHomeActivity byUser = launch(new Intent(app, PHHomeActivity.class).putExtra("profile", Process.myUserHandle())).get();
        assertEquals(app.getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), text(byUser, R.id.textViewStartNurSytavik));

        // "beenden" closes the screen during its setup, before the user sees it.
        assertTrue(launch(new Intent(app, PHHomeActivity.class).putExtra("Framework", "beenden")).get().isFinishing());

        // When Start is "WatchDog", the waiting notice wins over the "kein_sytavik" that alone
        // gives the host-not-present text in the launch above.
        PHHomeActivity byWatchDog = launch(new Intent(app, PHHomeActivity.class).putExtra("Start", "WatchDog").putExtra("Framework", "kein_sytavik")).get();
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), text(byWatchDog, R.id.textViewStartScreen));

        // läuft der Service schon, schließt sich der Startbildschirm, ohne nach Rechten zu fragen
        SingletonServiceManager.isService_hue_Running = true;
        PHHomeActivity whileRunning = launch(new Intent(app, PHHomeActivity.class)).get();
        assertTrue(whileRunning.isFinishing());
        // A null last request proves the screen finished before it asked for any permission.
        assertNull(shadowOf(whileRunning).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionsStillStartTheBridgeSearchAndOneBridgeStartsPushlink() throws Exception {
        PHHomeActivity home = launch(new Intent(app, PHHomeActivity.class)).get();
        // The first launch both requests the notification permission and starts the
        // battery-optimisation settings request.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        boolean batteryRequest = false;
        // Every queued activity start is drained, because the battery request need not be the
        // first one.
        for (Intent next = shadowOf(home).getNextStartedActivity(); next != null; next = shadowOf(home).getNextStartedActivity()) {
            batteryRequest |= Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction());
        }
        assertTrue(batteryRequest);

        // Even with every permission denied, a dialog is shown and the search goes on until the
        // single bridge leads to the pushlink screen.
        answerPermissions(home, PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A one-element array lets the lambda store the found intent, since a lambda may only
        // capture effectively final locals.
        Intent[] pushlink = new Intent[1];
        waitFor(() -> (pushlink[0] = startedActivity(home, PHPushlinkActivity.class)) != null);

        // J5: der Pushlink-Bildschirm bleibt, bis der Link-Knopf gedrückt ist
        ActivityController<PHPushlinkActivity> screen = Robolectric.buildActivity(PHPushlinkActivity.class, pushlink[0]).setup();
        // Real time passes and the looper is run, so the link-button wait had time to run; the
        // screen must still be open because the button is not pressed yet.
        Thread.sleep(1500);
        idle(Duration.ZERO);
        assertFalse(screen.get().isFinishing());
        // Pressing the link lets the next user request succeed; the bridge names its first user
        // "user1", which the saved username must match.
        bridge.pressLinkButton();
        waitFor(() -> screen.get().isFinishing() && home.isFinishing());
        assertEquals(bridge.address(), HueSharedPreferences.getInstance(app).getLastConnectedIPAddress());
        assertEquals("user1", HueSharedPreferences.getInstance(app).getUsername());
        assertNotNull(PHHueSDK.getInstance().getSelectedBridge());
    }

    @Test
    public void severalBridgesFillTheListAndAPickedOneConnects() throws Exception {
        // A second bridge is listed in the first one's discovery answer and has its link pressed
        // before launch, so picking it connects without a pushlink screen; finally stops its
        // server whatever the outcome.
        HueBridgeStandIn second = new HueBridgeStandIn();
        try {
            bridge.announce(second);
            second.pressLinkButton();
            PHHomeActivity home = launch(new Intent(app, PHHomeActivity.class)).get();
            answerPermissions(home, PackageManager.PERMISSION_GRANTED);
            ListView list = home.findViewById(R.id.bridge_list);
            waitFor(() -> list.getAdapter().getCount() == 2);
            // Lays out the list rows so getChildAt can find them.
            shadowOf(list).populateItems();
            // Row 1 is the second bridge because announce appended it after the first bridge's own
            // entry.
            assertEquals(second.address(), ((TextView) list.getChildAt(1).findViewById(R.id.bridge_ip)).getText().toString());

            // Picking row 1 must save that bridge's address and make it the selected bridge of the
            // SDK, then close the screen.
            shadowOf(list).performItemClick(1);
            waitFor(() -> home.isFinishing());
            assertEquals(second.address(), HueSharedPreferences.getInstance(app).getLastConnectedIPAddress());
            assertEquals(second.address(), PHHueSDK.getInstance().getSelectedBridge().getResourceCache().getBridgeConfiguration().getIpAddress());
        } finally {
            second.stop();
        }
    }

    @Test
    public void noBridgeScansByIpThenShowsTheErrorAndTheMenuSearchesAgain() throws Exception {
        // Without the discovery URL property the search finds no bridge, and the test waits until
        // the latest dialog carries a non-empty message before it reads the error.
        System.clearProperty(PHBridgeSearchManager.DISCOVERY_URL_PROPERTY);
        PHHomeActivity home = launch(new Intent(app, PHHomeActivity.class)).get();
        answerPermissions(home, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().length() > 0;
        });
        assertEquals("No bridge found", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Setting the property again before the menu search lets that second search find the
        // bridge and reach the pushlink screen.
        System.setProperty(PHBridgeSearchManager.DISCOVERY_URL_PROPERTY, bridge.discoveryUrl());
        assertNotNull(home.getActionBar());
        // The popup menu serves only as a source of an empty Menu for onCreateOptionsMenu to fill.
        android.widget.PopupMenu menu = new android.widget.PopupMenu(home, home.findViewById(R.id.bridge_list));
        assertTrue(home.onCreateOptionsMenu(menu.getMenu()));
        assertEquals(app.getString(R.string.find_new_bridge), menu.getMenu().findItem(R.id.find_new_bridge).getTitle().toString());
        assertTrue(shadowOf(home).clickMenuItem(R.id.find_new_bridge));
        waitFor(() -> startedActivity(home, PHPushlinkActivity.class) != null);
    }

    @Test
    public void savedBridgeReconnectsWithoutSearchAndClosingStartsTheService() throws Exception {
        // connectSavedBridge hands back the service intent the closing screen started.
        Intent serviceIntent = connectSavedBridge();
        assertNotNull(PHHueSDK.getInstance().getSelectedBridge());
        assertEquals(Service_hue.class.getName(), serviceIntent.getComponent().getClassName());
        // This action and the VERSION extra "1.0" are what ServiceTest.startIntent builds to
        // imitate the screen.
        assertEquals("com.sytavik.sytavik_hue.action.startforeground", serviceIntent.getAction());
        assertEquals("1.0", serviceIntent.getStringExtra("VERSION"));
    }

    @Test
    public void bridgeNotRespondingOffersTheIpResetAndCloses() throws Exception {
        HueSharedPreferences prefs = HueSharedPreferences.getInstance(app);
        // The server is stopped at once, so the saved address points at a port where no bridge
        // answers.
        HueBridgeStandIn gone = new HueBridgeStandIn();
        gone.stop();
        // A saved address with a username makes the screen reconnect directly instead of
        // searching.
        prefs.setLastConnectedIPAddress(gone.address());
        prefs.setUsername("user1");
        PHHomeActivity home = launch(new Intent(app, PHHomeActivity.class)).get();
        answerPermissions(home, PackageManager.PERMISSION_GRANTED);
        Button reset = home.findViewById(R.id.reset_IP_Adresse);
        waitFor(() -> {
            // Each poll advances the looper by 100 ms so delayed work that reveals the button can
            // run.
            idle(Duration.ofMillis(100));
            return reset.getVisibility() == View.VISIBLE;
        });
        String label = reset.getText().toString();
        assertEquals(app.getString(R.string.resetIPAdresse) + gone.address(), label);
        // The label is the resource text followed by the address, so the resource string must end
        // in ": ".
        assertTrue(label.endsWith(": " + gone.address()));

        // The click clears the saved address to the empty string, but the screen stays open until
        // about 10 seconds of looper time have passed, and no bridge is selected afterwards.
        reset.performClick();
        assertEquals("", prefs.getLastConnectedIPAddress());
        assertFalse(home.isFinishing());
        idle(Duration.ofSeconds(10));
        assertTrue(home.isFinishing());
        assertNull(PHHueSDK.getInstance().getSelectedBridge());
    }
}
