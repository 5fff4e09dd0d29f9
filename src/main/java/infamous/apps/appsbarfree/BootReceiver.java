package infamous.apps.appsbarfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the bars after the device boots when the menu's "autostart" choice is on (the
 * default).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SQLiteBasePreferences preferences = new SQLiteBasePreferences(context);
        if (preferences.getBoolean("autostart", true)) {
            Intent i = new Intent(context, BarsService.class);
            i.putExtra("info", "both");
            i.putExtra("command", "start");
            context.startService(i);
        }
    }
}
