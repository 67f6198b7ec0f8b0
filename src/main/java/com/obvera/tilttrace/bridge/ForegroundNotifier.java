/*
 * Promotes the bridge service to the foreground with the given notification under ID 11, typed as
 * a data-sync service.
 */
package com.obvera.tilttrace.bridge;

import android.app.Notification;
import android.content.pm.ServiceInfo;

public abstract class ForegroundNotifier {
    public static void startForeground(BridgeService service, Notification notification) {
        service.startForeground(
                11,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
