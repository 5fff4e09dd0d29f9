package infamous.apps.appsbarfree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Knows the system screen behind each tool key (bphone, bnetwork, bwifi, ...), tells whether the
 * device can open it and opens it.
 */
public class ToolsManager {

	/**
	 * Returns the intent that opens a tool's part of the system, or null for an unknown key.
	 */
	private static Intent getIntent(String tool) {
		if (tool.equals("bphone")) {
			return new Intent(Intent.ACTION_DIAL);
		} else if (tool.equals("bnetwork")) {
			return new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		} else if (tool.equals("bwifi")) {
			return new Intent(Settings.ACTION_WIFI_SETTINGS);
		} else if (tool.equals("bbluetooth")) {
			return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		} else if (tool.equals("bgps")) {
			return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		} else if (tool.equals("bmanage")) {
			return new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		} else if (tool.equals("bsound")) {
			return new Intent(Settings.ACTION_SOUND_SETTINGS);
		} else if (tool.equals("bscreen")) {
			return new Intent(Settings.ACTION_DISPLAY_SETTINGS);
		} else if (tool.equals("bmemory")) {
			return new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		} else if (tool.equals("bkeyboard")) {
			return new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		} else if (tool.equals("bsecurity")) {
			return new Intent(Settings.ACTION_SECURITY_SETTINGS);
		} else if (tool.equals("bdevice_info")) {
			return new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
		} else if (tool.equals("bsynchronization")) {
			return new Intent(Settings.ACTION_SYNC_SETTINGS);
		}
		return null;
	}

	/**
	 * Returns the hardware feature a tool needs, or null when it needs none.
	 */
	private static String getFeature(String tool) {
		if (tool.equals("bphone") || tool.equals("bnetwork")) {
			return PackageManager.FEATURE_TELEPHONY;
		} else if (tool.equals("bwifi")) {
			return PackageManager.FEATURE_WIFI;
		} else if (tool.equals("bbluetooth")) {
			return PackageManager.FEATURE_BLUETOOTH;
		} else if (tool.equals("bgps")) {
			return PackageManager.FEATURE_LOCATION_GPS;
		}
		return null;
	}

	/**
	 * True when the tool's screen resolves to an activity and the device has the feature the tool
	 * needs, if any.
	 */
	public static boolean isInPhone(Context context, String tool) {
		Intent intent = getIntent(tool);
		if (intent == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		String feature = getFeature(tool);
		if (feature != null && !pm.hasSystemFeature(feature)) {
			return false;
		}
		return pm.resolveActivity(intent, 0) != null;
	}

	/**
	 * Opens the tool's screen in a new task, since the bars run from a service. An unknown key does
	 * nothing.
	 */
	public static void runTool(Context context, String tool) {
		Intent intent = getIntent(tool);
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
