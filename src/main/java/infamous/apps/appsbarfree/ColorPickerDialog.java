package infamous.apps.appsbarfree;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog built in code for choosing an ARGB colour: a preview, one SeekBar for each of alpha,
 * red, green and blue, and an OK button that hands the colour to the listener once and closes
 * the dialog.
 */
public class ColorPickerDialog extends Dialog {

	/**
	 * Receives the chosen colour when OK is pressed.
	 */
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private OnColorSelectedListener listener;
	private int color;
	private View preview;

	/**
	 * The seek bars start at the channels of initialColor, so -1 opens on opaque white.
	 */
	public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
		super(context);
		this.listener = listener;
		color = initialColor;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int padding = dp(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 48)));

		// Channels from the highest byte down: alpha, red, green, blue.
		String[] labels = new String[] { "A", "R", "G", "B" };
		for (int i = 0; i < labels.length; i++) {
			layout.addView(channelRow(context, labels[i], 24 - i * 8));
		}

		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ColorPickerDialog.this.listener.onColorSelected(color);
				dismiss();
			}
		});
		layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	/**
	 * A label and a 0-255 SeekBar for the byte of the colour at shift. Any progress change,
	 * by the user or by code, writes that byte and repaints the preview.
	 */
	private LinearLayout channelRow(Context context, String label, final int shift) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView text = new TextView(context);
		text.setText(label);
		text.setMinWidth(dp(context, 24));
		row.addView(text);

		SeekBar bar = new SeekBar(context);
		bar.setMax(255);
		bar.setProgress((color >> shift) & 0xFF);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				color = (color & ~(0xFF << shift)) | (progress << shift);
				preview.setBackgroundColor(color);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	private static int dp(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
