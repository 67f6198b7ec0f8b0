/*
 * Routes clicks from several views to one of five static MainActivity handlers, using the integer
 * kind fixed at construction, so one listener class can serve several buttons.
 */
package com.obvera.tilttrace.bridge;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.onPasteCodeClick(this.activity, view);
                return;
            case 1:
                MainActivity.onStartBridgeClick(this.activity, view);
                return;
            case 2:
                MainActivity.onToggleManualSetupClick(this.activity, view);
                return;
            case 3:
                MainActivity.onSettingsOpenClick(this.activity, view);
                return;
            // Any kind outside 0 to 3, negatives included, reaches the live dashboard handler, so
            // an unlisted number opens it rather than failing.
            default:
                MainActivity.onLiveDashboardClick(this.activity, view);
                return;
        }
    }
}
