/*
 * Robolectric tests that open the tools fragment from the main activity. They check which tool
 * rows it lists, given the actions the package manager resolves and the system features set. They
 * also check that a colour picked in its dialog is stored as a preference and sent as a service
 * intent. setUp must register resolutions and features before building the activity, then click
 * the menu entry and idle the looper until the tools fragment is attached.
 */
package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The tools screen (issue 6): it lists the tools the device can open, and its colour choice is
 * stored for the bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	private Application app;
	private FragmentTools tools;

	/**
	 * Registers a settings activity for an implicit intent with this action, so the shadow package
	 * manager resolves it; an action never registered here resolves to nothing.
	 */
	private void resolves(String action) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "com.android.settings." + action;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Features must be set before the activity is built, since they are read when the screen
		// is set up.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		resolves(Settings.ACTION_WIFI_SETTINGS);
		resolves(Settings.ACTION_SOUND_SETTINGS);
		// Dialer present, but no telephony: the phone tool stays out.
		resolves(Intent.ACTION_DIAL);

		FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending fragment transactions so getFragments returns the menu; if it were still
		// missing, menu would stay null and the click below would throw.
		shadowOf(Looper.getMainLooper()).idle();
		FragmentMenu menu = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentMenu) {
				menu = (FragmentMenu) f;
			}
		}
		menu.getView().findViewById(R.id.ptoolsl).performClick();
		// Advances the main looper by up to five seconds so delayed work from the click, including
		// the tools transaction, has run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentTools) {
				tools = (FragmentTools) f;
			}
		}
		// Drops services started during setup, so getNextStartedService in the colour test returns
		// the one the OK click starts.
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void listsOnlyToolsThatResolve() {
		ListView list = (ListView) tools.getView();
		ArrayList<String> keys = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			keys.add(((App) list.getAdapter().getItem(i)).getIndependentName());
		}
		// Dial resolves but telephony is off, so only two keys remain, in this order.
		assertEquals("[bwifi, bsound]", keys.toString());
		// Each row shows its own tool's icon, though the phone tool before them is left out.
		for (int i = 0; i < keys.size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
			Bitmap own = BitmapFactory.decodeResource(app.getResources(),
					app.getResources().getIdentifier(keys.get(i), "drawable", app.getPackageName()));
			// Compares the centre pixel as a cheap identity check; native graphics mode gives
			// decoded bitmaps real pixels.
			assertEquals(own.getPixel(own.getWidth() / 2, own.getHeight() / 2),
					shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		}
	}

	/**
	 * Depth-first in child order, so indices follow layout order; it stops at each Button or
	 * SeekBar.
	 */
	private void collect(View view, ArrayList<View> found) {
		if (view instanceof SeekBar || view instanceof Button) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	@Test
	public void pickedColourIsStoredAndSentToTheBar() {
		tools.changeColor();
		Dialog dialog = tools.getCurrentDialog();
		ArrayList<View> controls = new ArrayList<View>();
		collect(dialog.getWindow().getDecorView(), controls);
		// Alpha, red, green, blue, then OK; the picker opens on opaque black.
		((SeekBar) controls.get(1)).setProgress(255);
		((SeekBar) controls.get(3)).setProgress(0x40);
		controls.get(4).performClick();

		// Alpha stays 0xFF from the opening colour, red is set to 0xFF, green stays 0, and blue is
		// set to 0x40, giving 0xFFFF0040.
		assertEquals(0xFFFF0040, new SQLiteBasePreferences(app).getInt("leftToolIconColor", 0));
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("ToolIconColor", intent.getStringExtra("command"));
		assertEquals("left", intent.getStringExtra("info"));
	}
}
