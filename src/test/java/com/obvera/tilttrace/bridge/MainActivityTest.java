/*
 * Exercises MainActivity under Robolectric. It covers what the launcher screen shows, how codes
 * and band keys come in from the clipboard or a pairing link, which intents start BridgeService
 * and what gets saved, the manual-setup and live-screen toggles, and how the status card reads the
 * status preferences. Each step clicks a view found by its text or hint, then runs the main looper
 * briefly so scheduled refreshes happen. Started services are read back from the application
 * shadow, and the controller timestamp is reset after each test.
 */
package com.obvera.tilttrace.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 32 hex digits, the form the band source accepts; BridgeServiceTest reuses it.
     */
    static final String KEY = "00112233445566778899aabbccddeeff";
    /**
     * The fields carry no label, so they are found by these hint texts.
     */
    private static final String CODE_FIELD = "Enter 6-digit code shown on PC";
    private static final String HOST_FIELD = "Leave blank for automatic connection";
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void forgetControllerFrame() {
        // This static is shared across tests; a recent value would switch later launches to the
        // live screen.
        BridgeService.controllerReceivedAt = Long.MIN_VALUE / 2;
    }

    private static MainActivity launch(Intent intent) {
        // setup() runs the lifecycle through resume, so the views exist and startup logic has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // 300 ms covers one 250 ms status refresh after launch.
        idle(300);
        return activity;
    }

    // Runs the main loop; the status card refreshes at most every 250 ms.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The view showing this text or hint, shown or not.
    static TextView find(View view, String text) {
        // Matches the shown text or the hint; a null hint becomes "null" and so never equals a
        // label. The search is depth first and returns the first match.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static void click(MainActivity activity, String label) {
        find(activity, label).performClick();
        // Gives the click time for its refresh and any toast.
        idle(300);
    }

    private void copy(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private static boolean shown(MainActivity activity, String text) {
        TextView view = find(activity, text);
        // isShown also needs every ancestor to be visible, so views inside a hidden panel count as
        // not shown.
        return view != null && view.isShown();
    }

    @Test public void launcherShowsStatusCardSetupTextsAndButtons() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        for (String text : new String[] {"TILTTRACE BRIDGE", "● NOT CONNECTED", "— BPM", "No heart-rate reading received", "Scan the QR code on your computer",
                "CONNECT YOUR PHONE", "PAIR SMART BAND 9", "Having trouble?", "OPEN LIVE DASHBOARD", "HOW IT WORKS"}) {
            assertTrue(text, shown(activity, text));
        }
        // A plain launch with nothing saved must not start the bridge.
        assertNull(nextService());
    }

    @Test public void pasteFillsCodeFromDigitsOrLinkAndToastsOtherwise() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Digits split by a space still make the 6-digit code.
        copy("Your code: 482 913");
        click(activity, "Paste Code from Clipboard");
        assertEquals("482913", find(activity, CODE_FIELD).getText().toString());
        // A pairing link fills both the code and the host.
        copy("tilttrace://pair?code=123456&host=127.0.0.1");
        click(activity, "Paste Code from Clipboard");
        assertEquals("123456", find(activity, CODE_FIELD).getText().toString());
        assertEquals("127.0.0.1", find(activity, HOST_FIELD).getText().toString());
        // This text holds no 6-digit code, so only the toast appears and the field keeps its
        // earlier value.
        copy("call me at 555-0100");
        click(activity, "Paste Code from Clipboard");
        assertEquals("No 6-digit code found in clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", find(activity, CODE_FIELD).getText().toString());
    }

    @Test public void pairingLinkFillsFieldsStartsBridgeAndSavesBandExtras() {
        // Band extras on the pairing link are passed on to the service and saved for later
        // restarts.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tilttrace://pair?code=123456&host=127.0.0.1"))
                .putExtra("band_mac", "02:00:00:00:00:09").putExtra("band_key", KEY));
        assertEquals("123456", find(activity, CODE_FIELD).getText().toString());
        assertEquals("127.0.0.1", find(activity, HOST_FIELD).getText().toString());
        Intent service = nextService();
        assertEquals(BridgeService.class.getName(), service.getComponent().getClassName());
        assertEquals("123456", service.getStringExtra("code"));
        assertEquals("127.0.0.1", service.getStringExtra("host"));
        assertEquals("02:00:00:00:00:09", service.getStringExtra("band_mac"));
        assertEquals(KEY, service.getStringExtra("band_key"));
        assertEquals(KEY, prefs("bridge_config").getString("band_key", ""));
        assertEquals("02:00:00:00:00:09", prefs("bridge_config").getString("band_mac", ""));
    }

    @Test public void pairBandSavesCopiedKeyWithPlaceholderMacAndStartsBridge() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        find(activity, CODE_FIELD).setText("123456");
        // An invalid clipboard key gives a toast and starts nothing.
        copy("not a band key");
        click(activity, "PAIR SMART BAND 9");
        assertEquals("Copy the 32-character Band pairing key first", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        // A hyphen in the middle must be dropped, which leaves the 32 digits.
        copy(KEY.substring(0, 16) + "-" + KEY.substring(16));
        click(activity, "PAIR SMART BAND 9");
        assertEquals(KEY, prefs("bridge_config").getString("band_key", ""));
        // With no MAC given, the fixed address 02:00:00:00:00:01 is saved and passed on.
        assertEquals("02:00:00:00:00:01", prefs("bridge_config").getString("band_mac", ""));
        Intent service = nextService();
        assertEquals(KEY, service.getStringExtra("band_key"));
        assertEquals("02:00:00:00:00:01", service.getStringExtra("band_mac"));
    }

    @Test public void connectStartsBridgeWithItsConfigOrOpensManualSetup() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Five digits are not a code, so nothing starts, a toast shows and the manual setup opens.
        find(activity, CODE_FIELD).setText("12345");
        click(activity, "Connect");
        assertNull(nextService());
        assertEquals("Scan the QR on your PC, or enter the six digits below", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, "Hide manual setup"));
        assertTrue(shown(activity, CODE_FIELD));
        // Spaces inside the code and around the host are stripped before they go into the intent.
        find(activity, CODE_FIELD).setText("123 456");
        find(activity, HOST_FIELD).setText(" 127.0.0.1 ");
        click(activity, "Connect");
        Intent service = nextService();
        assertEquals("123456", service.getStringExtra("code"));
        assertEquals("127.0.0.1", service.getStringExtra("host"));
        assertEquals("Xiaomi Smart Band 9 direct", service.getStringExtra("provider"));
        // band_key is sent empty, and the service's hex check treats that as no band.
        assertEquals("", service.getStringExtra("band_key"));
        // The activity itself marks the bridge running when it starts it.
        assertTrue(prefs("status").getBoolean("running", false));
        assertTrue(shown(activity, "CONNECTING…"));
    }

    @Test public void savedCodeStartsBridgeAtLaunchAndConnectSmartBandStartsItAgain() {
        // A saved code makes launch start the bridge by itself.
        prefs("bridge_config").edit().putString("code", "123456").putString("band_mac", "02:00:00:00:00:01").putString("band_key", KEY).commit();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("123456", nextService().getStringExtra("code"));
        prefs("status").edit().clear().commit();
        idle(300);
        click(activity, "CONNECT SMART BAND 9");
        assertEquals(KEY, nextService().getStringExtra("band_key"));
    }

    @Test public void havingTroubleShowsAndHidesManualSetup() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(shown(activity, CODE_FIELD));
        click(activity, "Having trouble?");
        assertTrue(shown(activity, CODE_FIELD));
        assertTrue(shown(activity, "Hide manual setup"));
        click(activity, "Hide manual setup");
        assertFalse(shown(activity, CODE_FIELD));
        assertTrue(shown(activity, "Having trouble?"));
    }

    @Test public void liveScreenFollowsButtonsAndFreshDataUnlessSettingsWasOpened() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        click(activity, "OPEN LIVE DASHBOARD");
        assertTrue(shown(activity, "TILTTRACE  /  LIVE"));
        assertFalse(shown(activity, "CONNECT YOUR PHONE"));
        // Opening Settings pins the setup screen, and fresh controller data afterwards must not
        // switch it back.
        click(activity, "Settings");
        assertTrue(shown(activity, "CONNECT YOUR PHONE"));
        BridgeService.controllerReceivedAt = SystemClock.elapsedRealtime();
        idle(300);
        assertTrue(shown(activity, "CONNECT YOUR PHONE"));

        // A new launch with a recent controller frame opens straight on the live screen.
        MainActivity fresh = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown(fresh, "TILTTRACE  /  LIVE"));
    }

    @Test public void statusCardFollowsTheStatusPrefs() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        SharedPreferences status = prefs("status");
        // running alone shows connecting; adding connected shows the PC badge while waiting for
        // the band.
        status.edit().putBoolean("running", true).commit();
        idle(300);
        assertTrue(shown(activity, "● CONNECTING…"));
        assertTrue(shown(activity, "Finding your computer automatically…"));
        status.edit().putBoolean("connected", true).commit();
        idle(300);
        assertTrue(shown(activity, "● WAITING FOR BAND"));
        assertTrue(shown(activity, "PC CONNECTED"));
        // A sample 2 s old reads as streaming; at 20 s old with the link down, the feed shows as
        // stopped.
        status.edit().putInt("bpm", 72).putLong("sampleAt", System.currentTimeMillis() - 2_000).commit();
        idle(300);
        assertNotNull(find(activity, "✓ STREAMING"));
        assertNotNull(find(activity, "72 BPM"));
        assertNotNull(find(activity, "Updated 2 sec ago"));
        status.edit().putLong("sampleAt", System.currentTimeMillis() - 20_000).putBoolean("connected", false).putBoolean("running", false).commit();
        idle(300);
        assertNotNull(find(activity, "● NOT CONNECTED"));
        assertNotNull(find(activity, "Heart-rate feed stopped"));
    }
}
