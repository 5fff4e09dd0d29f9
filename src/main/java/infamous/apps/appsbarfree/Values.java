/*
 * Supplies the default value and the allowed bounds for each user setting of the bar, grouped as
 * icons, background, text, grid, bar, indicator, service behaviour, animation, vibration and
 * badge. Every method is static and the class holds no fields, so calls need no order and share no
 * state. Methods taking a Context read the screen's display metrics, either to turn a fixed dp
 * amount into pixels or to take a fraction of the shorter screen side as an upper bound. Other
 * methods return fixed numbers, flags, colours or strings.
 */
package infamous.apps.appsbarfree;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

/**
 * Default values when initializing the app
 */

public class Values {

    /**
     *
     *  icons
     *
     */

    // Default icon size in DP
    public static int iconSize(Context c) {
        int defaultIconSizeInDP = 40;
        // The 40 dp default is scaled by the display density and the float result is truncated by
        // the cast, so a density of 2.0 gives 80 px and 1.5 gives 60 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultIconSizeInDP, c.getResources().getDisplayMetrics());
    }
    // Maximum icon size in pixels
    public static int iconSizeMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // The bound is a third of the shorter screen side, using integer division; on a 1080 by
        // 1920 portrait screen this is 1080 / 3 = 360, and rotating to landscape gives the same
        // value. When both sides are equal, the height branch is taken with the same result.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels /3 : dm.heightPixels /3;
    }
    // Minimum icon size
    public static int iconSizeMin(Context c) {
        // Unlike the default, this minimum is a plain 10 that is not scaled by density, and the
        // Context argument is not read.
        return 10;
    }

    public static int iconPadding(Context c) {
        int defaultIconPaddingInDP = 10;
        // 10 dp becomes 30 px at density 3.0 and 15 px at density 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultIconPaddingInDP, c.getResources().getDisplayMetrics());
    }
    public static int iconPaddingMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // A sixth of the shorter side, so a 1080 px wide portrait screen allows 180 px of padding.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels /6 : dm.heightPixels /6;
    }

    public static String iconPack() {
        // Returns the four-letter text "null", not a null reference.
        return "null";
    }

    public static int iconTransparency() {
        return 0;
    }
    /**
     * Transparency defaults to 0 on a scale whose upper end is 100.
     */
    public static int iconTransparencyMax(){ return 100; }


    public static int iconColor() {
        return Color.WHITE;
    }

    /**
     *
     * background
     *
     */

    public static String backgroundImage() {
        // As with the icon pack, the default is the text "null", not a null reference.
        return "null";
    }

    public static boolean backgroundWallpaper() {
        return false;
    }

    public static int backgroundShadowWidth(Context c) {
        int defaultShadowSizeInDP = 15;
        // 15 dp gives 30 px at density 2.0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultShadowSizeInDP, c.getResources().getDisplayMetrics());
    }

    public static  int backgroundShadowWidthMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // An eighth of the shorter side, for example 1080 / 8 = 135 px.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels / 8 : dm.heightPixels / 8;
    }

    public static int backgroundShadowColor() {
        return Color.BLACK;
    }

    public static int backgroundCorners(Context c) {
        int defaultCornersInDP = 1;
        // One dp at density 1.5 yields 1.5, which the int cast truncates to 1 px; on any density
        // below 2.0 the result is 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultCornersInDP, c.getResources().getDisplayMetrics());
    }

    public static int backgroundCornersMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // A fortieth of the shorter side, for example 1080 / 40 = 27 px.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels / 40 : dm.heightPixels / 40;
    }


    public static int backgroundTransparency() {
        // The background starts at 70 out of a maximum of 100.
        return 70;
    }
    public static int backgroundTransparencyMax() {
        return 100;
    }

    public static int backgroundColor() {
        return Color.WHITE;
    }

    public static int backgroundDim() {
        return 0;
    }
    public static int backgroundDimMax() {
        return 100;
    }

    /**
     *
     * text
     *
     */


    public static String textTypeface() {
        return "default";
    }
    public static boolean textStyleInLine() {
        return true;
    }
    public static boolean signaturesNextToTheIcons() {
        return false;
    }
    public static int textSize(Context c) {
        // Returns 0 whatever the screen; the Context parameter is not used.
        return 0;
    }
    public static int textSizeMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // A tenth of the shorter side, for example 108 px on a 1080 px wide screen.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels / 10 : dm.heightPixels / 10;
    }

    public static int textPadding(Context c) {
        return 0;
    }
    public static  int textPaddingMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Uses the same fortieth of the shorter side as the background corner bound.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels / 40 : dm.heightPixels / 40;
    }

    public static int textTransparency() {
        return 0;
    }
    public static int textTransparencyMax() {
        return 100;
    }

    public static int textColor() {
        return Color.BLACK;
    }

    public static int textShadowRadius() {
        return 0;
    }
    public static int textShadowRadiusMax() {
        // The shadow radius is bounded at 25, and its default of 0 sits at the lower end.
        return 25;
    }


    public static int textShadowColor() {
        return Color.BLACK;
    }

    /**
     *
     * grid
     *
     */


    public static int columns() {
        // A single column by default.
        return 1;
    }

    public static int verticalSpace() {
        return 0;
    }
    public static int verticalSpaceMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Same calculation as the icon size bound, a third of the shorter side; the horizontal
        // bound below repeats it.
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels /3 : dm.heightPixels /3;
    }


    public static int horizontalSpace() {
        return 0;
    }
    public static int horizontalSpaceMax(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return (dm.widthPixels < dm.heightPixels) ? dm.widthPixels /3 : dm.heightPixels /3;
    }

    /**
     *
     * bar
     *
     */

    public static int barHeight() {
        return 100;
    }
    public static int barHeightMax(Context c) {
        // The Context is ignored and 100 is returned, equal to the default height, so the default
        // already sits at the upper bound and the range runs from 10 to 100.
        return 100;
    }
    public static int barHeightMin() {
        return 10;
    }

    public static  int barGravity(){
        // The bar is centred by default.
        return Gravity.CENTER;
    }


    public static int barXOffset() {
        return 0;
    }
    public static int barXOffsetMax(Context c) {
        // A fixed 90; the Context argument is not read.
        return 90;
    }

    /**
     *
     * indicator
     *
     */

    public static boolean indicatorModeTab() {
        return true;
    }

    public static int indicatorTabWidth(Context c) {
        // Default 80 lies inside the 20 to 100 range given by the min and max methods below; the
        // Context is not read.
        return 80;
    }
    public static int indicatorTabWidthMin() {
        return 20;
    }
    public static int indicatorTabWidthMax() {
        return 100;
    }


    public static int indicatorTabHeight() {
        return 25;
    }
    public static int indicatorTabHeightMin() {
        return 10;
    }
    public static int indicatorTabHeightMax() {
        return 100;
    }


    public static int indicatorTabYOffset() {
        // The tab offset starts at 15 out of 100.
        return 15;
    }
    public static int indicatorTabYOffsetMax() {
        return 100;
    }


    public static int indicatorTabTransparency() {
        return 60;
    }
    public static int indicatorTabTransparencyMax() {
        return 100;
    }
    public static int indicatorTabColor() {
        return Color.BLACK;
    }

    public static int indicatorArrowSize() {
        return 15;
    }
    public static int indicatorArrowSizeMin() {
        return 5;
    }
    public static int indicatorArrowSizeMax() {
        return 100;
    }
    public static int indicatorArrowYOffset() {
        // The arrow offset starts at 45 out of 100, with size 15 inside the 5 to 100 range.
        return 45;
    }
    public static int indicatorArrowYOffsetMax() {
        return 100;
    }
    public static int indicatorArrowTransparency() {
        return 30;
    }
    public static int indicatorArrowTransparencyMax() {
        return 100;
    }
    public static int indicatorArrowColor() {
        return Color.BLACK;
    }

    /**
     *
     * service
     *
     */

    public static  boolean hideSecondBar(){
        return false;
    }
    public static boolean hideBack() {
        return true;
    }
    public static boolean hideOnClick() {
        return true;
    }
    public static boolean hideAfterClicked() {
        return true;
    }
    public static boolean isAutohideEnabled() {
        return false;
    }
    public static int autohide() {
        // Default 5000 lies inside the 1500 to 20000 range given by the two methods below.
        return 5000;
    }
    public static int autohideMin() {
        return 1500;
    }
    public static int autohideMax() {
        return 20000;
    }

    /**
     *
     * animation
     *
     */
    public static boolean openTranslation() {
        return true;
    }
    public static boolean openAlpha() {
        return true;
    }
    public static boolean openScale() {
        return false;
    }


    public static int open() {
        // Opening and closing durations both default to 350 within 100 to 2000.
        return 350;
    }
    public static int openMax() {
        return 2000;
    }
    public static int openMin() {
        return 100;
    }


    public static boolean closeTranslation() {
        return true;
    }
    public static boolean closeAlpha() {
        return true;
    }
    public static boolean closeScale() {
        return false;
    }


    public static int close() {
        return 350;
    }
    public static int closeMax() {
        return 2000;
    }
    public static int closeMin() {
        return 100;
    }


    public static boolean clickAlpha() {
        return true;
    }
    public static boolean clickScale() {
        return true;
    }
    public static boolean clickRotation() {
        return false;
    }


    public static int click() {
        // The click duration has a default of 250 and a maximum of 500, with no minimum method
        // defined.
        return 250;
    }
    public static int clickMax() {
        return 500;
    }


    public static String iconAnimation() {
        // Returns the text "none"; the text animation default below uses the same string.
        return "none";
    }


    public static int icon() {
        return 500;
    }
    public static int iconMax() {
        return 1000;
    }
    public static int iconMin() {
        return 100;
    }


    public static String textAnimation() {
        return "none";
    }


    public static int text() {
        return 500;
    }
    public static int textMax() {
        return 1000;
    }
    public static int textMin() {
        return 100;
    }


    public static boolean whenOpenBar() {
        return true;
    }

    public static boolean whenCloseBar() {
        return true;
    }
    public static boolean whenClickIcon() {
        return true;
    }
    public static int vibration() {
        // Vibration defaults to 0 on a range whose maximum is 1000.
        return 0;
    }
    public static  int vibrationMax(){ return 1000; }
    public static boolean lockscreen(){ return false;}
    public static boolean badge(){ return false;}
    /**
     * The badge background defaults to red, while the badge itself is off by default.
     */
    public static int badgeBackgroundColor(){ return Color.RED;}


}
