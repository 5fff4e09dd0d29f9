/*
 * Drives the bars as a user would, with touches, long presses, drags and dialog buttons, against
 * one BarsService and the real SQLite store. Items are stored first, and then start intents go
 * through deliver(). deliver() plays the system's part: it builds the service on the first
 * BarsService intent and reuses it afterwards. Windows are found through the shadow window
 * manager: a plain View at a side is that side's indicator, and a window holding a DragGridView is
 * an open bar or folder. Results are checked in the database, the preferences, the views and the
 * intents the app starts.
 */
package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Job 4 (closing, shortcuts, tools, long-press drag), 10 (settings screen, icon pack) and 11 (easy
 * theme) as the user runs them, through BarsService.
 */
@RunWith(RobolectricTestRunner.class)
public class BarUseTest {
	/**
	 * Fields start fresh for each test, because JUnit makes a new instance per test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
	/**
	 * Null until deliver() meets the first BarsService intent; the same controller then takes
	 * every later one.
	 */
	private ServiceController<BarsService> service;
	private int startId;

	/**
	 * Every item goes to the left side, with its independent name doubling as its icon.
	 */
	private void add(String category, String independentName, String name, String dependence) {
		new SQLiteBase(app).addApp(new App(category, independentName, name, independentName, dependence), "left");
	}

	/**
	 * Stores tools on a side as version 4 of AppsBar.db did, before folders: the app's upgrade
	 * leaves NULL in their dependence. Takes pairs of independent name and name.
	 */
	static void addBeforeUpgrade(String side, String... tools) {
		File file = RuntimeEnvironment.getApplication().getDatabasePath(SQLiteBase.DATABASE_NAME);
		file.getParentFile().mkdirs();
		// Opening the file directly, before any SQLiteBase is made, lets the app's own open see
		// version 4 and run its upgrade.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String table : new String[]{SQLiteBase.LEFT_APPS_TABLE, SQLiteBase.RIGHT_APPS_TABLE}) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, COLUMN_CATEGORY TEXT,"
					+ " COLUMN_INDEPENDENT_NAME TEXT, COLUMN_NAME TEXT, COLUMN_ICON TEXT)");
		}
		for (int i = 0; i < tools.length; i += 2) {
			// The table name is built from the side, so "left" writes to LEFT_APPS_TABLE; each
			// pair fills one row, for example ("bwifi", "Wifi").
			db.execSQL("INSERT INTO " + side.toUpperCase() + "_APPS_TABLE (COLUMN_CATEGORY, COLUMN_INDEPENDENT_NAME, COLUMN_NAME, COLUMN_ICON)"
					+ " VALUES ('tool', ?, ?, ?)", new Object[]{tools[i], tools[i + 1], tools[i]});
		}
		db.setVersion(4);
		db.close();
	}

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due, so delayed closes
	 * and animations finish.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Delivers the BarsService intents started so far, as the system would. */
	private void deliver() {
		// Runs tasks already posted, so startService() calls they make are queued before the loop
		// below.
		idle(0);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents for other services are dropped here, so later checks of the started-service
			// queue do not see them.
			if (!intent.getComponent().getClassName().equals(BarsService.class.getName())) continue;
			if (service == null) service = Robolectric.buildService(BarsService.class, intent).create();
			// The start id grows with each delivery: 1, 2, 3 and so on.
			service.withIntent(intent).startCommand(0, ++startId);
		}
		idle(2000);
	}

	/**
	 * Each command is an intent with "info" naming the side (left, right or both) and "command"
	 * naming what to do; it is delivered at once.
	 */
	private void send(String info, String command) {
		app.startService(new Intent(app, BarsService.class).putExtra("info", info).putExtra("command", command));
		deliver();
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	/**
	 * Depth-first search that checks the view itself first and returns the first match in child
	 * order, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The indicator: the window at the side that is not a bar. */
	private View indicator(int side) {
		for (View v : windows()) {
			int gravity = ((WindowManager.LayoutParams) v.getLayoutParams()).gravity;
			// Bars are ViewGroups, so the non-group test leaves only indicators. The mask drops
			// vertical bits, so LEFT|TOP (0x33) gives LEFT (0x03).
			if (!(v instanceof ViewGroup) && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == side) return v;
		}
		return null;
	}

	private void touch(View view, int action, float[] at) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
	}

	private DragGridView open() {
		// (1, 1) is inside the indicator, so the touch lands on it; the two-second idle lets the
		// bar window be added.
		touch(indicator(Gravity.LEFT), MotionEvent.ACTION_DOWN, new float[]{1, 1});
		idle(2000);
		return grid();
	}

	private DragGridView grid() {
		// Returns the first window that holds a DragGridView, or null when no bar is open.
		for (View v : windows()) if (find(v, DragGridView.class) != null) return find(v, DragGridView.class);
		return null;
	}

	private ActivityInfo install(ComponentName activity, String action) {
		// Registers the activity with the shadow package manager and adds an intent filter for the
		// action, so queries for that action find it; the returned info lets a test set its label.
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, new IntentFilter(action));
		return info;
	}

	private static float[] centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Screen coordinates of the centre: a view at (10, 20), 100 wide and 40 high, gives (60,
		// 40).
		return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
	}

	/** Long-presses a cell, drops it on a cell or on the drag's remove (0), edit (1) or hide (2) icon. */
	private void drag(DragGridView grid, int cell, View to, int icon) {
		View root = grid.getRootView();
		// The touch goes to the window's root in screen coordinates, so the bar dispatches it to
		// the cell as a real touch would.
		touch(root, MotionEvent.ACTION_DOWN, centre(grid.getChildAt(cell)));
		// Holding for 700 ms passes the long-press timeout and starts the drag.
		idle(700);
		ViewGroup frame = (ViewGroup) grid.getParent();
		// The drag's icons are the frame's last three children. With five children, icon 1 is
		// child 5 - 3 + 1 = 3. When a target view is given, icon is ignored.
		float[] target = centre(to != null ? to : frame.getChildAt(frame.getChildCount() - 3 + icon));
		// The first move only takes the touch from the cell.
		touch(root, MotionEvent.ACTION_MOVE, target);
		touch(root, MotionEvent.ACTION_MOVE, target);
		// Lifting at the same point drops there; deliver() then handles the BarsService intents
		// the drop started.
		touch(root, MotionEvent.ACTION_UP, target);
		deliver();
	}

	private String stored() {
		String s = "";
		// Each left item as "name:dependence" in stored order, so a Wifi item outside any folder
		// reads "Wifi:".
		for (App a : new SQLiteBase(app).getAllApps("left")) s += a.getName() + ":" + a.getDependence() + " ";
		return s.trim();
	}

	private static String label(GridView grid, int cell) {
		// The cell's second child is the TextView showing its name.
		return ((TextView) ((ViewGroup) grid.getChildAt(cell)).getChildAt(1)).getText().toString();
	}

	private static AlertDialog dialog(String name) {
		// Fills the name field of the newest alert dialog; the caller chooses which button to
		// press.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edit_name)).setText(name);
		return d;
	}

	@Test
	public void barClosesByATouchOutsideAndByAutohide() {
		add("tool", "bwifi", "Wifi", "");
		send("both", "start");
		View bar = open().getRootView();
		// A touch outside the bar window closes it.
		touch(bar, MotionEvent.ACTION_OUTSIDE, new float[2]);
		idle(2000);
		assertFalse(windows().contains(bar));

		preferences.putBoolean("leftAutohideEnabled", true);
		preferences.putInt("leftAutohide", 3000);
		// The preferences take effect only when this command tells the service to read them.
		send("left", "isAutohideEnabled");
		bar = open().getRootView();
		idle(500);
		assertTrue(windows().contains(bar));
		// At 3500 ms the 3000 ms autohide has passed, so the bar is gone and leftOpened is
		// cleared.
		idle(3000);
		assertFalse(windows().contains(bar));
		assertFalse(preferences.getBoolean("leftOpened", true));
	}

	@Test
	public void shortcutStartsItsIntentAndToolRunsTintedWithItsColour() {
		// Opaque green; the assertion expects the tool icon to carry a SRC_ATOP filter of this
		// colour.
		preferences.putInt("leftToolIconColor", 0xFF00FF00);
		// The provider of the shortcut is installed.
		install(new ComponentName("com.example", "com.example.DirectCall"), Intent.ACTION_CREATE_SHORTCUT);
		// A shortcut's independent name is the provider's class name, then a space, then the
		// intent URI it will start.
		add("shortcut", "com.example.DirectCall " + new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")).toUri(0), "Call", "");
		add("tool", "bwifi", "Wifi", "");
		send("both", "start");

		DragGridView grid = open();
		ImageView tool = find(grid.getChildAt(1), ImageView.class);
		assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP), tool.getDrawable().getColorFilter());
		grid.getChildAt(0).performClick();
		assertEquals("tel:123", shadowOf(app).getNextStartedActivity().getDataString());
		// Lets the work the tap started finish before the bar is opened again for the tool.
		idle(2000);

		open().getChildAt(1).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void longPressDragSwapsRemovesEditsHidesAndRenamesAFolder() {
		// With four columns, Wifi, Bluetooth, Gps and the Box folder sit in one row, and the
		// folder is cell 3.
		preferences.putInt("leftColumns", 4);
		// Wifi, Bluetooth and Gps were stored before folders existed.
		addBeforeUpgrade("left", "bwifi", "Wifi", "bbluetooth", "Bluetooth", "bgps", "Gps");
		add("tool", "bsound", "Sound", "Box");
		add("tool", "bscreen", "Screen", "Box");
		send("both", "start");
		DragGridView grid = open();

		// The folder dropped on the edit icon: it is renamed.
		drag(grid, 3, null, 1);
		// Pressing OK renames the folder, so both of its items get the new dependence.
		dialog("Games").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		deliver();
		assertEquals("Wifi: Bluetooth: Gps: Sound:Games Screen:Games", stored());
		assertEquals("Games", label(grid, 3));

		// The folder dropped on the remove icon: it goes with its items.
		drag(grid, 3, null, 0);
		assertEquals("Wifi: Bluetooth: Gps:", stored());
		assertEquals(3, grid.getChildCount());

		// Wifi dropped on Gps: they swap.
		drag(grid, 0, grid.getChildAt(2), 0);
		assertEquals("Gps: Bluetooth: Wifi:", stored());
		assertEquals("Gps", label(grid, 0));
		assertEquals("Wifi", label(grid, 2));

		// Bluetooth dropped on the remove icon.
		drag(grid, 1, null, 0);
		assertEquals("Gps: Wifi:", stored());
		assertEquals(2, grid.getChildCount());

		// Wifi dropped on the edit icon: a new name and a flat icon.
		drag(grid, 1, null, 1);
		AlertDialog edit = dialog("Net");
		((RadioButton) edit.findViewById(R.id.flatIcons)).performClick();
		GridView flat = (GridView) edit.findViewById(R.id.flat);
		// Lets the flat icon grid lay out its children before one is clicked.
		idle(100);
		flat.performItemClick(flat.getChildAt(2), 2, 2);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		deliver();
		assertEquals("Gps: Net:", stored());
		// The chosen flat icon is stored as the item's icon.
		assertEquals(Icons.Flat[2], new SQLiteBase(app).getAllApps("left").get(1).getIcon());
		assertEquals("Net", label(grid, 1));

		// Dropped on the hide icon: the bar closes.
		View bar = grid.getRootView();
		drag(grid, 0, null, 2);
		assertFalse(windows().contains(bar));
		// Hiding removes the bar window but leaves the left indicator.
		assertNotNull(indicator(Gravity.LEFT));
	}

	/** Sets a channel of the open colour picker (0 alpha .. 3 blue) and presses OK. */
	private static void pick(int channel, int value) {
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The first SeekBar's grandparent holds the picker's rows, and channel c is in row 1 + c,
		// as that row's second child.
		ViewGroup rows = (ViewGroup) find(picker, SeekBar.class).getParent().getParent();
		((SeekBar) ((ViewGroup) rows.getChildAt(1 + channel)).getChildAt(1)).setProgress(value);
		// The picker's first Button is taken as OK.
		find(picker, Button.class).performClick();
	}

	@Test
	public void settingsScreenChangesShowOnTheBarAndAnIconPackIsChosen() {
		// An activity answering this themes action is what the settings screen lists as an icon
		// pack; its label is what the test expects to see.
		install(new ComponentName("com.example.pack", "com.example.pack.Theme"), "org.adw.launcher.THEMES")
				.nonLocalizedLabel = "Pack";
		add("tool", "bwifi", "Wifi", "");
		add("tool", "bgps", "Gps", "");
		add("tool", "bsound", "Sound", "");
		MainActivity activity = MainActivityTest.launch();
		deliver();
		// Opens the left bar's settings screen.
		activity.findViewById(R.id.psettingsl).performClick();
		MainActivityTest.idle();

		activity.findViewById(R.id.column3).performClick();
		activity.findViewById(R.id.indicatorArrow).performClick();
		activity.findViewById(R.id.indicatorArrowColorValue).performClick();
		// Red is set to 0, and the expected 0xFF00FFFF keeps alpha, green and blue at FF.
		pick(1, 0);
		ViewGroup packs = (ViewGroup) activity.findViewById(R.id.iconPackGroup);
		// The group holds two entries, and the installed pack is the second.
		assertEquals(2, packs.getChildCount());
		assertEquals("Pack", ((TextView) packs.getChildAt(1)).getText().toString());
		packs.getChildAt(1).performClick();
		deliver();

		assertEquals(3, preferences.getInt("leftColumns", 0));
		assertEquals(0xFF00FFFF, preferences.getInt("leftIndicatorArrowColor", 0));
		assertEquals("com.example.pack", preferences.getString("leftIconPack", "null"));
		Drawable arrow = indicator(Gravity.LEFT).getBackground();
		// Only the RGB part is compared; the mask drops alpha, so 0xFF00FFFF must show as
		// 0x00FFFF.
		assertEquals(0x00FFFF, ((ShapeDrawable) arrow).getPaint().getColor() & 0xFFFFFF);
		assertEquals(3, open().getNumColumns());
	}

	@Test
	public void easyThemeColoursTheRightBar() {
		// The item goes to the right side, so the right bar has something in it.
		new SQLiteBase(app).addApp(new App("tool", "bwifi", "Wifi", "bwifi", ""), "right");
		MainActivity activity = MainActivityTest.launch();
		deliver();
		activity.findViewById(R.id.pet).performClick();
		MainActivityTest.idle();
		activity.findViewById(R.id.aTRB).performClick();
		activity.findViewById(R.id.thCV).performClick();
		// Red set to 0 gives 0xFF00FFFF, and the easy theme writes it to the background, the tab
		// and the arrow of the right bar.
		pick(1, 0);
		deliver();

		assertEquals(0xFF00FFFF, preferences.getInt("rightBackgroundColor", 0));
		assertEquals(0xFF00FFFF, preferences.getInt("rightIndicatorTabColor", 0));
		assertEquals(0xFF00FFFF, preferences.getInt("rightIndicatorArrowColor", 0));
		// The right indicator's background is a GradientDrawable, and its RGB must match the
		// picked colour.
		assertEquals(0x00FFFF, ((GradientDrawable) indicator(Gravity.RIGHT).getBackground()).getColor().getDefaultColor() & 0xFFFFFF);
	}
}
