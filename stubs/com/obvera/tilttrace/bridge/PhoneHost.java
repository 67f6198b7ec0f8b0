package com.obvera.tilttrace.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does Android's part of a run of the app, under Robolectric. It launches MainActivity
 * (the launcher's MAIN intent, or VIEW with link=URI, with band_mac/band_key extras), puts
 * clipboard=TEXT on the clipboard, starts each service the app asks for, taps the buttons named in
 * tap= one a second (an empty name waits a second), sends sensor= bpm values as HEART_RATE broadcasts one a second, runs the
 * BandStandIn for band=KEY:BPM,BPM... at the app's band MAC, prints what LastDose would receive and
 * the screen's texts each second, keeps the main loop going in step with real time for seconds=,
 * then stops the service and writes target/phone.png.
 *
 * Run: PhoneHost [link=URI] [band_mac=MAC band_key=KEY] [clipboard=TEXT] [tap=LABEL,LABEL...]
 * [sensor=BPM,BPM...] [band=KEY:BPM,BPM...] [seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public final class PhoneHost {
    public static void main(String[] args) {
        System.setProperty("phonehost.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(PhoneHost.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // key=value options; a value runs up to the next " key=", so it may hold spaces.
    private static Map<String, String> options() {
        Map<String, String> options = new HashMap<>();
        for (String option : System.getProperty("phonehost.args", "").trim().split("\\s+(?=[a-z_]+=)")) {
            int equals = option.indexOf('=');
            if (equals > 0) options.put(option.substring(0, equals), option.substring(equals + 1));
        }
        return options;
    }

    private static Queue<String> list(String value) {
        return new ArrayDeque<>(value == null || value.isEmpty() ? Arrays.asList() : Arrays.asList(value.split(",")));
    }

    @Test public void run() throws Exception {
        Map<String, String> options = options();
        Application app = RuntimeEnvironment.getApplication();
        if (options.containsKey("clipboard")) app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", options.get("clipboard")));
        IntentFilter lastDose = new IntentFilter(BridgeService.PULSE);
        lastDose.addAction(BridgeService.RELAY);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                System.out.println("LastDose received " + (BridgeService.PULSE.equals(intent.getAction()) ? "PULSE bpm=" + intent.getIntExtra("bpm", 0) : "RELAY " + intent.getStringExtra("packet")));
            }
        }, lastDose, Context.RECEIVER_EXPORTED);

        Intent launch = options.containsKey("link") ? new Intent(Intent.ACTION_VIEW, Uri.parse(options.get("link")))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (options.containsKey("band_mac")) launch.putExtra("band_mac", options.get("band_mac"));
        if (options.containsKey("band_key")) launch.putExtra("band_key", options.get("band_key"));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();

        Queue<String> taps = list(options.get("tap"));
        Queue<String> sensor = list(options.get("sensor"));
        String band = options.get("band");
        ServiceController<BridgeService> service = null;
        boolean bandStarted = false;
        int starts = 0;
        long seconds = Long.parseLong(options.getOrDefault("seconds", "20"));
        long start = System.currentTimeMillis();
        for (int tick = 0; tick <= seconds * 10; tick++) {
            // The band comes in reach a tick after the bridge started, once its band source runs.
            String mac = app.getSharedPreferences("bridge_config", Context.MODE_PRIVATE).getString("band_mac", "");
            if (band != null && !bandStarted && service != null && !mac.isEmpty()) {
                bandStarted = true;
                startBand(mac, band);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service = service == null ? Robolectric.buildService(BridgeService.class, intent).create() : service.withIntent(intent);
                service.startCommand(0, ++starts);
            }
            if (tick % 10 == 0) {
                if (!taps.isEmpty() && !taps.peek().isBlank()) tap(activity.get(), taps.peek());
                taps.poll();
                if (!sensor.isEmpty()) app.sendBroadcast(new Intent(BridgeService.HEART_RATE).putExtra("bpm", Integer.parseInt(sensor.poll().trim())));
                System.out.println("[" + tick / 10 + " s] " + screen(activity.get()));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(Math.max(0, start + (tick + 1) * 100L - System.currentTimeMillis()));
        }
        if (service != null) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[end] " + screen(activity.get()));
        try (OutputStream out = new FileOutputStream("target/phone.png")) {
            draw(activity.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/phone.png");
        activity.pause().stop().destroy();
    }

    private static void startBand(String mac, String band) {
        int colon = band.indexOf(':');
        int[] bpm = Arrays.stream(band.substring(colon + 1).split(",")).mapToInt(value -> Integer.parseInt(value.trim())).toArray();
        Thread thread = new Thread(() -> {
            try {
                System.out.println(new BandStandIn(mac, band.substring(0, colon), bpm).run(1000) ? "Band: paired, heart rate sent" : "Band: the app's answer did not match the band's key");
            } catch (Exception e) {
                System.out.println("Band: " + e.getMessage());
            }
        }, "band");
        thread.setDaemon(true);
        thread.start();
    }

    private static void tap(MainActivity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label.trim()::contentEquals);
        System.out.println(button == null ? "No button \"" + label.trim() + "\" on the screen" : "Tap \"" + label.trim() + "\"");
        if (button != null) button.performClick();
    }

    private static View find(View view, Predicate<CharSequence> text) {
        if (view instanceof TextView && view.isShown() && text.test(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Drawing runs the views' onDraw, which also keeps the live views' content descriptions current.
    private static Bitmap draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    // The live screen's two views say what they show; on the setup screen, the status card around the BPM.
    private static String screen(MainActivity activity) {
        draw(activity);
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        texts(decor, out, false);
        View bpm = find(decor, text -> text.toString().endsWith(" BPM"));
        if (out.length() == 0 && bpm != null) texts((View) bpm.getParent(), out, true);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out, boolean textViews) {
        if (!view.isShown()) return;
        CharSequence text = view instanceof TextView == textViews ? (textViews ? ((TextView) view).getText() : view.getContentDescription()) : null;
        if (text != null && text.length() > 0) out.append(out.length() == 0 ? "" : " | ").append(text);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out, textViews);
    }
}
