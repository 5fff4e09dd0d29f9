/*
 * Boots the app under Robolectric as a device would and saves a picture of each window it shows.
 * The launcher activity is set up first, because its startup queues the service starts. A loop
 * then takes each queued start, builds the named service once and feeds it every intent meant for
 * it. The loop idles the main looper after each start, so work one start posts can queue the next.
 * Each window the shadow window manager holds is then laid out if needed, drawn and written out.
 */
package infamous.apps.appsbarfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app with Robolectric as its device (the README's start command; not run by
 * {@code mvn test}, whose name pattern it does not match): resolves the launcher activity from the
 * manifest and starts it, delivers every startService() intent to its service until none is
 * pending, then saves a PNG of each window (the activity's and the bars' overlays) under
 * target/screens/ and prints the paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolving the manifest's launch intent gives the activity class, so no activity is named
		// here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Robolectric.buildActivity(activity, launch).setup();

		Map<String, ServiceController<? extends Service>> running = new HashMap<>();
		int startId = 0;
		Intent intent;
		// Runs the tasks the setup posted, so any startService() they make is queued before the
		// loop reads the queue.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			// An implicit intent is resolved to a service, and one that nothing answers is
			// skipped.
			if (component == null) {
				ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
				if (service == null) continue;
				component = new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
			}
			// Controllers are kept by class name, so a second intent for the same service reaches
			// the instance already created, as on a device.
			ServiceController<? extends Service> controller = running.get(component.getClassName());
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				running.put(component.getClassName(), controller);
			}
			System.out.println("started " + component.getShortClassName() + " " + intent.getExtras());
			controller.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}

		File dir = new File("target/screens");
		dir.mkdirs();
		WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (int i = 0; i < windows.size(); i++) {
			View root = windows.get(i);
			// A window never laid out has zero size, and measuring it unspecified lets it take the
			// size it wants.
			if (root.getWidth() == 0 || root.getHeight() == 0) {
				root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			}
			// Math.max keeps the bitmap at least 1x1 even when layout still gives zero.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			CharSequence title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
			// Characters other than letters, digits, dot, underscore and hyphen become
			// underscores, so a title "a b:c" gives "a_b_c".
			String name = (title == null || title.length() == 0 ? root.getClass().getSimpleName() : title.toString())
					.replaceAll("[^A-Za-z0-9._-]", "_");
			// The index keeps files apart when two windows share a name, e.g. window0-x.png and
			// window1-x.png.
			File file = new File(dir, "window" + i + "-" + name + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot " + file.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		}
	}
}
