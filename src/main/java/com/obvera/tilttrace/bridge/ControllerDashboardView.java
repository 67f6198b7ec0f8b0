/*
 * Draws a live controller dashboard that redraws itself every animation frame from the latest
 * snapshot published in BridgeService's static fields. Each onDraw first checks whether that
 * snapshot is under two seconds old. If it is not, it paints a waiting screen. Otherwise it
 * updates per-packet statistics (rising-edge presses, jitter, smoothed packet rate), decaying
 * peaks, a stick-speed ring buffer and eased stick and trigger positions, then paints everything
 * into a fixed 350×372 layout scaled to fit. All mutable fields change only inside onDraw, and a
 * packet counts as new when its receive time differs from the last one processed.
 */
package com.obvera.tilttrace.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONObject;

// Phone-side "Controller Lab": live stick traces, trigger gauges, a
// stick-speed history track, button chips, jitter/packet/session stats
// and a record indicator.
final class ControllerDashboardView extends View {
    /**
     * One Paint is shared by every helper, so each helper sets the colour, style and alpha it
     * needs before drawing; tile puts the typeface back to default for the same reason.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cyan = Color.rgb(33, 215, 209);
    private final int violet = Color.rgb(155, 123, 255);
    private final int hot = Color.rgb(255, 105, 92);
    private final int muted = Color.rgb(150, 157, 190);
    private final int grid = Color.rgb(30, 35, 60);
    private final int panel = Color.rgb(15, 18, 36);

    // Presses/min comes from button rising edges over a ten-second
    // window; peaks are held with a slow release-fade.
    private final ArrayDeque<Long> pressTimes = new ArrayDeque<>();
    /**
     * Ring buffer of stick speeds sampled at most every 90 ms, so 96 slots span about 8.6 s;
     * speedWrite is both the next slot to overwrite and the oldest sample.
     */
    private final float[] speedHistory = new float[96];
    private int speedWrite;
    private long lastHistoryAt;
    private double peakStick, peakTrigger;
    /**
     * Hold values follow a rising speed at once, then decay slowly; these are what the graph label
     * shows.
     */
    private double peakStickHold, peakTriggerHold;
    private long lastFrameAt;

    // Eased stick and trigger positions used for display.
    private float lx, ly, rx, ry, triggerL, triggerR;
    /**
     * Button mask of the previously processed packet, used to find newly pressed bits.
     */
    private int lastMask;
    private int pressCount;
    /**
     * Receive time of the last processed packet; 0 means no packet has been seen yet.
     */
    private long lastSampleAt;
    private long firstSampleAt;
    /**
     * Exponentially smoothed absolute difference between consecutive packet intervals.
     */
    private double jitterMs;
    private double packetHz;
    private double lastIntervalMs;
    private long packetCount;

    public ControllerDashboardView(Context context) {
        super(context);
        setContentDescription("Live PC controller dashboard");
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = Math.min(getWidth() / 350f, getHeight() / 372f);
        if (getWidth() <= 0 || getHeight() <= 0) return;
        long now = SystemClock.elapsedRealtime();
        // The first frame assumes 16 ms; later gaps are capped at 0.1 s so that a stalled frame
        // does not make easing or peak decay jump.
        float dt = lastFrameAt == 0 ? 0.016f : Math.min(0.1f, (now - lastFrameAt) / 1000f);
        lastFrameAt = now;
        // At 60 fps dt is about 0.0167, giving amount 0.2, so each frame closes 20% of the
        // remaining distance; from about 83 ms upward the value snaps to the target.
        float amount = Math.min(1f, dt * 12f); // frame-rate independent ease
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 16 * scale, 16 * scale, p);
        canvas.save();
        // Translating before scaling keeps the centring offset in pixels while the later drawing
        // uses 350×372 design units.
        canvas.translate((getWidth() - 350 * scale) / 2f, (getHeight() - 372 * scale) / 2f);
        canvas.scale(scale, scale);
        long receivedAt = BridgeService.controllerReceivedAt;
        JSONObject s = BridgeService.controllerStats;
        long age = now - receivedAt;
        // A negative age, meaning a receive time in the future, also counts as not live.
        boolean live = s != null && age >= 0 && age < 2000;

        label(canvas, "CONTROLLER LAB", 16, 24, 14, Color.WHITE);
        // pulse swings between 0 and 1 with a period of about 2.6 s and drives the breathing dots.
        double pulse = 0.5 + Math.sin(now / 420.0) * 0.5;
        p.setColor(live ? cyan : muted);
        p.setAlpha(live ? (int) (120 + 135 * pulse) : 90);
        canvas.drawCircle(252, 20, (float) (live ? 3.2 + 1.6 * pulse : 3), p);
        p.setAlpha(255);
        label(canvas, live ? "LIVE" : "WAITING", 260, 24, 11, live ? cyan : muted);

        if (!live) {
            drawWaiting(canvas, now, s);
            // Restore must run before the early return so that save and restore stay balanced.
            canvas.restore();
            postInvalidateOnAnimation();
            return;
        }

        int mask = s.optInt("buttons");
        if (receivedAt != lastSampleAt) { // count each packet exactly once
            // Only bits that went from 0 to 1 count as presses; for example, lastMask 0x1000 and
            // mask 0x3000 give 0x2000, which is one press.
            int pressed = Integer.bitCount(mask & ~lastMask);
            pressCount += pressed;
            // Wall-clock timestamps match the wall-clock windowAgo used when pruning.
            for (int i = 0; i < pressed; i++) pressTimes.addLast(System.currentTimeMillis());
            if (lastSampleAt != 0) {
                double delta = receivedAt - lastSampleAt;
                // no jitter until a previous interval exists to compare against
                jitterMs = lastIntervalMs == 0 ? 0 : jitterMs * 0.9 + Math.abs(delta - lastIntervalMs) * 0.1;
                lastIntervalMs = delta;
                // Max(1, delta) keeps the division finite for a delta under 1 ms; for example, 16
                // ms gives 62.5 Hz, and the first value seeds the average directly.
                double instantHz = 1000.0 / Math.max(1, delta);
                packetHz = packetHz == 0 ? instantHz : packetHz * 0.9 + instantHz * 0.1;
            } else firstSampleAt = receivedAt;
            packetCount++; lastMask = mask; lastSampleAt = receivedAt;
        }
        long windowAgo = System.currentTimeMillis() - 10_000;
        while (!pressTimes.isEmpty() && pressTimes.peekFirst() < windowAgo) pressTimes.removeFirst();
        // Presses in the last 10 s times 6 gives presses per minute, so 15 presses show 90.
        int apm = pressTimes.size() * 6;

        double stickSpeed = s.optDouble("stickSpeed", 0), triggerSpeed = s.optDouble("triggerSpeed", 0);
        peakStick = Math.max(peakStick, stickSpeed);
        peakTrigger = Math.max(peakTrigger, triggerSpeed);
        // Each frame multiplies the hold by (1 − 0.35·dt), about 0.994 at 60 fps, unless the
        // current speed is higher.
        peakStickHold = Math.max(stickSpeed, peakStickHold * (1 - dt * 0.35));
        peakTriggerHold = Math.max(triggerSpeed, peakTriggerHold * (1 - dt * 0.35));
        if (now - lastHistoryAt >= 90) {
            lastHistoryAt = now;
            // Sampling depends on time rather than frames, so the history spans the same duration
            // at any frame rate.
            speedHistory[speedWrite] = (float) stickSpeed;
            speedWrite = (speedWrite + 1) % speedHistory.length;
        }
        lx = ease(lx, (float) s.optDouble("lx"), amount); ly = ease(ly, (float) s.optDouble("ly"), amount);
        rx = ease(rx, (float) s.optDouble("rx"), amount); ry = ease(ry, (float) s.optDouble("ry"), amount);
        triggerL = ease(triggerL, (float) s.optDouble("lt"), amount);
        triggerR = ease(triggerR, (float) s.optDouble("rt"), amount);

        // Whole seconds since the first packet; 125 s is shown as "02:05".
        long elapsed = firstSampleAt == 0 ? 0 : (now - firstSampleAt) / 1000;
        label(canvas, String.format(Locale.US, "%02d:%02d", elapsed / 60, elapsed % 60), 300, 24, 11, muted);
        // The APM bar fills at 400 and turns hot above 240; the speed bars fill at 6/s and the
        // packet bar at 70 Hz.
        tile(canvas, 16, 34, 78.5f, 46, "APM", String.valueOf(apm), apm > 240 ? hot : cyan, Math.min(1f, apm / 400f));
        tile(canvas, 98.5f, 34, 78.5f, 46, "STICK/s", String.format(Locale.US, "%.2f", stickSpeed), violet, (float) Math.min(1, stickSpeed / 6.0));
        tile(canvas, 181, 34, 78.5f, 46, "TRIG/s", String.format(Locale.US, "%.2f", triggerSpeed), cyan, (float) Math.min(1, triggerSpeed / 6.0));
        tile(canvas, 263.5f, 34, 78.5f, 46, "PKT/s", String.format(Locale.US, "%.0f", packetHz), muted, (float) Math.min(1, packetHz / 70.0));

        stick(canvas, 92, 140, lx, ly, "LEFT"); stick(canvas, 258, 140, rx, ry, "RIGHT");
        trigger(canvas, 16, 222, triggerL, "LT"); trigger(canvas, 184, 222, triggerR, "RT");

        p.setColor(panel); canvas.drawRoundRect(16, 244, 334, 292, 8, 8, p);
        p.setColor(grid); p.setStrokeWidth(1);
        for (int i = 1; i < 3; i++) canvas.drawLine(20, 244 + i * 48f / 3, 330, 244 + i * 48f / 3, p);
        // The graph scales to its largest sample, with a floor of 0.6 so that small values do not
        // fill the full height.
        float maxValue = 0.6f;
        for (float value : speedHistory) maxValue = Math.max(maxValue, value);
        Path line = new Path(), fill = new Path();
        for (int i = 0; i < speedHistory.length; i++) {
            // Reading from speedWrite onward walks from oldest to newest, which puts the newest
            // sample at the right edge.
            float value = speedHistory[(speedWrite + i) % speedHistory.length];
            // The 96 points are spread over 310 units, and 0..maxValue maps to y 288 up to 252.
            float x = 20 + i * 310f / (speedHistory.length - 1), yy = 288 - (value / maxValue) * 36;
            if (i == 0) { line.moveTo(x, yy); fill.moveTo(x, 290); fill.lineTo(x, yy); }
            else { line.lineTo(x, yy); fill.lineTo(x, yy); }
        }
        // The fill path drops to baseline 290 and closes, shading the area under the line.
        fill.lineTo(330, 290); fill.close();
        p.setStyle(Paint.Style.FILL); p.setColor(violet); p.setAlpha(38); canvas.drawPath(fill, p);
        p.setAlpha(255); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setColor(violet); canvas.drawPath(line, p);
        p.setStyle(Paint.Style.FILL);
        label(canvas, String.format(Locale.US, "STICK SPEED · 9 s window · peak %.2f/s", peakStickHold), 22, 256, 9, muted);

        // Each mask bit is paired by index with the chip name below, and the two arrays must stay
        // the same length and order.
        int[] buttons = {0x1000,0x2000,0x4000,0x8000,0x100,0x200,0x40,0x80,1,2,4,8,0x10,0x20};
        String[] names = {"A","B","X","Y","LB","RB","LS","RS","↑","↓","←","→","ST","BK"};
        StringBuilder active = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            boolean on = (mask & buttons[i]) != 0;
            if (on) { if (active.length() > 0) active.append(' '); active.append(names[i]); }
            // Fourteen chips at a 22.7-unit pitch, each 20.5 wide, span from 16 to about 332.
            float x = 16 + i * 22.7f;
            p.setColor(on ? cyan : panel); canvas.drawRoundRect(x, 300, x + 20.5f, 318, 4, 4, p);
            p.setColor(on ? Color.BLACK : muted); p.setTextSize(9);
            canvas.drawText(names[i], x + (20.5f - p.measureText(names[i])) / 2, 312, p);
        }
        label(canvas, String.format(Locale.US, "Presses %d   ·   %d ms age   ·   jitter %.1f ms   ·   %d packets", pressCount, age, jitterMs, packetCount), 16, 334, 10, Color.WHITE);
        label(canvas, String.format(Locale.US, "%.1f Hz capture   ·   mask 0x%04X   ·   %s", s.optDouble("captureHz"), mask, active.length() == 0 ? "released" : active), 16, 349, 10, muted);
        float recordY = 364;
        if (s.optBoolean("recording")) {
            p.setColor(hot); p.setAlpha((int) (140 + 115 * pulse)); canvas.drawCircle(20, recordY - 4, 3.5f, p); p.setAlpha(255);
            label(canvas, "RECORDING SESSION", 29, recordY, 11, hot);
        } else label(canvas, "LIVE PREVIEW · start a session on the PC to record", 16, recordY, 10, muted);
        // The accessibility text is refreshed on every live frame from the raw, un-eased snapshot
        // values.
        setContentDescription(String.format(Locale.US, "Controller live. Left %.2f %.2f. Right %.2f %.2f. Triggers %.0f %.0f percent. Buttons %s. %d actions per minute.", s.optDouble("lx"), s.optDouble("ly"), s.optDouble("rx"), s.optDouble("ry"), s.optDouble("lt") * 100, s.optDouble("rt") * 100, active, apm));
        canvas.restore();
        postInvalidateOnAnimation();
    }

    private static float ease(float current, float target, float amount) {
        // Linear interpolation: amount 0 keeps the current value and amount 1 jumps straight to
        // the target.
        return current + (target - current) * amount;
    }

    private void label(Canvas c, String text, float x, float y, float sp, int color) {
        p.setColor(color); p.setTextSize(sp); p.setStyle(Paint.Style.FILL); c.drawText(text, x, y, p);
    }

    private void stick(Canvas canvas, float cx, float cy, float x, float y, String name) {
        float radius = 36;
        p.setColor(Color.rgb(44, 50, 79)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1);
        canvas.drawCircle(cx, cy, radius, p); canvas.drawCircle(cx, cy, radius / 2, p);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, p); canvas.drawLine(cx, cy - radius, cx, cy + radius, p);
        // Screen y grows downward, so y is negated; radius−5 keeps the 6-unit dot centre inside
        // the outer ring at full deflection.
        float px = cx + x * (radius - 5), py = cy - y * (radius - 5);
        p.setColor(cyan); p.setAlpha(90); p.setStrokeWidth(2); canvas.drawLine(cx, cy, px, py, p);
        // Magnitude is capped at 1 so that diagonal input past the unit circle does not inflate
        // the halo; the dot turns violet above 0.9.
        p.setAlpha(255); p.setStyle(Paint.Style.FILL); double magnitude = Math.min(1, Math.hypot(x, y));
        p.setColor(magnitude > 0.9 ? violet : cyan); canvas.drawCircle(px, py, 6, p);
        p.setAlpha((int) (60 + 120 * magnitude)); canvas.drawCircle(px, py, (float) (8.5 + 6 * magnitude), p); p.setAlpha(255);
        label(canvas, name, cx - 15, cy - 44, 10, muted);
        label(canvas, String.format(Locale.US, "X %+.2f  Y %+.2f", x, y), cx - 52, cy + 52, 11, Color.WHITE);
        label(canvas, String.format(Locale.US, "|r| %.2f", magnitude), cx - 52, cy + 64, 10, muted);
    }

    private void tile(Canvas c, float x, float y, float w, float h, String name, String value, int color, float amount) {
        p.setColor(panel); c.drawRoundRect(x, y, x + w, y + h, 8, 8, p);
        label(c, name, x + 8, y + 14, 9, muted); p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label(c, value, x + 8, y + 33, 17, color); p.setTypeface(Typeface.DEFAULT); p.setColor(grid);
        c.drawRoundRect(x + 8, y + h - 8, x + w - 8, y + h - 5, 2, 2, p); p.setColor(color);
        // The fill fraction is clamped to 0.02–1, so a zero value still shows a thin sliver and
        // large values never overflow the track.
        c.drawRoundRect(x + 8, y + h - 8, x + 8 + (w - 16) * Math.max(0.02f, Math.min(1, amount)), y + h - 5, 2, 2, p);
    }

    private void trigger(Canvas c, float x, float y, float value, String name) {
        // The label dims below 2% so that a resting trigger reads as idle.
        label(c, String.format(Locale.US, "%s  %.0f%%", name, value * 100), x, y, 11, value > 0.02f ? Color.WHITE : muted);
        p.setColor(Color.rgb(44, 50, 79)); c.drawRoundRect(x, y + 7, x + 150, y + 15, 4, 4, p);
        // The value maps onto a 150-unit bar, clamped to 0–1, and turns violet above 85%.
        p.setColor(value > 0.85f ? violet : cyan); c.drawRoundRect(x, y + 7, x + 150 * Math.max(0, Math.min(1, value)), y + 15, 4, 4, p);
    }

    private void drawWaiting(Canvas canvas, long now, JSONObject stats) {
        label(canvas, "Connect your controller to TiltTrace on the PC.", 16, 62, 13, muted);
        label(canvas, "Sticks, triggers, buttons, APM and stick-speed history appear here.", 16, 82, 11, muted);
        p.setColor(panel); canvas.drawRoundRect(16, 104, 334, 110, 3, 3, p);
        // A 92-unit segment sweeps across the track every 1.8 s; for example, now % 1800 = 900
        // gives progress 0.5 and a centre at 175.
        float progress = (float) ((now % 1800) / 1800.0); float segment = 318 * progress + 16;
        p.setColor(cyan); p.setAlpha(150); canvas.drawRoundRect(Math.max(16, segment - 46), 104, Math.min(334, segment + 46), 110, 3, 3, p); p.setAlpha(255);
        // A null snapshot means no packet ever arrived, while a non-null one here means the last
        // packet is at least 2 s old.
        label(canvas, stats == null ? "No controller samples received yet" : "Last sample too old · waiting for the next packet", 16, 130, 11, muted);
        label(canvas, "Heart rate keeps streaming independently.", 16, 148, 10, muted);
    }
}
