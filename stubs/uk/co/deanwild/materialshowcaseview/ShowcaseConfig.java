/*
 * Stand-in for the library "MaterialShowcaseView" (package uk.co.deanwild.materialshowcaseview),
 * which no registry here serves. Only the members this app calls, written from its callers: the
 * settings shared by the items of a MaterialShowcaseSequence.
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Delay, fade duration and mask colour of the showcase items.
 */
public class ShowcaseConfig {

	long delay;
	long fadeDuration = 300;
	int maskColor = 0xDD000000;

	/** Milliseconds to wait before an item shows. */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	/** Milliseconds that an item takes to fade in. */
	public void setFadeDuration(long fadeDuration) {
		this.fadeDuration = fadeDuration;
	}

	/** The colour laid over the activity around the target. */
	public void setMaskColor(int maskColor) {
		this.maskColor = maskColor;
	}
}
