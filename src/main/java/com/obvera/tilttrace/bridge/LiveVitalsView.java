/*
 * Draws a live heart-rate and composure dashboard on a canvas scaled to a 350-unit-wide layout,
 * and redraws itself every 50 ms. Each frame reads the latest pulse sample from the "status"
 * preferences and appends newer samples to an in-memory history for the line graph. It also reads
 * composure fields from BridgeService.sessionState. The top area shows BPM with a pulsing dot, the
 * middle shows the graph, and the bottom rows show the composure bar, a rotating tip and the
 * LastDose link line.
 */
package com.obvera.tilttrace.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

final class LiveVitalsView extends View {
    private final Paint paintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds at most 120 readings, oldest first; it starts empty for each new view instance and
     * grows only as onDraw sees newer samples.
     */
    private final ArrayList<Integer> bpmHistory = new ArrayList<>();
    /**
     * Timestamp of the last sample appended, so the many frames drawn for one stored sample add it
     * to the history only once.
     */
    private long lastSampleAt;

    private final int accent = Color.rgb(33, 215, 209);
    private final int muted = Color.rgb(135, 145, 159);

    public LiveVitalsView(Context context) {
        super(context);
    }

    /**
     * The size is in layout units because the canvas is already scaled when this is called; the
     * typeface is left as last set, so callers that change it reset it afterwards.
     */
    private void text(Canvas c, String value, float x, float y, int sp, int color) {
        paintValue.setStyle(Paint.Style.FILL);
        paintValue.setColor(color);
        paintValue.setTextSize(sp);
        c.drawText(value, x, y, paintValue);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SharedPreferences prefs = getContext().getSharedPreferences("status", Context.MODE_PRIVATE);
        long sampleAt = prefs.getLong("sampleAt", 0L);
        long now = System.currentTimeMillis();
        long age = now - sampleAt;

        int bpm = prefs.getInt("bpm", 0);
        // Live means a positive bpm from a sample at most 8 s old and not in the future; a sample
        // 3 s old is live, one 9 s old is not.
        boolean receiving = sampleAt > 0 && age >= 0 && age <= 8000 && bpm > 0;

        // A stale sample is still recorded if its timestamp is newer than the last one recorded,
        // while a bpm of 0 is never recorded.
        if (sampleAt > lastSampleAt && bpm > 0) {
            lastSampleAt = sampleAt;
            bpmHistory.add(bpm);
            if (bpmHistory.size() > 120) bpmHistory.remove(0);
        }

        // Width 700 px gives s = 2, so a 600 px tall view gives total = 300 layout units for the
        // bottom-up row layout.
        float s = getWidth() / 350f;
        float total = getHeight() / s;

        canvas.save();
        canvas.scale(s, s);

        text(canvas, receiving ? "● HEART RATE LIVE" : "○ HEART RATE · WAITING", 16, 24, 11, receiving ? accent : muted);
        paintValue.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        text(canvas, receiving ? String.valueOf(bpm) : "—", 12, 116, 86, Color.WHITE);
        paintValue.setTypeface(Typeface.DEFAULT);
        text(canvas, "BPM", 215, 109, 16, muted);

        if (receiving) {
            // The phase advances one full cycle per beat, so at 60 bpm the dot swells once per
            // second; pulseWave maps the sine into 0..1, giving alpha 90..255 and a radius of
            // 8..13.
            double beatPhase = (now / 1000.0) * bpm / 60.0 * Math.PI * 2.0;
            double pulseWave = Math.sin(beatPhase) * 0.5 + 0.5;
            float pulse = (float) pulseWave;
            paintValue.setColor(accent);
            paintValue.setAlpha((int) (165.0 * pulseWave + 90.0));
            canvas.drawCircle(310, 83, 8 + pulse * 5, paintValue);
            paintValue.setStyle(Paint.Style.STROKE);
            paintValue.setStrokeWidth(1);
            paintValue.setAlpha(70);
            canvas.drawCircle(310, 83, 15 + pulse * 10, paintValue);
            paintValue.setStyle(Paint.Style.FILL);
            paintValue.setAlpha(255);
        }

        String detail;
        if (sampleAt == 0) detail = "Waiting for your band";
        else if (!receiving) detail = "Signal stopped · reconnecting";
        else detail = String.format(Locale.US, "Band 9  ·  %.1f s since sensor sample", age / 1000.0);
        text(canvas, detail, 16, 145, 11, muted);

        // Bottom rows are laid out upwards from the bottom edge; the graph fills the space above them.
        float lastdoseY = total - 12;
        float tipY = lastdoseY - 17;
        float detailY = tipY - 17;
        float barBottom = detailY - 12;
        float barTop = barBottom - 10;
        float bandY = barTop - 9;
        float statsY = bandY - 22;

        float graphTop = 174;
        // graphBottom never rises above 214, so the graph keeps at least 40 units of height
        // however short the view is.
        float graphBottom = Math.max(214, statsY - 14);
        paintValue.setColor(Color.rgb(28, 34, 39));
        paintValue.setStrokeWidth(1);
        for (int i = 0; i < 3; i++) {
            float y = graphTop + (graphBottom - graphTop) * i / 2f;
            canvas.drawLine(16, y, 334, y, paintValue);
        }

        if (bpmHistory.size() > 1) {
            int min = Collections.min(bpmHistory);
            int max = Collections.max(bpmHistory);
            // Values map into 3..(max - min + 3) over the range, with the range at least 10 so a
            // flat history is not stretched. For min 70 and max 90 the range is 26, so 70 sits at
            // 0.12 and 90 at 0.88 of the height; a constant 72 sits at 0.3.
            float range = Math.max(10, max - min + 6);
            Path path = new Path();
            for (int i = 0; i < bpmHistory.size(); i++) {
                // This spreads the points evenly from x 16 to 334; the size > 1 check above keeps
                // the divisor non-zero.
                float x = 16 + 318f * i / (bpmHistory.size() - 1);
                float normalized = (bpmHistory.get(i) - min + 3) / range;
                float y = graphBottom - normalized * (graphBottom - graphTop);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paintValue.setColor(accent);
            paintValue.setStyle(Paint.Style.STROKE);
            paintValue.setStrokeWidth(2);
            canvas.drawPath(path, paintValue);
            paintValue.setStyle(Paint.Style.FILL);
            double avg = 0;
            for (int item : bpmHistory) avg += item;
            avg /= bpmHistory.size();
            text(canvas, String.format(Locale.US, "MIN %d      AVG %.0f      MAX %d", min, avg, max), 16, statsY, 12, Color.WHITE);
        } else {
            text(canvas, "Collecting real sensor history…", 16, (graphTop + graphBottom) / 2f, 12, muted);
        }

        JSONObject state = BridgeService.sessionState;
        // The score counts only when the key exists and is not JSON null; otherwise composure
        // stays -1, and tilted stays false.
        boolean scored = state != null && state.has("composureScore") && !state.isNull("composureScore");
        int composure = scored ? state.optInt("composureScore") : -1;
        double confidence = scored ? state.optDouble("composureConfidence", 0.0) : 0.0;
        String composureBand = scored ? state.optString("composureBand", "") : "";
        String archetype = scored ? state.optString("composureArchetype", "") : "";
        int heldMoments = scored ? state.optInt("composureHeld", -1) : -1;
        int totalMoments = scored ? state.optInt("composureMoments", -1) : -1;
        // A score below 50 switches the bar and band text to the warm red and selects the calming
        // tips.
        boolean tilted = scored && composure < 50;

        if (scored) {
            text(canvas, "● " + composureBand.toUpperCase(Locale.US), 16, bandY, 14, tilted ? Color.rgb(255, 105, 92) : accent);
            text(canvas, composure + "/100", 278, bandY, 14, Color.WHITE);
            paintValue.setColor(Color.rgb(38, 43, 58));
            canvas.drawRoundRect(16, barTop, 334, barBottom, 5, 5, paintValue);
            paintValue.setColor(tilted ? Color.rgb(255, 105, 92) : accent);
            // The fill width is proportional to the score, so 75 ends at 16 + 0.75 × 318 = 254.5.
            canvas.drawRoundRect(16, barTop, 16 + (composure / 100f) * 318f, barBottom, 5, 5, paintValue);
            // The held-moments suffix appears only when the total is positive.
            String moments = totalMoments > 0 ? ("  ·  held " + heldMoments + " of " + totalMoments + " moments") : "";
            text(canvas, (archetype.isEmpty() ? "Cooked → Cracked" : archetype.toUpperCase(Locale.US)) + moments + String.format(Locale.US, "  ·  confidence %.0f%%", confidence * 100.0), 16, detailY, 9, muted);
        } else {
            text(canvas, "○ COOKED → CRACKED", 16, bandY, 14, muted);
            text(canvas, "—", 300, bandY, 14, muted);
            paintValue.setColor(Color.rgb(38, 43, 58));
            canvas.drawRoundRect(16, barTop, 334, barBottom, 5, 5, paintValue);
            text(canvas, "Waiting for the PC to score this session", 16, detailY, 9, muted);
        }

        String[] tips;
        if (!receiving) {
            tips = new String[]{
                "Tip · reconnect your band to restore the live read",
                "Tip · keep the band snug, one finger above the wrist bone",
                "Tip · the PC keeps recording controller input meanwhile"
            };
        } else if (!scored) {
            tips = new String[]{
                "Tip · start a session on the PC to get scored",
                "Tip · your controller and pulse are already streaming",
                "Tip · scoring needs a few seconds of baseline first"
            };
        } else if (tilted) {
            tips = new String[]{
                "Tip · exhale slowly, loosen your grip, reset your stance",
                "Tip · your inputs sharpen once your pulse settles",
                "Tip · take the kickoff slower than you want to",
                "Tip · one clean save is worth more than a forced challenge"
            };
        } else {
            tips = new String[]{
                "Tip · cracked state — lock in and keep your rhythm",
                "Tip · you are recovering fast between plays, keep it",
                "Tip · steady inputs now; do not chase the highlight",
                "Tip · this is the pace to remember for next match"
            };
        }
        // The tip changes every 5 s, so with four tips each shows for 5 s in a 20 s cycle, and all
        // devices with the same clock show the same tip.
        String tip = tips[(int) ((now / 5000L) % tips.length)];
        text(canvas, tip, 16, tipY, 10, tilted ? Color.rgb(255, 160, 120) : muted);

        boolean lastdose = prefs.getBoolean("lastdoseLinked", false);
        text(canvas, lastdose ? "● LASTDOSE SESSION LINKED" : "LastDose · live pulse available for Log", 16, lastdoseY, 11, lastdose ? accent : muted);
        // The accessibility text is refreshed every frame so it follows the live state.
        setContentDescription(receiving ? "Heart rate live, " + bpm + " BPM" : "Heart-rate feed stopped");
        canvas.restore();
        // The next frame is scheduled 50 ms later, about 20 per second; this drives the pulse
        // animation, the age text and tip rotation, and is also how new preference values are
        // picked up.
        postInvalidateDelayed(50);
    }
}
