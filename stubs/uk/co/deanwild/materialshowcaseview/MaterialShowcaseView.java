/*
 * Stand-in for the library "MaterialShowcaseView" (package uk.co.deanwild.materialshowcaseview),
 * which no registry here serves. Only what this app uses, written from its callers: one showcase
 * item, a mask over the activity that leaves its target clear, with the content text and the
 * dismiss button beside the target.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One item of a MaterialShowcaseSequence, laid over the activity's window.
 */
public class MaterialShowcaseView extends FrameLayout {

	private final View target;
	private final LinearLayout box;
	private final Paint paint = new Paint();
	private final Rect hole = new Rect();
	private int maskColor;
	private Runnable onDismiss;

	MaterialShowcaseView(Context context, View target, String content, String dismissText) {
		super(context);
		this.target = target;
		setWillNotDraw(false);
		setClickable(true);
		box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad, pad, pad);
		box.setBackgroundColor(0xAA000000);
		TextView text = new TextView(context);
		text.setText(content);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		box.addView(text);
		Button button = new Button(context);
		button.setText(dismissText);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		box.addView(button);
		addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Adds this item over the activity after the configured delay and fades it in. */
	void show(final Activity activity, final ShowcaseConfig config, Runnable onDismiss) {
		this.onDismiss = onDismiss;
		maskColor = config.maskColor;
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		decor.postDelayed(new Runnable() {
			public void run() {
				setAlpha(0f);
				decor.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				animate().alpha(1f).setDuration(config.fadeDuration);
			}
		}, config.delay);
	}

	/** Removes this item and tells its sequence. */
	public void dismiss() {
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
		if (onDismiss != null) onDismiss.run();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int height = bottom - top;
		int boxHeight = box.getMeasuredHeight();
		int y = (height - boxHeight) / 2;
		hole.setEmpty();
		if (target != null && target.isShown()) {
			int[] at = new int[2];
			int[] self = new int[2];
			target.getLocationInWindow(at);
			getLocationInWindow(self);
			hole.set(at[0] - self[0], at[1] - self[1], at[0] - self[0] + target.getWidth(),
					at[1] - self[1] + target.getHeight());
			y = hole.centerY() < height / 2 ? hole.bottom : hole.top - boxHeight;
			y = Math.max(0, Math.min(y, height - boxHeight));
		}
		box.layout(0, y, right - left, y + boxHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(maskColor);
		if (hole.isEmpty()) {
			canvas.drawRect(0, 0, w, h, paint);
			return;
		}
		canvas.drawRect(0, 0, w, hole.top, paint);
		canvas.drawRect(0, hole.bottom, w, h, paint);
		canvas.drawRect(0, hole.top, hole.left, hole.bottom, paint);
		canvas.drawRect(hole.right, hole.top, w, hole.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.WHITE);
		canvas.drawRect(hole, paint);
	}
}
