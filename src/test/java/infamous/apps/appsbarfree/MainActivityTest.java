/*
 * Robolectric tests that start MainActivity the way the launcher does and check what each step
 * leaves behind: the fragment in the container, the queued BarsService intents, the stored
 * preferences and the activity's state. IconsTest and ScreensTest also call the static launch,
 * idle and shown helpers, so a change to their timing or lookup reaches those tests too.
 */
package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/**
 * The app's screens as the launcher starts them (issue 5): menu, screen switching, language,
 * activity and permission results, and autostart at boot.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds the activity from a MAIN/LAUNCHER intent and takes it through setup, then idles so
	 * the menu's start-up animations finish before the caller looks at it.
	 */
	static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Lets the card fades and the screen transitions finish. */
	static void idle() {
		// Runs the main looper's tasks that fall due within two seconds of simulated time;
		// anything posted for later stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static Fragment shown(MainActivity activity) {
		// The fragment now in the container view, or null when the container holds none.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void startsOnTheMenuAndStartsTheBars() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry resolves to MainActivity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		MainActivity activity = launch();
		assertTrue(shown(activity) instanceof FragmentMenu);
		// The first service the launch started is BarsService, asked to start both bars.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BarsService.class.getName(), service.getComponent().getClassName());
		assertEquals("both", service.getStringExtra("info"));
		assertEquals("start", service.getStringExtra("command"));
		// The tutorial ran and is not shown again.
		assertFalse(app.getSharedPreferences("sab", 0).getBoolean("startMaterialSequence", true));
	}

	@Test
	public void eachMenuCardOpensItsScreenAndBackGivesANewMenu() {
		// Actions and app visibility open only with ActionsManager enabled.
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.setComponentName(new ComponentName(app, ActionsManager.class));
		AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
		shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(info));

		MainActivity activity = launch();
		// cards and screens are parallel arrays: card i must open screen i.
		int[] cards = {R.id.pappsl, R.id.pshortcutsr, R.id.ptoolsl, R.id.pactionsr, R.id.porderl, R.id.psettingsr,
				R.id.pet, R.id.pav};
		Class<?>[] screens = {FragmentApps.class, FragmentShortcuts.class, FragmentTools.class, FragmentActions.class,
				FragmentOrder.class, FragmentSettings.class, FragmentEasyTheme.class, FragmentAppVisibility.class};
		for (int i = 0; i < cards.length; i++) {
			Fragment menu = shown(activity);
			activity.findViewById(cards[i]).performClick();
			idle();
			assertEquals(screens[i], shown(activity).getClass());
			// The first six cards alternate between the sides: even positions set BarSide.SIDE to
			// left, odd positions to right.
			if (i < 6) assertEquals(i % 2 == 0 ? "left" : "right", BarSide.SIDE);
			// The colour control shows on the tools and actions screens only.
			boolean colored = screens[i] == FragmentTools.class || screens[i] == FragmentActions.class;
			assertEquals(colored, activity.findViewById(R.id.changeColor).getVisibility() == View.VISIBLE);
			if (colored) {
				activity.findViewById(R.id.changeColor).performClick();
				// The colour control opens a ColorPickerDialog, which is dismissed so the next
				// step starts with no dialog over the screen.
				assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
				ShadowDialog.getLatestDialog().dismiss();
			}
			// Even steps leave by the back key and odd steps by the screen's showMenu button;
			// either way, a new FragmentMenu instance must be shown.
			if (i % 2 == 0) activity.onBackPressed();
			else activity.findViewById(R.id.showMenu).performClick();
			idle();
			assertTrue(shown(activity) instanceof FragmentMenu);
			assertNotSame(menu, shown(activity));
		}
		// Back on the menu finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theStoredLanguageApplies() {
		// Stored before launch so the activity applies the language while starting.
		new SQLiteBasePreferences(app).putString("language", "es");
		MainActivity activity = launch();
		assertEquals("es", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void aPickedShortcutAndACroppedImageReachTheirScreens() {
		// A shortcut provider is installed.
		ComponentName provider = new ComponentName("com.example", "com.example.DirectCall");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(provider);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(provider, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));

		MainActivity activity = launch();
		activity.findViewById(R.id.pshortcutsl).performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.apps_listview);
		list.getChildAt(0).findViewById(R.id.add).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.example.DirectCall", picker.getComponent().getClassName());
		Intent result = new Intent();
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")));
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call 123");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
		// The shortcuts card was the left one, so the picked shortcut is stored on the left side.
		App stored = new SQLiteBase(app).getAllApps("left").get(0);
		assertEquals("Call 123", stored.getName());
		assertEquals("shortcut", stored.getCategory());

		activity.onBackPressed();
		idle();
		activity.findViewById(R.id.psettingsl).performClick();
		idle();
		// On the left settings screen, a UCrop result with REQUEST_CROP stores its output URI as
		// the left background image; the "null" default shows only when nothing was stored.
		Intent crop = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.parse("file:///cache/croppedleft.png"));
		shadowOf(activity).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, crop);
		assertEquals("file:///cache/croppedleft.png", new SQLiteBasePreferences(app).getString("leftBackgroundImage", "null"));
	}

	@Test
	public void permissionGrantsReachTheirScreens() {
		MainActivity activity = launch();
		FragmentMenu menu = (FragmentMenu) shown(activity);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Request code 5 carries the storage permission. A denial opens no dialog; a grant shows
		// the dialog holding the export button.
		activity.onRequestPermissionsResult(5, storage, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(menu.getCurrentDialog());
		activity.onRequestPermissionsResult(5, storage, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(menu.getCurrentDialog().isShowing());
		assertTrue(menu.getCurrentDialog().findViewById(R.id.exportIcons) != null);

		activity.findViewById(R.id.pshortcutsl).performClick();
		idle();
		FragmentShortcuts shortcuts = (FragmentShortcuts) shown(activity);
		View accept = shortcuts.getCurrentDialog().findViewById(R.id.go);
		assertTrue(accept.isEnabled());
		// On the shortcuts screen, request code 7 granting call and contacts turns the dialog's go
		// button from enabled to disabled.
		activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertFalse(accept.isEnabled());
	}

	@Test
	public void autostartAtBootFollowsTheMenu() {
		MainActivity activity = launch();
		// Autostart is on by default; the menu's check box turns it off.
		activity.findViewById(R.id.text_autostart).performClick();
		// Cleared after the click so only the starts caused by the boot broadcast are checked.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());

		// A second click turns autostart back on, and the boot broadcast then starts both bars.
		activity.findViewById(R.id.text_autostart).performClick();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BarsService.class.getName(), service.getComponent().getClassName());
		assertEquals("both", service.getStringExtra("info"));
		assertEquals("start", service.getStringExtra("command"));
	}
}
