/*
 * Stand-in for the library "MaterialShowcaseView" (package uk.co.deanwild.materialshowcaseview),
 * which no registry here serves. Only the members this app calls, written from its callers: a
 * sequence of showcase items shown one at a time over an activity.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after the other; dismissing one tells the listener and shows the next.
 */
public class MaterialShowcaseSequence {

	/**
	 * Told about each dismissed item, with its position in the sequence.
	 */
	public interface OnSequenceItemDismissedListener {
		void onDismiss(MaterialShowcaseView itemView, int position);
	}

	private final Activity activity;
	private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
	private ShowcaseConfig config = new ShowcaseConfig();
	private OnSequenceItemDismissedListener listener;
	private int position;

	public MaterialShowcaseSequence(Activity activity) {
		this.activity = activity;
	}

	public void setConfig(ShowcaseConfig config) {
		this.config = config;
	}

	/** Adds an item that points at target with the content text and a dismiss button. */
	public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
		items.add(new MaterialShowcaseView(activity, target, content, dismissText));
		return this;
	}

	public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
		this.listener = listener;
	}

	/** Shows the first item. */
	public void start() {
		position = 0;
		showNext();
	}

	private void showNext() {
		if (position >= items.size()) return;
		final MaterialShowcaseView item = items.get(position);
		item.show(activity, config, new Runnable() {
			public void run() {
				if (listener != null) listener.onDismiss(item, position);
				position++;
				showNext();
			}
		});
	}
}
