package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The order screen (issue 5), opened from the menu's left order card: dragging reorders the
 * stored items, and a row's controls make, refuse and leave folders.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentOrderTest {
	private Application app = RuntimeEnvironment.getApplication();
	private ListView list;

	private String stored() {
		StringBuilder s = new StringBuilder();
		for (App a : new SQLiteBase(app).getAllApps("left")) s.append(a.getName()).append(':').append(a.getDependence()).append(' ');
		return s.toString().trim();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void folder(int row, String name) {
		list.getChildAt(row).findViewById(R.id.orderFolder).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle();
	}

	@Test
	public void reordersAndMakesFolders() {
		SQLiteBase sql = new SQLiteBase(app);
		sql.addApp(new App("tool", "bwifi", "Wifi", "bwifi", ""), "left");
		sql.addApp(new App("tool", "bgps", "Gps", "bgps", ""), "left");
		sql.addApp(new App("tool", "bsound", "Sound", "bsound", ""), "left");
		MainActivity activity = MainActivityTest.launch();
		activity.findViewById(R.id.porderl).performClick();
		MainActivityTest.idle();
		list = (ListView) activity.findViewById(R.id.orderList);
		float h = list.getChildAt(0).getHeight();
		float x = list.getWidth() - 5;

		// Wifi dragged by its handle to the lower half of the third row lands below Sound.
		shadowOf(app).clearStartedServices();
		touch(MotionEvent.ACTION_DOWN, x, h / 2);
		touch(MotionEvent.ACTION_MOVE, x, 2.75f * h);
		touch(MotionEvent.ACTION_UP, x, 2.75f * h);
		MainActivityTest.idle();
		assertEquals("Gps: Sound: Wifi:", stored());
		assertEquals("adapter", shadowOf(app).getNextStartedService().getStringExtra("command"));

		folder(0, " ");
		assertEquals(app.getString(R.string.folderEmpty), ShadowToast.getTextOfLatestToast());
		folder(0, "Net");
		assertEquals("Gps:Net Sound: Wifi:", stored());
		// The list now starts with the folder row, then Gps inside it.
		assertEquals("fld", ((FragmentOrder.OrderListAdapter) list.getAdapter()).getListOfApps().get(0).getCategory());
		folder(2, "Net");
		assertEquals(app.getString(R.string.folderWith), ShadowToast.getTextOfLatestToast());
		assertEquals("Gps:Net Sound: Wifi:", stored());

		// Renaming the folder from its row, then taking Gps back out of it.
		folder(0, "Web");
		assertEquals("Gps:Web Sound: Wifi:", stored());
		list.getChildAt(1).findViewById(R.id.orderOut).performClick();
		MainActivityTest.idle();
		assertEquals("Gps: Sound: Wifi:", stored());

		// A change made in a bar reloads the screen.
		sql.addApp(new App("tool", "bsync", "Sync", "bsync", "Fun"), "left");
		sql.addApp(new App("tool", "bkeyboard", "Keys", "bkeyboard", "Fun"), "left");
		sql.addApp(new App("tool", "bscreen", "Screen", "bscreen", "Fun"), "left");
		app.sendBroadcast(new Intent("infamous.apps.appsbarfree.FragmentUpdate"));
		MainActivityTest.idle();
		assertEquals("Gps Sound Wifi Fun Sync Keys Screen", rows());

		// An item leaving the middle of a folder goes right after the rest of it, by Out or Folder.
		list.getChildAt(5).findViewById(R.id.orderOut).performClick();
		MainActivityTest.idle();
		assertEquals("Gps: Sound: Wifi: Sync:Fun Screen:Fun Keys:", stored());
		assertEquals("Gps Sound Wifi Fun Sync Screen Keys", rows());
		folder(4, "Two");
		assertEquals("Gps: Sound: Wifi: Screen:Fun Sync:Two Keys:", stored());
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		for (App a : ((FragmentOrder.OrderListAdapter) list.getAdapter()).getListOfApps()) s.append(a.getName()).append(' ');
		return s.toString().trim();
	}
}
