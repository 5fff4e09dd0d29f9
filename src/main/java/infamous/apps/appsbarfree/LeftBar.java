package infamous.apps.appsbarfree;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;

/**
 * <p>The left sidebar, hosted by BarsService. {@link RightBar} is the same bar on the other edge.</p>
 *
 * <p>A bar lives in overlay windows: the indicator (a tab or an arrow) at its edge of the screen,
 * which opens the bar when touched; the bar itself, a grid of the side's items (a DragGridView) on
 * its background; and, while a folder is open, a window with the folder's items.</p>
 *
 * <p>Every look and behaviour is read from the preferences under keys made of the side and a name,
 * for example "leftIconSize", with the defaults of Values. Any settings command reads all of them
 * again and rebuilds the windows.</p>
 */
public class LeftBar {

	/**
	 * Font families of the font chooser of FragmentSettings. The stored TextTypeface is an index
	 * into this table and into FONT_STYLES, so both must keep the order and the length there.
	 */
	private static final String[] FONT_FAMILIES = {"sans-serif", "sans-serif", "sans-serif", "sans-serif",
			"sans-serif-light", "sans-serif-light", "sans-serif-thin", "sans-serif-thin", "sans-serif-condensed",
			"sans-serif-condensed", "sans-serif-condensed", "sans-serif-condensed", "sans-serif-medium",
			"sans-serif-medium", "sans-serif-black", "sans-serif-black", "serif", "serif", "serif", "serif",
			"monospace", "serif-monospace", "casual", "cursive", "cursive", "sans-serif-smallcaps"};
	private static final int[] FONT_STYLES = {Typeface.NORMAL, Typeface.ITALIC, Typeface.BOLD, Typeface.BOLD_ITALIC,
			Typeface.NORMAL, Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC,
			Typeface.BOLD, Typeface.BOLD_ITALIC, Typeface.NORMAL, Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC,
			Typeface.NORMAL, Typeface.ITALIC, Typeface.BOLD, Typeface.BOLD_ITALIC, Typeface.NORMAL, Typeface.NORMAL,
			Typeface.NORMAL, Typeface.NORMAL, Typeface.BOLD, Typeface.NORMAL};

	/**
	 * Extra of the intent that asks ActionsManager for a global action; its value is the action's
	 * independent name, for example "bhome_button".
	 */
	private static final String ACTION_EXTRA = "infamous.apps.appsbarfree.action";

	/**
	 * Tag of the badge view of each item.
	 */
	static final String BADGE_TAG = "badge";

	/**
	 * Side of this bar, "left" or "right", the prefix of its preference keys.
	 */
	protected final String SIDE;
	private final String OTHER_SIDE;
	private final boolean isLeft;

	private Context context;
	private Resources res;
	private PackageManager pm;
	private SQLiteBasePreferences preferences;
	private WindowManager windowManager;
	private DisplayMetrics display;
	private Vibrator vibrator;
	private Handler handler = new Handler(Looper.getMainLooper());

	// The settings of the side, read by loadSettings.
	private boolean indicatorModeTab;
	private int indicatorTabWidth, indicatorTabHeight, indicatorTabTransparency, indicatorTabColor;
	private float indicatorTabYOffset, indicatorArrowYOffset;
	private int indicatorArrowSize, indicatorArrowTransparency, indicatorArrowColor;
	private String iconPackName;
	private IconPackManager.IconPack iconPack;
	private boolean signaturesNextToTheIcons;
	private int iconSize, iconPadding, iconTransparency, iconColor;
	private String backgroundImage;
	private boolean backgroundWallpaper;
	private int backgroundShadowWidth, backgroundShadowTransparency, backgroundShadowColor, backgroundCorners;
	private int backgroundTransparency, backgroundColor, backgroundDim;
	private Typeface textTypeface;
	private boolean textStyleInLine;
	private int textSize, textPadding, textTransparency, textColor, textShadowRadius, textShadowColor;
	private int columns, verticalSpace, horizontalSpace;
	private int barHeight, barGravity, barXOffset;
	private boolean openTranslation, openAlpha, openScale, closeTranslation, closeAlpha, closeScale;
	private int openLength, closeLength;
	private boolean clickAlpha, clickScale, clickRotation;
	private int clickLength;
	private String iconAnimation, textAnimation;
	private int iconLength, textLength;
	private boolean whenOpenBar, whenCloseBar, whenClickIcon;
	private int vibration;
	private boolean hideSecondBar, hideBack, hideOnClick, hideAfterClicked, autohideEnabled;
	private int autohide;
	private boolean badge;
	private int badgeBackgroundColor;
	private int toolIconColor, actionIconColor;

	// Sizes worked out from the settings by measure.
	private int cellWidth, cellHeight, gridWidth, frameWidth, offset, labelWidth, labelHeight;

	// The windows and their views.
	private View indicator;
	private WindowManager.LayoutParams indicatorParams;
	private Frame bar;
	private WindowManager.LayoutParams barParams;
	private FrameLayout content;
	private View background;
	private DragGridView grid;
	private AppsAdapter adapter;
	private Frame folder;
	private DragGridView folderGrid;
	private FolderAdapter folderAdapter;
	private String folderName;

	// The state of the windows.
	private boolean indicatorAdded, barAdded, folderAdded;
	private boolean opened;
	/**
	 * Set while the other bar keeps this one hidden ("hideBar"), until it sends "reAddIndicator".
	 */
	private boolean hiddenByOther;
	/**
	 * Set once the bar is turned off; BarsService drops the object then, so nothing shows again.
	 */
	private boolean destroyed;
	/**
	 * Set while an opening bar plays the item animations.
	 */
	private boolean animateItems;
	private AnimatorSet barAnimation;

	/**
	 * Package names of the active notifications, one per notification.
	 */
	private ArrayList<String> notifyingPackages = new ArrayList<String>();
	/**
	 * Icons already loaded, by item or by folder group.
	 */
	private IdentityHashMap<Object, Drawable> icons = new IdentityHashMap<Object, Drawable>();

	private Runnable autohideRunnable = new Runnable() {
		public void run() {
			closeBar(true);
		}
	};

	/**
	 * Ends a close: the bar window goes and the indicator comes back.
	 */
	private Runnable closeEndRunnable = new Runnable() {
		public void run() {
			removeBarWindow();
			if (canShow()) {
				addIndicator();
			}
		}
	};

	private Runnable stopItemAnimations = new Runnable() {
		public void run() {
			animateItems = false;
		}
	};

	/**
	 * Creates the left bar and shows it.
	 * @param context Context of BarsService.
	 */
	public LeftBar(Context context) {
		this(context, "left");
	}

	/**
	 * Creates the bar of the given side and shows it.
	 * @param context Context of BarsService.
	 * @param SIDE "left" or "right".
	 */
	protected LeftBar(Context context, String SIDE) {
		this.SIDE = SIDE;
		isLeft = SIDE.equals("left");
		OTHER_SIDE = isLeft ? "right" : "left";
		this.context = context;
		res = context.getResources();
		pm = context.getPackageManager();
		preferences = new SQLiteBasePreferences(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		initialize("start");
	}

	/**
	 * Applies a command of BarsService.
	 * @param command "start" builds all of the bar again, "adapter" reloads the items, "barEnabled"
	 * removes the bar once it is turned off (and builds it while it is on), "sidebarsHidden" hides or
	 * shows the bar after the stored flag, and any other command is a changed setting, which
	 * rebuilds the bar from the stored settings.
	 */
	public void initialize(String command) {
		if (command.equals("barEnabled")) {
			if (preferences.getBoolean(SIDE + "BarEnabled", true)) {
				destroyed = false;
				build();
			} else {
				removeWindows();
				destroyed = true;
			}
		} else if (destroyed) {
			return;
		} else if (command.equals("adapter")) {
			// Not a rebuild: a drag of DragGridView may still be running on the grid. No
			// NotificationsListener start either, as its own start sends "adapter".
			int oldWidth = cellWidth;
			adapter.reload();
			measure();
			applySizes();
			if (cellWidth != oldWidth) {
				// Labels beside the icons follow the longest one: the cells are made again.
				grid.setAdapter(adapter);
			}
			refreshFolder();
		} else if (command.equals("sidebarsHidden")) {
			if (preferences.getBoolean("sidebarsHidden", false)) {
				removeWindows();
			} else {
				hiddenByOther = false;
				if (!opened) {
					addIndicator();
				}
			}
		} else {
			build();
		}
	}

	/**
	 * Closes the bar from outside.
	 * @param fromBar true when the item was dropped on the hide target of DragGridView: the bar
	 * closes as usual. false when the other bar opens with HideSecondBar on: this bar closes and its
	 * indicator stays hidden until the other bar sends "reAddIndicator".
	 */
	public void hideFromOutside(boolean fromBar) {
		if (fromBar) {
			closeBar(true);
		} else {
			hiddenByOther = true;
			closeBar(false);
			removeIndicator();
		}
	}

	/**
	 * Shows the indicator again once the other bar, which hid this one, closes.
	 */
	public void reAddIndicatorFromOutside() {
		hiddenByOther = false;
		if (!opened && canShow()) {
			addIndicator();
		}
	}

	/**
	 * Keeps the packages that have notifications and shows the badges of their items.
	 * @param fromOnStartMethod true when NotificationsListener has just started; it sends "adapter"
	 * right after, which shows the badges anyway.
	 * @param packageNames One package name per active notification, or null.
	 */
	public void notificationListener(boolean fromOnStartMethod, String[] packageNames) {
		notifyingPackages = new ArrayList<String>();
		if (packageNames != null) {
			Collections.addAll(notifyingPackages, packageNames);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (folderAdapter != null) {
			folderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Whether the indicator may show: the bar is on and neither hidden by ActionsManager nor by the
	 * other bar.
	 */
	private boolean canShow() {
		return !destroyed && !hiddenByOther && !preferences.getBoolean("sidebarsHidden", false);
	}

	/**
	 * Builds all of the bar again from the stored settings and items. An open bar is closed.
	 */
	private void build() {
		removeWindows();
		hiddenByOther = false;
		display = res.getDisplayMetrics();
		loadSettings();
		adapter = new AppsAdapter();
		adapter.reload();
		measure();
		createIndicator();
		createBar();
		if (badge) {
			// NotificationsListener reports the packages through BarsService once started.
			try {
				context.startService(new Intent(context, NotificationsListener.class));
			} catch (IllegalStateException e) {
				// Services started from the background are refused on newer systems.
			}
		}
		if (canShow()) {
			addIndicator();
		}
	}

	/**
	 * Reads every setting of the side.
	 */
	private void loadSettings() {
		indicatorModeTab = getBoolean("IndicatorModeTab", Values.indicatorModeTab());
		indicatorTabWidth = getInt("IndicatorTabWidth", Values.indicatorTabWidth(context));
		indicatorTabHeight = getInt("IndicatorTabHeight", Values.indicatorTabHeight());
		indicatorTabYOffset = preferences.getFloat(SIDE + "IndicatorTabYOffset", Values.indicatorTabYOffset());
		indicatorTabTransparency = getInt("IndicatorTabTransparency", Values.indicatorTabTransparency());
		indicatorTabColor = getInt("IndicatorTabColor", Values.indicatorTabColor());
		indicatorArrowSize = getInt("IndicatorArrowSize", Values.indicatorArrowSize());
		indicatorArrowYOffset = preferences.getFloat(SIDE + "IndicatorArrowYOffset", Values.indicatorArrowYOffset());
		indicatorArrowTransparency = getInt("IndicatorArrowTransparency", Values.indicatorArrowTransparency());
		indicatorArrowColor = getInt("IndicatorArrowColor", Values.indicatorArrowColor());

		iconPackName = preferences.getString(SIDE + "IconPack", Values.iconPack());
		iconPack = null;
		if (!iconPackName.equals("null")) {
			IconPackManager ipm = new IconPackManager();
			ipm.setContext(context);
			SparseArray<IconPackManager.IconPack> packs = ipm.getAvailableIconPacks(false);
			for (int i = 0; i < packs.size(); i++) {
				if (iconPackName.equals(packs.valueAt(i).packageName)) {
					iconPack = packs.valueAt(i);
				}
			}
		}
		signaturesNextToTheIcons = getBoolean("SignaturesNextToTheIcons", Values.signaturesNextToTheIcons());
		iconSize = getInt("IconSize", Values.iconSize(context));
		iconPadding = getInt("IconPadding", Values.iconPadding(context));
		iconTransparency = getInt("IconTransparency", Values.iconTransparency());
		iconColor = getInt("IconColor", Values.iconColor());

		backgroundImage = preferences.getString(SIDE + "BackgroundImage", Values.backgroundImage());
		backgroundWallpaper = getBoolean("BackgroundWallpaper", Values.backgroundWallpaper());
		backgroundShadowWidth = getInt("BackgroundShadowWidth", Values.backgroundShadowWidth(context));
		// FragmentSettings takes this default from the background transparency.
		backgroundShadowTransparency = getInt("BackgroundShadowTransparency", Values.backgroundTransparency());
		backgroundShadowColor = getInt("BackgroundShadowColor", Values.backgroundShadowColor());
		backgroundCorners = getInt("BackgroundCorners", Values.backgroundCorners(context));
		backgroundTransparency = getInt("BackgroundTransparency", Values.backgroundTransparency());
		backgroundColor = getInt("BackgroundColor", Values.backgroundColor());
		backgroundDim = getInt("BackgroundDim", Values.backgroundDim());

		textTypeface = Typeface.DEFAULT;
		String typeface = preferences.getString(SIDE + "TextTypeface", Values.textTypeface());
		if (!typeface.equals("default")) {
			try {
				int index = Integer.parseInt(typeface);
				if (index >= 0 && index < FONT_FAMILIES.length) {
					textTypeface = Typeface.create(FONT_FAMILIES[index], FONT_STYLES[index]);
				}
			} catch (NumberFormatException e) {
				textTypeface = Typeface.DEFAULT;
			}
		}
		textStyleInLine = getBoolean("TextStyleInLine", Values.textStyleInLine());
		textSize = getInt("TextSize", Values.textSize(context));
		textPadding = getInt("TextPadding", Values.textPadding(context));
		textTransparency = getInt("TextTransparency", Values.textTransparency());
		textColor = getInt("TextColor", Values.textColor());
		textShadowRadius = getInt("TextShadowRadius", Values.textShadowRadius());
		textShadowColor = getInt("TextShadowColor", Values.textShadowColor());

		columns = Math.max(1, getInt("Columns", Values.columns()));
		verticalSpace = getInt("VerticalSpace", Values.verticalSpace());
		horizontalSpace = getInt("HorizontalSpace", Values.horizontalSpace());
		barHeight = getInt("BarHeight", Values.barHeight());
		barGravity = getInt("BarGravity", Values.barGravity());
		barXOffset = getInt("BarXOffset", Values.barXOffset());

		openTranslation = getBoolean("OpenTranslation", Values.openTranslation());
		openAlpha = getBoolean("OpenAlpha", Values.openAlpha());
		openScale = getBoolean("OpenScale", Values.openScale());
		openLength = getInt("Open", Values.open());
		closeTranslation = getBoolean("CloseTranslation", Values.closeTranslation());
		closeAlpha = getBoolean("CloseAlpha", Values.closeAlpha());
		closeScale = getBoolean("CloseScale", Values.closeScale());
		closeLength = getInt("Close", Values.close());
		clickAlpha = getBoolean("ClickAlpha", Values.clickAlpha());
		clickScale = getBoolean("ClickScale", Values.clickScale());
		clickRotation = getBoolean("ClickRotation", Values.clickRotation());
		clickLength = getInt("Click", Values.click());
		iconAnimation = preferences.getString(SIDE + "IconAnimation", Values.iconAnimation());
		iconLength = getInt("Icon", Values.icon());
		textAnimation = preferences.getString(SIDE + "TextAnimation", Values.textAnimation());
		textLength = getInt("Text", Values.text());

		whenOpenBar = getBoolean("WhenOpenBar", Values.whenOpenBar());
		whenCloseBar = getBoolean("WhenCloseBar", Values.whenCloseBar());
		whenClickIcon = getBoolean("WhenClickIcon", Values.whenClickIcon());
		vibration = getInt("VibrationValue", Values.vibration());

		hideSecondBar = getBoolean("HideSecondBar", Values.hideSecondBar());
		hideBack = getBoolean("HideBack", Values.hideBack());
		hideOnClick = getBoolean("HideOnClick", Values.hideOnClick());
		hideAfterClicked = getBoolean("HideAfterClicked", Values.hideAfterClicked());
		autohideEnabled = getBoolean("AutohideEnabled", Values.isAutohideEnabled());
		autohide = getInt("Autohide", Values.autohide());

		badge = getBoolean("Badge", Values.badge());
		badgeBackgroundColor = getInt("BadgeBackgroundColor", Values.badgeBackgroundColor());
		// FragmentTools and FragmentActions show these icons black until a colour is chosen.
		toolIconColor = getInt("ToolIconColor", Color.BLACK);
		actionIconColor = getInt("ActionIconColor", Color.BLACK);
	}

	private int getInt(String key, int defaultValue) {
		return preferences.getInt(SIDE + key, defaultValue);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(SIDE + key, defaultValue);
	}

	/**
	 * Works out the size of a cell, of the grid and of the bar from the settings and the items.
	 */
	private void measure() {
		labelHeight = 0;
		labelWidth = 0;
		if (textSize > 0) {
			Paint paint = new Paint();
			paint.setTextSize(textSize);
			paint.setTypeface(textTypeface);
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			labelHeight = (fm.bottom - fm.top) * (textStyleInLine ? 1 : 2) + textPadding * 2;
			if (signaturesNextToTheIcons) {
				// Beside the icons the labels get the width of the longest one, at most a third of
				// the screen.
				float longest = 0;
				for (ArrayList<App> group : adapter.getFolderList()) {
					longest = Math.max(longest, paint.measureText(labelOf(group, false)));
				}
				int shorter = Math.min(display.widthPixels, display.heightPixels);
				labelWidth = (int) Math.min(longest + 1, shorter / 3) + textPadding * 2;
			}
		}
		int iconCell = iconSize + iconPadding * 2;
		if (signaturesNextToTheIcons) {
			cellWidth = iconCell + labelWidth;
			cellHeight = Math.max(iconCell, labelHeight);
		} else {
			cellWidth = iconCell;
			cellHeight = iconCell + labelHeight;
		}
		gridWidth = cellWidth * columns + horizontalSpace * (columns - 1);
		frameWidth = gridWidth + backgroundShadowWidth * 2;
		offset = (int) (display.widthPixels * barXOffset / 100f);
		if (offset + frameWidth > display.widthPixels) {
			offset = Math.max(0, display.widthPixels - frameWidth);
		}
	}

	/**
	 * The type of the overlay windows: from API 26 only TYPE_APPLICATION_OVERLAY draws over other
	 * apps.
	 */
	@SuppressWarnings("deprecation")
	private int windowType() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	}

	/**
	 * Alpha 0 to 255 of a transparency in percent, 0 being opaque.
	 */
	private static int alphaOf(int transparency) {
		return (int) (255 * (100 - Math.max(0, Math.min(100, transparency))) / 100f);
	}

	/**
	 * The colour with its alpha reduced by the transparency in percent.
	 */
	private static int withTransparency(int color, int transparency) {
		int alpha = Color.alpha(color) * alphaOf(transparency) / 255;
		return (color & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * Builds the indicator: a tab (width in percent of 15 dp, height and offset in percent of the
	 * screen height) or an arrow (size in percent of half the shorter side of the screen).
	 */
	private void createIndicator() {
		int width;
		int height;
		int y;
		if (indicatorModeTab) {
			int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, display);
			width = Math.max(1, maxWidth * indicatorTabWidth / 100);
			height = Math.max(1, display.heightPixels * indicatorTabHeight / 100);
			y = (int) ((display.heightPixels - height) * indicatorTabYOffset / 100f);
			GradientDrawable tab = new GradientDrawable();
			tab.setColor(withTransparency(indicatorTabColor, indicatorTabTransparency));
			indicator = new View(context);
			indicator.setBackgroundDrawable(tab);
		} else {
			int shorter = Math.min(display.widthPixels, display.heightPixels);
			height = Math.max(2, shorter / 2 * indicatorArrowSize / 100);
			width = height / 2;
			y = (int) ((display.heightPixels - height) * indicatorArrowYOffset / 100f);
			// The arrow points from the edge into the screen.
			Path path = new Path();
			if (isLeft) {
				path.moveTo(0, 0);
				path.lineTo(width, height / 2f);
				path.lineTo(0, height);
			} else {
				path.moveTo(width, 0);
				path.lineTo(0, height / 2f);
				path.lineTo(width, height);
			}
			path.close();
			ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, width, height));
			arrow.getPaint().setColor(withTransparency(indicatorArrowColor, indicatorArrowTransparency));
			indicator = new View(context);
			indicator.setBackgroundDrawable(arrow);
		}
		indicator.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					openBar();
				}
				return true;
			}
		});
		indicatorParams = new WindowManager.LayoutParams(width, height, windowType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		indicatorParams.gravity = Gravity.TOP | (isLeft ? Gravity.LEFT : Gravity.RIGHT);
		indicatorParams.x = 0;
		indicatorParams.y = y;
	}

	/**
	 * Builds the bar window: its background and the DragGridView of the items, both at the offset
	 * from the edge. The window is as wide as the offset and the bar, and BarHeight percent of the
	 * screen high.
	 */
	private void createBar() {
		bar = new Frame(false);
		content = new FrameLayout(context);
		bar.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		background = createBackground();
		content.addView(background);

		grid = newGrid(false);
		grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setAdapter(adapter);
		grid.setAppOffset(0);
		content.addView(grid);
		applySizes();

		int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		if (!hideBack) {
			// Only a focusable window gets the back key.
			flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		if (backgroundDim > 0) {
			flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		}
		int height = Math.max(cellHeight + backgroundShadowWidth * 2, display.heightPixels * barHeight / 100);
		barParams = new WindowManager.LayoutParams(offset + frameWidth, height, windowType(), flags,
				PixelFormat.TRANSLUCENT);
		barParams.dimAmount = backgroundDim / 100f;
		int vertical = barGravity == Gravity.TOP ? Gravity.TOP
				: barGravity == Gravity.BOTTOM ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
		barParams.gravity = vertical | (isLeft ? Gravity.LEFT : Gravity.RIGHT);
	}

	/**
	 * A DragGridView of the side with fixed, transparent cells, for the bar or for a folder.
	 */
	private DragGridView newGrid(boolean inFolder) {
		DragGridView g = new DragGridView(context, SIDE);
		g.setStretchMode(GridView.NO_STRETCH);
		g.setSelector(new ColorDrawable(Color.TRANSPARENT));
		g.setVerticalScrollBarEnabled(false);
		g.setInFolder(inFolder);
		g.setIconSize(iconSize);
		return g;
	}

	/**
	 * Gives the grid, the background and the window the sizes of measure.
	 */
	private void applySizes() {
		int side = isLeft ? Gravity.LEFT : Gravity.RIGHT;
		FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(frameWidth, ViewGroup.LayoutParams.MATCH_PARENT,
				side);
		FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT,
				side);
		if (isLeft) {
			bp.leftMargin = offset;
			gp.leftMargin = offset + backgroundShadowWidth;
		} else {
			bp.rightMargin = offset;
			gp.rightMargin = offset + backgroundShadowWidth;
		}
		gp.topMargin = backgroundShadowWidth;
		gp.bottomMargin = backgroundShadowWidth;
		background.setLayoutParams(bp);
		grid.setLayoutParams(gp);
		grid.setNumColumns(columns);
		grid.setColumnWidth(cellWidth);
		grid.setHorizontalSpacing(horizontalSpace);
		grid.setVerticalSpacing(verticalSpace);
		grid.setChildBarWidth(offset + frameWidth);
		grid.setBarOffset(offset + backgroundShadowWidth);
		if (barParams != null && barParams.width != offset + frameWidth) {
			barParams.width = offset + frameWidth;
			if (barAdded) {
				windowManager.updateViewLayout(bar, barParams);
			}
		}
	}

	/**
	 * The background of the bar: the cropped image, the wallpaper, or the colour with its corners;
	 * each framed by the shadow.
	 */
	private View createBackground() {
		Drawable picture = null;
		if (!backgroundImage.equals("null")) {
			try {
				InputStream in = context.getContentResolver().openInputStream(Uri.parse(backgroundImage));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					picture = new BitmapDrawable(res, bitmap);
				}
			} catch (Exception e) {
				// A missing or unreadable image leaves the colour.
				picture = null;
			}
		} else if (backgroundWallpaper) {
			try {
				picture = WallpaperManager.getInstance(context).getDrawable();
			} catch (RuntimeException e) {
				// Newer systems refuse the wallpaper without a storage permission.
				picture = null;
			}
		}
		GradientDrawable shadow = new GradientDrawable();
		shadow.setColor(withTransparency(backgroundShadowColor, backgroundShadowTransparency));
		shadow.setCornerRadius(backgroundCorners + backgroundShadowWidth);
		if (picture != null) {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageDrawable(picture);
			image.setAlpha(alphaOf(backgroundTransparency));
			if (backgroundShadowWidth > 0) {
				image.setBackgroundDrawable(shadow);
			}
			image.setPadding(backgroundShadowWidth, backgroundShadowWidth, backgroundShadowWidth,
					backgroundShadowWidth);
			return image;
		}
		GradientDrawable color = new GradientDrawable();
		color.setColor(withTransparency(backgroundColor, backgroundTransparency));
		color.setCornerRadius(backgroundCorners);
		View view = new View(context);
		if (backgroundShadowWidth > 0) {
			LayerDrawable layers = new LayerDrawable(new Drawable[]{shadow, color});
			layers.setLayerInset(1, backgroundShadowWidth, backgroundShadowWidth, backgroundShadowWidth,
					backgroundShadowWidth);
			view.setBackgroundDrawable(layers);
		} else {
			view.setBackgroundDrawable(color);
		}
		return view;
	}

	/**
	 * Adds a window; false when the system refuses it, for example without the permission to draw
	 * over other apps.
	 */
	private boolean addWindow(View view, WindowManager.LayoutParams params) {
		try {
			windowManager.addView(view, params);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private void addIndicator() {
		if (!indicatorAdded && indicator != null && !destroyed) {
			indicatorAdded = addWindow(indicator, indicatorParams);
		}
	}

	private void removeIndicator() {
		if (indicatorAdded) {
			windowManager.removeView(indicator);
			indicatorAdded = false;
		}
	}

	private void removeBarWindow() {
		if (barAdded) {
			windowManager.removeView(bar);
			barAdded = false;
		}
	}

	/**
	 * Removes every window at once, with no animation. An open bar counts as closed, and the other
	 * bar, hidden by it, may show its indicator again.
	 */
	private void removeWindows() {
		handler.removeCallbacks(autohideRunnable);
		handler.removeCallbacks(closeEndRunnable);
		handler.removeCallbacks(stopItemAnimations);
		if (barAnimation != null) {
			barAnimation.cancel();
			barAnimation = null;
		}
		closeFolder();
		removeBarWindow();
		removeIndicator();
		if (opened) {
			opened = false;
			preferences.putBoolean(SIDE + "Opened", false);
			if (hideSecondBar) {
				inform(OTHER_SIDE, "reAddIndicator");
			}
		}
	}

	/**
	 * Sends a command to the other bar through BarsService.
	 */
	private void inform(String side, String command) {
		Intent i = new Intent(context, BarsService.class);
		i.putExtra("info", side);
		i.putExtra("command", command);
		context.startService(i);
	}

	private void vibrate() {
		if (vibration > 0 && vibrator != null) {
			vibrator.vibrate(vibration);
		}
	}

	/**
	 * Opens the bar in place of the indicator.
	 */
	private void openBar() {
		if (opened || destroyed) {
			return;
		}
		handler.removeCallbacks(closeEndRunnable);
		if (barAnimation != null) {
			barAnimation.cancel();
			barAnimation = null;
		}
		removeIndicator();
		if (!barAdded) {
			barAdded = addWindow(bar, barParams);
		}
		if (!barAdded) {
			// The system refused the window: the indicator stays.
			addIndicator();
			return;
		}
		opened = true;
		preferences.putBoolean(SIDE + "Opened", true);
		preferences.putLong(SIDE + "ActionTime", System.currentTimeMillis());

		animateItems = !iconAnimation.equals("none") || !textAnimation.equals("none");
		adapter.notifyDataSetChanged();
		handler.postDelayed(stopItemAnimations, openLength);
		content.setTranslationX(0);
		content.setAlpha(1);
		content.setScaleX(1);
		content.setScaleY(1);
		barAnimation = animateContent(true, openTranslation, openAlpha, openScale, openLength);

		if (whenOpenBar) {
			vibrate();
		}
		if (hideSecondBar) {
			inform(OTHER_SIDE, "hideBar");
		}
		if (autohideEnabled) {
			handler.postDelayed(autohideRunnable, autohide);
		}
	}

	/**
	 * Closes the bar with its animation; the indicator comes back at the end.
	 * @param informOther Whether the other bar, hidden by this one, gets its indicator back.
	 */
	private void closeBar(boolean informOther) {
		if (!opened) {
			return;
		}
		opened = false;
		handler.removeCallbacks(autohideRunnable);
		closeFolder();
		preferences.putBoolean(SIDE + "Opened", false);
		if (barAnimation != null) {
			barAnimation.cancel();
		}
		barAnimation = animateContent(false, closeTranslation, closeAlpha, closeScale, closeLength);
		handler.postDelayed(closeEndRunnable, barAnimation != null ? closeLength : 0);
		if (whenCloseBar) {
			vibrate();
		}
		if (informOther && hideSecondBar) {
			inform(OTHER_SIDE, "reAddIndicator");
		}
	}

	/**
	 * Plays the open or close animation of the bar; null when none is chosen.
	 */
	private AnimatorSet animateContent(boolean open, boolean translation, boolean alpha, boolean scale, int length) {
		ArrayList<Animator> animators = new ArrayList<Animator>();
		float from = (isLeft ? -1 : 1) * (offset + frameWidth);
		if (translation) {
			animators.add(ObjectAnimator.ofFloat(content, "translationX", open ? from : 0, open ? 0 : from));
		}
		if (alpha) {
			animators.add(ObjectAnimator.ofFloat(content, "alpha", open ? 0 : 1, open ? 1 : 0));
		}
		if (scale) {
			content.setPivotX(isLeft ? 0 : offset + frameWidth);
			animators.add(ObjectAnimator.ofFloat(content, "scaleX", open ? 0.5f : 1, open ? 1 : 0.5f));
			animators.add(ObjectAnimator.ofFloat(content, "scaleY", open ? 0.5f : 1, open ? 1 : 0.5f));
		}
		if (animators.isEmpty()) {
			return null;
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		set.setDuration(length);
		set.start();
		return set;
	}

	/**
	 * Plays IconAnimation or TextAnimation on a view of an opening bar.
	 */
	private void animateItem(View view, String animation, int length, int position) {
		if (animation.equals("none") || view.getVisibility() != View.VISIBLE) {
			return;
		}
		ArrayList<Animator> animators = new ArrayList<Animator>();
		if (animation.equals("alpha")) {
			animators.add(ObjectAnimator.ofFloat(view, "alpha", 0, view.getAlpha()));
		} else if (animation.equals("translation1")) {
			animators.add(ObjectAnimator.ofFloat(view, "translationX", (isLeft ? -1 : 1) * cellWidth, 0));
		} else if (animation.equals("translation2")) {
			animators.add(ObjectAnimator.ofFloat(view, "translationY", -cellHeight, 0));
		} else if (animation.equals("translation3")) {
			animators.add(ObjectAnimator.ofFloat(view, "translationY", cellHeight, 0));
		} else if (animation.equals("rotation1")) {
			animators.add(ObjectAnimator.ofFloat(view, "rotation", 0, 360));
		} else if (animation.equals("rotation2")) {
			animators.add(ObjectAnimator.ofFloat(view, "rotationY", 0, 360));
		} else if (animation.equals("scale1")) {
			animators.add(ObjectAnimator.ofFloat(view, "scaleX", 0, 1));
			animators.add(ObjectAnimator.ofFloat(view, "scaleY", 0, 1));
		} else if (animation.equals("scale2")) {
			animators.add(ObjectAnimator.ofFloat(view, "scaleX", 2, 1));
			animators.add(ObjectAnimator.ofFloat(view, "scaleY", 2, 1));
		}
		if (animators.isEmpty()) {
			return;
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		set.setDuration(length);
		// Each item starts a little after the one before it.
		set.setStartDelay(Math.min(position, 20) * 30);
		set.start();
	}

	/**
	 * The click effect on a tapped item.
	 */
	private void clickEffect(View view) {
		ArrayList<Animator> animators = new ArrayList<Animator>();
		if (clickAlpha) {
			animators.add(ObjectAnimator.ofFloat(view, "alpha", 1, 0.3f, 1));
		}
		if (clickScale) {
			animators.add(ObjectAnimator.ofFloat(view, "scaleX", 1, 0.7f, 1));
			animators.add(ObjectAnimator.ofFloat(view, "scaleY", 1, 0.7f, 1));
		}
		if (clickRotation) {
			animators.add(ObjectAnimator.ofFloat(view, "rotation", 0, 360));
		}
		if (animators.isEmpty() || clickLength <= 0) {
			return;
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		set.setDuration(clickLength);
		set.start();
	}

	/**
	 * A tap on an item of the bar or of a folder.
	 */
	private void onItemClick(View view, ArrayList<App> group, boolean inFolder) {
		if (group == null || group.isEmpty()) {
			return;
		}
		clickEffect(view);
		if (whenClickIcon) {
			vibrate();
		}
		if (!inFolder && isFolder(group)) {
			openFolder(group);
			return;
		}
		launch(group.get(0));
		if (hideAfterClicked) {
			closeBar(true);
		}
	}

	/**
	 * Launches an item after its category.
	 */
	private void launch(App app) {
		String category = app.getCategory();
		String independentName = app.getIndependentName();
		try {
			if (category.equals("app")) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName(IndependentNameHelper.loadPackage(independentName),
						IndependentNameHelper.loadName(independentName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
			} else if (category.equals("shortcut")) {
				// The intent follows the provider's class name and the first space.
				Intent intent = Intent.parseUri(independentName.substring(independentName.indexOf(' ') + 1), 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (category.equals("tool")) {
				ToolsManager.runTool(context, independentName);
			} else if (category.equals("action")) {
				Intent intent = new Intent(context, ActionsManager.class);
				intent.putExtra(ACTION_EXTRA, independentName);
				context.startService(intent);
			}
		} catch (ActivityNotFoundException | URISyntaxException | SecurityException e) {
			Toast.makeText(context, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Whether a group of the grid is a folder: its items share a non-empty dependence.
	 */
	private static boolean isFolder(ArrayList<App> group) {
		return !group.get(0).getDependence().equals("");
	}

	private String labelOf(ArrayList<App> group, boolean inFolder) {
		if (!inFolder && isFolder(group)) {
			return group.get(0).getDependence();
		}
		String name = group.get(0).getName();
		return name != null ? name : "";
	}

	/**
	 * The package whose notifications make the badge of an item, or null.
	 */
	private String packageOf(App app) {
		String independentName = app.getIndependentName();
		if (app.getCategory().equals("app") && independentName.indexOf(' ') > 0) {
			return IndependentNameHelper.loadPackage(independentName);
		} else if (app.getCategory().equals("shortcut")) {
			try {
				Intent intent = Intent.parseUri(independentName.substring(independentName.indexOf(' ') + 1), 0);
				if (intent.getComponent() != null) {
					return intent.getComponent().getPackageName();
				}
				return intent.getPackage();
			} catch (URISyntaxException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Number of notifications of the items of a group.
	 */
	private int notificationsOf(ArrayList<App> group) {
		int count = 0;
		for (App app : group) {
			String packageName = packageOf(app);
			if (packageName != null) {
				for (String notifying : notifyingPackages) {
					if (packageName.equals(notifying)) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * The icon of an item, with the tint of its kind. The stored icon is "activity package" for an
	 * app, "0 package resourceName", "1 base64PNG" or "null" for a shortcut, or the name of a
	 * drawable of Icons.
	 */
	private Drawable iconOf(App app) {
		Drawable cached = icons.get(app);
		if (cached != null) {
			return cached;
		}
		String icon = app.getIcon();
		Drawable d = null;
		try {
			if (icon == null || icon.equals("null")) {
				d = null;
			} else if (icon.startsWith("0 ")) {
				String[] parts = icon.split(" ");
				Resources r = pm.getResourcesForApplication(parts[1]);
				d = r.getDrawable(r.getIdentifier(parts[2], null, null));
			} else if (icon.startsWith("1 ")) {
				byte[] bytes = Base64.decode(icon.substring(2), Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap != null) {
					d = new BitmapDrawable(res, bitmap);
				}
			} else if (icon.indexOf(' ') > 0) {
				String packageName = IndependentNameHelper.loadPackage(icon);
				String activityName = IndependentNameHelper.loadName(icon);
				try {
					d = pm.getActivityIcon(new ComponentName(packageName, activityName));
				} catch (PackageManager.NameNotFoundException e) {
					d = pm.getDefaultActivityIcon();
				}
				if (iconPack != null) {
					d = iconPack.getIcon(packageName, activityName, d);
				}
			} else {
				int id = res.getIdentifier(icon, "drawable", "infamous.apps.appsbarfree");
				if (id != 0) {
					d = res.getDrawable(id);
				}
			}
		} catch (Exception e) {
			// A resource of another app that is gone or broken.
			d = null;
		}
		if (d == null) {
			d = pm.getDefaultActivityIcon();
		}
		d = d.mutate();
		if (app.getCategory().equals("tool")) {
			d.setColorFilter(toolIconColor, PorterDuff.Mode.SRC_ATOP);
		} else if (app.getCategory().equals("action")) {
			d.setColorFilter(actionIconColor, PorterDuff.Mode.SRC_ATOP);
		} else if (iconColor != Color.WHITE) {
			// White is the neutral colour of the multiply.
			d.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
		}
		icons.put(app, d);
		return d;
	}

	/**
	 * The icon of a folder: the icons of its first four items in two rows.
	 */
	private Drawable folderIconOf(ArrayList<App> group) {
		Drawable cached = icons.get(group);
		if (cached != null) {
			return cached;
		}
		int size = Math.max(2, iconSize);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0x55888888);
		float radius = size / 8f;
		canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
		int half = size / 2;
		int gap = size / 16;
		for (int i = 0; i < group.size() && i < 4; i++) {
			Drawable d = iconOf(group.get(i));
			Drawable.ConstantState state = d.getConstantState();
			Drawable copy = state != null ? state.newDrawable(res).mutate() : d;
			copy.setColorFilter(d.getColorFilter());
			int left = (i % 2) * half;
			int top = (i / 2) * half;
			copy.setBounds(left + gap, top + gap, left + half - gap, top + half - gap);
			copy.draw(canvas);
		}
		Drawable icon = new BitmapDrawable(res, bitmap);
		icons.put(group, icon);
		return icon;
	}

	/**
	 * Views of an item, kept in its tag.
	 */
	private static class ItemHolder {
		ImageView icon;
		TextView badge;
		TextView label;
		ArrayList<App> group;
	}

	/**
	 * Builds or fills the view of an item: its icon with the badge, and its label below or beside
	 * it. The view is clickable and launches its item.
	 */
	private View itemView(View convertView, ArrayList<App> group, final boolean inFolder, int position) {
		final ItemHolder holder;
		LinearLayout item;
		if (convertView == null) {
			holder = new ItemHolder();
			item = new LinearLayout(context);
			item.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			FrameLayout iconFrame = new FrameLayout(context);
			iconFrame.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			holder.icon = new ImageView(context);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconFrame.addView(holder.icon, new FrameLayout.LayoutParams(iconSize, iconSize));
			int badgeSize = Math.max((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, display),
					iconSize / 3);
			holder.badge = new TextView(context);
			holder.badge.setTag(BADGE_TAG);
			holder.badge.setGravity(Gravity.CENTER);
			holder.badge.setTextColor(Color.WHITE);
			holder.badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeSize * 0.6f);
			holder.badge.setIncludeFontPadding(false);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(badgeBackgroundColor);
			holder.badge.setBackgroundDrawable(circle);
			iconFrame.addView(holder.badge, new FrameLayout.LayoutParams(badgeSize, badgeSize,
					Gravity.TOP | (isLeft ? Gravity.RIGHT : Gravity.LEFT)));
			int iconCell = iconSize + iconPadding * 2;

			holder.label = new TextView(context);
			holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.label.setTypeface(textTypeface);
			holder.label.setPadding(textPadding, textPadding, textPadding, textPadding);
			holder.label.setTextColor(textColor);
			holder.label.setAlpha(alphaOf(textTransparency) / 255f);
			if (textShadowRadius > 0) {
				holder.label.setShadowLayer(textShadowRadius, 0, 0, textShadowColor);
			}
			holder.label.setEllipsize(TextUtils.TruncateAt.END);
			if (textStyleInLine) {
				holder.label.setSingleLine(true);
			} else {
				holder.label.setMaxLines(2);
			}
			holder.label.setVisibility(textSize > 0 ? View.VISIBLE : View.GONE);

			if (signaturesNextToTheIcons) {
				item.setOrientation(LinearLayout.HORIZONTAL);
				item.setGravity(Gravity.CENTER_VERTICAL);
				holder.label.setGravity(Gravity.CENTER_VERTICAL | (isLeft ? Gravity.LEFT : Gravity.RIGHT));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(labelWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// On the right bar the icon keeps to the edge of the screen.
				if (isLeft) {
					item.addView(iconFrame, new LinearLayout.LayoutParams(iconCell, iconCell));
					item.addView(holder.label, lp);
				} else {
					item.addView(holder.label, lp);
					item.addView(iconFrame, new LinearLayout.LayoutParams(iconCell, iconCell));
				}
			} else {
				item.setOrientation(LinearLayout.VERTICAL);
				item.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.label.setGravity(Gravity.CENTER_HORIZONTAL);
				item.addView(iconFrame, new LinearLayout.LayoutParams(iconCell, iconCell));
				item.addView(holder.label, new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.setTag(holder);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(v, holder.group, inFolder);
				}
			});
			// A long press belongs to DragGridView: taking it here keeps the item from launching
			// when the finger comes up.
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		} else {
			item = (LinearLayout) convertView;
			holder = (ItemHolder) item.getTag();
		}
		holder.group = group;
		holder.icon.setImageDrawable(!inFolder && isFolder(group) ? folderIconOf(group) : iconOf(group.get(0)));
		holder.icon.setAlpha(alphaOf(iconTransparency));
		holder.label.setText(labelOf(group, inFolder));
		int count = badge ? notificationsOf(group) : 0;
		holder.badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		holder.badge.setText(count > 9 ? "9+" : String.valueOf(count));
		item.setAlpha(1);
		item.setScaleX(1);
		item.setScaleY(1);
		item.setRotation(0);
		if (animateItems) {
			animateItem(holder.icon, iconAnimation, iconLength, position);
			animateItem(holder.label, textAnimation, textLength, position);
		}
		return item;
	}

	/**
	 * The adapter of the bar's DragGridView. The items of getAllApps are grouped: a free item, or a
	 * run of items sharing one non-empty dependence (a folder), is one cell of the grid.
	 * DragGridView edits both lists in place, then asks BarsService for "adapter", which reloads
	 * them.
	 */
	public class AppsAdapter extends BaseAdapter {

		private ArrayList<App> listOfApps = new ArrayList<App>();
		private ArrayList<ArrayList<App>> folderList = new ArrayList<ArrayList<App>>();

		/**
		 * Reads the items of the side again.
		 */
		public void reload() {
			SQLiteBase sql = new SQLiteBase(context);
			listOfApps = sql.getAllApps(SIDE);
			folderList = new ArrayList<ArrayList<App>>();
			ArrayList<App> group = null;
			for (App app : listOfApps) {
				String dependence = app.getDependence();
				if (group != null && !dependence.equals("") && dependence.equals(group.get(0).getDependence())) {
					group.add(app);
				} else {
					group = new ArrayList<App>();
					group.add(app);
					folderList.add(group);
				}
			}
			icons.clear();
			notifyDataSetChanged();
		}

		/**
		 * The live groups of the grid, in order.
		 */
		public ArrayList<ArrayList<App>> getFolderList() {
			return folderList;
		}

		/**
		 * The live flat list of the items, in the order of getAllApps.
		 */
		public ArrayList<App> getListOfApps() {
			return listOfApps;
		}

		@Override
		public int getCount() {
			return folderList.size();
		}

		@Override
		public ArrayList<App> getItem(int position) {
			return folderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return itemView(convertView, folderList.get(position), false, position);
		}
	}

	/**
	 * The adapter of an open folder: its items one by one.
	 */
	private class FolderAdapter extends BaseAdapter {

		private ArrayList<App> apps;

		FolderAdapter(ArrayList<App> apps) {
			this.apps = apps;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public App getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArrayList<App> single = new ArrayList<App>();
			single.add(apps.get(position));
			return itemView(convertView, single, true, position);
		}
	}

	/**
	 * Opens a folder: a window over the screen with the folder's name and a DragGridView in folder
	 * mode holding its items.
	 */
	private void openFolder(ArrayList<App> group) {
		closeFolder();
		folderName = group.get(0).getDependence();
		folder = new Frame(true);

		int count = group.size();
		int folderColumns = Math.max(1, Math.min(count, 4));
		int rows = (count + folderColumns - 1) / folderColumns;
		int folderGridWidth = cellWidth * folderColumns + horizontalSpace * (folderColumns - 1);
		int folderGridHeight = Math.min(cellHeight * rows + verticalSpace * (rows - 1),
				display.heightPixels * 6 / 10);
		int pad = Math.max(backgroundShadowWidth, iconPadding);

		TextView title = new TextView(context);
		title.setText(folderName);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(textColor);
		title.setTypeface(textTypeface);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize > 0 ? textSize
				: TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, display));
		Paint paint = new Paint();
		paint.setTextSize(title.getTextSize());
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int titleHeight = fm.bottom - fm.top + pad;

		// The panel, the title and the grid are centred; the margins put the title above the grid.
		GradientDrawable panel = new GradientDrawable();
		panel.setColor(withTransparency(backgroundColor, Math.min(backgroundTransparency, 30)));
		panel.setCornerRadius(backgroundCorners);
		panel.setStroke(backgroundShadowWidth, withTransparency(backgroundShadowColor, backgroundShadowTransparency));
		View panelView = new View(context);
		panelView.setBackgroundDrawable(panel);
		folder.addView(panelView, new FrameLayout.LayoutParams(folderGridWidth + pad * 2,
				titleHeight + folderGridHeight + pad * 2, Gravity.CENTER));
		folder.panel = panelView;

		FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(folderGridWidth, titleHeight, Gravity.CENTER);
		tp.bottomMargin = folderGridHeight / 2;
		folder.addView(title, tp);

		folderGrid = newGrid(true);
		folderGrid.setNumColumns(folderColumns);
		folderGrid.setColumnWidth(cellWidth);
		folderGrid.setHorizontalSpacing(horizontalSpace);
		folderGrid.setVerticalSpacing(verticalSpace);
		// The folder window spans the screen, so no touch is pulled back into a bar.
		folderGrid.setChildBarWidth(display.widthPixels);
		folderGrid.setBarOffset(0);
		folderAdapter = new FolderAdapter(group);
		folderGrid.setAdapter(folderAdapter);
		setFolderList(group);
		FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(folderGridWidth, folderGridHeight, Gravity.CENTER);
		gp.topMargin = titleHeight / 2;
		folder.addView(folderGrid, gp);

		int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		if (!hideBack) {
			flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, windowType(), flags, PixelFormat.TRANSLUCENT);
		folderAdded = addWindow(folder, params);
		if (folderAdded) {
			ObjectAnimator.ofFloat(folder, "alpha", 0, 1).setDuration(Math.max(100, openLength / 2)).start();
		}
	}

	/**
	 * Gives the folder's DragGridView the flat list of the bar and the index of the folder's first
	 * item in it, as its edits work on that list.
	 */
	private void setFolderList(ArrayList<App> group) {
		ArrayList<App> all = adapter.getListOfApps();
		int first = Math.max(0, all.indexOf(group.get(0)));
		folderGrid.setAppsList(all);
		folderGrid.setAppOffset(first);
	}

	/**
	 * Shows the reloaded items in an open folder, or closes it once it is gone.
	 */
	private void refreshFolder() {
		if (!folderAdded) {
			return;
		}
		for (ArrayList<App> group : adapter.getFolderList()) {
			if (isFolder(group) && group.get(0).getDependence().equals(folderName)) {
				folderAdapter.apps = group;
				setFolderList(group);
				folderAdapter.notifyDataSetChanged();
				return;
			}
		}
		closeFolder();
	}

	private void closeFolder() {
		if (folderAdded) {
			windowManager.removeView(folder);
			folderAdded = false;
		}
		folder = null;
		folderGrid = null;
		folderAdapter = null;
	}

	/**
	 * Root of the bar window and of the folder window. It closes them on the back key (HideBack) and
	 * on a touch outside the bar (HideOnClick) or outside the folder's panel.
	 */
	private class Frame extends FrameLayout {

		private final boolean isFolder;
		View panel;

		Frame(boolean isFolder) {
			super(context);
			this.isFolder = isFolder;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_UP && hideBack) {
					if (isFolder) {
						closeFolder();
					} else {
						closeBar(true);
					}
				}
				return true;
			}
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// Touches on the open folder come here too, the folder being another window.
				if (!isFolder && hideOnClick && !folderAdded) {
					closeBar(true);
				}
				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				View inside = isFolder ? panel : background;
				Rect rect = new Rect();
				inside.getHitRect(rect);
				if (!rect.contains((int) event.getX(), (int) event.getY())) {
					if (isFolder) {
						closeFolder();
					} else if (hideOnClick) {
						closeBar(true);
					}
				}
			}
			return true;
		}
	}
}
