package infamous.apps.appsbarfree;

import android.content.Context;

/**
 * The right sidebar: the bar of LeftBar at the right edge of the screen, with the "right" settings
 * and items. Its AppsAdapter is LeftBar's, which DragGridView casts to.
 */
public class RightBar extends LeftBar {

	/**
	 * Creates the right bar and shows it.
	 * @param context Context of BarsService.
	 */
	public RightBar(Context context) {
		super(context, "right");
	}
}
