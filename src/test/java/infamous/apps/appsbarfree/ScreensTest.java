/*
 * Robolectric tests that use the menu's cards and check boxes, then pass the intents the screens
 * queue to running services by hand. They check the bars' windows, the stored preferences and
 * BarsService's notification. launch builds one BarsService from the start intent MainActivity
 * queued, and deliver hands the next BarsService intent, whatever its command, to that same
 * service. ActionsManager is fed directly through onStartCommand and onAccessibilityEvent. next
 * here returns null when no intent for that service remains, which lets a test assert that nothing
 * was sent.
 */
package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Jobs 5, 12, 13 and 16 from the menu's own cards and check boxes, with the services getting the
 * intents the screens send: the apps screen fills the bar, app visibility hides the bars in a
 * chosen app, the language dialog stores and applies a language, and the notification check box
 * makes and drops the foreground notification that opens the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private MainActivity activity;
	/**
	 * Built by launch; each deliver resends to this controller with start id 2.
	 */
	private ServiceController<BarsService> bars;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Launches the app and starts BarsService with the intent MainActivity sent. */
	private void launch() {
		activity = MainActivityTest.launch();
		bars = Robolectric.buildService(BarsService.class, next(BarsService.class)).create().startCommand(0, 1);
		MainActivityTest.idle();
	}

	/** The next intent started for the given service, skipping others. */
	private Intent next(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) return intent;
		}
		// Returns null rather than failing, so callers can assert that no start was queued.
		return null;
	}

	/** Delivers the next intent sent to BarsService to the running service. */
	private Intent deliver() {
		// Takes the next BarsService intent whatever its command; other services' intents queued
		// before it are dropped.
		Intent intent = next(BarsService.class);
		bars.withIntent(intent).startCommand(0, 2);
		MainActivityTest.idle();
		return intent;
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	/** Touches the left indicator and returns the grid of the bar that opens. */
	private DragGridView openLeft() {
		for (View v : windows()) {
			int gravity = ((WindowManager.LayoutParams) v.getLayoutParams()).gravity;
			// The left indicator is a window whose root is a plain View with left horizontal
			// gravity; the down event at (1, 1) opens the bar.
			if (!(v instanceof ViewGroup) && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
				long now = SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
				MainActivityTest.idle();
			}
		}
		// Searched after the touch so the opened bar's window is included; the first window
		// holding a grid wins.
		for (View v : windows()) {
			DragGridView grid = grid(v);
			if (grid != null) return grid;
		}
		throw new AssertionError("left bar not open");
	}

	/**
	 * Depth-first search that returns the first DragGridView, checking the view itself before its
	 * children, or null when there is none.
	 */
	private static DragGridView grid(View view) {
		if (view instanceof DragGridView) return (DragGridView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DragGridView grid = grid(((ViewGroup) view).getChildAt(i));
			if (grid != null) return grid;
		}
		return null;
	}

	/** The row of the shown list that holds the launcher app of the package. */
	private View row(String pkg) {
		ListView list = (ListView) activity.findViewById(R.id.apps_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows on screen exist as children, so the item is read at the first visible
			// position plus the child index; an app scrolled out of view is reported as not
			// listed.
			App item = (App) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			// The package is taken from the stored independent name, which finds the row of that
			// package's launcher app.
			if (IndependentNameHelper.loadPackage(item.getIndependentName()).equals(pkg)) return list.getChildAt(i);
		}
		throw new AssertionError(pkg + " not listed");
	}

	/**
	 * Registers an activity with a MAIN/LAUNCHER filter so that app lists built from launcher
	 * activities include the package.
	 */
	private void installLauncherApp(String pkg) {
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void appsScreenAddsAnAppToTheOpenBarAndRemovesIt() {
		launch();
		// The bar is opened before anything is added, so this same grid must pick up the new item
		// after the delivered reload.
		DragGridView grid = openLeft();
		assertEquals(0, grid.getAdapter().getCount());

		activity.findViewById(R.id.pappsl).performClick();
		MainActivityTest.idle();
		View row = row(app.getPackageName());
		View remove = row.findViewById(R.id.remove);
		// A row not on the bar has a remove button that is not clickable.
		assertFalse(remove.isClickable());
		row.findViewById(R.id.add).performClick();
		// Adding queues a BarsService intent for the left side; delivering it updates the open
		// grid.
		assertEquals("left", deliver().getStringExtra("info"));
		assertEquals(1, grid.getAdapter().getCount());
		// The stored independent name is the activity class name, a space, then the package.
		assertEquals(MainActivity.class.getName() + " " + app.getPackageName(),
				new SQLiteBase(app).getAllApps("left").get(0).getIndependentName());
		assertTrue(remove.isClickable());

		remove.performClick();
		deliver();
		// After the remove and its delivered reload, the grid is empty again and remove is no
		// longer clickable.
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(remove.isClickable());
		assertTrue(new SQLiteBase(app).getAllApps("right").isEmpty());
	}

	@Test
	public void chosenAppHidesBothBarsAndLeavingItShowsThem() {
		installLauncherApp("com.chosen");
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.setComponentName(new ComponentName(app, ActionsManager.class));
		AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// ActionsManager is listed as enabled so the app visibility card opens its screen.
		shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(info));
		launch();
		ActionsManager actions = Robolectric.setupService(ActionsManager.class);
		// Running before the check is set, so it must learn the list from the screen's reload
		// intent.
		actions.onServiceConnected();

		activity.findViewById(R.id.pav).performClick();
		MainActivityTest.idle();
		CheckBox check = (CheckBox) row("com.chosen").findViewById(R.id.check);
		check.performClick();
		// Checking the app stores its package followed by a semicolon.
		assertEquals("com.chosen;", new SQLiteBasePreferences(app).getString("appVisibility", ""));
		// The system hands the screen's reload request to the running service.
		actions.onStartCommand(next(ActionsManager.class), 0, 2);

		// Besides the two bars' indicators, the activity's window is listed.
		int shown = windows().size();
		// A second window change in the chosen app comes before BarsService takes the first one.
		windowOf(actions, "com.chosen");
		windowOf(actions, "com.chosen");
		// The first delivered intent hides the bars. The second, caused by the repeated event, is
		// delivered too before the window count drops by the two indicators.
		assertEquals("sidebarsHidden", deliver().getStringExtra("command"));
		deliver();
		assertEquals(shown - 2, windows().size());
		// A window change in another app brings the bars back, so the count returns to what it
		// was.
		windowOf(actions, "com.other");
		deliver();
		assertEquals(shown, windows().size());

		// Unchecking stores an empty list; after the reload, a window change in com.chosen sends
		// nothing to BarsService.
		check.performClick();
		assertEquals("", new SQLiteBasePreferences(app).getString("appVisibility", "x"));
		actions.onStartCommand(next(ActionsManager.class), 0, 3);
		windowOf(actions, "com.chosen");
		assertNull(next(BarsService.class));
	}

	private void windowOf(ActionsManager actions, String pkg) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setClassName(pkg + ".Main");
		actions.onAccessibilityEvent(event);
	}

	@Test
	public void languageChosenInTheDialogIsStoredAndApplied() {
		// The device's own language is English.
		Locale.setDefault(Locale.ENGLISH);
		launch();
		FragmentMenu menu = (FragmentMenu) MainActivityTest.shown(activity);
		activity.findViewById(R.id.planguage).performClick();
		MainActivityTest.idle();
		Dialog dialog = menu.getCurrentDialog();
		ListView list = (ListView) dialog.findViewById(R.id.lngList);
		// The dialog lists nine languages, with Deutsch in row 3.
		assertEquals(9, list.getAdapter().getCount());
		View deutsch = list.getChildAt(3);
		assertEquals("Deutsch", ((TextView) deutsch.findViewById(R.id.text_option)).getText().toString());
		deutsch.performClick();

		// Picking a language closes the dialog, stores its code, finishes the activity and shows
		// the restart toast.
		assertFalse(dialog.isShowing());
		assertEquals("de", new SQLiteBasePreferences(app).getString("language", ""));
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.restartTheApp), ShadowToast.getTextOfLatestToast());
		// BarsService takes the language for what it builds next; the reopened activity applies it.
		assertEquals("language", deliver().getStringExtra("command"));
		activity = MainActivityTest.launch();
		// The relaunch queues a start, which is delivered so the service runs it before the label
		// is read.
		assertEquals("start", deliver().getStringExtra("command"));
		ViewGroup card = (ViewGroup) activity.findViewById(R.id.planguage);
		// The card's label is the second child of the card's first child.
		assertEquals("Sprache", ((TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getText().toString());

		// Back to the device's language: BarsService's next notification and the reopened menu are
		// in it.
		menu = (FragmentMenu) MainActivityTest.shown(activity);
		card.performClick();
		MainActivityTest.idle();
		((ListView) menu.getCurrentDialog().findViewById(R.id.lngList)).getChildAt(0).performClick();
		// Row 0 is the device's language; choosing it sends another language command.
		assertEquals("language", deliver().getStringExtra("command"));
		CheckBox box = (CheckBox) activity.findViewById(R.id.text_notification);
		// Turning the notification off and on makes BarsService build a fresh one, whose text is
		// read below in English.
		box.performClick();
		deliver();
		box.performClick();
		deliver();
		Notification notification = shadowOf(bars.get()).getLastForegroundNotification();
		assertEquals("Touch to open the menu", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		card = (ViewGroup) MainActivityTest.launch().findViewById(R.id.planguage);
		assertEquals("Language", ((TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getText().toString());
	}

	@Test
	public void notificationCheckBoxDropsAndMakesTheNotificationThatOpensTheMenu() throws Exception {
		launch();
		// The foreground notification exists as soon as the bars start.
		assertNotNull(shadowOf(bars.get()).getLastForegroundNotification());
		CheckBox box = (CheckBox) activity.findViewById(R.id.text_notification);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(new SQLiteBasePreferences(app).getBoolean("notification", true));
		assertEquals("notification", deliver().getStringExtra("command"));
		// Turning it off stops the foreground state and removes the notification.
		assertTrue(shadowOf(bars.get()).isForegroundStopped());
		assertTrue(shadowOf(bars.get()).getNotificationShouldRemoved());

		box.performClick();
		deliver();
		// Turning it back on restores the foreground state with a new notification.
		assertFalse(shadowOf(bars.get()).isForegroundStopped());
		Notification notification = shadowOf(bars.get()).getLastForegroundNotification();
		// Sending its content intent starts MainActivity, and an activity built from that intent
		// shows the menu.
		notification.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		MainActivityTest.idle();
		assertTrue(MainActivityTest.shown(opened) instanceof FragmentMenu);
	}
}
