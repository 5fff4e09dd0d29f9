/*
 * Reports the package names of all active notifications to BarsService for both bars. Nothing is
 * sent until onStartCommand has run and set STARTED. From then on each connect, post and removal
 * triggers a fresh report built from the current active list.
 */
package infamous.apps.appsbarfree;

import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationsListener extends NotificationListenerService {

    private Context context = this;
    private StatusBarNotification[] notifications;
    /**
     * False until onStartCommand runs; it gates the updates driven by listener callbacks.
     */
    private boolean STARTED;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        notifications = getActiveNotifications();
        if (STARTED) {
            updateBarsBadges(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first report is flagged with fromOnStartMethod true, and the adapter command follows
        // it.
        updateBarsBadges(true);
        iAdapter();
        STARTED = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        if (STARTED) {
            updateBarsBadges(false);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        if (STARTED) {
            updateBarsBadges(false);
        }
    }

    /**
     * Re-reads the active notifications and builds one package name per notification, keeping
     * duplicates: three notifications from one app give three equal entries. A null result is
     * forwarded as a null array.
     */
    private void updateBarsBadges(boolean fromOnStartMethod) {
        notifications = getActiveNotifications();
        String[] packageNames = null;
        if (notifications != null) {
            packageNames = new String[notifications.length];
            for (int i = 0; i < notifications.length; i++) {
                packageNames[i] = notifications[i].getPackageName();
            }
        }
        iNotification(fromOnStartMethod, packageNames);
    }

    private void iNotification(boolean fromOnStartMethod, String[] packageNames) {
        Intent intent = new Intent(context, BarsService.class);
        intent.putExtra("info", "both");
        intent.putExtra("command", "notificationListener");
        intent.putExtra("fromOnStartMethod", fromOnStartMethod);
        intent.putExtra("packageNames", packageNames);
        context.startService(intent);
    }

    private void iAdapter() {
        Intent intent = new Intent(context, BarsService.class);
        intent.putExtra("info", "both");
        intent.putExtra("command", "adapter");
        context.startService(intent);
    }
}
