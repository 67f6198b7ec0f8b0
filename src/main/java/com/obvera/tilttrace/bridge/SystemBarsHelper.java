/*
 * Makes the window's hidden system bars reappear only temporarily when the user swipes from a
 * screen edge.
 */
package com.obvera.tilttrace.bridge;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void setBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
