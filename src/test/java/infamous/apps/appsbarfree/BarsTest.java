/*
 * Runs BarsService as MainActivity starts it, one instance per test, with items stored first on
 * the left side. The tests reach the service through start() and send(), and they find windows
 * through the shadow window manager. A plain View at the left edge is the indicator, and a window
 * holding a DragGridView is a bar or a folder. After each step the main looper idles two seconds,
 * so posted work and timed closes finish. Tests then check windows, preferences, views and the
 * activities or services the app started.
 */
package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * Job 2, 3, 4, 10, 12 and 17 through BarsService as MainActivity starts it: the indicators show,
 * a touch opens the bar with the stored items, items launch, folders open, settings commands,
 * turning a bar off and on, hiding both bars and badges.
 */
@RunWith(RobolectricTestRunner.class)
public class BarsTest {

	/**
	 * An app item's independent name is its activity class, then a space, then its package; this
	 * one points at the app's own MainActivity, so a tap can resolve it.
	 */
	private static final String MAIN = "infamous.apps.appsbarfree.MainActivity infamous.apps.appsbarfree";

	private Application app;
	private SQLiteBasePreferences preferences;
	/**
	 * Set by start(); send() uses it, so start() must run first.
	 */
	private ServiceController<BarsService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		preferences = new SQLiteBasePreferences(app);
	}

	private void add(String category, String independentName, String dependence) {
		// The name is derived from the independent name, so "bwifi" becomes "name bwifi".
		new SQLiteBase(app).addApp(new App(category, independentName, "name " + independentName, independentName,
				dependence), "left");
	}

	private void start() {
		Intent intent = new Intent(app, BarsService.class);
		intent.putExtra("info", "both");
		intent.putExtra("command", "start");
		// Creates the service and gives it the "both"/"start" command with start id 1, as
		// MainActivity's start would.
		service = Robolectric.buildService(BarsService.class, intent).create().startCommand(0, 1);
		idle();
	}

	private void send(String info, String command) {
		Intent intent = new Intent(app, BarsService.class);
		intent.putExtra("info", info);
		intent.putExtra("command", command);
		// Start id 2 is used for every later command.
		service.withIntent(intent).startCommand(0, 2);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	/**
	 * Depth-first, the view itself first; returns the first match in child order, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The left indicator is the window at the left edge that is not a bar.
	 */
	private View leftIndicator() {
		for (View v : windows()) {
			int gravity = ((WindowManager.LayoutParams) v.getLayoutParams()).gravity;
			// Bars are ViewGroups, so only an indicator passes this test; the mask keeps just the
			// horizontal part of the gravity.
			if (!(v instanceof ViewGroup) && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Touches the left indicator and returns the grid of the bar that opens.
	 */
	private DragGridView openLeft() {
		View indicator = leftIndicator();
		assertNotNull("left indicator shown", indicator);
		long now = SystemClock.uptimeMillis();
		// A down touch at (1, 1) falls inside the indicator and opens the bar.
		indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		// Returns the first window holding a grid, which is the opened bar, or null when no bar
		// opened.
		for (View v : windows()) {
			DragGridView grid = find(v, DragGridView.class);
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	private Intent nextService(Class<?> type) {
		Intent intent;
		// Intents for other services are taken off the queue and lost, so a later call starts
		// after the match.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void indicatorsShowAndTouchOpensBarWithItemsAndBackClosesIt() {
		add("app", MAIN, "");
		add("tool", "bwifi", "");
		start();
		// Before any touch, only the two indicators are shown.
		assertEquals("both indicators", 2, windows().size());

		DragGridView grid = openLeft();
		assertNotNull(grid);
		// Still two windows: the open bar has taken the place of the left indicator, and the right
		// indicator remains.
		assertEquals(2, windows().size());
		assertTrue(preferences.getBoolean("leftOpened", false));
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, grid.getChildCount());
		assertTrue(grid.getChildAt(0).isClickable());

		View bar = grid.getRootView();
		// A full back press, down then up, closes the bar.
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(windows().contains(bar));
		// The indicator comes back and leftOpened is cleared once the bar closes.
		assertNotNull(leftIndicator());
		assertFalse(preferences.getBoolean("leftOpened", true));
	}

	@Test
	public void tappedAppStartsItsActivityAndTappedActionRunsInActionsManager() {
		add("app", MAIN, "");
		add("action", "bpower_dialog", "");
		start();

		// The first cell is the app item, so the tap starts its activity.
		openLeft().getChildAt(0).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("infamous.apps.appsbarfree.MainActivity", started.getComponent().getClassName());
		idle();
		assertNotNull("HideAfterClicked closes the bar", leftIndicator());

		openLeft().getChildAt(1).performClick();
		// An action item does not act itself; it starts ActionsManager with the action's name as
		// an extra.
		Intent action = nextService(ActionsManager.class);
		assertEquals("bpower_dialog", action.getStringExtra("infamous.apps.appsbarfree.action"));
		// Running that intent through ActionsManager makes it perform the global power-dialog
		// action, which the shadow records.
		ActionsManager manager = Robolectric.buildService(ActionsManager.class, action).create().startCommand(0, 1)
				.get();
		assertTrue(shadowOf(manager).getGlobalActionsPerformed()
				.contains(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG));
	}

	@Test
	public void settingsCommandsChangeTheBar() {
		add("app", MAIN, "");
		add("tool", "bwifi", "");
		add("tool", "bbluetooth", "");
		start();
		// Preferences are written first; the commands below make the service read them.
		preferences.putInt("leftColumns", 3);
		preferences.putInt("leftIconSize", 33);
		send("left", "columns");
		send("left", "iconSize");

		DragGridView grid = openLeft();
		assertEquals(3, grid.getNumColumns());
		ImageView icon = find(grid.getChildAt(0), ImageView.class);
		// The icon's width equals the stored size of 33.
		assertEquals(33, icon.getWidth());
		// The three icons share one row.
		assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
	}

	@Test
	public void barTurnedOffIsRemovedAndComesBackWhenTurnedOn() {
		start();
		assertEquals(2, windows().size());
		// Turning the left bar off removes its indicator and leaves only the right one.
		preferences.putBoolean("leftBarEnabled", false);
		send("left", "barEnabled");
		assertEquals(1, windows().size());
		assertEquals(null, leftIndicator());

		preferences.putBoolean("leftBarEnabled", true);
		send("left", "barEnabled");
		assertEquals(2, windows().size());
		assertNotNull(leftIndicator());
	}

	@Test
	public void sidebarsHiddenHidesAndShowsBothBars() {
		add("app", MAIN, "");
		start();
		openLeft();
		// The first command hides both sides, sets sidebarsHidden and clears leftOpened, even with
		// the left bar open.
		send("both", "sidebarsHidden");
		assertTrue(preferences.getBoolean("sidebarsHidden", false));
		assertEquals(0, windows().size());
		assertFalse(preferences.getBoolean("leftOpened", true));

		// Sending the same command again shows both indicators again.
		send("both", "sidebarsHidden");
		assertEquals(2, windows().size());
		assertNotNull(leftIndicator());
	}

	@Test
	public void itemOfNotifyingPackageGetsBadge() {
		// With badges on, start() also starts NotificationsListener.
		preferences.putBoolean("leftBadge", true);
		add("app", MAIN, "");
		add("tool", "bwifi", "");
		start();
		assertNotNull("badges start NotificationsListener", nextService(NotificationsListener.class));

		Intent intent = new Intent(app, BarsService.class);
		intent.putExtra("info", "both");
		intent.putExtra("command", "notificationListener");
		intent.putExtra("fromOnStartMethod", false);
		// The app's own package appears twice, so its item's badge reads 2. "other" matches no
		// item, and the tool gets no badge.
		intent.putExtra("packageNames", new String[]{"infamous.apps.appsbarfree", "other", "infamous.apps.appsbarfree"});
		service.withIntent(intent).startCommand(0, 3);
		idle();

		DragGridView grid = openLeft();
		TextView badge = (TextView) grid.getChildAt(0).findViewWithTag(LeftBar.BADGE_TAG);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		assertEquals(View.GONE, grid.getChildAt(1).findViewWithTag(LeftBar.BADGE_TAG).getVisibility());
	}

	@Test
	public void folderOpensWithItsItems() {
		// Both tools share the dependence "Folder", so they become one cell, and the app item is
		// the second cell.
		add("tool", "bwifi", "Folder");
		add("tool", "bbluetooth", "Folder");
		add("app", MAIN, "");
		start();

		DragGridView grid = openLeft();
		assertEquals("a folder is one cell", 2, grid.getChildCount());
		grid.getChildAt(0).performClick();
		idle();
		// The folder's grid is in the third window, after the bar and the right indicator.
		assertEquals("the bar stays, the folder window is added", 3, windows().size());
		DragGridView folder = find(windows().get(2), DragGridView.class);
		assertEquals(2, folder.getChildCount());

		// Tapping an item inside the folder closes both the folder and the bar, leaving the two
		// indicators.
		folder.getChildAt(1).performClick();
		idle();
		assertNotNull("HideAfterClicked closes folder and bar", leftIndicator());
		assertEquals(2, windows().size());
	}
}
