package infamous.apps.appsbarfree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;

/**
 * Finds the installed icon packs, the apps that answer the home-screen launchers' icon-theme
 * intents, and looks app icons up in them.
 */
public class IconPackManager {
	private Context context;
	private SparseArray<IconPack> iconPacks;

	/**
	 * The actions by which launchers find icon packs.
	 */
	private static final String[] themeActions = new String[] { "org.adw.launcher.THEMES",
			"com.gau.go.launcherex.theme", "com.novalauncher.THEME", "com.anddoes.launcher.THEME" };

	/**
	 * One installed icon pack. Its appfilter is read the first time an icon is asked for.
	 */
	public class IconPack {
		public String name;
		public String packageName;
		private HashMap<String, String> appFilter;
		private Resources packResources;

		/**
		 * Reads the pack's res/xml/appfilter, whose item tags map a component, written
		 * "ComponentInfo{package/activity}", to the name of a drawable of the pack. A pack that
		 * cannot be read leaves the map empty.
		 */
		private void load() {
			appFilter = new HashMap<String, String>();
			try {
				packResources = context.getPackageManager().getResourcesForApplication(packageName);
				int id = packResources.getIdentifier("appfilter", "xml", packageName);
				if (id == 0) {
					return;
				}
				XmlPullParser parser = packResources.getXml(id);
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
						String component = parser.getAttributeValue(null, "component");
						String drawable = parser.getAttributeValue(null, "drawable");
						if (component != null && drawable != null) {
							appFilter.put(component, drawable);
						}
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the pack's icon for the activity, or defaultIcon when the pack has none. The
		 * activity is looked up by its full name and by the short ".Name" form inside its
		 * package.
		 */
		public Drawable getIcon(String packageName, String activityName, Drawable defaultIcon) {
			if (appFilter == null) {
				load();
			}
			String drawable = appFilter.get("ComponentInfo{" + packageName + "/" + activityName + "}");
			if (drawable == null && activityName.startsWith(packageName + ".")) {
				drawable = appFilter.get("ComponentInfo{" + packageName + "/"
						+ activityName.substring(packageName.length()) + "}");
			}
			if (drawable != null) {
				int id = packResources.getIdentifier(drawable, "drawable", this.packageName);
				if (id != 0) {
					return packResources.getDrawable(id);
				}
			}
			return defaultIcon;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Lists each installed icon pack once, keyed by its position in the list. The list is built
	 * again only when forceReload is true or it was never built.
	 */
	public SparseArray<IconPack> getAvailableIconPacks(boolean forceReload) {
		if (iconPacks == null || forceReload) {
			iconPacks = new SparseArray<IconPack>();
			PackageManager pm = context.getPackageManager();
			for (String action : themeActions) {
				List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA);
				for (ResolveInfo ri : infos) {
					String packageName = ri.activityInfo.packageName;
					boolean known = false;
					for (int i = 0; i < iconPacks.size(); i++) {
						if (iconPacks.valueAt(i).packageName.equals(packageName)) {
							known = true;
							break;
						}
					}
					if (!known) {
						IconPack pack = new IconPack();
						pack.packageName = packageName;
						pack.name = ri.loadLabel(pm).toString();
						iconPacks.put(iconPacks.size(), pack);
					}
				}
			}
		}
		return iconPacks;
	}
}
