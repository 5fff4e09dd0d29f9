package infamous.apps.appsbarfree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the whole height of its rows instead of scrolling by itself, so that
 * every cell shows inside an enclosing ScrollView, such as the edit dialog's.
 */
public class FixedGridView extends GridView {

	public FixedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Measures with an AT_MOST height large enough for every row. The value is shifted right by
	 * two because the top two bits of a MeasureSpec hold its mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
