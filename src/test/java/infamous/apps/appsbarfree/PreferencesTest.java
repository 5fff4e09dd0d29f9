/*
 * Robolectric tests of SQLiteBasePreferences as the menu's controls change it. setUp builds
 * MainActivity, finds the FragmentMenu among its fragments and empties the started-service queue,
 * so nextBarsStart sees only starts the test caused. Values are written and read through fresh
 * SQLiteBasePreferences instances, which shows they are stored and not merely held by the menu.
 */
package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Settings store (issue 4) through the menu's own controls: the bar checkboxes, the swap and copy
 * dialogs and the import and export buttons with the file chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private Application app;
	private FragmentMenu menu;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Built without the launcher intent; the idle lets the menu fragment attach before the
		// search below.
		FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentMenu) {
				menu = (FragmentMenu) f;
			}
		}
		shadowOf(app).clearStartedServices();
	}

	/** A card opens its dialog when its press animation ends; then a button of it is pressed. */
	private void pressInDialog(int card, int button) {
		menu.getView().findViewById(card).performClick();
		// Five seconds of simulated time let the card's press animation end so its dialog exists.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		menu.getCurrentDialog().findViewById(button).performClick();
	}

	/** Picks an entry of the open file chooser, which lists the external storage root first. */
	private void pick(String name) {
		ViewGroup content = (ViewGroup) menu.getCurrentDialog().findViewById(android.R.id.content);
		// The chooser's list is the first child of the dialog's content frame.
		ListView list = (ListView) content.getChildAt(0);
		// The scan stops at the adapter's count, so a missing name fails with an AssertionError
		// naming it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private Intent nextBarsStart() {
		// Pops the next queued start and checks that it is a BarsService start command.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(BarsService.class.getName(), intent.getComponent().getClassName());
		assertEquals("start", intent.getStringExtra("command"));
		return intent;
	}

	@Test
	public void menuToggleIsReadByAnotherInstance() {
		CheckBox left = (CheckBox) menu.getView().findViewById(R.id.pleft);
		assertTrue(new SQLiteBasePreferences(app).getBoolean("leftBarEnabled", true));
		left.performClick();
		// Read with default true, a false result proves the click stored false.
		assertFalse(new SQLiteBasePreferences(app).getBoolean("leftBarEnabled", true));
		// A bottom card's press leaves the cards of the bar that is off disabled.
		menu.getView().findViewById(R.id.pswap).performClick();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(menu.getView().findViewById(R.id.pappsl).isEnabled());
		left.performClick();
		// With default false, this passes only if true was stored again.
		assertTrue(new SQLiteBasePreferences(app).getBoolean("leftBarEnabled", false));
	}

	@Test
	public void exportChangeImportRestoresAndStartsBars() {
		SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
		preferences.putInt("leftColumns", 3);
		// A float key is included as well, so a type other than int is checked across the round
		// trip.
		preferences.putFloat("rightIndicatorTabYOffset", 12.5f);
		menu.ieDialog();
		menu.getCurrentDialog().findViewById(R.id.exportSettings).performClick();
		// Export writes Settings.db in the Sidebar Exported folder of external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "Sidebar Exported/Settings.db");
		assertTrue(file.exists());

		preferences.putInt("leftColumns", 7);
		// Changes made after the export: one exported key is rewritten and one key the export
		// lacked is added.
		preferences.putString("language", "de");
		menu.getCurrentDialog().findViewById(R.id.importSettings).performClick();
		pick("Sidebar Exported/");
		pick("Settings.db");

		// Import restores the exported values and drops language, which was not in the export, so
		// the default "none" comes back.
		assertEquals(3, preferences.getInt("leftColumns", 0));
		assertEquals(12.5f, preferences.getFloat("rightIndicatorTabYOffset", 0), 0);
		assertEquals("none", preferences.getString("language", "none"));
		// Import then starts both bars, and ActionsManager after them.
		assertEquals("both", nextBarsStart().getStringExtra("info"));
		assertEquals(ActionsManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void importOfIconsExportChangesNothing() {
		SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
		preferences.putInt("leftColumns", 4);
		// The icon store's export, not the settings one, is handed to the settings import.
		new SQLiteBase(app).exportDatabse();
		File icons = new File(Environment.getExternalStorageDirectory(), "Sidebar Exported/Icons.db");
		// Importing it leaves leftColumns at 4 and starts no service, even though two intents are
		// passed in.
		preferences.importDatabse(new Intent[] { new Intent(), new Intent() }, icons);
		assertEquals(4, preferences.getInt("leftColumns", 0));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void swapExchangesSidesButNotState() {
		SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
		preferences.putInt("leftIconSize", 40);
		preferences.putInt("rightIconSize", 60);
		preferences.putString("leftIconPack", "a.pack");
		preferences.putBoolean("leftBarEnabled", false);
		preferences.putLong("leftActionTime", 9);
		// Swap moves the per-side look values across and leaves per-side state where it was.
		pressInDialog(R.id.pswap, R.id.swapSettings);

		assertEquals(60, preferences.getInt("leftIconSize", 0));
		assertEquals(40, preferences.getInt("rightIconSize", 0));
		// Right had no icon pack, so after the swap left has none and reads the default.
		assertEquals("null", preferences.getString("leftIconPack", "null"));
		assertEquals("a.pack", preferences.getString("rightIconPack", "null"));
		// Enabled state and action time stay on their own side.
		assertFalse(preferences.getBoolean("leftBarEnabled", true));
		assertTrue(preferences.getBoolean("rightBarEnabled", true));
		assertEquals(9, preferences.getLong("leftActionTime", 1));
		assertEquals("both", nextBarsStart().getStringExtra("info"));
	}

	@Test
	public void copyEitherWayOverwritesTheOtherSide() {
		SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
		preferences.putInt("leftColumns", 2);
		preferences.putInt("rightTextSize", 20);
		preferences.putBoolean("rightOpened", true);
		pressInDialog(R.id.pcopy, R.id.settingsLToR);
		assertEquals(2, preferences.getInt("rightColumns", 0));
		// rightTextSize reads 0, not 20: left had none, so the copy replaced right's value.
		assertEquals(0, preferences.getInt("rightTextSize", 0));
		// rightOpened keeps true, and leftOpened below stays false: copying does not carry the
		// opened state.
		assertTrue(preferences.getBoolean("rightOpened", false));
		// Only the target side restarts.
		assertEquals("right", nextBarsStart().getStringExtra("info"));

		preferences.putInt("rightColumns", 5);
		menu.getCurrentDialog().findViewById(R.id.settingsRToL).performClick();
		assertEquals(5, preferences.getInt("leftColumns", 0));
		assertFalse(preferences.getBoolean("leftOpened", false));
		assertEquals("left", nextBarsStart().getStringExtra("info"));
	}

	@Test
	public void importedAppVisibilityHidesBarsInThatApp() {
		SQLiteBasePreferences preferences = new SQLiteBasePreferences(app);
		preferences.putString("appVisibility", "com.listed;");
		menu.ieDialog();
		menu.getCurrentDialog().findViewById(R.id.exportSettings).performClick();
		// Cleared after the export so only the import can bring com.listed back.
		preferences.putString("appVisibility", "");
		ActionsManager actions = Robolectric.setupService(ActionsManager.class);
		// ActionsManager runs before the import, so it must pick up the restored list from the
		// intent the import sends.
		actions.onServiceConnected();

		menu.getCurrentDialog().findViewById(R.id.importSettings).performClick();
		pick("Sidebar Exported/");
		pick("Settings.db");
		nextBarsStart();
		// The system hands the import's ActionsManager intent to the running service.
		actions.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName("com.listed");
		event.setClassName("com.listed.Main");
		actions.onAccessibilityEvent(event);

		// A window change in the listed app makes ActionsManager ask BarsService to hide the bars.
		Intent hide = shadowOf(app).getNextStartedService();
		assertEquals(BarsService.class.getName(), hide.getComponent().getClassName());
		assertEquals("sidebarsHidden", hide.getStringExtra("command"));
	}
}
