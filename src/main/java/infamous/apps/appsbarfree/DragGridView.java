/*
 * Turns a long press on a cell of this grid into a drag, and turns the drop into a reorder, a
 * delete, an edit or a hide request for one bar side. onInterceptTouchEvent arms a 550 ms timer.
 * longClickRunnable then calls longClickDown, which builds a translucent copy of the pressed cell
 * and four action icons in the parent FrameLayout. onTouchEvent moves the copy, highlights the
 * cell under the finger and hit-tests the icons. longClickUp acts on the result through
 * SQLiteBase, asks BarsService to rebuild its adapter and broadcasts FragmentUpdate. The side, bar
 * geometry, icon size, folder flag, offset and app list must be set through the setters before a
 * drag, because those steps read them.
 */
package infamous.apps.appsbarfree;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class DragGridView extends GridView {

	/**
	 * Cell under the finger when the drag started; it stays highlighted until longClickUp clears
	 * it.
	 */
	private View downView;
	private View upView;
	/**
	 * Adapter positions of the pressed and released cells. In folder mode longClickUp adds
	 * appOffset so they index listApps, and it resets both to 0 afterwards.
	 */
	private int downPosition = 0;
	private int upPosition = 0;
	/**
	 * Set only by longClickRunnable and cleared on each ACTION_DOWN. While true, the intercept
	 * hands every move to onTouchEvent.
	 */
	private boolean longClickStarted;
	/**
	 * True from ACTION_DOWN until the long press fires. While true, onTouchEvent passes events to
	 * the plain GridView, so the grid scrolls normally.
	 */
	private boolean canSwipe;
	/**
	 * Edge of a picker cell in the edit dialog: 30 dp in pixels, with padding set to a tenth of
	 * it.
	 */
	private int size;

	/**
	 * Bar geometry in pixels, used to clamp the floating copy and the hit-test x coordinate. In
	 * longClickDown it also places the icon column.
	 */
	private int childBarWidth;
	private int barOffset;
	/**
	 * Chooses the layout and data model. When true, the grid shows a slice of listApps starting at
	 * appOffset. When false, each cell is one group of folderList taken from the adapter.
	 */
	private boolean isInFolder;
	private String SIDE;

	private View currentView;

	/**
	 * Bitmap copy of the dragged cell, added to the parent FrameLayout and moved with the finger.
	 */
	private ImageView floatingView;
	private Vibrator vibrator;

	/**
	 * Raw screen coordinates of ACTION_DOWN, used for the 12 dp slop test and for finding the
	 * pressed cell.
	 */
	private float startX;
	private float startY;
	/**
	 * View-local coordinates of ACTION_DOWN, used to place the floating copy under the finger.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * Size of the first visible child, taken as the size of every cell for hit tests, clamping and
	 * edge scrolling.
	 */
	int itemHeight;
	int itemWidth;
	/**
	 * Offset of the finger inside the pressed cell. Subtracting it on each move keeps the copy in
	 * the same spot under the finger.
	 */
	private int xdistance;
	private int ydistance;
	private int columns;
	/**
	 * Main-thread handler that runs longClickRunnable after the delay. Removing its callbacks
	 * cancels a long press that is still pending.
	 */
	private Handler hand = new Handler();
	/**
	 * One dp in pixels. The drag slop is twelve of these, so 24 px at density 2.
	 */
	private int dp;
	private Context context;
	private ArrayList<App> listApps;
	private DisplayMetrics display;
	private Resources res;
	private PackageManager pm;

	/**
	 * The four action icons, which exist only during a drag. They are null at other times, and the
	 * move handler checks disappear for null before hit-testing.
	 */
	private ImageView disappear;
	private ImageView remove;
	private ImageView edit;
	private ImageView hide;
	/**
	 * Translucent black and white backgrounds: cB marks the icon under the finger, cW the others.
	 */
	int cB;
	int cW;

	/**
	 * Left x of the icon column in bar mode, or the horizontal centre of the icon row in folder
	 * mode.
	 */
	private int xCordinate = 0;
	private int iconSize;
	/**
	 * iconSize reduced so that four icons fit along the row or the column.
	 */
	private int fixedIconSize;
	
	/**
	 * Runs the disappearR fade loop. isInDisappear decides whether each step fades the icons out
	 * or back in.
	 */
	private Handler disappearH = new Handler();
	private boolean isInDisappear;
	private boolean isInRemove;
	private boolean isInEdit;
	private boolean isInHide;
	/**
	 * Values the edit dialogs read. currentPosition is the database index passed to sql.update,
	 * and choosenIcon starts as currentIcon, so pressing Ok without a pick keeps the old icon.
	 */
	private String currentIcon;
	private String currentName;
	private String choosenIcon;
	private int currentPosition;
	private ArrayList<ArrayList<App>> folderList;
	/**
	 * Index in listApps of the grid's first cell in folder mode.
	 */
	private int appOffset;
	
	/**
	 * Height of the platform status bar in pixels, or 0 when the platform has no such dimension.
	 */
	private int statusBarHeight;

	/**
	 * Fires on the main thread once the finger has held still for LONG_CLICK ms. Clearing canSwipe
	 * stops onTouchEvent from scrolling the grid, and setting longClickStarted makes the intercept
	 * hand the next moves to onTouchEvent.
	 */
	private Runnable longClickRunnable = new Runnable() {
		public void run() {
			vibrator.vibrate(100);
			canSwipe = false;
			longClickStarted = true;
			longClickDown(touchDownX, touchDownY);
		}
	};

	/**
	 * Long-press delay in milliseconds. A move past the slop or an ACTION_UP before then removes
	 * the pending runnable.
	 */
	private final int LONG_CLICK = 550;

	public DragGridView(Context context) {
		super(context);
		init(context);
	}

	public DragGridView(Context context, String SIDE) {
		super(context);
		this.SIDE = SIDE;
		init(context);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared setup for every constructor. Example: at density 2.0, dp is 2, size is 60 and padding
	 * is 6.
	 */
	private void init(Context context) {

		this.context = context;
		res = context.getResources();
		pm = context.getPackageManager();
		display = res.getDisplayMetrics();
		this.vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				res.getDisplayMetrics());
		size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
				res.getDisplayMetrics());
		padding = size / 10;

		statusBarHeight = 0;

		// The status bar height is read from the platform "status_bar_height" dimension when it
		// exists.
		int resourceId = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");

		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(
					resourceId);
		}

	}

	/**
	 * The GridView sees the down and the moves through super.onTouchEvent while the children still
	 * get them. Returning true hands the rest of the gesture to this view's onTouchEvent, either
	 * as a normal scroll (canSwipe still true) or as a drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		super.onInterceptTouchEvent(ev);

		// Each new gesture resets the drag flags and arms the long-press timer, but only when
		// there is a cell to press.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			super.onTouchEvent(ev);

			canSwipe = true;

			longClickStarted = false;

			startX = ev.getRawX();
			startY = ev.getRawY();

			touchDownX = ev.getX();
			touchDownY = ev.getY();

			if (getChildCount() > 0) {
				hand.postDelayed(longClickRunnable, LONG_CLICK);
			}

		}

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			// The long press has fired, so taking the stream now sends every further move to
			// onTouchEvent's drag branch.
			if (longClickStarted) {
				return true;
			}

			super.onTouchEvent(ev);

			// The finger moved more than 12 dp on either axis, for example 25 px at density 2. The
			// gesture counts as a scroll, so the long press is cancelled and the grid takes over.
			if (Math.abs(ev.getRawX() - startX) > dp * 12
					|| Math.abs(ev.getRawY() - startY) > dp * 12) {
				if (getChildCount() > 0) {
					hand.removeCallbacks(longClickRunnable);
				}
				return true;
			}
		}

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (getChildCount() > 0) {
				hand.removeCallbacks(longClickRunnable);
			}

			// An UP that reaches the intercept after the long press fired, such as a long press
			// released without moving, still finishes the drag here.
			if (longClickStarted) {
				if (getChildCount() > 0) {
					longClickUp(ev.getRawX(), ev.getRawY());
				}
			}
		}

		// Returning false lets the children handle the events, so taps on the cells still work.
		return false;
	}
	
	private int padding;
	
	/**
	 * All four icons share one alpha, and disappearR reads the current value from disappear alone.
	 */
	private void setAlphaToItems(float alpha) {
		disappear.setAlpha(alpha);
		remove.setAlpha(alpha);
		edit.setAlpha(alpha);
		hide.setAlpha(alpha);
	}

	/**
	 * Each run moves the icons' alpha 0.1 toward 0 while the finger is over the visibility icon,
	 * or toward 1 otherwise, then reposts itself after 50 ms. From 1.0 the fade-out takes about
	 * ten runs, roughly 500 ms. The loop stops only when it finds disappear null.
	 */
	private Runnable disappearR = new Runnable() {
		public void run() {

			if (disappear != null) {

				if (isInDisappear) {
					final float limit = 0.0f;
					float eAlpha;
					float pAlpha;
					float alpha = disappear.getAlpha();
					pAlpha = 0.1f;

					eAlpha = alpha - pAlpha;

					// Once alpha is no longer above zero, the icons are taken out of the parent
					// and nulled. This ends the hit-testing in onTouchEvent for the rest of the
					// drag.
					if (alpha > limit) {
						setAlphaToItems(eAlpha);
					} else {
						disappearH.removeCallbacks(disappearR);

						if (disappear != null && disappear.getParent() != null) {
							((FrameLayout) getParent()).removeView(disappear);
							((FrameLayout) getParent()).removeView(remove);
							((FrameLayout) getParent()).removeView(edit);
							((FrameLayout) getParent()).removeView(hide);
						}

						disappear = null;
						remove = null;
						edit = null;
						hide = null;
					}

				} else {
					final float limit = 1f;
					float eAlpha;
					float pAlpha;
					float alpha = disappear.getAlpha();
					pAlpha = 0.1f;
					eAlpha = alpha + pAlpha;

					if (alpha < limit) {
						setAlphaToItems(eAlpha);
					} else {
						disappearH.removeCallbacks(disappearR);
					}
				}

				disappearH.postDelayed(this, 50);

			} else {
				disappearH.removeCallbacks(disappearR);
			}
		}
	};

	/**
	 * Starts the drag for the cell under the raw down point. It snapshots that cell into the
	 * floating copy, highlights the cell and lays out the four action icons with a fade-in.
	 * Nothing happens when no child maps to the down point.
	 */
	private void longClickDown(float touchDownX, float touchDownY) {

		columns = getNumColumns();

		if (getChildAt(0) != null) {

			itemHeight = getChildAt(0).getHeight();
			itemWidth = getChildAt(0).getWidth();

			isInRemove = false;
			isInEdit = false;
			isInHide = false;

			// computePosition takes screen coordinates, so it gets the raw start point rather than
			// the view-local one. The visible child index is the adapter position minus the first
			// visible position.
			downPosition = computePosition(itemWidth, itemHeight, startX,
					startY);

			int downPositionInView = downPosition - getFirstVisiblePosition();
			
			downView = getChildAt(downPositionInView);

		}

		if (downView != null) {

			// The drawing cache is rebuilt so the snapshot shows the cell as it looks now, and not
			// an earlier cached frame.
			downView.setDrawingCacheEnabled(true);
			if (downView.getDrawingCache() != null) {
				downView.destroyDrawingCache();
			}
			downView.buildDrawingCache();

			floatingView = new ImageView(context);
			floatingView.setLayoutParams(new FrameLayout.LayoutParams(itemWidth,
					itemHeight));
			((FrameLayout) getParent()).addView(floatingView);

			Bitmap b = Bitmap.createBitmap(downView.getDrawingCache());

			floatingView.setImageBitmap(b);
			floatingView.setAlpha(0.7f);
			downView.setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight));
			
			xdistance = (int) (touchDownX - downView.getX());
			ydistance = (int) (touchDownY - downView.getY());

			floatingView.setX(touchDownX - xdistance);
			floatingView.setY(touchDownY - ydistance);

			floatingView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

			int startPoint;

			// Folder mode puts the icons in a centred row along the bottom edge. Example: with a
			// width of 1080 and iconSize 300, four icons need 1200, so the size drops to 270 and
			// the icons start at x = 540 - 540 = 0.
			if (isInFolder) {
				fixedIconSize = iconSize;
				if (display.widthPixels < fixedIconSize * 4) {
					fixedIconSize = display.widthPixels / 4;
				}
				xCordinate = display.widthPixels / 2;
				startPoint = ((FrameLayout) getParent()).getHeight()
						- fixedIconSize;
			} else {
				// Bar mode puts the icons in a vertical column centred on the parent's height.
				// Example: with a height of 800 and a size of 100, startPoint is 200, so the icons
				// cover 200 to 600.
				fixedIconSize = iconSize;
				if (((FrameLayout) getParent()).getHeight() < fixedIconSize * 4) {
					fixedIconSize = ((FrameLayout) getParent()).getHeight() / 4;
				}

				// On the left bar the column sits barOffset in from the left edge. On the right
				// bar its right edge sits barOffset in from childBarWidth.
				if (SIDE.equals("left")) {
					xCordinate = barOffset;
				} else {
					xCordinate = childBarWidth - fixedIconSize - barOffset;
				}

				startPoint = ((FrameLayout) getParent()).getHeight() / 2
						- fixedIconSize * 2;
			}

			cB = Color.parseColor("#55000000");
			cW = Color.parseColor("#55FFFFFF");

			disappear = new ImageView(context);
			disappear.setLayoutParams(new FrameLayout.LayoutParams(fixedIconSize,
					fixedIconSize));
			disappear.setImageResource(R.drawable.pvisibility);
			if (isInFolder) {
				disappear.setX(xCordinate - fixedIconSize * 2);
				disappear.setY(startPoint);
			} else {
				disappear.setX(xCordinate);
				disappear.setY(startPoint);
			}
			disappear.setBackgroundColor(cW);

			remove = new ImageView(context);
			remove.setLayoutParams(new FrameLayout.LayoutParams(fixedIconSize,
					fixedIconSize));
			remove.setImageResource(R.drawable.premove);
			if (isInFolder) {
				remove.setX(xCordinate - fixedIconSize);
				remove.setY(startPoint);
			} else {
				remove.setX(xCordinate);
				remove.setY(startPoint + fixedIconSize);
			}
			remove.setBackgroundColor(cW);

			edit = new ImageView(context);
			edit.setLayoutParams(new FrameLayout.LayoutParams(fixedIconSize,
					fixedIconSize));
			edit.setImageResource(R.drawable.psettings);
			if (isInFolder) {
				edit.setX(xCordinate);
				edit.setY(startPoint);
			} else {
				edit.setX(xCordinate);
				edit.setY(startPoint + fixedIconSize * 2);
			}
			edit.setBackgroundColor(cW);

			hide = new ImageView(context);
			hide.setLayoutParams(new FrameLayout.LayoutParams(fixedIconSize,
					fixedIconSize));
			hide.setImageResource(R.drawable.phide2);
			if (isInFolder) {
				hide.setX(xCordinate + fixedIconSize);
				hide.setY(startPoint);
			} else {
				hide.setX(xCordinate);
				hide.setY(startPoint + fixedIconSize * 3);
			}
			hide.setBackgroundColor(cW);
			
			// The fade-in starts before the views are attached. All four start at alpha 0 and
			// reach 1 over 300 ms.
			appearAnimation(disappear, 300, 0);
			appearAnimation(remove, 300, 0);
			appearAnimation(edit, 300, 0);
			appearAnimation(hide, 300, 0);

			((FrameLayout) getParent()).addView(disappear);
			((FrameLayout) getParent()).addView(remove);
			((FrameLayout) getParent()).addView(edit);
			((FrameLayout) getParent()).addView(hide);

		}
	}

	/**
	 * Finishes a drag at the raw release point. A different cell with no icon hovered swaps two
	 * entries. Otherwise the hovered icon decides: remove deletes, edit opens a dialog, hide asks
	 * the service. The remove, edit and hide branches run even when the drop lands on the start
	 * cell. The cleanup at the end always removes the copy and the icons.
	 */
	private void longClickUp(float xC, float yC) {

		// Returns -2 when no cell contains the point. The child index then points before the first
		// child, so upView ends up null and no swap happens.
		upPosition = computePosition(itemWidth, itemHeight, xC, yC);
		
		int upPositionInView = upPosition - getFirstVisiblePosition();

		upView = getChildAt(upPositionInView);

		if(isInFolder){
			downPosition += appOffset;
			upPosition += appOffset;
		}
		
		if (downPosition != upPosition && downView != null && upView != null) {

			upView.setBackgroundColor(Color.TRANSPARENT);
			
			if (!isInRemove && !isInEdit && !isInHide) {

				if (isInFolder) {

					App dragged = listApps.get(downPosition);
					App moved = listApps.get(upPosition);

					// Swaps two entries with remove and add calls. Example: [A,B,C,D,E] with down
					// 1 and up 3 becomes [A,C,D,E], then [A,C,E], then [A,D,C,E], then
					// [A,D,C,B,E]. The upPosition - 1 makes up for the earlier removal shifting
					// the later index.
					if (downPosition < upPosition) {
						listApps.remove(downPosition);
						listApps.remove(upPosition - 1);
						listApps.add(downPosition, moved);
						listApps.add(upPosition, dragged);
					} else {
						listApps.remove(downPosition);
						listApps.remove(upPosition);
						listApps.add(upPosition, dragged);
						listApps.add(downPosition, moved);
					}

				} else {

					// In bar mode a cell is a whole group, so the swap works on the adapter's
					// folderList. listApps is then rebuilt by flattening it, so the stored order
					// follows the new group order.
					if (SIDE.equals("left")) {
						folderList = ((LeftBar.AppsAdapter) getAdapter())
								.getFolderList();
					} else {
						folderList = ((RightBar.AppsAdapter) getAdapter())
								.getFolderList();
					}

					ArrayList<App> dragged = folderList.get(downPosition);
					ArrayList<App> moved = folderList.get(upPosition);

					if (downPosition < upPosition) {
						folderList.remove(downPosition);
						folderList.remove(upPosition - 1);
						folderList.add(downPosition, moved);
						folderList.add(upPosition, dragged);
					} else {
						folderList.remove(downPosition);
						folderList.remove(upPosition);
						folderList.add(upPosition, dragged);
						folderList.add(downPosition, moved);
					}

					listApps = new ArrayList<App>();
					for (ArrayList<App> folder : folderList) {
						for (App app : folder) {
							listApps.add(app);
						}
					}

				}

				// The whole reordered list for this side goes to the database first. Only then is
				// the service told to rebuild its adapter and other screens are informed.
				SQLiteBase sql = new SQLiteBase(context);
				sql.exchange(listApps, SIDE);

				iAdapter();
				
				startInformIntent("infamous.apps.appsbarfree.FragmentUpdate");

			}

		}

		if (downView != null) {

			if (isInRemove) {

				SQLiteBase sql = new SQLiteBase(context);
				if (isInFolder) {
					sql.deleteApp(downPosition, SIDE);
					listApps.remove(downPosition);
				} else {

					if (SIDE.equals("left")) {
						folderList = ((LeftBar.AppsAdapter) getAdapter())
								.getFolderList();
					} else {
						folderList = ((RightBar.AppsAdapter) getAdapter())
								.getFolderList();
					}

					// A group is a folder when its first app has a non-empty dependence. A folder
					// is deleted by name, and a single app by its flat index.
					App app = folderList.get(downPosition).get(0);
					String downDependence = app.getDependence();
					boolean isFolder = !downDependence.equals("");

					if (isFolder) {
						sql.deleteFolder(downDependence, SIDE);
					} else {

						// The flat index counts the apps in all earlier groups. Example: group
						// sizes [3,1,2] with downPosition 2 gives 3+1 = 4.
						int fixedDownPosition = 0;

						for (int i = 0; i < downPosition; i++) {
							fixedDownPosition += folderList.get(i).size();
						}

						sql.deleteApp(fixedDownPosition, SIDE);
					}

					folderList.remove(downPosition);
				}

				iAdapter();
				
				startInformIntent("infamous.apps.appsbarfree.FragmentUpdate");

			} else if (isInEdit) {

				if (isInFolder) {

					currentPosition = downPosition;
					currentIcon = listApps.get(downPosition).getIcon();
					choosenIcon = currentIcon;
					currentName = listApps.get(downPosition).getName();

					editItemDialog();
				} else {

					if (SIDE.equals("left")) {
						folderList = ((LeftBar.AppsAdapter) getAdapter())
								.getFolderList();
					} else {
						folderList = ((RightBar.AppsAdapter) getAdapter())
								.getFolderList();
					}

					App app = folderList.get(downPosition).get(0);
					boolean isFolder = !app.getDependence().equals("");

					// A folder is renamed through editFolderItemDialog, which uses currentName as
					// the old folder name.
					if (isFolder) {
						currentPosition = 0;
						currentIcon = "";
						choosenIcon = "";
						currentName = app.getDependence();

						editFolderItemDialog();
					} else {

						int fixedDownPosition = 0;

						for (int i = 0; i < downPosition; i++) {
							fixedDownPosition += folderList.get(i).size();
						}

						currentPosition = fixedDownPosition;
						currentIcon = app.getIcon();
						choosenIcon = currentIcon;
						currentName = app.getName();
						editItemDialog();
					}

				}
			} else if (isInHide) {
				startHideIntent();
			}

		}

		// The icons are removed at once, so the next run of disappearR finds disappear null and
		// stops.
		if (downView != null) {
			downView.setBackgroundColor(Color.TRANSPARENT);
			((FrameLayout) getParent()).removeView(floatingView);

			downPosition = 0;
			upPosition = 0;

			if (disappear != null && disappear.getParent() != null) {
				((FrameLayout) getParent()).removeView(disappear);
				((FrameLayout) getParent()).removeView(remove);
				((FrameLayout) getParent()).removeView(edit);
				((FrameLayout) getParent()).removeView(hide);
			}
			disappear = null;
			remove = null;
			edit = null;
			hide = null;
		}

	}

	/**
	 * Any event here cancels a pending long press. Before the long press, or on an empty grid, the
	 * GridView handles the event. After it, moves drive the drag and UP or CANCEL ends it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (getChildCount() > 0) {
			hand.removeCallbacks(longClickRunnable);
		}

		if (canSwipe || getChildCount() <= 0) {
			super.onTouchEvent(ev);
		} else {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {

				// Raw coordinates again, because computePosition compares them with the children's
				// screen locations.
				int currentPosition = computePosition(itemWidth, itemHeight,
						ev.getRawX(), ev.getRawY());

				int currentPositionInView = currentPosition - getFirstVisiblePosition();

				if (currentPosition != -2) {
					currentView = getChildAt(currentPositionInView);
				}

				// Only the cell under the finger gets the highlight, and every other child is
				// cleared, including the original cell.
				for (int i = 0; i < getChildCount(); i++) {

					if (currentPosition != -2 && i == currentPositionInView) {
						getChildAt(i)
							.setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight));
					} else {
						getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
					}

				}

				int location[] = new int[2];
				if (downView != null) {

					// The copy's x is clamped to the area where the grid's cells sit. In folder
					// mode that is 0 to width minus itemWidth. On the left bar it runs from half a
					// cell before barOffset to childBarWidth minus itemWidth. On the right bar it
					// runs from 0 to half a cell before childBarWidth minus barOffset.
					float xPosition = ev.getX() - xdistance;

					if (isInFolder) {
						if (xPosition > 0
								&& xPosition < display.widthPixels - itemWidth) {
							floatingView.setX(ev.getX() - xdistance);
						} else if (xPosition <= 0) {
							floatingView.setX(0);
						} else {
							floatingView
									.setX(display.widthPixels - itemWidth);
						}						
					} else {
						if (SIDE.equals("left")) {
							if (xPosition > barOffset - itemWidth / 2
									&& xPosition < childBarWidth - itemWidth) {
								floatingView.setX(ev.getX() - xdistance);
							} else if (xPosition <= barOffset - itemWidth / 2) {
								floatingView.setX(barOffset - itemWidth / 2);
							} else {
								floatingView.setX(childBarWidth - itemWidth);
							}
						} else if (SIDE.equals("right")) {
							if (xPosition > 0
									&& xPosition < childBarWidth - barOffset
											- itemWidth / 2) {
								floatingView.setX(ev.getX() - xdistance);
							} else if (xPosition <= 0) {
								floatingView.setX(0);
							} else {
								floatingView.setX(childBarWidth - barOffset
										- itemWidth / 2);
							}
						}
					}
					floatingView.setY(ev.getY() - ydistance);

					final int vib = 20;
					// The icons are tested in screen coordinates against squares of fixedIconSize.
					// Different vibration lengths tell them apart on entry: 20, 40, 80 and 160 ms.
					if (disappear != null) {
						int realY = (int) ev.getRawY();
						int realX = (int) ev.getRawX();
						disappear.getLocationOnScreen(location);
						Rect dRect = new Rect(location[0], location[1],
								(location[0] + fixedIconSize),
								(location[1] + fixedIconSize));

						if (dRect.contains(realX, realY)) {
							disappear.setBackgroundColor(cB);

							// Entering or leaving the visibility icon flips the fade direction and
							// restarts the loop. The flag check keeps this to once per crossing,
							// not once per move.
							if (!isInDisappear) {
								isInDisappear = true;
								disappearH.removeCallbacks(disappearR);
								disappearH.post(disappearR);
								vibrator.vibrate(vib);
							}
						} else {
							disappear.setBackgroundColor(cW);

							if (isInDisappear) {
								isInDisappear = false;
								disappearH.removeCallbacks(disappearR);
								disappearH.post(disappearR);
							}
						}

						remove.getLocationOnScreen(location);
						Rect rRect = new Rect(location[0], location[1],
								(location[0] + fixedIconSize),
								(location[1] + fixedIconSize));

						if (rRect.contains(realX, realY)) {
							remove.setBackgroundColor(cB);
							if (!isInRemove) {
								vibrator.vibrate(vib + 20);
							}
							isInRemove = true;
						} else {
							remove.setBackgroundColor(cW);
							isInRemove = false;
						}

						edit.getLocationOnScreen(location);
						Rect eRect = new Rect(location[0], location[1],
								(location[0] + fixedIconSize),
								(location[1] + fixedIconSize));

						if (eRect.contains(realX, realY)) {
							edit.setBackgroundColor(cB);
							if (!isInEdit) {
								vibrator.vibrate(vib * 4);
							}
							isInEdit = true;
						} else {
							edit.setBackgroundColor(cW);
							isInEdit = false;
						}

						hide.getLocationOnScreen(location);
						Rect hRect = new Rect(location[0], location[1],
								(location[0] + fixedIconSize),
								(location[1] + fixedIconSize));

						if (hRect.contains(realX, realY)) {
							hide.setBackgroundColor(cB);
							if (!isInHide) {
								vibrator.vibrate(vib * 8);
							}
							isInHide = true;
						} else {
							hide.setBackgroundColor(cW);
							isInHide = false;
						}

					}

				}

				// Within one cell height of the bottom or top edge, the grid scrolls 20 px so the
				// drag can reach cells out of view.
				if (ev.getY() > getHeight() - itemHeight) {
					super.smoothScrollBy(20, 4);
				}

				if (ev.getY() < itemHeight) {
					super.smoothScrollBy(-20, 4);
				}

			}
			// CANCEL ends a drag like UP, so the floating view and action icons are always
			// removed, but it drops nothing: no action runs, and at a point off every cell no
			// swap either.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				// After the intercept has taken the stream, the release arrives here and uses the
				// icon flags set by the last move.
				longClickUp(ev.getRawX(), ev.getRawY());
			} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
				isInRemove = false;
				isInEdit = false;
				isInHide = false;
				longClickUp(ev.getRawX(), Float.NEGATIVE_INFINITY);
			}
		}

		// Every event is consumed so the rest of the gesture keeps coming to this view.
		return true;

	}

	/**
	 * Maps a screen point to the adapter position of the visible child that contains it, or -2
	 * when none does. X is first pulled back onto the bar, so a finger dragged past the bar's
	 * inner edge still maps to the column of cells. Example on the left bar: with childBarWidth
	 * 200, barOffset 20 and a cell width of 100, X = 350 becomes 130.
	 */
	private int computePosition(float itemWidth, float itemHeight, float X,
			float Y) {
		for (int i = 0; i < getChildCount(); i++) {
			int location[] = new int[2];
			getChildAt(i).getLocationOnScreen(location);

			if (SIDE.equals("left")) {
				if (X > childBarWidth - barOffset) {
					X = childBarWidth - barOffset - (itemWidth / 2);
				}
			} else {
				// This mirrors the clamp for the right bar, measured from the display's right
				// edge. Example: with a width of 1080, childBarWidth 200, barOffset 20 and a cell
				// width of 100, any X below 900 becomes 950.
				if (X < display.widthPixels - childBarWidth + barOffset) {
					X = display.widthPixels - childBarWidth + barOffset
							+ (itemWidth / 2);
				}
			}

			Rect frame = new Rect(location[0], location[1],
					(location[0] + (int) itemWidth),
					(location[1] + (int) itemHeight));

			if (frame.contains((int) X, (int) Y)) {
				return getPositionForView(getChildAt(i));
			}
		}
		return -2;
	}

	/**
	 * Must be "left" or "right" before any drag, because several paths call equals on it.
	 */
	public void setSide(String SIDE) {
		this.SIDE = SIDE;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public void setChildBarWidth(int childBarWidth) {
		this.childBarWidth = childBarWidth;
	}

	public void setBarOffset(int barOffset) {
		this.barOffset = barOffset;
	}

	public void setInFolder(boolean isInFolder) {
		this.isInFolder = isInFolder;
	}

	/**
	 * Only longClickUp reads this, and only in folder mode.
	 */
	public void setAppOffset(int appOffset) {
		this.appOffset = appOffset;
	}

	/**
	 * Only the reference is stored. In folder mode, swaps and deletes change the caller's list in
	 * place.
	 */
	public void setAppsList(ArrayList<App> appsList) {
		listApps = appsList;
	}

	/**
	 * Fades v from alpha 0 to 1 over duration ms after startDelay ms.
	 */
	private void appearAnimation(View v, int duration, int startDelay) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(v, "alpha",
				new float[] { 0f, 1f });
		AnimatorSet as = new AnimatorSet();
		as.setDuration(duration);
		as.setStartDelay(startDelay);
		as.playTogether(oa);
		as.start();
	}

	/**
	 * Asks BarsService to run its "hideFromBar" command for this side.
	 */
	private void startHideIntent() {
		Intent i = new Intent(context, BarsService.class);
		i.putExtra("info", SIDE);
		i.putExtra("command", "hideFromBar");
		context.startService(i);
	}

	/**
	 * Broadcasts the given action with this side under "bar".
	 */
	private void startInformIntent(String action) {
		Intent i = new Intent(action);
		i.putExtra("bar", SIDE);
		context.sendBroadcast(i);
	}

	/**
	 * Dialog for renaming one app and picking its icon. The picker sets are shown one at a time
	 * through the radio group, with the standard set chosen first. Ok writes the name and
	 * choosenIcon to database index currentPosition, then triggers the same refresh as a reorder.
	 */
	@SuppressLint("InflateParams")
	private void editItemDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context,
						R.style.AlertDialogCustom));
		builder.setTitle(res.getString(R.string.edit));

		View v = LayoutInflater.from(context).inflate(R.layout.edit_item, null);

		final EditText editName = (EditText) v.findViewById(R.id.edit_name);
		editName.setText(currentName);
		RadioGroup groupIcons = (RadioGroup) v.findViewById(R.id.groupIcon);
		RadioButton standardIcons = (RadioButton) v
				.findViewById(R.id.standardIcons);
		RadioButton flatIcons = (RadioButton) v.findViewById(R.id.flatIcons);
		RadioButton captivaIcons = (RadioButton) v
				.findViewById(R.id.captivaIcons);
		RadioButton metroIcons = (RadioButton) v.findViewById(R.id.metroIcons);
		RadioButton toolsActionsIcons = (RadioButton) v
				.findViewById(R.id.toolsactionsIcons);
		RadioButton chooseImage = (RadioButton) v
				.findViewById(R.id.chooseimage);
		standardIcons.setChecked(true);
		chooseImage.setVisibility(View.GONE);

		v.setBackgroundColor(res.getColor(R.color.white));
		editName.setTextColor(Color.BLACK);
		standardIcons.setTextColor(Color.BLACK);
		flatIcons.setTextColor(Color.BLACK);
		captivaIcons.setTextColor(Color.BLACK);
		metroIcons.setTextColor(Color.BLACK);
		toolsActionsIcons.setTextColor(Color.BLACK);
		chooseImage.setTextColor(Color.BLACK);

		final FixedGridView standard = (FixedGridView) v
				.findViewById(R.id.standard);
		final FixedGridView flat = (FixedGridView) v.findViewById(R.id.flat);
		final FixedGridView captiva = (FixedGridView) v
				.findViewById(R.id.captiva);
		final FixedGridView metro = (FixedGridView) v.findViewById(R.id.metro);
		final FixedGridView toolsactions = (FixedGridView) v
				.findViewById(R.id.toolsactions);

		standard.setAdapter(new StandardAdapter());
		flat.setAdapter(new FlatAdapter());
		captiva.setAdapter(new CaptivaAdapter());
		metro.setAdapter(new MetroAdapter());
		toolsactions.setAdapter(new ToolsActionsAdapter());

		standard.setVisibility(View.VISIBLE);
		flat.setVisibility(View.GONE);
		metro.setVisibility(View.GONE);
		captiva.setVisibility(View.GONE);
		toolsactions.setVisibility(View.GONE);

		groupIcons
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.standardIcons) {
							standard.setVisibility(View.VISIBLE);
							flat.setVisibility(View.GONE);
							metro.setVisibility(View.GONE);
							captiva.setVisibility(View.GONE);
							toolsactions.setVisibility(View.GONE);
						} else if (checkedId == R.id.flatIcons) {
							standard.setVisibility(View.GONE);
							flat.setVisibility(View.VISIBLE);
							metro.setVisibility(View.GONE);
							captiva.setVisibility(View.GONE);
							toolsactions.setVisibility(View.GONE);
						} else if (checkedId == R.id.metroIcons) {
							standard.setVisibility(View.GONE);
							flat.setVisibility(View.GONE);
							metro.setVisibility(View.VISIBLE);
							captiva.setVisibility(View.GONE);
							toolsactions.setVisibility(View.GONE);
						} else if (checkedId == R.id.captivaIcons) {
							standard.setVisibility(View.GONE);
							flat.setVisibility(View.GONE);
							metro.setVisibility(View.GONE);
							captiva.setVisibility(View.VISIBLE);
							toolsactions.setVisibility(View.GONE);
						} else if (checkedId == R.id.toolsactionsIcons) {
							standard.setVisibility(View.GONE);
							flat.setVisibility(View.GONE);
							metro.setVisibility(View.GONE);
							captiva.setVisibility(View.GONE);
							toolsactions.setVisibility(View.VISIBLE);
						}
					}
				});
		
		// The standard picker holds App objects, so its icon string comes from getIcon(). The
		// other pickers hold plain icon names. Each click whitens the visible cells and marks the
		// picked one blue.
		standard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choosenIcon = ((StandardAdapter) standard.getAdapter())
						.getItem(position).getIcon();

				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(
							res.getColor(R.color.white));
				}

				view.setBackgroundColor(res.getColor(R.color.blue));
			}
		});

		flat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choosenIcon = ((FlatAdapter) flat.getAdapter())
						.getItem(position);

				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(
							res.getColor(R.color.white));
				}

				view.setBackgroundColor(res.getColor(R.color.blue));
			}
		});

		metro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choosenIcon = ((MetroAdapter) metro.getAdapter())
						.getItem(position);

				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(
							res.getColor(R.color.white));
				}

				view.setBackgroundColor(res.getColor(R.color.blue));
			}
		});

		captiva.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choosenIcon = ((CaptivaAdapter) captiva.getAdapter())
						.getItem(position);

				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(
							res.getColor(R.color.white));
				}

				view.setBackgroundColor(res.getColor(R.color.blue));
			}
		});

		toolsactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choosenIcon = ((ToolsActionsAdapter) toolsactions
						.getAdapter()).getItem(position);

				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(
							res.getColor(R.color.white));
				}

				view.setBackgroundColor(res.getColor(R.color.blue));
			}
		});

		builder.setView(v);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SQLiteBase sql = new SQLiteBase(context);
				sql.update(currentPosition, choosenIcon, editName.getText()
						.toString(), SIDE);
				
				iAdapter();

				startInformIntent("infamous.apps.appsbarfree.FragmentUpdate");

			}
		});

		builder.setNegativeButton(res.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		// The system window type lets this view show the dialog without an activity's window.
		Dialog d = builder.create();

		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		d.show();
	}

	/**
	 * Dialog for renaming a folder, which means rewriting the dependence of every app that carries
	 * the old name. A blank name, or a name some app already carries, is refused with a toast.
	 * Because the old name is always taken, keeping it unchanged is refused too.
	 */
	@SuppressLint("InflateParams")
	private void editFolderItemDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context,
						R.style.AlertDialogCustom));
		builder.setTitle(res.getString(R.string.edit));

		View v = LayoutInflater.from(context).inflate(R.layout.edit_folder_item, null);

		final EditText editName = (EditText) v.findViewById(R.id.edit_name);
		editName.setText(currentName);

		builder.setView(v);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String newDependence = editName.getText().toString();

				boolean isExist = false;

				// The check and the rename run on the adapter's full list, so they cover every
				// folder on this side and not just the visible cells.
				if (SIDE.equals("left")) {
					listApps = ((LeftBar.AppsAdapter) getAdapter())
							.getListOfApps();
				} else {
					listApps = ((RightBar.AppsAdapter) getAdapter())
							.getListOfApps();
				}

				if (newDependence.trim().equals("")) {
					isExist = true;
					Toast.makeText(context, res.getText(R.string.folderEmpty),
							Toast.LENGTH_LONG).show();
				}else {
					for (App app : listApps) {
						if (app.getDependence().equals(newDependence)) {
							isExist = true;
							Toast.makeText(context,
									res.getText(R.string.folderWith),
									Toast.LENGTH_LONG).show();
							break;
						}
					}
				}

				if (!isExist) {

					// The list in memory is updated as well as the database, so the adapter
					// reflects the new name before the service rebuilds it.
					for (App app : listApps) {
						if (app.getDependence().equals(currentName)) {
							app.setDependence(newDependence);
						}
					}

					SQLiteBase sql = new SQLiteBase(context);
					sql.updateDependence(currentName, newDependence, SIDE);

					iAdapter();

					startInformIntent("infamous.apps.appsbarfree.FragmentUpdate");
				}

			}
		});

		builder.setNegativeButton(res.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		Dialog d = builder.create();

		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		d.show();

	}

	/**
	 * Picker of every launcher activity on the device, sorted by App's natural order. Each App
	 * stores "activityName packageName" as both its icon and its independent name, and its
	 * dependence is empty.
	 */
	private class StandardAdapter extends BaseAdapter {

		private ArrayList<App> infos = new ArrayList<App>();

		public StandardAdapter() {

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ArrayList<ResolveInfo> searches = (ArrayList<ResolveInfo>) pm
					.queryIntentActivities(mainIntent,
							PackageManager.GET_ACTIVITIES);

			for (ResolveInfo ri : searches) {
				infos.add(new App("app", ri.activityInfo.name + " "
						+ ri.activityInfo.packageName, ri.loadLabel(pm)
						.toString(), ri.activityInfo.name + " "
						+ ri.activityInfo.packageName, ""));
			}

			Collections.sort(infos);
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public App getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setPadding(padding, padding, padding, padding);
			} else {
				image = (ImageView) convertView;
			}

			// Each cell resolves its activity again from the stored independent name to load the
			// icon, so the work happens on every bind.
			Intent drawableIcon = new Intent(Intent.ACTION_MAIN);
			drawableIcon.addCategory(Intent.CATEGORY_LAUNCHER);

			drawableIcon.setClassName(
					IndependentNameHelper.loadPackage(infos.get(position)
							.getIndependentName()),
					IndependentNameHelper.loadName(infos.get(position)
							.getIndependentName()));

			Drawable d = pm.resolveActivity(drawableIcon, 0).loadIcon(pm);
			Bitmap bitmap = drawableToBitmap(d);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					bitmap.getWidth(), bitmap.getHeight(), true);

			Drawable icon = new BitmapDrawable(res, scaled);

			image.setImageDrawable(icon);
			// A cell whose icon matches the current choice gets a dark blue background.
			if (choosenIcon.equals(infos.get(position).getIcon())) {
				image.setBackgroundColor(res.getColor(R.color.darkBlue));
			}
			return image;
		}
		
	}

	/**
	 * Picker of the bundled icons named in Icons.Flat. The name is looked up as a drawable of this
	 * app's package, and getItem returns the name itself.
	 */
	private class FlatAdapter extends BaseAdapter {

		public FlatAdapter() {
		}

		@Override
		public int getCount() {
			return Icons.Flat.length;
		}

		@Override
		public String getItem(int position) {
			return Icons.Flat[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setPadding(padding, padding, padding, padding);
			} else {
				image = (ImageView) convertView;
			}

			// Decodes at a quarter of the resolution, then scales to width size with the aspect
			// ratio kept. Example: a decoded 128x96 image with size 60 becomes 60x45.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory.decodeResource(
					res,
					res.getIdentifier(Icons.Flat[position], "drawable",
							"infamous.apps.appsbarfree"), options);
			final float ratio = (float) bitmap.getHeight()
					/ bitmap.getWidth();
			final int scaledW = size;
			final int scaledH = (int) (scaledW * ratio);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledW,
					scaledH, true);

			image.setImageBitmap(scaledBitmap);
			if (choosenIcon.equals(Icons.Flat[position])) {
				image.setBackgroundColor(res.getColor(R.color.darkBlue));
			}
			return image;
		}
	}

	/**
	 * Same picker as FlatAdapter, built from Icons.Metro.
	 */
	private class MetroAdapter extends BaseAdapter {

		public MetroAdapter() {
		}

		@Override
		public int getCount() {
			return Icons.Metro.length;
		}

		@Override
		public String getItem(int position) {
			return Icons.Metro[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setPadding(padding, padding, padding, padding);
			} else {
				image = (ImageView) convertView;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory.decodeResource(
					res,
					res.getIdentifier(Icons.Metro[position], "drawable",
							"infamous.apps.appsbarfree"), options);
			final float ratio = (float) bitmap.getHeight()
					/ bitmap.getWidth();
			final int scaledW = size;
			final int scaledH = (int) (scaledW * ratio);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledW,
					scaledH, true);

			image.setImageBitmap(scaledBitmap);
			if (choosenIcon.equals(Icons.Metro[position])) {
				image.setBackgroundColor(res.getColor(R.color.darkBlue));
			}
			return image;
		}
	}

	/**
	 * Same picker as FlatAdapter, built from Icons.Captiva.
	 */
	private class CaptivaAdapter extends BaseAdapter {

		public CaptivaAdapter() {
		}

		@Override
		public int getCount() {
			return Icons.Captiva.length;
		}

		@Override
		public String getItem(int position) {
			return Icons.Captiva[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setPadding(padding, padding, padding, padding);
			} else {
				image = (ImageView) convertView;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory.decodeResource(
					res,
					res.getIdentifier(Icons.Captiva[position], "drawable",
							"infamous.apps.appsbarfree"), options);
			final float ratio = (float) bitmap.getHeight()
					/ bitmap.getWidth();
			final int scaledW = size;
			final int scaledH = (int) (scaledW * ratio);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledW,
					scaledH, true);

			image.setImageBitmap(scaledBitmap);
			if (choosenIcon.equals(Icons.Captiva[position])) {
				image.setBackgroundColor(res.getColor(R.color.darkBlue));
			}
			return image;
		}
	}

	/**
	 * Same picker as FlatAdapter, built from Icons.ToolsActions.
	 */
	private class ToolsActionsAdapter extends BaseAdapter {

		public ToolsActionsAdapter() {
		}

		@Override
		public int getCount() {
			return Icons.ToolsActions.length;
		}

		@Override
		public String getItem(int position) {
			return Icons.ToolsActions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setPadding(padding, padding, padding, padding);
			} else {
				image = (ImageView) convertView;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory
					.decodeResource(
							res,
							res.getIdentifier(Icons.ToolsActions[position],
									"drawable", "infamous.apps.appsbarfree"),
							options);
			final float ratio = (float) bitmap.getHeight()
					/ bitmap.getWidth();
			final int scaledW = size;
			final int scaledH = (int) (scaledW * ratio);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledW,
					scaledH, true);

			image.setImageBitmap(scaledBitmap);
			if (choosenIcon.equals(Icons.ToolsActions[position])) {
				image.setBackgroundColor(res.getColor(R.color.darkBlue));
			}
			return image;
		}
	}

	/**
	 * Returns the drawable's own bitmap when it has one. Otherwise it draws the drawable into a
	 * new ARGB_8888 bitmap at its intrinsic size. A drawable with no intrinsic size, which reports
	 * -1, is drawn into a 1x1 bitmap.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}


	/**
	 * Asks BarsService to run its "adapter" command for this side. Every change to the database in
	 * this class is followed by this call.
	 */
	private void iAdapter() {
		Intent i = new Intent(context, BarsService.class);
		i.putExtra("info", SIDE);
		i.putExtra("command", "adapter");
		context.startService(i);
	}
}
