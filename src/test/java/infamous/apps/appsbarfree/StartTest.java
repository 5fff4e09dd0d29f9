package infamous.apps.appsbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Job 1 (start) and job 2 (bars): the launcher opens MainActivity on the menu, and the
 * BarsService start it asks for adds the bars' overlay windows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private int windows(Application app) {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().size();
	}

	@Test
	public void launcherOpensMenuAndStartsBars() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMenu);

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(BarsService.class.getName(), start.getComponent().getClassName());
		int before = windows(app);
		Robolectric.buildService(BarsService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("left and right bar windows added", windows(app) >= before + 2);
	}
}
