/*
 * Robolectric tests that drive the icon features through MainActivity's menu and screens. Each
 * test checks the result in three places: the icon store read back through SQLiteBase, the intents
 * queued for BarsService and ActionsManager, and the left bar's grid as the window manager holds
 * it. launchWithBars starts the activity and builds one BarsService from the start intent the
 * activity queued. deliver then hands that same service each later BarsService intent carrying a
 * given command, so the bar is rebuilt before openLeft touches its indicator. Tests call
 * launchWithBars first, since press, deliver and openLeft use the activity and service it sets.
 */
package infamous.apps.appsbarfree;

import static infamous.apps.appsbarfree.MainActivityTest.idle;
import static infamous.apps.appsbarfree.MainActivityTest.launch;
import static infamous.apps.appsbarfree.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 6, 8, 14 and 15 through the app's screens: icons exported and imported with the file
 * chooser, swapped and copied; a shortcut's icon on the bar; the actions screen and its colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconsTest {
	private Application app;
	/**
	 * A second handle on the app's store: add writes items straight into it before launch, and
	 * items reads back what the screens wrote.
	 */
	private SQLiteBase sql;
	private MainActivity activity;
	/**
	 * Set once by launchWithBars; deliver resends intents to this controller with start id 2, so
	 * one service instance takes every command of a test.
	 */
	private ServiceController<BarsService> bars;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sql = new SQLiteBase(app);
	}

	/**
	 * Passes independentName as the second, third and fourth App arguments. dependence is the
	 * suffix items() prints after a slash, and an empty one prints nothing.
	 */
	private void add(String side, String category, String independentName, String dependence) {
		sql.addApp(new App(category, independentName, independentName, independentName, dependence), side);
	}

	/** A side's items as "independentName/dependence", in bar order. */
	private String items(String side) {
		StringBuilder s = new StringBuilder();
		for (App a : sql.getAllApps(side)) {
			// The comma goes before every item but the first, since s is empty only then. For
			// example, bwifi with no dependence followed by bsound with F gives bwifi,bsound/F,
			// and an empty side gives the empty string.
			s.append(s.length() > 0 ? "," : "").append(a.getIndependentName())
					.append(a.getDependence().isEmpty() ? "" : "/" + a.getDependence());
		}
		return s.toString();
	}

	/** Launches the app and runs BarsService with the intent MainActivity starts it with. */
	private void launchWithBars() {
		activity = launch();
		// Starts the service with the launch's own BarsService intent so it sees the same extras;
		// start id 1 marks the first start.
		bars = Robolectric.buildService(BarsService.class, next(BarsService.class)).create().startCommand(0, 1);
		idle();
	}

	/** The next service start of that class, others skipped. */
	private Intent next(Class<?> type) {
		Intent intent;
		// Each call pops the queue, so intents for other services met on the way are dropped, and
		// a later next for their class won't see them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) return intent;
		}
		// An exhausted queue fails the test instead of returning null.
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/** Hands the next BarsService start with that command to the running service. */
	private Intent deliver(String command) {
		Intent intent;
		while (!command.equals((intent = next(BarsService.class)).getStringExtra("command")));
		// BarsService intents with other commands were consumed by the loop above without reaching
		// the service.
		bars.withIntent(intent).startCommand(0, 2);
		idle();
		return intent;
	}

	/** Presses a menu card; its dialog opens when the press animation ends. */
	private Dialog press(int card) {
		activity.findViewById(card).performClick();
		idle();
		// The idle above lets the press animation end; before that, getCurrentDialog has no dialog
		// to return.
		return ((FragmentMenu) shown(activity)).getCurrentDialog();
	}

	/** Picks an entry of the menu's open file chooser. */
	private void pick(String name) {
		ViewGroup content = (ViewGroup) ((FragmentMenu) shown(activity)).getCurrentDialog().findViewById(android.R.id.content);
		// The chooser's list is the first child of the dialog's content frame.
		ListAdapter adapter = ((ListView) content.getChildAt(0)).getAdapter();
		// Compares adapter items to name with equals, from the top, and clicks the first match,
		// passing the position as both position and id.
		int i = 0;
		while (!name.equals(adapter.getItem(i))) i++;
		((ListView) content.getChildAt(0)).performItemClick(null, i, i);
	}

	/** Every view of that type in the tree, in drawing order. */
	private static <T extends View> ArrayList<T> all(View view, Class<T> type, ArrayList<T> found) {
		// Pre-order walk: a matching ViewGroup is added before its children, and children are
		// visited in index order.
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Returns the first match in that order; the call throws when the tree holds none.
		return all(view, type, new ArrayList<T>()).get(0);
	}

	private List<View> windows() {
		// Robolectric's record of the views added through the WindowManager.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	/** Touches the left indicator (the left window that is not a bar) and returns the open grid. */
	private DragGridView openLeft() {
		for (View v : windows()) {
			// The left indicator is taken to be a window whose root is a plain View, not a
			// ViewGroup, with left horizontal gravity; each such window gets a down event at (1,
			// 1).
			if (!(v instanceof ViewGroup) && (((WindowManager.LayoutParams) v.getLayoutParams()).gravity
					& Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
				// Lets the bar open before the windows are searched for its grid.
				idle();
			}
		}
		ArrayList<DragGridView> grids = new ArrayList<DragGridView>();
		// windows() is read again after the touch so any windows it added are searched; get(0)
		// fails when no grid appeared.
		for (View v : windows()) all(v, DragGridView.class, grids);
		return grids.get(0);
	}

	@Test
	public void exportedIconsComeBackThroughTheChooserAndTheBarsRestartWithThem() {
		add("left", "tool", "bwifi", "");
		add("left", "tool", "bsound", "F");
		add("right", "action", "bhome_button", "");
		// Granted before launch, since export and import work on external storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launchWithBars();
		Dialog ie = press(R.id.pie);
		ie.findViewById(R.id.exportIcons).performClick();

		// Both sides change after the export so the import has something to undo: the first left
		// item goes and bgps joins the right.
		sql.deleteApp(0, "left");
		add("right", "tool", "bgps", "");
		ie.findViewById(R.id.importIcons).performClick();
		pick("Sidebar Exported/");
		pick("Icons.db");
		// The import restored the exported snapshot exactly: the deleted left item is back and
		// bgps is gone.
		assertEquals("bwifi,bsound/F", items("left"));
		assertEquals("bhome_button", items("right"));
		// The import queued a start for both sides; delivering it rebuilds the bars from the
		// restored store.
		assertEquals("both", deliver("start").getStringExtra("info"));
		// An ActionsManager start follows; next fails the test if it is missing.
		next(ActionsManager.class);
		// A free tool and a folder.
		assertEquals(2, openLeft().getAdapter().getCount());
	}

	@Test
	public void swapAndCopyIconsThroughTheMenuDialogs() {
		// Wifi was stored on both sides before folders existed.
		BarUseTest.addBeforeUpgrade("left", "bwifi", "bwifi");
		BarUseTest.addBeforeUpgrade("right", "bwifi", "bwifi");
		add("left", "tool", "bsound", "F");
		add("left", "tool", "bgps", "F");
		add("right", "action", "bhome_button", "F");
		SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
		// Left gets 2 columns so the later settings swap can be seen on the right.
		preferences.putInt("leftColumns", 2);
		launchWithBars();

		Dialog swap = press(R.id.pswap);
		swap.findViewById(R.id.swapIcons).performClick();
		// Swapping icons exchanges the two item lists whole, with order and dependences kept.
		assertEquals("bwifi,bhome_button/F", items("left"));
		assertEquals("bwifi,bsound/F,bgps/F", items("right"));
		assertEquals("both", deliver("start").getStringExtra("info"));
		assertEquals(2, openLeft().getAdapter().getCount());
		// A second swap, of icons and settings, puts the items back and moves leftColumns 2 to
		// rightColumns.
		swap.findViewById(R.id.swapIconsAndSettings).performClick();
		assertEquals("bwifi,bsound/F,bgps/F", items("left"));
		assertEquals(2, preferences.getInt("rightColumns", 0));

		// Emptied so the BarsService starts read below are the copies', not the swaps'.
		shadowOf(app).clearStartedServices();
		// Copies keep the target's items; a copied folder never joins one of the target's.
		Dialog copy = press(R.id.pcopy);
		copy.findViewById(R.id.iconsLToR).performClick();
		// Left to right appends left's three items after right's two. Right already holds F, so
		// the copied F becomes F1.
		assertEquals("bwifi,bhome_button/F,bwifi,bsound/F1,bgps/F1", items("right"));
		// Only the target side is restarted.
		assertEquals("right", next(BarsService.class).getStringExtra("info"));
		copy.findViewById(R.id.iconsRToL).performClick();
		// Right to left appends all five right items. The copied F clashes with left's F and
		// becomes F1; the copied F1 then clashes with that and becomes F11.
		assertEquals("bwifi,bsound/F,bgps/F,bwifi,bhome_button/F1,bwifi,bsound/F11,bgps/F11", items("left"));
		assertEquals("left", next(BarsService.class).getStringExtra("info"));
	}

	@Test
	public void pickedShortcutShowsItsIconOnTheBarAndRemoveTakesItOff() {
		// An activity answering ACTION_CREATE_SHORTCUT is installed, so the shortcuts screen lists
		// a provider in its first row.
		ComponentName provider = new ComponentName("com.example", "com.example.DirectCall");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(provider);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(provider, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
		launchWithBars();
		activity.findViewById(R.id.pshortcutsl).performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.apps_listview);
		list.getChildAt(0).findViewById(R.id.add).performClick();
		// The row's add button starts the provider for a result. The test answers with a 300 by
		// 150 red icon, a name and a dial intent.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		Bitmap red = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call").putExtra(Intent.EXTRA_SHORTCUT_ICON, red)
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1")));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
		// The adapter command makes the running service reload the bar's items.
		deliver("adapter");

		// The stored "1 <base64 PNG>" decodes back: scaled to 256 wide, in its own colour.
		Bitmap shown = ((BitmapDrawable) find(openLeft().getChildAt(0), ImageView.class).getDrawable()).getBitmap();
		// Scaling width 300 to 256 keeps the ratio: 150 × 256 / 300 = 128.
		assertEquals("256x128", shown.getWidth() + "x" + shown.getHeight());
		// (128, 64) is the centre of the 256 by 128 bitmap.
		assertEquals(Color.RED, shown.getPixel(128, 64));

		idle();
		// Remove on the same row deletes the shortcut from the store at once; the bar empties only
		// after the adapter command is delivered.
		list.getChildAt(0).findViewById(R.id.remove).performClick();
		assertEquals("", items("left"));
		deliver("adapter");
		assertEquals(0, openLeft().getAdapter().getCount());
	}

	@Test
	public void actionsScreenAddsAndRemovesActionsAndTintsTheirIcons() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.setComponentName(new ComponentName(app, ActionsManager.class));
		// ActionsManager is listed as an enabled accessibility service so the actions screen
		// opens.
		shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
				.setEnabledAccessibilityServiceList(Collections.singletonList(info));
		launchWithBars();
		activity.findViewById(R.id.pactionsl).performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.apps_listview);
		ListAdapter adapter = list.getAdapter();
		Resources r = app.getResources();
		assertEquals(6, adapter.getCount());
		for (int i = 0; i < 6; i++) {
			// For each row, the icon's centre pixel must equal that of the action's own drawable
			// resource, looked up by the App's icon name, so the rows show untinted icons before
			// any colour is chosen.
			Bitmap row = ((BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable()).getBitmap();
			Bitmap own = BitmapFactory.decodeResource(r, r.getIdentifier(((App) adapter.getItem(i)).getIcon(), "drawable", app.getPackageName()));
			assertEquals(own.getPixel(own.getWidth() / 2, own.getHeight() / 2), row.getPixel(row.getWidth() / 2, row.getHeight() / 2));
		}

		// Adding row 5 twice and row 0 once stores bpower_dialog, bpower_dialog, bhome_button in
		// click order, so row 5 holds the power dialog and row 0 holds home.
		list.getChildAt(5).findViewById(R.id.add).performClick();
		list.getChildAt(5).findViewById(R.id.add).performClick();
		list.getChildAt(0).findViewById(R.id.add).performClick();
		assertEquals("bpower_dialog,bpower_dialog,bhome_button", items("left"));
		// Row 0 is stored and shows its remove button whole; row 1 was never added and shows it
		// faded.
		assertRemoveShown(list, 0, true);
		assertRemoveShown(list, 1, false);
		// One remove on row 5 takes off both bpower_dialog entries.
		list.getChildAt(5).findViewById(R.id.remove).performClick();
		assertEquals("bhome_button", items("left"));
		deliver("adapter");

		activity.findViewById(R.id.changeColor).performClick();
		Dialog picker = ((FragmentActions) shown(activity)).getCurrentDialog();
		View decor = picker.getWindow().getDecorView();
		ArrayList<SeekBar> argb = all(decor, SeekBar.class, new ArrayList<SeekBar>());
		// Alpha, red, green, blue, then OK; the picker opens on opaque black.
		argb.get(1).setProgress(255);
		// Red goes to 255 and blue to 0x40, starting from the picker's opaque black. Alpha FF, red
		// FF, green 00 and blue 40 give 0xFFFF0040.
		argb.get(3).setProgress(0x40);
		find(decor, Button.class).performClick();
		int color = 0xFFFF0040;
		assertEquals(color, new SQLiteBasePreferences(app).getInt("leftActionIconColor", 0));
		// The colour is stored for the left side, and BarsService gets an ActionIconColor command
		// for left.
		assertEquals("left", deliver("ActionIconColor").getStringExtra("info"));
		// The same SRC_ATOP filter must reach both the screen's row icon and the icon drawable on
		// the opened bar.
		PorterDuffColorFilter tint = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		assertEquals(tint, ((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getColorFilter());
		assertEquals(tint, find(openLeft().getChildAt(0), ImageView.class).getDrawable().getColorFilter());

		// Leaving and reopening the actions screen rebuilds the list from the store: row 0 is
		// still stored, and row 5, removed, is faded.
		activity.onBackPressed();
		idle();
		activity.findViewById(R.id.pactionsl).performClick();
		idle();
		list = (ListView) activity.findViewById(R.id.apps_listview);
		assertRemoveShown(list, 0, true);
		assertRemoveShown(list, 5, false);
	}

	/** A stored action's remove button shows whole; another's is faded. */
	private static void assertRemoveShown(ListView list, int row, boolean stored) {
		ImageView remove = (ImageView) list.getChildAt(row).findViewById(R.id.remove);
		// The fade lives in the view's alpha, 1 when stored and 0.4 otherwise, while the image's
		// own alpha stays 255 in both cases.
		assertEquals(stored ? 1f : 0.4f, remove.getAlpha(), 0);
		assertEquals(255, remove.getImageAlpha());
	}
}
