/*
 * Drives BridgeService under Robolectric against PcStandIn and BandStandIn, checking the link,
 * samples, relays and boot restart end to end. Each test starts the service from the intent that
 * MainActivity or the boot receiver really sends, so the config path is covered too. Real
 * background threads do the networking, so tests poll the status preferences with await, which
 * also runs the main looper for tasks the service posts there. Teardown destroys every started
 * service and restores the static fields that outlive a test.
 */
package com.obvera.tilttrace.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The PC is PcStandIn on 127.0.0.1; the service is built from the intent that the app itself sends.
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    /**
     * This is the code and host a pairing link carries; PcStandIn is built with the same code so
     * its packets verify.
     */
    private static final String LINK = "tilttrace://pair?code=123456&host=127.0.0.1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<BridgeService>> services = new ArrayList<>();
    private PcStandIn pc;

    @After public void stop() {
        // Destroying each service closes its socket and stops its threads, so no loop from one
        // test keeps running into the next.
        for (ServiceController<BridgeService> service : services) service.destroy();
        if (pc != null) pc.close();
        // These statics live on the class, so without a reset one test's frames would leak into
        // the next.
        BridgeService.controllerStats = null;
        BridgeService.sessionState = null;
        BridgeService.controllerReceivedAt = Long.MIN_VALUE / 2;
    }

    private BridgeService start(Intent intent) {
        // Calling create before startCommand follows Android's order, so onCreate makes the
        // notification channel before onStartCommand uses it.
        ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    // MainActivity opened by the PC's QR link starts the bridge; Android starts the service from that intent.
    private BridgeService startFromLink(String link) {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        return start(shadowOf(app).getNextStartedService());
    }

    private BridgeService startLinkedToPc() throws Exception {
        pc = new PcStandIn("123456", false);
        BridgeService service = startFromLink(LINK);
        // A hello reaching PcStandIn shows that the socket, the network thread and the configured
        // host are all up.
        assertNotNull(pc.next("hello", 5_000));
        return service;
    }

    // The intent MainActivity sends after "PAIR SMART BAND 9" with the band key copied.
    private Intent pairBandIntent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
        // Drops the start that the pairing link triggered, so the next started service is the one
        // from the pair button.
        shadowOf(app).clearStartedServices();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("key", MainActivityTest.KEY));
        MainActivityTest.find(activity.getWindow().getDecorView(), "PAIR SMART BAND 9").performClick();
        return shadowOf(app).getNextStartedService();
    }

    private SharedPreferences status() {
        return app.getSharedPreferences("status", Context.MODE_PRIVATE);
    }

    // Runs the main loop while the service's threads work.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 polls of 20 ms give the 5 s limit.
        for (int i = 0; i < 250; i++) {
            // Runs tasks the service posted to the main looper, such as relay dispatches and
            // sensor samples.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in 5 s");
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Keeps the last matching broadcast, because earlier samples may have sent their own.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) last = intent;
        return last;
    }

    // Draws the view and returns the texts it drew.
    private static List<String> draw(View view, int width, int height) {
        List<String> drawn = new ArrayList<>();
        view.layout(0, 0, width, height);
        // Overriding drawText captures each string the view draws without any pixel checks.
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test public void pcLinkConnectsOnVerifiedPascalCaseAckAndDropsOnSilence() throws Exception {
        startLinkedToPc();
        await(() -> status().getBoolean("connected", false));
        assertEquals("127.0.0.1:28791", status().getString("pc", ""));
        pc.close();
        // Advances the looper clock past the 10 s silence limit, which the network loop measures
        // with SystemClock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> !status().getBoolean("connected", true));
    }

    @Test public void blankHostWaitsForVerifiedBeaconAndIgnoresOtherCodes() throws Exception {
        startFromLink("tilttrace://pair?code=123456");
        try (PcStandIn stranger = new PcStandIn("654321", true)) {
            // For 1.5 s a PcStandIn with another code sends beacons; verify fails on them, so the
            // link must stay down.
            Thread.sleep(1_500);
            assertFalse(status().getBoolean("connected", false));
        }
        pc = new PcStandIn("123456", true);
        await(() -> status().getBoolean("connected", false));
        // Moving the clock a second takes the loop past its next hello time, and that hello now
        // goes to the beacon's sender.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(pc.next("hello", 5_000));
    }

    @Test public void heartRateSampleGoesSignedToPcAndAsPulseToLastDose() throws Exception {
        BridgeService service = startLinkedToPc();
        // onStartCommand builds the band's heart-rate consumer the same way, and the asserts
        // require the sample to arrive tagged band.
        new ServiceResultConsumer(service, 0).accept(88);
        JSONObject hr = pc.next("hr", 5_000);
        assertEquals(88, hr.getInt("bpm"));
        assertEquals("band", hr.getString("sourceId"));
        assertEquals(88, status().getInt("bpm", 0));
        assertTrue(System.currentTimeMillis() - status().getLong("sampleAt", 0) < 5_000);
        assertEquals(88, lastBroadcast(BridgeService.PULSE).getIntExtra("bpm", 0));
    }

    @Test public void sensorBroadcastWithHeartRateIsSampledAndWithoutOnlySetsState() throws Exception {
        startFromLink(LINK);
        app.sendBroadcast(new Intent(BridgeService.HEART_RATE));
        await(() -> "Sensor broadcast without a heart rate".equals(status().getString("state", "")));
        // sampleAt stays 0 because the broadcast with no extra produced no sample.
        assertEquals(0, status().getLong("sampleAt", 0));
        app.sendBroadcast(new Intent(BridgeService.HEART_RATE).putExtra("bpm", 72));
        await(() -> status().getInt("bpm", 0) == 72);
        assertEquals(72, lastBroadcast(BridgeService.PULSE).getIntExtra("bpm", 0));
    }

    @Test public void smartBandPairedWithTheKeyStreamsItsHeartRateToThePc() throws Exception {
        pc = new PcStandIn("123456", false);
        start(pairBandIntent());
        assertNotNull(pc.next("hello", 5_000));
        // 300 does not fit in one byte, so BandStandIn must send the 16-bit heart-rate format.
        assertTrue(new BandStandIn("02:00:00:00:00:01", MainActivityTest.KEY, 72, 300).run(0));
        assertEquals(72, pc.next("hr", 5_000).getInt("bpm"));
        assertEquals(300, pc.next("hr", 5_000).getInt("bpm"));
        assertEquals(300, status().getInt("bpm", 0));
        assertEquals("Smart Band 9 connected", status().getString("state", ""));
    }

    @Test public void smartBandPairedWithAnotherKeyRefusesAndNoSampleIsTaken() throws Exception {
        start(pairBandIntent());
        // With another key the HMAC reply differs, so run returns false and the service shows the
        // refusal.
        assertFalse(new BandStandIn("02:00:00:00:00:01", "ffeeddccbbaa99887766554433221100", 72).run(0));
        await(() -> "Smart Band 9 refused the pairing key".equals(status().getString("state", "")));
        assertEquals(0, status().getLong("sampleAt", 0));
    }

    @Test public void controllerFramesShowInTheControllerLab() throws Exception {
        startLinkedToPc();
        // The stick, trigger and button values from the frame must all reappear in the view's
        // content description.
        assertTrue(pc.send(pc.relay("controller", new JSONObject("{\"lx\":0.5,\"ly\":-0.25,\"rx\":0,\"ry\":1,\"lt\":0.4,\"rt\":1,\"buttons\":4096,\"stickSpeed\":1.5}"))));
        await(() -> BridgeService.controllerStats != null);
        ControllerDashboardView view = new ControllerDashboardView(app);
        draw(view, 700, 744);
        assertEquals("Controller live. Left 0.50 -0.25. Right 0.00 1.00. Triggers 40 100 percent. Buttons A. 6 actions per minute.", view.getContentDescription());
    }

    @Test public void sessionScoreAndBpmHistoryShowInLiveVitals() throws Exception {
        startLinkedToPc();
        assertTrue(pc.send(pc.relay("session", new JSONObject("{\"composureScore\":72,\"composureBand\":\"Locked in\",\"composureConfidence\":0.8,\"composureHeld\":3,\"composureMoments\":4}"))));
        await(() -> BridgeService.sessionState != null);
        LiveVitalsView view = new LiveVitalsView(app);
        long now = System.currentTimeMillis();
        // commit writes synchronously, so the view reads each sample before drawing. The two draws
        // build a history of 70 and 80, which gives an average of 75.
        status().edit().putInt("bpm", 70).putLong("sampleAt", now - 1).commit();
        draw(view, 350, 600);
        status().edit().putInt("bpm", 80).putLong("sampleAt", now).commit();
        List<String> drawn = draw(view, 350, 600);
        assertTrue(drawn.toString(), drawn.contains("● LOCKED IN"));
        assertTrue(drawn.contains("72/100"));
        assertTrue(drawn.contains("Cooked → Cracked  ·  held 3 of 4 moments  ·  confidence 80%"));
        assertTrue(drawn.contains("MIN 70      AVG 75      MAX 80"));
        assertTrue(drawn.stream().anyMatch(text -> text.startsWith("Tip · ")));
    }

    @Test public void actionRelayReachesLastDose() throws Exception {
        startLinkedToPc();
        JSONObject action = pc.relay("dose_logged", new JSONObject("{\"note\":\"caffeine\"}"));
        assertTrue(pc.send(action));
        await(() -> status().getBoolean("lastdoseLinked", false));
        // The forwarded extra is the whole relay packet, so its id survives the trip.
        assertEquals(action.getString("id"), new JSONObject(lastBroadcast(BridgeService.RELAY).getStringExtra("packet")).getString("id"));
        assertTrue(draw(new LiveVitalsView(app), 350, 600).contains("● LASTDOSE SESSION LINKED"));
    }

    @Test public void relayPacketsOfAnotherVersionOrWithABadSignatureChangeNothing() throws Exception {
        startLinkedToPc();
        JSONObject frame = new JSONObject("{\"buttons\":1}");
        // Three tampered frames are sent: a wrong version, a bad signature, and a payload swapped
        // in after signing. All three must be dropped.
        pc.send(pc.relay("controller", frame).put("version", 2));
        pc.send(pc.relay("controller", frame).put("signature", "00"));
        pc.send(pc.relay("controller", new JSONObject()).put("payload", frame));
        // The valid session frame goes last and acts as a marker that the earlier frames have been
        // handled.
        pc.send(pc.relay("session", new JSONObject("{\"composureScore\":50}")));
        await(() -> BridgeService.sessionState != null);
        assertNull(BridgeService.controllerStats);
    }

    @Test public void bootRestartsTheBridgeWithTheSavedConfigOnlyWithACode() throws Exception {
        BootReceiver boot = new BootReceiver();
        boot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With no saved code, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("bridge_config", Context.MODE_PRIVATE).edit().putString("code", "123456").putString("host", "127.0.0.1").commit();
        // With a saved code, the receiver starts the service and marks it running.
        boot.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(status().getBoolean("running", false));
        pc = new PcStandIn("123456", false);
        start(shadowOf(app).getNextStartedService());
        assertNotNull(pc.next("hello", 5_000));
    }
}
