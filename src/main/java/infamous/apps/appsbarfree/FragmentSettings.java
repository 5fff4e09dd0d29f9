/*
 * Builds the settings screen for one side's bar: indicator, icon pack, list mode, icons,
 * background, screen dim, signatures, columns, bar placement, animations, vibration, autohide and
 * badges. Each section method finds its widgets, loads stored values into them (falling back to
 * Values defaults), and attaches listeners that write new values back and call iCommand, which
 * starts BarsService with the side and a command name. Every section is a collapsed panel, and
 * tapping its header slides that panel in through one shared ObjectAnimator after collapsing the
 * others. Background images pass through a storage permission check, a file chooser and a UCrop
 * step whose result returns in onActivityResult. Badges first check read permissions for contacts,
 * call log and SMS.
 */
package infamous.apps.appsbarfree;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

/**
 * One fragment holds every settings section. The widget fields are assigned once, while
 * onCreateView runs the section methods, and are then read by listeners on later user input. A
 * listener may therefore refer to fields its section assigns further down, as long as it cannot
 * fire before that section method returns.
 */
public class FragmentSettings extends UpdatedFragment {

    /**
     * Root of the inflated list_preferences layout. Every section method searches it with
     * findViewById, so it must be set before any of them runs. iDialogInfo declares a local
     * variable with the same name, which hides this field inside that method.
     */
    private View view;

    /**
     * The most recently shown dialog: a color picker, the file chooser, or a permission or info
     * dialog. Each new dialog overwrites it, and getCurrentDialog hands it out.
     */
    private Dialog currentDialog;

    /**
     * activity and context both hold getActivity() from onCreateView. context is used for widgets,
     * resources and starting the service. activity is used for permission requests, the cache
     * directory and launching UCrop.
     */
    private Activity activity;
    private Context context;
    private Resources res;
    /**
     * Store for every setting. Keys are BarSide.SIDE followed by a setting name, so each side
     * keeps its own values under separate keys.
     */
    private SQLiteBasePreferences preferences;
    /**
     * Screen metrics used for the slide distance of the panels and to convert the swatch outline
     * from dp to pixels.
     */
    private DisplayMetrics display;

    /**
     * Duration in milliseconds of every panel slide in translateIn and translateOut.
     */
    private int tAnim = 300;

    /**
     * Open flags, one per collapsible section, true while that section's panel is shown. Header
     * click handlers read them to choose between sliding in and sliding out, and closeAll sets all
     * of them back to false.
     */
    private boolean indicatorOpen = false;
    private boolean iconPackOpen = false;
    private boolean listModeOpen = false;
    private boolean iconsOpen = false;
    private boolean backgroundOpen = false;
    private boolean dimScreenOpen = false;
    private boolean signaturesOpen = false;
    private boolean columnsOpen = false;
    private boolean animationOpen = false;
    private boolean vibrationOpen = false;
    private boolean autohideOpen = false;
    private boolean badgeOpen = false;
    /**
     * Has no initializer, so it starts at the Java default of false, like the flags above.
     */
    private boolean barOpen;

    /**
     * Outer scroll container; only its vertical scroll bar is switched off.
     */
    private ScrollView scroll;

    /**
     * The single animator shared by all panels. Header handlers return early while it is running,
     * so only one slide plays at a time. It is null until the first header tap.
     */
    private ObjectAnimator translate;

    private RadioGroup indicators;
    private RadioButton indicatorTab;
    private RadioButton indicatorArrow;
    private TextView indicatorTabHeight;
    private TextView indicatorTabWidth;
    private TextView indicatorTabYOffset;
    private TextView indicatorTabTransparency;
    private TextView indicatorTabColor;
    private TextView indicatorArrowSize;
    private TextView indicatorArrowYOffset;
    private TextView indicatorArrowTransparency;
    private TextView indicatorArrowColor;
    private SeekBar indicatorTabHeightValue;
    private SeekBar indicatorTabWidthValue;
    private SeekBar indicatorTabYOffsetValue;
    private SeekBar indicatorTabTransparencyValue;
    private ImageView indicatorTabColorValue;
    private SeekBar indicatorArrowSizeValue;
    private SeekBar indicatorArrowYOffsetValue;
    private SeekBar indicatorArrowTransparencyValue;
    private ImageView indicatorArrowColorValue;
    /**
     * Each section has a pair of layouts. The ...Lay panel holds the controls and starts hidden;
     * the ...Set header's click slides that panel in or out.
     */
    private LinearLayout indicatorLay;
    private LinearLayout indicatorSet;

    private LinearLayout iconPackLay;
    private LinearLayout iconPackSet;

    private LinearLayout listModeLay;
    private LinearLayout listModeSet;

    private TextView iconSize;
    private TextView iconPadding;
    private TextView iconTransparency;
    private TextView iconColor;
    private SeekBar iconSizeValue;
    private SeekBar iconPaddingValue;
    private SeekBar iconTransparencyValue;
    private ImageView iconColorValue;
    private LinearLayout iconsLay;
    private LinearLayout iconsSet;

    private RadioGroup typefaces;
    private CheckBox styleInLine;
    private TextView textSize;
    private TextView textPadding;
    private TextView textTransparency;
    private TextView textShadowRadius;
    private SeekBar textSizeValue;
    private SeekBar textPaddingValue;
    private SeekBar textTransparencyValue;
    private SeekBar textShadowRadiusValue;
    private ImageView textColorValue;
    private ImageView textShadowColorValue;
    private LinearLayout signaturesLay;
    private LinearLayout signaturesSet;

    private RadioGroup columns;
    private RadioButton column1;
    private RadioButton column2;
    private RadioButton column3;
    private RadioButton column4;
    private RadioButton column5;
    private RadioButton column6;
    private TextView verticalSpace;
    private TextView horizontalSpace;
    private SeekBar verticalSpaceValue;
    private SeekBar horizontalSpaceValue;
    private LinearLayout columnsLay;
    private LinearLayout columnsSet;

    private TextView barHeight;
    private RadioGroup barGravityGroup;
    private RadioButton barGravityTop;
    private RadioButton barGravityCenter;
    private RadioButton barGravityBottom;
    private TextView barXOffset;
    private TextView barGravity;
    private SeekBar barHeightValue;
    private SeekBar barXOffsetValue;
    private LinearLayout barLay;
    private LinearLayout barSet;

    private TextView backgroundColor;
    private TextView backgroundTransparency;
    private TextView backgroundCorners;
    private TextView backgroundShadowColor;
    private TextView backgroundShadowTransparency;
    private TextView backgroundShadowWidth;
    private RadioButton backgroundWallpaper;
    private RadioButton backgroundWallpaperColor;
    private RadioButton backgroundImage;
    private ImageView backgroundColorValue;
    private SeekBar backgroundTransparencyValue;
    private SeekBar backgroundCornersValue;
    private ImageView backgroundShadowColorValue;
    private SeekBar backgroundShadowTransparencyValue;
    private SeekBar backgroundShadowWidthValue;
    private LinearLayout backgroundLay;
    private LinearLayout backgroundSet;

    private TextView backgroundDim;
    private SeekBar backgroundDimValue;
    private LinearLayout dimScreenLay;
    private LinearLayout dimScreenSet;

    private RadioButton tNone;
    private RadioButton iNone;

    private ImageView badgeBackgroundColorValue;
    private CheckBox badge;
    private LinearLayout badgeLay;
    private LinearLayout badgeSet;

    private RadioButton iAlpha;
    private RadioButton iTranslation1;
    private RadioButton iTranslation2;
    private RadioButton iTranslation3;
    private RadioButton iRotation1;
    private RadioButton iRotation2;
    private RadioButton iScale1;
    private RadioButton iScale2;
    private SeekBar iconValue;
    private TextView icon;

    private RadioButton tAlpha;
    private RadioButton tTranslation1;
    private RadioButton tTranslation2;
    private RadioButton tTranslation3;
    private RadioButton tRotation1;
    private RadioButton tRotation2;
    private RadioButton tScale1;
    private RadioButton tScale2;
    private SeekBar textValue;
    private TextView text;

    private RadioGroup autohideGroup;
    private RadioButton autohideEnabled;
    private RadioButton autohideDisabled;
    private CheckBox hideSecondBar;
    private CheckBox hideBack;
    private CheckBox hideOnClick;
    private CheckBox hideAfterClicked;
    private TextView autohide;
    private SeekBar autohideValue;
    private LinearLayout autohideLay;
    private LinearLayout autohideSet;

    private CheckBox openTranslation;
    private CheckBox closeTranslation;
    private CheckBox clickAlpha;
    private CheckBox openAlpha;
    private CheckBox closeAlpha;
    private CheckBox openScale;
    private CheckBox closeScale;
    private CheckBox clickScale;
    private CheckBox clickRotation;
    private TextView open;
    private TextView close;
    private TextView click;
    private SeekBar openValue;
    private SeekBar closeValue;
    private SeekBar clickValue;
    private LinearLayout animationLay;
    private LinearLayout animationSet;

    private TextView vibration;
    private TextView when;
    private CheckBox whenOpenBar;
    private CheckBox whenCloseBar;
    private CheckBox whenClickIcon;
    private SeekBar vibrationValue;
    private LinearLayout vibrationLay;
    private LinearLayout vibrationSet;

    /**
     * Grant button inside the badge permission dialog. It is kept as a field so deactivateSettings
     * can dim it after the dialog is built, and it stays null until badgesPermissionsDialog first
     * runs.
     */
    private Button perm;

    /**
     * Creates the whole screen: caches context objects, inflates the layout and runs the thirteen
     * section setups. Each setup loads stored values into its widgets before attaching listeners,
     * so building the screen writes no preferences and sends no commands. closeAll touches every
     * section's panel, so it may only run after all section calls have returned; this holds
     * because only header clicks call it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final
                             Bundle savedInstanceState) {
        context = getActivity();
        activity = getActivity();
        // Resources and display metrics are read once here and reused by every section, by the
        // swatch outline and by the panel slides.
        res = context.getResources();
        display = res.getDisplayMetrics();
        // A new preference helper bound to the activity context is created each time the view is
        // created.
        preferences = new SQLiteBasePreferences(context);

        // Inflated with no parent, so layout_ attributes on the root element of list_preferences
        // are not applied at this point.
        view = inflater.inflate(R.layout.list_preferences, null);

        scroll = (ScrollView) view.findViewById(R.id.scroll);
        scroll.setVerticalScrollBarEnabled(false);

        // Each setup call assigns its own fields, loads stored values, wires listeners and hides
        // its panel. The order matters only within a method, as in indicator, whose mode listener
        // toggles widgets that the method assigns later.
        indicator();
        iconPack();
        listMode();
        icons();
        background();
        dimScreen();
        signatures();
        columns();
        bar();
        animation();
        vibration();
        autohide();
        badge();

        return view;
    }

    /**
     * Slides a panel in from off screen. The panel is made visible first so the motion can be
     * seen, then its x property is animated to 0 over tAnim ms. This replaces whatever animator
     * translate held before.
     */
    private void translateIn(final View view) {
        view.setVisibility(View.VISIBLE);
        // The entry edge depends on the bar side. For "left" the panel starts one screen width to
        // the left (x = -1080 on a 1080-pixel-wide screen) and moves right. For any other side it
        // starts at +1080 and moves left.
        if (BarSide.SIDE.equals("left"))
            translate = ObjectAnimator.ofFloat(view, "x", -display.widthPixels, 0);
        else
            translate = ObjectAnimator.ofFloat(view, "x", display.widthPixels, 0);
        // The duration is set on each new animator because translateIn and translateOut build a
        // fresh ObjectAnimator for every slide.
        translate.setDuration(tAnim);
        translate.start();
    }

    /**
     * Slides a panel off screen and hides it when the slide ends. Updating the open flag is left
     * to the caller.
     */
    private void translateOut(final View view) {
        // The exit mirrors the entry. On the left side the panel moves from 0 to +width, the
        // opposite edge from where it came in; on any other side it moves from 0 to -width.
        if (BarSide.SIDE.equals("left"))
            translate = ObjectAnimator.ofFloat(view, "x", 0, display.widthPixels);
        else
            translate = ObjectAnimator.ofFloat(view, "x", 0, -display.widthPixels);
        translate.setDuration(tAnim);
        // Visibility changes only when the animation finishes, so the panel stays drawn while it
        // slides. Without this the panel would remain VISIBLE, parked at an off-screen x.
        translate.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // A cancelled slide is treated as a finished one, so the panel is still hidden.
                // This keeps its visibility in line with the open flag the caller has already
                // cleared.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
        translate.start();
    }

    /**
     * Collapses every section at once, without animation: each panel becomes GONE and every open
     * flag is cleared. Header handlers call it just before sliding their own panel in, so at most
     * one panel is visible.
     */
    private void closeAll() {
        indicatorLay.setVisibility(View.GONE);
        iconPackLay.setVisibility(View.GONE);
        listModeLay.setVisibility(View.GONE);
        iconsLay.setVisibility(View.GONE);
        backgroundLay.setVisibility(View.GONE);
        dimScreenLay.setVisibility(View.GONE);
        signaturesLay.setVisibility(View.GONE);
        columnsLay.setVisibility(View.GONE);
        barLay.setVisibility(View.GONE);
        animationLay.setVisibility(View.GONE);
        vibrationLay.setVisibility(View.GONE);
        autohideLay.setVisibility(View.GONE);
        badgeLay.setVisibility(View.GONE);
        // Flags are cleared together with the views, so a section that was open slides in, not
        // out, the next time its header is tapped.
        indicatorOpen = false;
        iconPackOpen = false;
        listModeOpen = false;
        iconsOpen = false;
        backgroundOpen = false;
        dimScreenOpen = false;
        signaturesOpen = false;
        columnsOpen = false;
        barOpen = false;
        animationOpen = false;
        vibrationOpen = false;
        autohideOpen = false;
        badgeOpen = false;
    }

    /**
     * Sets up the indicator section. It has two modes, tab and arrow, each with its own sliders
     * and color swatch, and only the chosen mode's widgets are visible. The method reads the mode,
     * wires the mode switch, wires each slider and swatch, and finally sets initial visibility and
     * the panel toggle.
     */
    private void indicator() {
        indicators = (RadioGroup) view.findViewById(R.id.indicators);
        indicatorTab = (RadioButton) view.findViewById(R.id.indicatorTab);
        indicatorArrow = (RadioButton) view.findViewById(R.id.indicatorArrow);
        // The mode is stored as a boolean where true means tab. With nothing stored, tab mode is
        // chosen.
        boolean indicatorModeTab = preferences.getBoolean(BarSide.SIDE + "IndicatorModeTab", true);
        // The button is checked before the group listener is attached, so restoring the selection
        // neither writes the preference nor runs the listener. That listener touches widget fields
        // this method assigns only further down.
        if (indicatorModeTab)
            indicatorTab.setChecked(true);
        else
            indicatorArrow.setChecked(true);
        // On a user switch, stores the mode and either shows the five tab label/control pairs and
        // hides the four arrow pairs, or the reverse. A checked id matching neither button, such
        // as -1, does nothing.
        indicators.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.indicatorTab) {
                    preferences.putBoolean(BarSide.SIDE + "IndicatorModeTab", true);
                    indicatorTabHeight.setVisibility(View.VISIBLE);
                    indicatorTabHeightValue.setVisibility(View.VISIBLE);
                    indicatorTabWidth.setVisibility(View.VISIBLE);
                    indicatorTabWidthValue.setVisibility(View.VISIBLE);
                    indicatorTabYOffset.setVisibility(View.VISIBLE);
                    indicatorTabYOffsetValue.setVisibility(View.VISIBLE);
                    indicatorTabTransparency.setVisibility(View.VISIBLE);
                    indicatorTabTransparencyValue.setVisibility(View.VISIBLE);
                    indicatorTabColor.setVisibility(View.VISIBLE);
                    indicatorTabColorValue.setVisibility(View.VISIBLE);
                    indicatorArrowSize.setVisibility(View.GONE);
                    indicatorArrowSizeValue.setVisibility(View.GONE);
                    indicatorArrowYOffset.setVisibility(View.GONE);
                    indicatorArrowYOffsetValue.setVisibility(View.GONE);
                    indicatorArrowTransparency.setVisibility(View.GONE);
                    indicatorArrowTransparencyValue.setVisibility(View.GONE);
                    indicatorArrowColor.setVisibility(View.GONE);
                    indicatorArrowColorValue.setVisibility(View.GONE);
                    // Both branches send the same command name, indicatorModeTab; the chosen mode
                    // is read from the stored boolean.
                    iCommand("indicatorModeTab");
                } else if (checkedId == R.id.indicatorArrow) {
                    preferences.putBoolean(BarSide.SIDE + "IndicatorModeTab", false);
                    indicatorTabHeight.setVisibility(View.GONE);
                    indicatorTabHeightValue.setVisibility(View.GONE);
                    indicatorTabWidth.setVisibility(View.GONE);
                    indicatorTabWidthValue.setVisibility(View.GONE);
                    indicatorTabYOffset.setVisibility(View.GONE);
                    indicatorTabYOffsetValue.setVisibility(View.GONE);
                    indicatorTabTransparency.setVisibility(View.GONE);
                    indicatorTabTransparencyValue.setVisibility(View.GONE);
                    indicatorTabColor.setVisibility(View.GONE);
                    indicatorTabColorValue.setVisibility(View.GONE);
                    indicatorArrowSize.setVisibility(View.VISIBLE);
                    indicatorArrowSizeValue.setVisibility(View.VISIBLE);
                    indicatorArrowYOffset.setVisibility(View.VISIBLE);
                    indicatorArrowYOffsetValue.setVisibility(View.VISIBLE);
                    indicatorArrowTransparency.setVisibility(View.VISIBLE);
                    indicatorArrowTransparencyValue.setVisibility(View.VISIBLE);
                    indicatorArrowColor.setVisibility(View.VISIBLE);
                    indicatorArrowColorValue.setVisibility(View.VISIBLE);
                    iCommand("indicatorModeTab");
                }
            }
        });

        // The slider pattern used throughout this class: the label shows the value with a unit,
        // dragging only refreshes the label, and releasing writes the value and sends one command.
        indicatorTabHeight = (TextView) view.findViewById(R.id.indicatorTabHeight);
        indicatorTabHeightValue = (SeekBar) view.findViewById(R.id.indicatorTabHeightValue);
        // A SeekBar always starts at 0, so ranges with a minimum are shifted. The bar runs from 0
        // to max minus min, and min is added back when showing or storing. For example, with a
        // range of 10 to 100 the bar runs 0 to 90, and a stored 40 appears at progress 30.
        indicatorTabHeightValue.setMax(Values.indicatorTabHeightMax() - Values.indicatorTabHeightMin());
        // SeekBar clamps progress into 0..max. A stored value below the minimum therefore shows at
        // the minimum and one above the maximum at the maximum, but the stored value does not
        // change until the user releases the bar.
        indicatorTabHeightValue.setProgress(preferences.getInt(BarSide.SIDE + "IndicatorTabHeight", Values
                .indicatorTabHeight()) - Values.indicatorTabHeightMin());
        // The initial label is built from the clamped progress, so it shows what the bar shows
        // rather than the raw stored number.
        indicatorTabHeight.setText(res.getString(R.string.height) + " " + (indicatorTabHeightValue.getProgress() +
                Values.indicatorTabHeightMin()) + "%");
        // onProgressChanged and onStartTrackingTouch only rewrite the label. Nothing is stored
        // while the thumb moves, so a single drag produces just one save and one command.
        indicatorTabHeightValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorTabHeight.setText(res.getString(R.string.height) + " " + (indicatorTabHeightValue.getProgress
                        () + Values.indicatorTabHeightMin()) + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorTabHeight.setText(res.getString(R.string.height) + " " + (indicatorTabHeightValue.getProgress
                        () + Values.indicatorTabHeightMin()) + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorTabHeight.setText(res.getString(R.string.height) + " " + (indicatorTabHeightValue.getProgress
                        () + Values.indicatorTabHeightMin()) + "%");
                // Stores progress plus the minimum, the inverse of the load above, so reopening
                // the screen puts the thumb back where it was released.
                preferences.putInt(BarSide.SIDE + "IndicatorTabHeight", seekBar.getProgress() + Values
                        .indicatorTabHeightMin());
                iCommand("indicatorTabHeight");
            }
        });

        indicatorTabWidth = (TextView) view.findViewById(R.id.indicatorTabWidth);
        indicatorTabWidthValue = (SeekBar) view.findViewById(R.id.indicatorTabWidthValue);
        indicatorTabWidthValue.setMax(Values.indicatorTabWidthMax() - Values.indicatorTabWidthMin());
        indicatorTabWidthValue.setProgress(preferences.getInt(BarSide.SIDE + "IndicatorTabWidth", Values
                .indicatorTabWidth(context)) - Values.indicatorTabWidthMin());
        indicatorTabWidth.setText(res.getString(R.string.width) + " " + (indicatorTabWidthValue.getProgress() + Values
                .indicatorTabWidthMin()) + "%");
        indicatorTabWidthValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorTabWidth.setText(res.getString(R.string.width) + " " + (indicatorTabWidthValue.getProgress()
                        + Values.indicatorTabWidthMin()) + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorTabWidth.setText(res.getString(R.string.width) + " " + (indicatorTabWidthValue.getProgress()
                        + Values.indicatorTabWidthMin()) + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorTabWidth.setText(res.getString(R.string.width) + " " + (indicatorTabWidthValue.getProgress() +
                        Values.indicatorTabWidthMin()) + "%");
                preferences.putInt(BarSide.SIDE + "IndicatorTabWidth", seekBar.getProgress() + Values
                        .indicatorTabWidthMin());
                iCommand("indicatorTabWidth");
            }
        });

        indicatorTabYOffset = (TextView) view.findViewById(R.id.indicatorTabYOffset);
        indicatorTabYOffsetValue = (SeekBar) view.findViewById(R.id.indicatorTabYOffsetValue);
        // The y offset has no minimum, so progress equals the stored value and the bar runs from 0
        // to the maximum.
        indicatorTabYOffsetValue.setMax(Values.indicatorTabYOffsetMax());
        // The offset is stored as a float but the bar takes an int, so the value is cast and any
        // fraction is dropped: 12.7 becomes 12.
        indicatorTabYOffsetValue.setProgress((int) preferences.getFloat(BarSide.SIDE + "IndicatorTabYOffset", Values
                .indicatorTabYOffset()));
        indicatorTabYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorTabYOffsetValue.getProgress() +
                "%");
        indicatorTabYOffsetValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorTabYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorTabYOffsetValue
                        .getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorTabYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorTabYOffsetValue
                        .getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorTabYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorTabYOffsetValue
                        .getProgress() + "%");
                // Saved as a float to match the getFloat read above. The value is always a whole
                // number because it comes from an int progress.
                preferences.putFloat(BarSide.SIDE + "IndicatorTabYOffset", seekBar.getProgress());
                iCommand("indicatorTabYOffset");
            }
        });

        indicatorTabTransparency = (TextView) view.findViewById(R.id.indicatorTabTransparency);
        indicatorTabTransparencyValue = (SeekBar) view.findViewById(R.id.indicatorTabTransparencyValue);
        // Transparency has no shifted minimum: progress from 0 to max is the stored value itself.
        indicatorTabTransparencyValue.setMax(Values.indicatorTabTransparencyMax());
        indicatorTabTransparencyValue.setProgress(preferences.getInt(BarSide.SIDE + "IndicatorTabTransparency", Values
                .indicatorTabTransparency()));
        indicatorTabTransparency.setText(res.getString(R.string.transparency) + " " +
                indicatorTabTransparencyValue.getProgress() + "%");
        indicatorTabTransparencyValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorTabTransparency.setText(res.getString(R.string.transparency) + " " +
                        indicatorTabTransparencyValue.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorTabTransparency.setText(res.getString(R.string.transparency) + " " +
                        indicatorTabTransparencyValue.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorTabTransparency.setText(res.getString(R.string.transparency) + " " +
                        indicatorTabTransparencyValue.getProgress() + "%");
                // The raw progress is stored, with no offset, under IndicatorTabTransparency.
                preferences.putInt(BarSide.SIDE + "IndicatorTabTransparency", seekBar.getProgress());
                iCommand("indicatorTabTransparency");
            }
        });

        indicatorTabColor = (TextView) view.findViewById(R.id.indicatorTabColor);
        indicatorTabColorValue = (ImageView) view.findViewById(R.id.indicatorTabColorValue);
        // The swatch shows the stored color as a filled rectangle with a thin outline, built by
        // adjustBackground.
        indicatorTabColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE +
                "IndicatorTabColor", Values.indicatorTabColor())));
        indicatorTabColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Each tap builds a new picker seeded with white. A chosen color is stored,
                // painted onto the swatch and sent as a command, in that order.
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.WHITE, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "IndicatorTabColor", color);
                                indicatorTabColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("indicatorTabColor");
                            }
                        });
                // Recorded so getCurrentDialog can return the picker while it is open.
                currentDialog = dialog;
                dialog.show();
            }
        });

        indicatorArrowSize = (TextView) view.findViewById(R.id.indicatorArrowSize);
        indicatorArrowSizeValue = (SeekBar) view.findViewById(R.id.indicatorArrowSizeValue);
        // Arrow size uses the same min-shifted range scheme as tab height and width.
        indicatorArrowSizeValue.setMax(Values.indicatorArrowSizeMax() - Values.indicatorArrowSizeMin());
        indicatorArrowSizeValue.setProgress(preferences.getInt(BarSide.SIDE + "IndicatorArrowSize", Values
                .indicatorArrowSize()) - Values.indicatorArrowSizeMin());
        indicatorArrowSize.setText(res.getString(R.string.size) + " " + (indicatorArrowSizeValue.getProgress() +
                Values.indicatorArrowSizeMin()) + "%");
        indicatorArrowSizeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorArrowSize.setText(res.getString(R.string.size) + " " + (indicatorArrowSizeValue.getProgress
                        () + Values.indicatorArrowSizeMin()) + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorArrowSize.setText(res.getString(R.string.size) + " " + (indicatorArrowSizeValue.getProgress
                        () + Values.indicatorArrowSizeMin()) + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorArrowSize.setText(res.getString(R.string.size) + " " + (indicatorArrowSizeValue.getProgress
                        () + Values.indicatorArrowSizeMin()) + "%");
                preferences.putInt(BarSide.SIDE + "IndicatorArrowSize", seekBar.getProgress() + Values
                        .indicatorArrowSizeMin());
                iCommand("indicatorArrowSize");
            }
        });

        indicatorArrowYOffset = (TextView) view.findViewById(R.id.indicatorArrowYOffset);
        indicatorArrowYOffsetValue = (SeekBar) view.findViewById(R.id.indicatorArrowYOffsetValue);
        indicatorArrowYOffsetValue.setMax(Values.indicatorArrowYOffsetMax());
        // Same float-to-int cast as the tab offset, so a fractional stored offset shows truncated.
        indicatorArrowYOffsetValue.setProgress((int) preferences.getFloat(BarSide.SIDE + "IndicatorArrowYOffset",
                Values.indicatorArrowYOffset()));
        indicatorArrowYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorArrowYOffsetValue.getProgress
                () + "%");
        indicatorArrowYOffsetValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorArrowYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorArrowYOffsetValue
                        .getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorArrowYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorArrowYOffsetValue
                        .getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorArrowYOffset.setText(res.getString(R.string.offsetY) + " " + indicatorArrowYOffsetValue
                        .getProgress() + "%");
                preferences.putFloat(BarSide.SIDE + "IndicatorArrowYOffset", seekBar.getProgress());
                iCommand("indicatorArrowYOffset");
            }
        });

        indicatorArrowTransparency = (TextView) view.findViewById(R.id.indicatorArrowTransparency);
        indicatorArrowTransparencyValue = (SeekBar) view.findViewById(R.id.indicatorArrowTransparencyValue);
        indicatorArrowTransparencyValue.setMax(Values.indicatorArrowTransparencyMax());
        indicatorArrowTransparencyValue.setProgress(preferences.getInt(BarSide.SIDE +
                "IndicatorArrowTransparency", Values.indicatorArrowTransparency()));
        indicatorArrowTransparency.setText(res.getString(R.string.transparency) + " " +
                indicatorArrowTransparencyValue.getProgress() + "px");
        indicatorArrowTransparencyValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                indicatorArrowTransparency.setText(res.getString(R.string.transparency) + " " +
                        indicatorArrowTransparencyValue.getProgress() + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                indicatorArrowTransparency.setText(res.getString(R.string.transparency) + " " +
                        indicatorArrowTransparencyValue.getProgress() + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                indicatorArrowTransparency.setText(res.getString(R.string.transparency) + " " +
                        indicatorArrowTransparencyValue.getProgress() + "px");
                preferences.putInt(BarSide.SIDE + "IndicatorArrowTransparency", seekBar.getProgress());
                iCommand("indicatorArrowTransparency");
            }
        });

        // The arrow color swatch mirrors the tab color swatch but reads and writes its own key and
        // sends its own command.
        indicatorArrowColor = (TextView) view.findViewById(R.id.indicatorArrowColor);
        indicatorArrowColorValue = (ImageView) view.findViewById(R.id.indicatorArrowColorValue);
        indicatorArrowColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE +
                "IndicatorArrowColor", Values.indicatorArrowColor())));
        indicatorArrowColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.WHITE, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "IndicatorArrowColor", color);
                                indicatorArrowColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("indicatorArrowColor");
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            }
        });

        // Initial visibility repeats the mode listener's branches, because the listener does not
        // run for the mode checked at the top of the method.
        if (indicatorModeTab) {
            indicatorTabHeight.setVisibility(View.VISIBLE);
            indicatorTabHeightValue.setVisibility(View.VISIBLE);
            indicatorTabWidth.setVisibility(View.VISIBLE);
            indicatorTabWidthValue.setVisibility(View.VISIBLE);
            indicatorTabYOffset.setVisibility(View.VISIBLE);
            indicatorTabYOffsetValue.setVisibility(View.VISIBLE);
            indicatorTabTransparency.setVisibility(View.VISIBLE);
            indicatorTabTransparencyValue.setVisibility(View.VISIBLE);
            indicatorTabColor.setVisibility(View.VISIBLE);
            indicatorTabColorValue.setVisibility(View.VISIBLE);
            indicatorArrowSize.setVisibility(View.GONE);
            indicatorArrowSizeValue.setVisibility(View.GONE);
            indicatorArrowYOffset.setVisibility(View.GONE);
            indicatorArrowYOffsetValue.setVisibility(View.GONE);
            indicatorArrowTransparency.setVisibility(View.GONE);
            indicatorArrowTransparencyValue.setVisibility(View.GONE);
            indicatorArrowColor.setVisibility(View.GONE);
            indicatorArrowColorValue.setVisibility(View.GONE);
        } else {
            indicatorTabHeight.setVisibility(View.GONE);
            indicatorTabHeightValue.setVisibility(View.GONE);
            indicatorTabWidth.setVisibility(View.GONE);
            indicatorTabWidthValue.setVisibility(View.GONE);
            indicatorTabYOffset.setVisibility(View.GONE);
            indicatorTabYOffsetValue.setVisibility(View.GONE);
            indicatorTabTransparency.setVisibility(View.GONE);
            indicatorTabTransparencyValue.setVisibility(View.GONE);
            indicatorTabColor.setVisibility(View.GONE);
            indicatorTabColorValue.setVisibility(View.GONE);
            indicatorArrowSize.setVisibility(View.VISIBLE);
            indicatorArrowSizeValue.setVisibility(View.VISIBLE);
            indicatorArrowYOffset.setVisibility(View.VISIBLE);
            indicatorArrowYOffsetValue.setVisibility(View.VISIBLE);
            indicatorArrowTransparency.setVisibility(View.VISIBLE);
            indicatorArrowTransparencyValue.setVisibility(View.VISIBLE);
            indicatorArrowColor.setVisibility(View.VISIBLE);
            indicatorArrowColorValue.setVisibility(View.VISIBLE);
        }

        // The panel starts hidden, and only its header shows until it is tapped.
        indicatorLay = (LinearLayout) view.findViewById(R.id.indicatorLay);
        indicatorLay.setVisibility(View.GONE);
        indicatorSet = (LinearLayout) view.findViewById(R.id.indicatorSet);
        // A header tap toggles the panel. Opening first collapses every panel through closeAll and
        // then slides this one in; closing slides only this one out.
        indicatorSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // ignore taps while a section is still sliding
                if (translate != null && translate.isRunning())
                    return;
                // The flag flips as soon as the animation starts, not when it ends, so the state
                // follows the user's choice while the panel is still moving.
                if (!indicatorOpen) {
                    closeAll();
                    translateIn(indicatorLay);
                    indicatorOpen = true;
                } else {
                    translateOut(indicatorLay);
                    indicatorOpen = false;
                }
            }
        });
    }

    /**
     * Builds the icon pack choices at run time: a "none" option followed by one radio button per
     * pack reported by IconPackManager. The button whose package name is stored is checked.
     * Choosing an option stores that package name, or "null" for none, and sends iconPack.
     */
    public void iconPack() {
        final IconPackManager ipm = new IconPackManager();
        ipm.setContext(context);
        // The literal string "null" marks that no pack is chosen, and it is also the default when
        // nothing is stored.
        final String iconPack = preferences.getString(BarSide.SIDE + "IconPack", "null");
        final RadioGroup iconPackGroup = (RadioGroup) view.findViewById(R.id.iconPackGroup);
        // Existing children are removed first, so calling this method again rebuilds the list
        // instead of adding a second copy of every button.
        if (iconPackGroup.getChildAt(0) != null)
            iconPackGroup.removeAllViews();
        // Buttons are created in code, sized to their content and given the small text dimension,
        // applied in pixels.
        final RadioButton none = new RadioButton(context);
        none.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup
                .LayoutParams.WRAP_CONTENT));
        none.setGravity(Gravity.CENTER);
        none.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_small));
        none.setText(res.getString(R.string.none));
        // setChecked runs before the listener is attached and before the button joins the group,
        // so restoring the selection triggers no save.
        if (iconPack.equals("null"))
            none.setChecked(true);
        else
            none.setChecked(false);
        // Only the change to checked acts. The unchecked call that follows when another pack is
        // picked is ignored.
        none.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                if (b) {
                    preferences.putString(BarSide.SIDE + "IconPack", "null");
                    iCommand("iconPack");
                }
            }
        });
        iconPackGroup.addView(none);
        // Packs come in a SparseArray. Looping by index with valueAt visits each entry once, in
        // ascending key order.
        final SparseArray<IconPackManager.IconPack> iconpacks = ipm.getAvailableIconPacks(true);
        for (int i = 0; i < iconpacks.size(); i++) {
            final IconPackManager.IconPack pack = iconpacks.valueAt(i);
            final RadioButton button = new RadioButton(context);
            button.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup
                    .LayoutParams.WRAP_CONTENT));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_small));
            button.setText(pack.name);
            // Matching is by package name. If the stored package is no longer reported, no pack
            // button is checked, and since "none" was also left unchecked, the group shows no
            // selection.
            if (iconPack.equals(pack.packageName))
                button.setChecked(true);
            else
                button.setChecked(false);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    if (b) {
                        // Unchecks "none" directly, in addition to the radio group's own
                        // one-at-a-time behaviour.
                        none.setChecked(false);
                        preferences.putString(BarSide.SIDE + "IconPack", pack.packageName);
                        iCommand("iconPack");
                    }
                }
            });
            iconPackGroup.addView(button);
        }

        // The icon pack panel uses the same header toggle and single-animation guard as every
        // other section.
        iconPackLay = (LinearLayout) view.findViewById(R.id.iconPackLay);
        iconPackLay.setVisibility(View.GONE);
        iconPackSet = (LinearLayout) view.findViewById(R.id.iconPackSet);
        iconPackSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!iconPackOpen) {
                    closeAll();
                    translateIn(iconPackLay);
                    iconPackOpen = true;
                } else {
                    translateOut(iconPackLay);
                    iconPackOpen = false;
                }
            }
        });
    }

    /**
     * Lets the user choose between two list layouts, stored as SignaturesNextToTheIcons: tapping
     * the vertical row listV writes false and tapping the horizontal row listH writes true. The
     * two radio buttons only display the choice; the surrounding rows take the clicks and set both
     * buttons by hand.
     */
    public void listMode() {
        final RadioButton lM1 = (RadioButton) view.findViewById(R.id.lM1);
        final RadioButton lM2 = (RadioButton) view.findViewById(R.id.lM2);

        final boolean signaturesNextToTheIcons = preferences.getBoolean(BarSide.SIDE + "SignaturesNextToTheIcons",
                false);
        // Both buttons are set in each branch, rather than relying on a group, so exactly one of
        // them shows as checked.
        if (signaturesNextToTheIcons) {
            lM1.setChecked(false);
            lM2.setChecked(true);
        } else {
            lM1.setChecked(true);
            lM2.setChecked(false);
        }
        final LinearLayout listV = (LinearLayout) view.findViewById(R.id.listV);
        // Every tap writes the value and sends the command, even when this layout is already
        // selected.
        listV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                lM1.setChecked(true);
                lM2.setChecked(false);
                preferences.putBoolean(BarSide.SIDE + "SignaturesNextToTheIcons", false);
                iCommand("signaturesNextToTheIcons");
            }
        });
        final LinearLayout listH = (LinearLayout) view.findViewById(R.id.listH);
        // The horizontal row is the mirror image: lM2 is checked and the stored flag becomes true.
        listH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                lM1.setChecked(false);
                lM2.setChecked(true);
                preferences.putBoolean(BarSide.SIDE + "SignaturesNextToTheIcons", true);
                iCommand("signaturesNextToTheIcons");
            }
        });

        // The list mode panel follows the common toggle pattern.
        listModeLay = (LinearLayout) view.findViewById(R.id.listModeLay);
        listModeLay.setVisibility(View.GONE);
        listModeSet = (LinearLayout) view.findViewById(R.id.listModeSet);
        listModeSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!listModeOpen) {
                    closeAll();
                    translateIn(listModeLay);
                    listModeOpen = true;
                } else {
                    translateOut(listModeLay);
                    listModeOpen = false;
                }
            }
        });
    }

    /**
     * Sets up icon size, padding, transparency and color. The size and padding ranges come from
     * Values methods that take a context, so they can differ from device to device. Size uses the
     * min-shifted range.
     */
    public void icons() {
        iconSize = (TextView) view.findViewById(R.id.iconSize);
        iconSizeValue = (SeekBar) view.findViewById(R.id.iconSizeValue);
        // Size range example: with limits of 24 and 96 pixels the bar runs from 0 to 72, and
        // progress 24 means 48 px.
        iconSizeValue.setMax(Values.iconSizeMax(context) - Values.iconSizeMin(context));
        iconSizeValue.setProgress(preferences.getInt(BarSide.SIDE + "IconSize", Values.iconSize(context)) - Values
                .iconSizeMin(context));
        iconSize.setText(res.getText(R.string.size).toString() + " " + (iconSizeValue.getProgress() + Values
                .iconSizeMin(context)) + "px");
        iconSizeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                iconSize.setText(res.getText(R.string.size).toString() + " " + (iconSizeValue.getProgress() + Values
                        .iconSizeMin(context)) + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                iconSize.setText(res.getText(R.string.size).toString() + " " + (iconSizeValue.getProgress() + Values
                        .iconSizeMin(context)) + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                iconSize.setText(res.getText(R.string.size).toString() + " " + (iconSizeValue.getProgress() + Values
                        .iconSizeMin(context)) + "px");
                // Stored in pixels as progress plus the minimum; the label shows the same number.
                preferences.putInt(BarSide.SIDE + "IconSize", seekBar.getProgress() + Values.iconSizeMin(context));
                iCommand("iconSize");
            }
        });

        iconPadding = (TextView) view.findViewById(R.id.iconPadding);
        iconPaddingValue = (SeekBar) view.findViewById(R.id.iconPaddingValue);
        // Padding starts at zero, so progress is stored without any shift.
        iconPaddingValue.setMax(Values.iconPaddingMax(context));
        iconPaddingValue.setProgress(preferences.getInt(BarSide.SIDE + "IconPadding", Values.iconPadding(context)));
        iconPadding.setText(res.getText(R.string.padding).toString() + " " + iconPaddingValue.getProgress() + "px");
        iconPaddingValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                iconPadding.setText(res.getText(R.string.padding).toString() + " " + iconPaddingValue.getProgress() +
                        "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                iconPadding.setText(res.getText(R.string.padding).toString() + " " + iconPaddingValue.getProgress() +
                        "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                iconPadding.setText(res.getText(R.string.padding).toString() + " " + iconPaddingValue.getProgress() +
                        "px");
                preferences.putInt(BarSide.SIDE + "IconPadding", seekBar.getProgress());
                iCommand("iconPadding");
            }
        });

        // Icon transparency is a plain unshifted percentage slider.
        iconTransparency = (TextView) view.findViewById(R.id.iconTransparency);
        iconTransparencyValue = (SeekBar) view.findViewById(R.id.iconTransparencyValue);
        iconTransparencyValue.setMax(Values.iconTransparencyMax());
        iconTransparencyValue.setProgress(preferences.getInt(BarSide.SIDE + "IconTransparency", Values
                .iconTransparency()));
        iconTransparency.setText(res.getText(R.string.transparency).toString() + " " + iconTransparencyValue
                .getProgress() + "%");
        iconTransparencyValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                iconTransparency.setText(res.getText(R.string.transparency).toString() + " " + iconTransparencyValue
                        .getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                iconTransparency.setText(res.getText(R.string.transparency).toString() + " " + iconTransparencyValue
                        .getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                iconTransparency.setText(res.getText(R.string.transparency).toString() + " " + iconTransparencyValue
                        .getProgress() + "%");
                preferences.putInt(BarSide.SIDE + "IconTransparency", seekBar.getProgress());
                iCommand("iconTransparency");
            }
        });

        // Tapping the icon color swatch opens a white-seeded picker that stores IconColor and
        // sends iconColor.
        iconColor = (TextView) view.findViewById(R.id.iconColor);
        iconColorValue = (ImageView) view.findViewById(R.id.iconColorValue);
        iconColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE + "IconColor", Values
                .iconColor())));
        iconColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.WHITE, new ColorPickerDialog
                        .OnColorSelectedListener() {

                    @Override
                    public void onColorSelected(final int color) {
                        preferences.putInt(BarSide.SIDE + "IconColor", color);
                        iconColorValue.setBackgroundDrawable(adjustBackground(color));
                        iCommand("iconColor");
                    }
                });
                currentDialog = dialog;
                dialog.show();
            }
        });

        iconsLay = (LinearLayout) view.findViewById(R.id.iconsLay);
        iconsLay.setVisibility(View.GONE);
        iconsSet = (LinearLayout) view.findViewById(R.id.iconsSet);
        iconsSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!iconsOpen) {
                    closeAll();
                    translateIn(iconsLay);
                    iconsOpen = true;
                } else {
                    translateOut(iconsLay);
                    iconsOpen = false;
                }
            }
        });
    }

    /**
     * Handles the result of the crop screen. A crop that produced an output stores that output Uri
     * as the background image. A crop with no output falls back to the wallpaper-color background.
     * For any other request code, a cancelled result also falls back to the wallpaper color.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // UCrop.REQUEST_CROP is the same code iDialog passes when it starts the crop.
        if (requestCode == UCrop.REQUEST_CROP) {
            // The stored value is the output Uri in string form; background() later compares that
            // string with "null" to decide whether an image is set.
            if (data != null && UCrop.getOutput(data) != null) {
                final String imageUri = UCrop.getOutput(data).toString();
                preferences.putString(BarSide.SIDE + "BackgroundImage", imageUri);
                iCommand("backgroundImage");
            } else {
                // If this button belongs to the backgrounds group, checking it also runs that
                // group's listener. That listener clears the stored image and sends its own
                // command before the one below.
                backgroundWallpaperColor.setChecked(true);
                iCommand("backgroundWallpaperColor");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            backgroundWallpaperColor.setChecked(true);
            iCommand("backgroundWallpaperColor");
        }
    }

    /**
     * Sets up the background choice and its appearance. Three exclusive modes come from two keys:
     * BackgroundWallpaper true means wallpaper, a BackgroundImage other than "null" means image,
     * and neither means wallpaper color. The image mode is entered by a click that goes through
     * permissions, the file chooser and cropping. The other two modes are handled by the group
     * listener.
     */
    public void background() {
        final boolean isWallpaper = preferences.getBoolean(BarSide.SIDE + "BackgroundWallpaper", Values
                .backgroundWallpaper());
        backgroundWallpaper = (RadioButton) view.findViewById(R.id.backgroundWallpaper);
        backgroundWallpaper.setChecked(isWallpaper);

        // An image counts as set whenever the stored string differs from the literal "null".
        final boolean isImage = !preferences.getString(BarSide.SIDE + "BackgroundImage", Values.backgroundImage())
                .equals("null");
        backgroundImage = (RadioButton) view.findViewById(R.id.backgroundImage);
        backgroundImage.setChecked(isImage);
        // A click listener, not a checked-change listener, drives the image option, so tapping it
        // while it is already checked still reopens the chooser.
        backgroundImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Wallpaper is switched off as soon as the image option is tapped, before any
                // permission or file step succeeds.
                preferences.putBoolean(BarSide.SIDE + "BackgroundWallpaper", false);
                // From API 23 storage access is a runtime permission. Older versions open the
                // chooser directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                        .M) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // If the system says an explanation is due, the info dialog is shown and
                        // requests the permission from its OK button. Otherwise the request goes
                        // out at once with request code 4. Neither path opens the chooser in this
                        // method.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
                                .WRITE_EXTERNAL_STORAGE))
                            iDialogInfo();
                        else
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE}, 4);
                    } else
                        iDialog();
                } else {
                    iDialog();
                }
            }
        });

        backgroundWallpaperColor = (RadioButton) view.findViewById(R.id.backgroundWallpaperColor);
        // Wallpaper color is checked only when neither of the other modes is active, matching how
        // the modes are derived above.
        backgroundWallpaperColor.setChecked(!(isWallpaper || isImage));
        final RadioGroup backgrounds = (RadioGroup) view.findViewById(R.id.backgrounds);
        // Handles the two modes that need no picking. Both reset the stored image to "null"; they
        // differ only in the wallpaper flag and the command sent.
        backgrounds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId) {
                // Choosing wallpaper clears any stored image first, so an image cannot remain set
                // alongside the wallpaper.
                if (checkedId == R.id.backgroundWallpaper) {
                    preferences.putString(BarSide.SIDE + "BackgroundImage", "null");
                    preferences.putBoolean(BarSide.SIDE + "BackgroundWallpaper", true);
                    iCommand("backgroundWallpaper");
                } else if (checkedId == R.id.backgroundWallpaperColor) {
                    preferences.putBoolean(BarSide.SIDE + "BackgroundWallpaper", false);
                    preferences.putString(BarSide.SIDE + "BackgroundImage", "null");
                    iCommand("backgroundWallpaperColor");
                }
            }
        });

        // The shadow width range depends on the context; the value is stored in pixels with no
        // shift.
        backgroundShadowWidth = (TextView) view.findViewById(R.id.backgroundShadowWidth);
        backgroundShadowWidthValue = (SeekBar) view.findViewById(R.id.backgroundShadowWidthValue);
        backgroundShadowWidthValue.setMax(Values.backgroundShadowWidthMax(context));
        backgroundShadowWidthValue.setProgress(preferences.getInt(BarSide.SIDE + "BackgroundShadowWidth", Values
                .backgroundShadowWidth(context)));
        backgroundShadowWidth.setText(res.getText(R.string.shadowWidth).toString() + " " +
                backgroundShadowWidthValue.getProgress() + "px");
        backgroundShadowWidthValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                backgroundShadowWidth.setText(res.getText(R.string.shadowWidth).toString() + " " +
                        backgroundShadowWidthValue.getProgress() + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                backgroundShadowWidth.setText(res.getText(R.string.shadowWidth).toString() + " " +
                        backgroundShadowWidthValue.getProgress() + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                backgroundShadowWidth.setText(res.getText(R.string.shadowWidth).toString() + " " +
                        backgroundShadowWidthValue.getProgress() + "px");
                preferences.putInt(BarSide.SIDE + "BackgroundShadowWidth", seekBar.getProgress());
                iCommand("backgroundShadowWidth");
            }
        });

        backgroundShadowTransparency = (TextView) view.findViewById(R.id.backgroundShadowTransparency);
        backgroundShadowTransparencyValue = (SeekBar) view.findViewById(R.id.backgroundShadowTransparencyValue);
        // Shadow transparency reuses the background transparency maximum and default, so both
        // sliders share one range.
        backgroundShadowTransparencyValue.setMax(Values.backgroundTransparencyMax());
        backgroundShadowTransparencyValue.setProgress(preferences.getInt(BarSide.SIDE +
                "BackgroundShadowTransparency", Values.backgroundTransparency()));
        backgroundShadowTransparency.setText(res.getText(R.string.shadowTransparency).toString() + " " +
                backgroundShadowTransparencyValue.getProgress() + "%");
        backgroundShadowTransparencyValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                backgroundShadowTransparency.setText(res.getText(R.string.shadowTransparency).toString() + " " +
                        backgroundShadowTransparencyValue.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                backgroundShadowTransparency.setText(res.getText(R.string.shadowTransparency).toString() + " " +
                        backgroundShadowTransparencyValue.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                backgroundShadowTransparency.setText(res.getText(R.string.shadowTransparency).toString() + " " +
                        backgroundShadowTransparencyValue.getProgress() + "%");
                preferences.putInt(BarSide.SIDE + "BackgroundShadowTransparency", seekBar.getProgress());
                iCommand("backgroundShadowTransparency");
            }
        });

        backgroundShadowColor = (TextView) view.findViewById(R.id.backgroundShadowColor);
        backgroundShadowColorValue = (ImageView) view.findViewById(R.id.backgroundShadowColorValue);
        backgroundShadowColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE +
                "BackgroundShadowColor", Values.backgroundShadowColor())));
        backgroundShadowColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // This picker is seeded with black, while most other pickers in this class start
                // from white.
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.BLACK, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "BackgroundShadowColor", color);
                                backgroundShadowColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("backgroundShadowColor");
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            }
        });

        // The corner slider's range depends on the context, and its value is stored in pixels with
        // no shift.
        backgroundCorners = (TextView) view.findViewById(R.id.backgroundCorners);
        backgroundCornersValue = (SeekBar) view.findViewById(R.id.backgroundCornersValue);
        backgroundCornersValue.setMax(Values.backgroundCornersMax(context));
        backgroundCornersValue.setProgress(preferences.getInt(BarSide.SIDE + "BackgroundCorners", Values
                .backgroundCorners(context)));
        backgroundCorners.setText(res.getText(R.string.corners).toString() + " " + backgroundCornersValue.getProgress
                () + "px");
        backgroundCornersValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                backgroundCorners.setText(res.getText(R.string.corners).toString() + " " + backgroundCornersValue
                        .getProgress() + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                backgroundCorners.setText(res.getText(R.string.corners).toString() + " " + backgroundCornersValue
                        .getProgress() + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                backgroundCorners.setText(res.getText(R.string.corners).toString() + " " + backgroundCornersValue
                        .getProgress() + "px");
                preferences.putInt(BarSide.SIDE + "BackgroundCorners", seekBar.getProgress());
                iCommand("backgroundCorners");
            }
        });

        // Background transparency is an unshifted percentage slider with the same range as shadow
        // transparency.
        backgroundTransparency = (TextView) view.findViewById(R.id.backgroundTransparency);
        backgroundTransparencyValue = (SeekBar) view.findViewById(R.id.backgroundTransparencyValue);
        backgroundTransparencyValue.setMax(Values.backgroundTransparencyMax());
        backgroundTransparencyValue.setProgress(preferences.getInt(BarSide.SIDE + "BackgroundTransparency", Values
                .backgroundTransparency()));
        backgroundTransparency.setText(res.getText(R.string.transparency).toString() + " " +
                backgroundTransparencyValue.getProgress() + "%");
        backgroundTransparencyValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                backgroundTransparency.setText(res.getText(R.string.transparency).toString() + " " +
                        backgroundTransparencyValue.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                backgroundTransparency.setText(res.getText(R.string.transparency).toString() + " " +
                        backgroundTransparencyValue.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                backgroundTransparency.setText(res.getText(R.string.transparency).toString() + " " +
                        backgroundTransparencyValue.getProgress() + "%");
                preferences.putInt(BarSide.SIDE + "BackgroundTransparency", seekBar.getProgress());
                iCommand("backgroundTransparency");
            }
        });

        // The background color swatch has no label field, only the value image and its picker.
        backgroundColorValue = (ImageView) view.findViewById(R.id.backgroundColorValue);
        backgroundColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE +
                "BackgroundColor", Values.backgroundColor())));
        backgroundColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.WHITE, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "BackgroundColor", color);
                                backgroundColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("backgroundColor");
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            }
        });

        // The background panel follows the common toggle pattern.
        backgroundLay = (LinearLayout) view.findViewById(R.id.backgroundLay);
        backgroundLay.setVisibility(View.GONE);
        backgroundSet = (LinearLayout) view.findViewById(R.id.backgroundSet);
        backgroundSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!backgroundOpen) {
                    closeAll();
                    translateIn(backgroundLay);
                    backgroundOpen = true;
                } else {
                    translateOut(backgroundLay);
                    backgroundOpen = false;
                }
            }
        });
    }

    /**
     * Opens a file chooser on the public Downloads folder, limited to image file names, then hands
     * the chosen file to UCrop, which writes a cropped copy into the app cache. The crop result
     * comes back with UCrop.REQUEST_CROP and is handled in onActivityResult.
     */
    public void iDialog() {
        final FileChooserDialog dialog = new FileChooserDialog(context, R.string.chooseImageFile);
        // A regular expression with six alternatives: any text followed by jpg, jpeg or png,
        // written either all lower case or all upper case. Mixed case such as Photo.Jpg matches
        // none of them.
        dialog.setFilter(".*jpg|.*jpeg|.*png|.*JPG|.*JPEG|.*PNG");
        // Browsing starts in the public Downloads directory on external storage.
        dialog.loadFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath());
        dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {

            @Override
            public void onFileSelected(final Dialog source, final File file) {
                // The chooser is hidden before the crop screen starts.
                source.hide();

                final Uri sourceUri = Uri.fromFile(file);
                String extension = "";
                final String fileName = file.getName();
                // The extension is the text after the last dot, or empty when there is no dot:
                // photo.v2.png gives png, and README gives an empty string.
                final int i = fileName.lastIndexOf('.');
                if (i >= 0)
                    extension = fileName.substring(i + 1);
                // The cropped copy goes to the cache directory under a name built from the side,
                // so each side overwrites only its own crop. Picking photo.png on the left side
                // writes croppedleft.png; a file with no dot gives croppedleft. with a trailing
                // dot.
                final Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped" + BarSide.SIDE + "." +
                        extension));

                // Crop screen colors come from the app's blue and darkBlue color resources.
                final UCrop.Options options = new UCrop.Options();
                options.setStatusBarColor(res.getColor(R.color.darkBlue));
                options.setToolbarColor(res.getColor(R.color.blue));

                // Started from the activity with UCrop.REQUEST_CROP, so the result is delivered
                // through the activity under that code.
                UCrop.of(sourceUri, destination)
                        .withOptions(options)
                        .start(activity, UCrop.REQUEST_CROP);
            }

            // The library's second callback, which receives a folder and a name, is left empty, so
            // that path stores nothing.
            @Override
            public void onFileSelected(final Dialog source, final File folder, final String name) {
            }
        });
        // Kept as the current dialog so it can be retrieved through getCurrentDialog.
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * Explains why storage access is needed. When the user taps OK it requests the permission with
     * the same code 4 that background() uses.
     */
    public void iDialogInfo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.permission));
        // This local view hides the fragment's view field inside this method.
        final View view = LayoutInflater.from(context).inflate(R.layout.info, null);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.iePermission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // The request itself does not open the file chooser.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            }
        });
        builder.setView(view);
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * A single dim slider with an unshifted range, stored as BackgroundDim and shown as a
     * percentage.
     */
    private void dimScreen() {
        backgroundDim = (TextView) view.findViewById(R.id.backgroundDim);
        backgroundDimValue = (SeekBar) view.findViewById(R.id.backgroundDimValue);
        backgroundDimValue.setMax(Values.backgroundDimMax());
        backgroundDimValue.setProgress(preferences.getInt(BarSide.SIDE + "BackgroundDim", Values.backgroundDim()));
        backgroundDim.setText(res.getText(R.string.dim).toString() + " " + backgroundDimValue.getProgress() + "%");
        backgroundDimValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                backgroundDim.setText(res.getText(R.string.dim).toString() + " " + backgroundDimValue.getProgress() +
                        "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                backgroundDim.setText(res.getText(R.string.dim).toString() + " " + backgroundDimValue.getProgress() +
                        "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                backgroundDim.setText(res.getText(R.string.dim).toString() + " " + backgroundDimValue.getProgress() +
                        "%");
                preferences.putInt(BarSide.SIDE + "BackgroundDim", seekBar.getProgress());
                iCommand("backgroundDim");
            }
        });

        // The dim screen panel follows the common toggle pattern.
        dimScreenLay = (LinearLayout) view.findViewById(R.id.dimScreenLay);
        dimScreenLay.setVisibility(View.GONE);
        dimScreenSet = (LinearLayout) view.findViewById(R.id.dimScreenSet);
        dimScreenSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!dimScreenOpen) {
                    closeAll();
                    translateIn(dimScreenLay);
                    dimScreenOpen = true;
                } else {
                    translateOut(dimScreenLay);
                    dimScreenOpen = false;
                }
            }
        });
    }

    /**
     * Builds the signature settings: font, style-in-line, size, padding, transparency, color,
     * shadow radius and shadow color. Fonts are laid out four per row, each row its own
     * RadioGroup. The chosen font is stored as a string holding its index into the family and
     * style tables.
     */
    public void signatures() {
        // Pairs a created Typeface with its index in the tables below; the index, not the
        // Typeface, is what gets stored.
        class TypefaceId {
            private Typeface t;
            private int id;

            public TypefaceId(final Typeface t, final int id) {
                this.t = t;
                this.id = id;
            }

            public Typeface getTypeface() {
                return t;
            }

            public int getId() {
                return id;
            }
        }
        // Capacity matches the 26 table entries. Fonts the system cannot create are skipped, so
        // the list may end up shorter.
        final ArrayList<TypefaceId> fonts = new ArrayList<TypefaceId>();
        fonts.ensureCapacity(26);
        // fFamily and fStyle are parallel arrays: entry j of each together describes one font.
        // Both must keep 26 entries in the same order, because changing the order changes what a
        // stored index means.
        final String[] fFamily = {"sans-serif", "sans-serif", "sans-serif", "sans-serif", "sans-serif-light",
                "sans-serif-light", "sans-serif-thin", "sans-serif-thin", "sans-serif-condensed", "sans-serif-condensed",
                "sans-serif-condensed", "sans-serif-condensed", "sans-serif-medium", "sans-serif-medium",
                "sans-serif-black", "sans-serif-black", "serif", "serif", "serif", "serif", "monospace",
                "serif-monospace", "casual", "cursive", "cursive", "sans-serif-smallcaps"};
        final int[] fStyle = {Typeface.NORMAL, Typeface.ITALIC, Typeface.BOLD, Typeface.BOLD_ITALIC, Typeface.NORMAL,
                Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC, Typeface.BOLD,
                Typeface.BOLD_ITALIC, Typeface.NORMAL, Typeface.ITALIC, Typeface.NORMAL, Typeface.ITALIC,
                Typeface.NORMAL, Typeface.ITALIC, Typeface.BOLD, Typeface.BOLD_ITALIC, Typeface.NORMAL, Typeface.NORMAL,
                Typeface.NORMAL, Typeface.NORMAL, Typeface.BOLD, Typeface.NORMAL};
        // Each font keeps its table index j even when earlier entries were skipped, so the indices
        // in the list can have gaps.
        for (int j = 0; j < 26; j++) {
            final Typeface font = Typeface.create(fFamily[j], fStyle[j]);
            // A null result from Typeface.create drops that entry.
            if (font != null)
                fonts.add(new TypefaceId(font, j));
        }
        final LinearLayout fontGroup = (LinearLayout) view.findViewById(R.id.fontGroup);
        // Buttons are created through a themed wrapper so they take the Radio style.
        final ContextThemeWrapper radio = new ContextThemeWrapper(context, R.style.Radio);
        RadioGroup buttonGroup = null;
        // four font buttons per row
        for (int k = 0; k < fonts.size(); k++) {
            // A new row starts at every fourth font. With all 26 fonts, k = 0, 4, 8, ..., 24 open
            // seven rows, and the last row holds two buttons.
            if (k % 4 == 0) {
                buttonGroup = new RadioGroup(context);
                final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                        .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonGroup.setLayoutParams(lParams);
                buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 4, with width 0 and weight 1 per button, splits each row into
                // four equal columns, so a short final row keeps the same column widths.
                buttonGroup.setWeightSum(4);
                fontGroup.addView(buttonGroup);
            }
            final TypefaceId tf = fonts.get(k);
            final RadioButton button = new RadioButton(radio);
            final RadioGroup.LayoutParams lParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams
                    .WRAP_CONTENT);
            lParams.weight = 1;
            button.setLayoutParams(lParams);
            button.setGravity(Gravity.CENTER);
            button.setTypeface(tf.getTypeface());
            button.setText(R.string.signatures);
            // The tag is the table index as a string. It links the button to the stored
            // TextTypeface value and lets the click handler find buttons in other rows.
            button.setTag(String.valueOf(tf.getId()));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // the buttons live in several radio groups, so uncheck the others by hand
                    for (int i = 0; i < 26; i++) {
                        // Every possible index is looked up; a skipped font's tag returns null and
                        // is passed over. The clicked button itself stays checked.
                        final View view = fontGroup.findViewWithTag(String.valueOf(i));
                        if (view == null || view.getTag() == null)
                            continue;
                        final String tag = (String) view.getTag();
                        final String clickedTag = (String) v.getTag();
                        if (!tag.equals(clickedTag))
                            ((RadioButton) view).setChecked(false);
                    }
                    // Stores the tag of the clicked button and notifies the service. Clicking the
                    // font that is already selected stores the same value again.
                    preferences.putString(BarSide.SIDE + "TextTypeface", String.valueOf(v.getTag()));
                    iCommand("textTypeface");
                }
            });
            buttonGroup.addView(button);
        }
        // Restores the selection by finding the button whose tag equals the stored string.
        final String textTypeface = preferences.getString(BarSide.SIDE + "TextTypeface", Values.textTypeface());
        RadioButton fTF = (RadioButton) fontGroup.findViewWithTag(textTypeface);
        // If no button has that tag, for example because that font could not be created on this
        // device, the first button of fontGroup's second child is checked instead. The preference
        // itself is left unchanged.
        if (fTF == null)
            fTF = (RadioButton) ((RadioGroup) fontGroup.getChildAt(1)).getChildAt(0);
        fTF.setChecked(true);

        styleInLine = (CheckBox) view.findViewById(R.id.styleInLine);
        // Style-in-line is a plain boolean, stored as TextStyleInLine and restored before its
        // listener is attached.
        if (preferences.getBoolean(BarSide.SIDE + "TextStyleInLine", Values.textStyleInLine()))
            styleInLine.setChecked(true);
        else
            styleInLine.setChecked(false);
        // Every toggle stores the new state and sends textStyleInLine.
        styleInLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "TextStyleInLine", isChecked);
                iCommand("textStyleInLine");
            }
        });

        textSize = (TextView) view.findViewById(R.id.textSize);
        textSizeValue = (SeekBar) view.findViewById(R.id.textSizeValue);
        // The text size range depends on the context and is not shifted, so progress is the stored
        // pixel size.
        textSizeValue.setMax(Values.textSizeMax(context));
        textSizeValue.setProgress(preferences.getInt(BarSide.SIDE + "TextSize", Values.textSize(context)));
        textSize.setText(res.getText(R.string.size) + " " + textSizeValue.getProgress() + "px");
        textSizeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                textSize.setText(res.getText(R.string.size) + " " + textSizeValue.getProgress() + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                textSize.setText(res.getText(R.string.size) + " " + textSizeValue.getProgress() + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                textSize.setText(res.getText(R.string.size) + " " + textSizeValue.getProgress() + "px");
                preferences.putInt(BarSide.SIDE + "TextSize", seekBar.getProgress());
                iCommand("textSize");
            }
        });

        // Text padding is an unshifted pixel slider with a context-dependent maximum.
        textPadding = (TextView) view.findViewById(R.id.textPadding);
        textPaddingValue = (SeekBar) view.findViewById(R.id.textPaddingValue);
        textPaddingValue.setMax(Values.textPaddingMax(context));
        textPaddingValue.setProgress(preferences.getInt(BarSide.SIDE + "TextPadding", Values.textPadding(context)));
        textPadding.setText(res.getText(R.string.padding) + " " + textPaddingValue.getProgress() + "px");
        textPaddingValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                textPadding.setText(res.getText(R.string.padding) + " " + textPaddingValue.getProgress() + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                textPadding.setText(res.getText(R.string.padding) + " " + textPaddingValue.getProgress() + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                textPadding.setText(res.getText(R.string.padding) + " " + textPaddingValue.getProgress() + "px");
                preferences.putInt(BarSide.SIDE + "TextPadding", seekBar.getProgress());
                iCommand("textPadding");
            }
        });

        // Text transparency is an unshifted percentage slider.
        textTransparency = (TextView) view.findViewById(R.id.textTransparency);
        textTransparencyValue = (SeekBar) view.findViewById(R.id.textTransparencyValue);
        textTransparencyValue.setMax(Values.textTransparencyMax());
        textTransparencyValue.setProgress(preferences.getInt(BarSide.SIDE + "TextTransparency", Values
                .textTransparency()));
        textTransparency.setText(res.getText(R.string.transparency) + " " + textTransparencyValue.getProgress() + "%");
        textTransparencyValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                textTransparency.setText(res.getText(R.string.transparency) + " " + textTransparencyValue
                        .getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                textTransparency.setText(res.getText(R.string.transparency) + " " + textTransparencyValue
                        .getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                textTransparency.setText(res.getText(R.string.transparency) + " " + textTransparencyValue
                        .getProgress() + "%");
                preferences.putInt(BarSide.SIDE + "TextTransparency", seekBar.getProgress());
                iCommand("textTransparency");
            }
        });

        textColorValue = (ImageView) view.findViewById(R.id.textColorValue);
        textColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE + "TextColor", Values
                .textColor())));
        textColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The text color and text shadow color pickers both start from black.
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.BLACK, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "TextColor", color);
                                textColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("textColor");
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            }
        });

        // The shadow radius is stored in pixels with no shift.
        textShadowRadius = (TextView) view.findViewById(R.id.textShadowRadius);
        textShadowRadiusValue = (SeekBar) view.findViewById(R.id.textShadowRadiusValue);
        textShadowRadiusValue.setMax(Values.textShadowRadiusMax());
        textShadowRadiusValue.setProgress(preferences.getInt(BarSide.SIDE + "TextShadowRadius", Values
                .textShadowRadius()));
        textShadowRadius.setText(res.getText(R.string.shadowRadius) + " " + textShadowRadiusValue.getProgress() + "px");
        textShadowRadiusValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                textShadowRadius.setText(res.getText(R.string.shadowRadius) + " " + textShadowRadiusValue.getProgress
                        () + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                textShadowRadius.setText(res.getText(R.string.shadowRadius) + " " + textShadowRadiusValue.getProgress
                        () + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                textShadowRadius.setText(res.getText(R.string.shadowRadius) + " " + textShadowRadiusValue.getProgress
                        () + "px");
                preferences.putInt(BarSide.SIDE + "TextShadowRadius", seekBar.getProgress());
                iCommand("textShadowRadius");
            }
        });

        textShadowColorValue = (ImageView) view.findViewById(R.id.textShadowColorValue);
        textShadowColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE +
                "TextShadowColor", Values.textShadowColor())));
        textShadowColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.BLACK, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "TextShadowColor", color);
                                textShadowColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("textShadowColor");
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            }
        });

        // The signatures panel follows the common toggle pattern.
        signaturesLay = (LinearLayout) view.findViewById(R.id.signaturesLay);
        signaturesLay.setVisibility(View.GONE);
        signaturesSet = (LinearLayout) view.findViewById(R.id.signaturesSet);
        signaturesSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!signaturesOpen) {
                    closeAll();
                    translateIn(signaturesLay);
                    signaturesOpen = true;
                } else {
                    translateOut(signaturesLay);
                    signaturesOpen = false;
                }
            }
        });
    }

    /**
     * Maps a column count from 1 to 6 onto six radio buttons and back. A stored count outside 1..6
     * leaves every button unchecked. The spacing sliders set the gaps between cells, in pixels and
     * with no shift.
     */
    private void columns() {
        columns = (RadioGroup) view.findViewById(R.id.columns);
        column1 = (RadioButton) view.findViewById(R.id.column1);
        column2 = (RadioButton) view.findViewById(R.id.column2);
        column3 = (RadioButton) view.findViewById(R.id.column3);
        column4 = (RadioButton) view.findViewById(R.id.column4);
        column5 = (RadioButton) view.findViewById(R.id.column5);
        column6 = (RadioButton) view.findViewById(R.id.column6);
        final int columnsAmount = preferences.getInt(BarSide.SIDE + "Columns", Values.columns());
        if (columnsAmount == 1)
            column1.setChecked(true);
        else if (columnsAmount == 2)
            column2.setChecked(true);
        else if (columnsAmount == 3)
            column3.setChecked(true);
        else if (columnsAmount == 4)
            column4.setChecked(true);
        else if (columnsAmount == 5)
            column5.setChecked(true);
        else if (columnsAmount == 6)
            column6.setChecked(true);
        // Stores the count for the checked button. The command is sent even when the id matches
        // none of the six, such as -1 after the group is cleared.
        columns.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.column1)
                    preferences.putInt(BarSide.SIDE + "Columns", 1);
                else if (checkedId == R.id.column2)
                    preferences.putInt(BarSide.SIDE + "Columns", 2);
                else if (checkedId == R.id.column3)
                    preferences.putInt(BarSide.SIDE + "Columns", 3);
                else if (checkedId == R.id.column4)
                    preferences.putInt(BarSide.SIDE + "Columns", 4);
                else if (checkedId == R.id.column5)
                    preferences.putInt(BarSide.SIDE + "Columns", 5);
                else if (checkedId == R.id.column6)
                    preferences.putInt(BarSide.SIDE + "Columns", 6);
                iCommand("columns");
            }
        });

        verticalSpace = (TextView) view.findViewById(R.id.verticalSpace);
        verticalSpaceValue = (SeekBar) view.findViewById(R.id.verticalSpaceValue);
        // Vertical and horizontal space have context-dependent maximums but fixed defaults.
        verticalSpaceValue.setMax(Values.verticalSpaceMax(context));
        verticalSpaceValue.setProgress(preferences.getInt(BarSide.SIDE + "VerticalSpace", Values.verticalSpace()));
        verticalSpace.setText(res.getString(R.string.verticalSpace) + " " + verticalSpaceValue.getProgress() + "px");
        verticalSpaceValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                verticalSpace.setText(res.getString(R.string.verticalSpace) + " " + verticalSpaceValue.getProgress() +
                        "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                verticalSpace.setText(res.getString(R.string.verticalSpace) + " " + verticalSpaceValue.getProgress() +
                        "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                verticalSpace.setText(res.getString(R.string.verticalSpace) + " " + verticalSpaceValue.getProgress() +
                        "px");
                preferences.putInt(BarSide.SIDE + "VerticalSpace", seekBar.getProgress());
                iCommand("verticalSpace");
            }
        });

        horizontalSpace = (TextView) view.findViewById(R.id.horizontalSpace);
        horizontalSpaceValue = (SeekBar) view.findViewById(R.id.horizontalSpaceValue);
        horizontalSpaceValue.setMax(Values.horizontalSpaceMax(context));
        horizontalSpaceValue.setProgress(preferences.getInt(BarSide.SIDE + "HorizontalSpace", Values.horizontalSpace()));
        horizontalSpace.setText(res.getString(R.string.horizontalSpace) + " " + horizontalSpaceValue.getProgress() +
                "px");
        horizontalSpaceValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                horizontalSpace.setText(res.getString(R.string.horizontalSpace) + " " + horizontalSpaceValue
                        .getProgress() + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                horizontalSpace.setText(res.getString(R.string.horizontalSpace) + " " + horizontalSpaceValue
                        .getProgress() + "px");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                horizontalSpace.setText(res.getString(R.string.horizontalSpace) + " " + horizontalSpaceValue
                        .getProgress() + "px");
                preferences.putInt(BarSide.SIDE + "HorizontalSpace", seekBar.getProgress());
                iCommand("horizontalSpace");
            }
        });

        // The columns panel follows the common toggle pattern.
        columnsLay = (LinearLayout) view.findViewById(R.id.columnsLay);
        columnsLay.setVisibility(View.GONE);
        columnsSet = (LinearLayout) view.findViewById(R.id.columnsSet);
        columnsSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!columnsOpen) {
                    closeAll();
                    translateIn(columnsLay);
                    columnsOpen = true;
                } else {
                    translateOut(columnsLay);
                    columnsOpen = false;
                }
            }
        });
    }

    /**
     * Sets up bar height (a percentage, min-shifted), vertical placement (top, center or bottom)
     * and horizontal offset (a percentage, unshifted).
     */
    public void bar() {
        barHeight = (TextView) view.findViewById(R.id.barHeight);
        barHeightValue = (SeekBar) view.findViewById(R.id.barHeightValue);
        // The height range runs from 0 to barHeightMax(context) minus barHeightMin, and the
        // minimum is added back when the value is shown or stored.
        barHeightValue.setMax(Values.barHeightMax(context) - Values.barHeightMin());
        barHeightValue.setProgress(preferences.getInt(BarSide.SIDE + "BarHeight", Values.barHeight()) - Values.barHeightMin());
        barHeight.setText(res.getString(R.string.height) + " " + (barHeightValue.getProgress() + Values
                .barHeightMin()) + "%");
        barHeightValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                barHeight.setText(res.getString(R.string.height) + " " + (barHeightValue.getProgress() + Values
                        .barHeightMin()) + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                barHeight.setText(res.getString(R.string.height) + " " + (barHeightValue.getProgress() + Values
                        .barHeightMin()) + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                barHeight.setText(res.getString(R.string.height) + " " + (barHeightValue.getProgress() + Values
                        .barHeightMin()) + "%");
                preferences.putInt(BarSide.SIDE + "BarHeight", seekBar.getProgress() + Values.barHeightMin());
                iCommand("barHeight");
            }
        });

        barGravity = (TextView) view.findViewById(R.id.barGravity);
        barGravityGroup = (RadioGroup) view.findViewById(R.id.barGravityGroup);
        barGravityTop = (RadioButton) view.findViewById(R.id.barGravityTop);
        barGravityCenter = (RadioButton) view.findViewById(R.id.barGravityCenter);
        barGravityBottom = (RadioButton) view.findViewById(R.id.barGravityBottom);
        // Placement is stored as the Gravity constant itself. Any other stored value leaves all
        // three buttons unchecked.
        final int gravity = preferences.getInt(BarSide.SIDE + "BarGravity", Values.barGravity());
        if (gravity == Gravity.TOP)
            barGravityTop.setChecked(true);
        else if (gravity == Gravity.CENTER)
            barGravityCenter.setChecked(true);
        else if (gravity == Gravity.BOTTOM)
            barGravityBottom.setChecked(true);
        // Writes Gravity.TOP, CENTER or BOTTOM for the matching button, and sends barGravity
        // whatever id arrives.
        barGravityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.barGravityTop)
                    preferences.putInt(BarSide.SIDE + "BarGravity", Gravity.TOP);
                else if (checkedId == R.id.barGravityCenter)
                    preferences.putInt(BarSide.SIDE + "BarGravity", Gravity.CENTER);
                else if (checkedId == R.id.barGravityBottom)
                    preferences.putInt(BarSide.SIDE + "BarGravity", Gravity.BOTTOM);
                iCommand("barGravity");
            }
        });

        // The horizontal offset range depends on the context, and progress is stored directly.
        barXOffset = (TextView) view.findViewById(R.id.barXOffset);
        barXOffsetValue = (SeekBar) view.findViewById(R.id.barXOffsetValue);
        barXOffsetValue.setMax(Values.barXOffsetMax(context));
        barXOffsetValue.setProgress(preferences.getInt(BarSide.SIDE + "BarXOffset", Values.barXOffset()));
        barXOffset.setText(res.getString(R.string.offsetX) + " " + barXOffsetValue.getProgress() + "%");
        barXOffsetValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                barXOffset.setText(res.getString(R.string.offsetX) + " " + barXOffsetValue.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                barXOffset.setText(res.getString(R.string.offsetX) + " " + barXOffsetValue.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                barXOffset.setText(res.getString(R.string.offsetX) + " " + barXOffsetValue.getProgress() + "%");
                preferences.putInt(BarSide.SIDE + "BarXOffset", seekBar.getProgress());
                iCommand("barXOffset");
            }
        });

        // The bar panel follows the common toggle pattern.
        barLay = (LinearLayout) view.findViewById(R.id.barLay);
        barLay.setVisibility(View.GONE);
        barSet = (LinearLayout) view.findViewById(R.id.barSet);
        barSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning()) return;
                if (!barOpen) {
                    closeAll();
                    translateIn(barLay);
                    barOpen = true;
                } else {
                    translateOut(barLay);
                    barOpen = false;
                }
            }
        });
    }

    /**
     * Sets up the bar's open and close animations (translation, alpha and scale, one checkbox
     * each), click feedback (alpha, scale and rotation), and a one-of-nine choice of icon and text
     * animation, each with a length slider in milliseconds. The open set and the close set each
     * keep at least one box checked; the click boxes have no such rule.
     */
    public void animation() {
        openTranslation = (CheckBox) view.findViewById(R.id.openTranslation);
        openAlpha = (CheckBox) view.findViewById(R.id.openAlpha);
        openScale = (CheckBox) view.findViewById(R.id.openScale);
        // The three open boxes are restored before any listener is attached, so restoring them
        // does not trigger the keep-one rule.
        openTranslation.setChecked(preferences.getBoolean(BarSide.SIDE + "OpenTranslation", Values.openTranslation()));
        openAlpha.setChecked(preferences.getBoolean(BarSide.SIDE + "OpenAlpha", Values.openAlpha()));
        openScale.setChecked(preferences.getBoolean(BarSide.SIDE + "OpenScale", Values.openScale()));
        // each listener re-checks its box when it would leave no open animation selected
        openTranslation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // In effect, this box is forced back on whenever both other open boxes are off.
                // Trace with only translation checked: unchecking it calls this with false, both
                // others are off, so setChecked(true) runs. That fires this listener again with
                // true, the test still holds, and setChecked(true) is now a no-op, so the stored
                // true value is never overwritten.
                if ((!isChecked && isChecked) || (!openAlpha.isChecked() && !openScale.isChecked()))
                    openTranslation.setChecked(true);
                else {
                    preferences.putBoolean(BarSide.SIDE + "OpenTranslation", isChecked);
                    iCommand("openTranslation");
                }
            }
        });
        openAlpha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The same keep-one rule, centred on the alpha box.
                if ((!isChecked && isChecked) || (!openTranslation.isChecked() && !openScale.isChecked()))
                    openAlpha.setChecked(true);
                else {
                    preferences.putBoolean(BarSide.SIDE + "OpenAlpha", isChecked);
                    iCommand("openAlpha");
                }
            }
        });
        openScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The same keep-one rule, centred on the scale box.
                if ((!isChecked && isChecked) || (!openTranslation.isChecked() && !openAlpha.isChecked()))
                    openScale.setChecked(true);
                else {
                    preferences.putBoolean(BarSide.SIDE + "OpenScale", isChecked);
                    iCommand("openScale");
                }
            }
        });

        open = (TextView) view.findViewById(R.id.open);
        openValue = (SeekBar) view.findViewById(R.id.openValue);
        // The open length is min-shifted: the bar runs from 0 to openMax minus openMin, and the
        // value is shown and stored as progress plus openMin.
        openValue.setMax(Values.openMax() - Values.openMin());
        openValue.setProgress(preferences.getInt(BarSide.SIDE + "Open", Values.open()) - Values.openMin());
        open.setText(res.getString(R.string.length) + " " + (openValue.getProgress() + Values.openMin()) + "ms");
        openValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                open.setText(res.getString(R.string.length) + " " + (openValue.getProgress() + Values.openMin()) + "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                open.setText(res.getString(R.string.length) + " " + (openValue.getProgress() + Values.openMin()) + "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                open.setText(res.getString(R.string.length) + " " + (openValue.getProgress() + Values.openMin()) + "ms");
                preferences.putInt(BarSide.SIDE + "Open", seekBar.getProgress() + Values.openMin());
                iCommand("open");
            }
        });

        // The length controls start hidden only when all three open boxes are restored unchecked,
        // which can come only from stored values because the listeners keep one box on. Visibility
        // is not updated again when boxes change later.
        if (!openTranslation.isChecked() && !openAlpha.isChecked() && !openScale.isChecked()) {
            open.setVisibility(View.GONE);
            openValue.setVisibility(View.GONE);
        } else {
            open.setVisibility(View.VISIBLE);
            openValue.setVisibility(View.VISIBLE);
        }

        closeTranslation = (CheckBox) view.findViewById(R.id.closeTranslation);
        closeAlpha = (CheckBox) view.findViewById(R.id.closeAlpha);
        closeScale = (CheckBox) view.findViewById(R.id.closeScale);
        // The close boxes are restored from their own keys, independent of the open set.
        closeTranslation.setChecked(preferences.getBoolean(BarSide.SIDE + "CloseTranslation", Values.closeTranslation()));
        closeAlpha.setChecked(preferences.getBoolean(BarSide.SIDE + "CloseAlpha", Values.closeAlpha()));
        closeScale.setChecked(preferences.getBoolean(BarSide.SIDE + "CloseScale", Values.closeScale()));
        closeTranslation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The same keep-one rule as the open boxes, applied to the close set.
                if ((!isChecked && isChecked) || (!closeAlpha.isChecked() && !closeScale.isChecked()))
                    closeTranslation.setChecked(true);
                else {
                    preferences.putBoolean(BarSide.SIDE + "CloseTranslation", isChecked);
                    iCommand("closeTranslation");
                }
            }
        });
        closeAlpha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if ((!isChecked && isChecked) || (!closeTranslation.isChecked() && !closeScale.isChecked()))
                    closeAlpha.setChecked(true);
                else {
                    preferences.putBoolean(BarSide.SIDE + "CloseAlpha", isChecked);
                    iCommand("closeAlpha");
                }
            }
        });
        closeScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if ((!isChecked && isChecked) || (!closeTranslation.isChecked() && !closeAlpha.isChecked()))
                    closeScale.setChecked(true);
                else {
                    preferences.putBoolean(BarSide.SIDE + "CloseScale", isChecked);
                    iCommand("closeScale");
                }
            }
        });

        // The close length uses the same min-shifted scheme as the open length.
        close = (TextView) view.findViewById(R.id.close);
        closeValue = (SeekBar) view.findViewById(R.id.closeValue);
        closeValue.setMax(Values.closeMax() - Values.closeMin());
        closeValue.setProgress(preferences.getInt(BarSide.SIDE + "Close", Values.close()) - Values.closeMin());
        close.setText(res.getString(R.string.length) + " " + (closeValue.getProgress() + Values.closeMin()) + "ms");
        closeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                close.setText(res.getString(R.string.length) + " " + (closeValue.getProgress() + Values.closeMin()) +
                        "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                close.setText(res.getString(R.string.length) + " " + (closeValue.getProgress() + Values.closeMin()) +
                        "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                close.setText(res.getString(R.string.length) + " " + (closeValue.getProgress() + Values.closeMin()) +
                        "ms");
                preferences.putInt(BarSide.SIDE + "Close", seekBar.getProgress() + Values.closeMin());
                iCommand("close");
            }
        });

        // Visibility follows the restored close boxes once, in the same way as for open.
        if (!closeTranslation.isChecked() && !closeAlpha.isChecked() && !closeScale.isChecked()) {
            close.setVisibility(View.GONE);
            closeValue.setVisibility(View.GONE);
        } else {
            close.setVisibility(View.VISIBLE);
            closeValue.setVisibility(View.VISIBLE);
        }

        // The click feedback boxes are independent; each change is stored and sent directly.
        clickAlpha = (CheckBox) view.findViewById(R.id.clickAlpha);
        clickScale = (CheckBox) view.findViewById(R.id.clickScale);
        clickRotation = (CheckBox) view.findViewById(R.id.clickRotation);
        clickAlpha.setChecked(preferences.getBoolean(BarSide.SIDE + "ClickAlpha", Values.clickAlpha()));
        clickScale.setChecked(preferences.getBoolean(BarSide.SIDE + "ClickScale", Values.clickScale()));
        clickRotation.setChecked(preferences.getBoolean(BarSide.SIDE + "ClickRotation", Values.clickRotation()));
        clickAlpha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "ClickAlpha", isChecked);
                iCommand("clickAlpha");
            }
        });
        clickScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "ClickScale", isChecked);
                iCommand("clickScale");
            }
        });
        clickRotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "ClickRotation", isChecked);
                iCommand("clickRotation");
            }
        });

        click = (TextView) view.findViewById(R.id.click);
        clickValue = (SeekBar) view.findViewById(R.id.clickValue);
        // The click length is not min-shifted, so progress is the stored number of milliseconds.
        clickValue.setMax(Values.clickMax());
        clickValue.setProgress(preferences.getInt(BarSide.SIDE + "Click", Values.click()));
        click.setText(res.getString(R.string.length) + " " + clickValue.getProgress() + "ms");
        clickValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                click.setText(res.getString(R.string.length) + " " + clickValue.getProgress() + "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                click.setText(res.getString(R.string.length) + " " + clickValue.getProgress() + "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                click.setText(res.getString(R.string.length) + " " + clickValue.getProgress() + "ms");
                preferences.putInt(BarSide.SIDE + "Click", seekBar.getProgress());
                iCommand("click");
            }
        });

        // The nine icon animation buttons are spread over three RadioGroups, so no single group
        // can keep one selection across all of them. Each click handler therefore clears all three
        // groups and then re-checks its own button.
        final RadioGroup iconAnimationGroup1 = (RadioGroup) view.findViewById(R.id.iconAnimationGroup1);
        final RadioGroup iconAnimationGroup2 = (RadioGroup) view.findViewById(R.id.iconAnimationGroup2);
        final RadioGroup iconAnimationGroup3 = (RadioGroup) view.findViewById(R.id.iconAnimationGroup3);
        iAlpha = (RadioButton) view.findViewById(R.id.iAlpha);
        iTranslation1 = (RadioButton) view.findViewById(R.id.iTranslation1);
        iTranslation2 = (RadioButton) view.findViewById(R.id.iTranslation2);
        iTranslation3 = (RadioButton) view.findViewById(R.id.iTranslation3);
        iRotation1 = (RadioButton) view.findViewById(R.id.iRotation1);
        iRotation2 = (RadioButton) view.findViewById(R.id.iRotation2);
        iScale1 = (RadioButton) view.findViewById(R.id.iScale1);
        iScale2 = (RadioButton) view.findViewById(R.id.iScale2);
        iNone = (RadioButton) view.findViewById(R.id.iNone);

        // All nine buttons are unchecked first, so only the stored choice ends up checked whatever
        // the layout declared.
        iAlpha.setChecked(false);
        iTranslation1.setChecked(false);
        iTranslation2.setChecked(false);
        iTranslation3.setChecked(false);
        iRotation1.setChecked(false);
        iRotation2.setChecked(false);
        iScale1.setChecked(false);
        iScale2.setChecked(false);
        iNone.setChecked(false);
        // The stored string selects one button. A value other than the nine names leaves none
        // checked.
        final String iconAnimation = preferences.getString(BarSide.SIDE + "IconAnimation", Values.iconAnimation());
        if (iconAnimation.equals("alpha"))
            iAlpha.setChecked(true);
        else if (iconAnimation.equals("translation1"))
            iTranslation1.setChecked(true);
        else if (iconAnimation.equals("translation2"))
            iTranslation2.setChecked(true);
        else if (iconAnimation.equals("translation3"))
            iTranslation3.setChecked(true);
        else if (iconAnimation.equals("rotation1"))
            iRotation1.setChecked(true);
        else if (iconAnimation.equals("rotation2"))
            iRotation2.setChecked(true);
        else if (iconAnimation.equals("scale1"))
            iScale1.setChecked(true);
        else if (iconAnimation.equals("scale2"))
            iScale2.setChecked(true);
        else if (iconAnimation.equals("none"))
            iNone.setChecked(true);

        // Each handler stores the choice, sends the command and then fixes the checked state. Any
        // choice other than none also brings back the length label and slider.
        iAlpha.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "alpha");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iAlpha.setChecked(true);
                // The length widgets are shown again only if choosing none hid them earlier.
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iTranslation1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "translation1");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iTranslation1.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iTranslation2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "translation2");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iTranslation2.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iTranslation3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "translation3");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iTranslation3.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iRotation1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "rotation1");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iRotation1.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iRotation2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "rotation2");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iRotation2.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iScale1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "scale1");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iScale1.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        iScale2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "scale2");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iScale2.setChecked(true);
                if (icon.getVisibility() == View.GONE) {
                    icon.setVisibility(View.VISIBLE);
                    iconValue.setVisibility(View.VISIBLE);
                }
            }
        });
        // Choosing none hides the length label and slider; any other choice shows them again.
        iNone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "IconAnimation", "none");
                iCommand("iconAnimation");
                iconAnimationGroup1.clearCheck();
                iconAnimationGroup2.clearCheck();
                iconAnimationGroup3.clearCheck();
                iNone.setChecked(true);
                icon.setVisibility(View.GONE);
                iconValue.setVisibility(View.GONE);
            }
        });

        // These fields are assigned after the click handlers that use them. That works because the
        // handlers run only on later taps, after this method has returned.
        icon = (TextView) view.findViewById(R.id.icon);
        iconValue = (SeekBar) view.findViewById(R.id.iconValue);
        // The icon length is min-shifted, like the open and close lengths.
        iconValue.setMax(Values.iconMax() - Values.iconMin());
        iconValue.setProgress(preferences.getInt(BarSide.SIDE + "Icon", Values.icon()) - Values.iconMin());
        icon.setText(res.getString(R.string.length) + " " + (iconValue.getProgress() + Values.iconMin()) + "ms");
        iconValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                icon.setText(res.getString(R.string.length) + " " + (iconValue.getProgress() + Values.iconMin()) +
                        "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                icon.setText(res.getString(R.string.length) + " " + (iconValue.getProgress() + Values.iconMin()) + "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                icon.setText(res.getString(R.string.length) + " " + (iconValue.getProgress() + Values.iconMin()) + "ms");
                preferences.putInt(BarSide.SIDE + "Icon", seekBar.getProgress() + Values.iconMin());
                iCommand("icon");
            }
        });

        // The text animation setup mirrors the icon animation setup, with its own three groups,
        // nine buttons, key TextAnimation and command textAnimation.
        final RadioGroup textAnimationGroup1 = (RadioGroup) view.findViewById(R.id.textAnimationGroup1);
        final RadioGroup textAnimationGroup2 = (RadioGroup) view.findViewById(R.id.textAnimationGroup2);
        final RadioGroup textAnimationGroup3 = (RadioGroup) view.findViewById(R.id.textAnimationGroup3);
        tAlpha = (RadioButton) view.findViewById(R.id.tAlpha);
        tTranslation1 = (RadioButton) view.findViewById(R.id.tTranslation1);
        tTranslation2 = (RadioButton) view.findViewById(R.id.tTranslation2);
        tTranslation3 = (RadioButton) view.findViewById(R.id.tTranslation3);
        tRotation1 = (RadioButton) view.findViewById(R.id.tRotation1);
        tRotation2 = (RadioButton) view.findViewById(R.id.tRotation2);
        tScale1 = (RadioButton) view.findViewById(R.id.tScale1);
        tScale2 = (RadioButton) view.findViewById(R.id.tScale2);
        tNone = (RadioButton) view.findViewById(R.id.tNone);

        // All nine text buttons are cleared before the stored choice is applied.
        tAlpha.setChecked(false);
        tTranslation1.setChecked(false);
        tTranslation2.setChecked(false);
        tTranslation3.setChecked(false);
        tRotation1.setChecked(false);
        tRotation2.setChecked(false);
        tScale1.setChecked(false);
        tScale2.setChecked(false);
        tNone.setChecked(false);
        // A stored string outside the nine names leaves every text button unchecked.
        final String textAnimation = preferences.getString(BarSide.SIDE + "TextAnimation", Values.textAnimation());
        if (textAnimation.equals("alpha"))
            tAlpha.setChecked(true);
        else if (textAnimation.equals("translation1"))
            tTranslation1.setChecked(true);
        else if (textAnimation.equals("translation2"))
            tTranslation2.setChecked(true);
        else if (textAnimation.equals("translation3"))
            tTranslation3.setChecked(true);
        else if (textAnimation.equals("rotation1"))
            tRotation1.setChecked(true);
        else if (textAnimation.equals("rotation2"))
            tRotation2.setChecked(true);
        else if (textAnimation.equals("scale1"))
            tScale1.setChecked(true);
        else if (textAnimation.equals("scale2"))
            tScale2.setChecked(true);
        else if (textAnimation.equals("none"))
            tNone.setChecked(true);

        // Like the icon handlers, each text handler stores, sends, clears the three groups and
        // re-checks its own button.
        tAlpha.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "alpha");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tAlpha.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tTranslation1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "translation1");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tTranslation1.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tTranslation2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "translation2");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tTranslation2.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tTranslation3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "translation3");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tTranslation3.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tRotation1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "rotation1");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tRotation1.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tRotation2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "rotation2");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tRotation2.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tScale1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "scale1");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tScale1.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        tScale2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "scale2");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tScale2.setChecked(true);
                if (text.getVisibility() == View.GONE) {
                    text.setVisibility(View.VISIBLE);
                    textValue.setVisibility(View.VISIBLE);
                }
            }
        });
        // Choosing none for text hides the text length label and slider.
        tNone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                preferences.putString(BarSide.SIDE + "TextAnimation", "none");
                iCommand("textAnimation");
                textAnimationGroup1.clearCheck();
                textAnimationGroup2.clearCheck();
                textAnimationGroup3.clearCheck();
                tNone.setChecked(true);
                text.setVisibility(View.GONE);
                textValue.setVisibility(View.GONE);
            }
        });

        // text and textValue are likewise assigned after the handlers that toggle their
        // visibility.
        text = (TextView) view.findViewById(R.id.text);
        textValue = (SeekBar) view.findViewById(R.id.textValue);
        // The text length is min-shifted like the icon length.
        textValue.setMax(Values.textMax() - Values.textMin());
        textValue.setProgress(preferences.getInt(BarSide.SIDE + "Text", Values.text()) - Values.textMin());
        text.setText(res.getString(R.string.length) + " " + (textValue.getProgress() + Values.textMin()) + "ms");
        textValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                text.setText(res.getString(R.string.length) + " " + (textValue.getProgress() + Values.textMin()) + "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                text.setText(res.getString(R.string.length) + " " + (textValue.getProgress() + Values.textMin()) + "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                text.setText(res.getString(R.string.length) + " " + (textValue.getProgress() + Values.textMin()) + "ms");
                preferences.putInt(BarSide.SIDE + "Text", seekBar.getProgress() + Values.textMin());
                iCommand("text");
            }
        });

        // The animation panel follows the common toggle pattern.
        animationLay = (LinearLayout) view.findViewById(R.id.animationLay);
        animationLay.setVisibility(View.GONE);
        animationSet = (LinearLayout) view.findViewById(R.id.animationSet);
        animationSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!animationOpen) {
                    closeAll();
                    translateIn(animationLay);
                    animationOpen = true;
                } else {
                    translateOut(animationLay);
                    animationOpen = false;
                }
            }
        });
    }

    /**
     * Three independent checkboxes choose when to vibrate: opening the bar, closing it and
     * clicking an icon. A slider sets the vibration length in milliseconds, stored with no shift
     * as VibrationValue.
     */
    public void vibration() {
        when = (TextView) view.findViewById(R.id.when);
        whenOpenBar = (CheckBox) view.findViewById(R.id.whenOpenBar);
        whenCloseBar = (CheckBox) view.findViewById(R.id.whenCloseBar);
        whenClickIcon = (CheckBox) view.findViewById(R.id.whenClickIcon);
        whenOpenBar.setChecked(preferences.getBoolean(BarSide.SIDE + "WhenOpenBar", Values.whenOpenBar()));
        whenCloseBar.setChecked(preferences.getBoolean(BarSide.SIDE + "WhenCloseBar", Values.whenCloseBar()));
        whenClickIcon.setChecked(preferences.getBoolean(BarSide.SIDE + "WhenClickIcon", Values.whenClickIcon()));
        // Each checkbox stores its own key and sends a command of the same name in lower camel
        // case.
        whenOpenBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "WhenOpenBar", isChecked);
                iCommand("whenOpenBar");
            }
        });
        whenCloseBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "WhenCloseBar", isChecked);
                iCommand("whenCloseBar");
            }
        });
        whenClickIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "WhenClickIcon", isChecked);
                iCommand("whenClickIcon");
            }
        });

        // The length label and slider follow the unshifted slider pattern.
        vibration = (TextView) view.findViewById(R.id.vibration);
        vibrationValue = (SeekBar) view.findViewById(R.id.vibrationValue);
        vibrationValue.setMax(Values.vibrationMax());
        vibrationValue.setProgress(preferences.getInt(BarSide.SIDE + "VibrationValue", Values.vibration()));
        vibration.setText(res.getString(R.string.length) + " " + vibrationValue.getProgress() + "ms");
        vibrationValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                vibration.setText(res.getString(R.string.length) + " " + vibrationValue.getProgress() + "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                vibration.setText(res.getString(R.string.length) + " " + vibrationValue.getProgress() + "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                vibration.setText(res.getString(R.string.length) + " " + vibrationValue.getProgress() + "ms");
                preferences.putInt(BarSide.SIDE + "VibrationValue", seekBar.getProgress());
                // The command name, vibration, differs from the preference key, VibrationValue.
                iCommand("vibration");
            }
        });

        // The vibration panel follows the common toggle pattern.
        vibrationLay = (LinearLayout) view.findViewById(R.id.vibrationLay);
        vibrationLay.setVisibility(View.GONE);
        vibrationSet = (LinearLayout) view.findViewById(R.id.vibrationSet);
        vibrationSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!vibrationOpen) {
                    closeAll();
                    translateIn(vibrationLay);
                    vibrationOpen = true;
                } else {
                    translateOut(vibrationLay);
                    vibrationOpen = false;
                }
            }
        });
    }

    /**
     * Sets up autohide: four independent checkboxes, an on/off radio pair, and a delay slider that
     * is shown only while autohide is on. The delay is min-shifted and stored in milliseconds.
     */
    public void autohide() {
        // Each of the four hide checkboxes is restored from its key and then stores and sends its
        // own change.
        hideSecondBar = (CheckBox) view.findViewById(R.id.hideSecondBar);
        hideSecondBar.setChecked(preferences.getBoolean(BarSide.SIDE + "HideSecondBar", Values.hideSecondBar()));
        hideSecondBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "HideSecondBar", isChecked);
                iCommand("hideSecondBar");
            }
        });

        hideBack = (CheckBox) view.findViewById(R.id.hideBack);
        hideBack.setChecked(preferences.getBoolean(BarSide.SIDE + "HideBack", Values.hideBack()));
        hideBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "HideBack", isChecked);
                iCommand("hideBack");
            }
        });

        hideOnClick = (CheckBox) view.findViewById(R.id.hideOnClick);
        hideOnClick.setChecked(preferences.getBoolean(BarSide.SIDE + "HideOnClick", Values.hideOnClick()));
        hideOnClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "HideOnClick", isChecked);
                iCommand("hideOnClick");
            }
        });

        // HideAfterClicked follows the same restore-then-listen order as the other three boxes.
        hideAfterClicked = (CheckBox) view.findViewById(R.id.hideAfterClicked);
        hideAfterClicked.setChecked(preferences.getBoolean(BarSide.SIDE + "HideAfterClicked", Values
                .hideAfterClicked()));
        hideAfterClicked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                preferences.putBoolean(BarSide.SIDE + "HideAfterClicked", isChecked);
                iCommand("hideAfterClicked");
            }
        });

        autohide = (TextView) view.findViewById(R.id.autohide);
        autohideValue = (SeekBar) view.findViewById(R.id.autohideValue);
        // Delay range example: with a minimum of 500 and a maximum of 5000 the bar runs from 0 to
        // 4500, and progress 1000 means 1500 ms.
        autohideValue.setMax(Values.autohideMax() - Values.autohideMin());
        autohideValue.setProgress(preferences.getInt(BarSide.SIDE + "Autohide", Values.autohide()) - Values.autohideMin());
        autohide.setText(res.getString(R.string.after) + " " + (autohideValue.getProgress() + Values.autohideMin()) +
                "ms");
        autohideValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                autohide.setText(res.getString(R.string.after) + " " + (autohideValue.getProgress() + Values
                        .autohideMin()) + "ms");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                autohide.setText(res.getString(R.string.after) + " " + (autohideValue.getProgress() + Values
                        .autohideMin()) + "ms");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                autohide.setText(res.getString(R.string.after) + " " + (autohideValue.getProgress() + Values
                        .autohideMin()) + "ms");
                preferences.putInt(BarSide.SIDE + "Autohide", seekBar.getProgress() + Values.autohideMin());
                iCommand("autohide");
            }
        });

        // The radio buttons are looked up before the group so their initial state can be set
        // before the group listener exists.
        autohideEnabled = (RadioButton) view.findViewById(R.id.autohideEnabled);
        autohideDisabled = (RadioButton) view.findViewById(R.id.autohideDisabled);
        final boolean isAutohideEnabled = preferences.getBoolean(BarSide.SIDE + "AutohideEnabled", Values
                .isAutohideEnabled());
        // The initial radio state and slider visibility follow the stored flag. The group listener
        // is attached afterwards, so this setup stores nothing.
        if (isAutohideEnabled) {
            autohideEnabled.setChecked(true);
            autohide.setVisibility(View.VISIBLE);
            autohideValue.setVisibility(View.VISIBLE);
        } else {
            autohideDisabled.setChecked(true);
            autohide.setVisibility(View.GONE);
            autohideValue.setVisibility(View.GONE);
        }

        autohideGroup = (RadioGroup) view.findViewById(R.id.autohideGroup);
        // Shows or hides the delay controls to match the choice. isAutohideEnabled is sent even
        // for an id that matches neither button.
        autohideGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.autohideEnabled) {
                    preferences.putBoolean(BarSide.SIDE + "AutohideEnabled", true);
                    autohide.setVisibility(View.VISIBLE);
                    autohideValue.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.autohideDisabled) {
                    preferences.putBoolean(BarSide.SIDE + "AutohideEnabled", false);
                    autohide.setVisibility(View.GONE);
                    autohideValue.setVisibility(View.GONE);
                }
                iCommand("isAutohideEnabled");
            }
        });

        // This section's panel and header use the ids hideLay and hideSet, unlike the naming used
        // by the other sections.
        autohideLay = (LinearLayout) view.findViewById(R.id.hideLay);
        autohideLay.setVisibility(View.GONE);
        autohideSet = (LinearLayout) view.findViewById(R.id.hideSet);
        autohideSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!autohideOpen) {
                    closeAll();
                    translateIn(autohideLay);
                    autohideOpen = true;
                } else {
                    translateOut(autohideLay);
                    autohideOpen = false;
                }
            }
        });
    }

    /**
     * A single badge switch with an extra permission and notification-access flow, plus a badge
     * color swatch. On API 23 and later, turning badges on requires the contacts, call log and SMS
     * read permissions to be granted already; otherwise a dialog offers to request them and the
     * switch is turned back off. Below API 18 the whole section is hidden.
     */
    public void badge() {
        badge = (CheckBox) view.findViewById(R.id.badge);
        badge.setChecked(preferences.getBoolean(BarSide.SIDE + "Badge", Values.badge()));
        badge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Turning badges off needs no permission check and is stored at once.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                            .M) {
                        // All three permissions must be granted. If any one is missing, the else
                        // branch runs.
                        if (pCheck(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.READ_SMS})) {
                            // Shows the notification access dialog and then stores the enabled
                            // state.
                            bdgDialog();
                            preferences.putBoolean(BarSide.SIDE + "Badge", isChecked);
                            iCommand("badge");
                        } else {
                            // The permission dialog opens first; the switch is unchecked right
                            // after.
                            badgesPermissionsDialog();
                            // Unchecking here re-enters this listener with false, which takes the
                            // last branch: it stores false and sends badge, so the stored state
                            // matches the switch.
                            badge.setChecked(false);
                        }
                    } else {
                        bdgDialog();
                        preferences.putBoolean(BarSide.SIDE + "Badge", isChecked);
                        iCommand("badge");
                    }
                } else {
                    // The off path also catches the re-entry from the permission branch above.
                    preferences.putBoolean(BarSide.SIDE + "Badge", isChecked);
                    iCommand("badge");
                }
            }
        });

        badgeLay = (LinearLayout) view.findViewById(R.id.badgeLay);
        badgeLay.setVisibility(View.GONE);
        badgeSet = (LinearLayout) view.findViewById(R.id.badgeSet);
        badgeSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (translate != null && translate.isRunning())
                    return;
                if (!badgeOpen) {
                    closeAll();
                    translateIn(badgeLay);
                    badgeOpen = true;
                } else {
                    translateOut(badgeLay);
                    badgeOpen = false;
                }
            }
        });

        // The badge color swatch follows the common swatch and picker pattern, seeded with white.
        badgeBackgroundColorValue = (ImageView) view.findViewById(R.id.badgeBackgroundColorValue);
        badgeBackgroundColorValue.setBackgroundDrawable(adjustBackground(preferences.getInt(BarSide.SIDE +
                "BadgeBackgroundColor", Values.badgeBackgroundColor())));
        badgeBackgroundColorValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ColorPickerDialog dialog = new ColorPickerDialog(context, Color.WHITE, new
                        ColorPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorSelected(final int color) {
                                preferences.putInt(BarSide.SIDE + "BadgeBackgroundColor", color);
                                badgeBackgroundColorValue.setBackgroundDrawable(adjustBackground(color));
                                iCommand("badgeBackgroundColor");
                            }
                        });
                currentDialog = dialog;
                dialog.show();
            }
        });

        // Below JELLY_BEAN_MR2 (API 18) both the header and the panel are hidden, so the section
        // cannot be opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            badgeSet.setVisibility(View.GONE);
            badgeLay.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog that lists the badge permissions, with a button that requests all three at once under
     * request code 8. If they are already granted when the dialog is built, the button is disabled
     * and drawn at half opacity.
     */
    private void badgesPermissionsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.permissions));
        final View v = LayoutInflater.from(context).inflate(R.layout.info_button, null);
        ((TextView) v.findViewById(R.id.go_text)).setText(R.string.badgePermissions);
        // The button is stored in the perm field so deactivateSettings can dim it later.
        perm = (Button) v.findViewById(R.id.go);
        perm.setText(R.string.acceptPermissions);
        // The same three-permission check as in badge(), run again when the dialog is built.
        if (pCheck(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest
                .permission.READ_SMS})) {
            perm.setEnabled(false);
            perm.setAlpha(0.5f);
        }
        perm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The request result is delivered to the activity under code 8; this dialog does
                // not handle it itself.
                pRequest(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest
                        .permission.READ_SMS}, 8);
            }
        });
        // OK has no action of its own; the AlertDialog closes itself when the button is pressed.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });
        builder.setView(v);
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Disables and dims the permission button if badgesPermissionsDialog has created one. If no
     * dialog has been built yet, it does nothing.
     */
    public void deactivateSettings() {
        if (perm != null) {
            perm.setEnabled(false);
            perm.setAlpha(0.5f);
        }
    }

    // true only when every listed permission is granted
    private boolean pCheck(final String[] permission) {
        // granted starts true, so an empty array returns true. After the first denied permission,
        // !granted is true and short-circuits, so later entries are not checked and the result
        // stays false: granted, denied, granted returns false.
        boolean granted = true;
        for (final String perm : permission)
            if (!granted || ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                granted = false;
            else
                granted = true;

        return granted;
    }

    /**
     * Requests the given permissions through the activity with the caller's request code.
     */
    private void pRequest(final String[] permission, final int code) {
        ActivityCompat.requestPermissions(activity, permission, code);
    }

    /**
     * Dialog explaining notification access. Its button opens the system notification listener
     * settings, and its OK button only closes it.
     */
    public void bdgDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.acsb_t));
        final View v = LayoutInflater.from(context).inflate(R.layout.info_button, null);
        ((TextView) v.findViewById(R.id.go_text)).setText(R.string.bdg_text);
        final Button go = (Button) v.findViewById(R.id.go);
        go.setText(R.string.bdg_button);
        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The settings screen is opened by its action string, started from the activity
                // context.
                context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });
        // OK does nothing beyond closing the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });
        builder.setView(v);
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Builds the color swatch drawable: a rectangle filled with the given color and outlined with
     * a 1 dp stroke in the app's blue.
     */
    private GradientDrawable adjustBackground(final int color) {
        final GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setColor(color);
        // applyDimension converts 1 dp to pixels using the screen density, and the cast truncates:
        // density 2.0 gives 2 px, and density 1.5 gives 1.5, so 1 px.
        gradient.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, display), res.getColor(R
                .color.blue));
        return gradient;
    }

    /**
     * Notifies BarsService of one change. The intent carries the side under info and the setting
     * name under command, but not the new value; most callers write the preference just before
     * calling this.
     */
    private void iCommand(final String command) {
        // startService is called once per change, so a slider release or a checkbox toggle
        // produces one intent.
        final Intent i = new Intent(context, BarsService.class);
        i.putExtra("info", BarSide.SIDE);
        i.putExtra("command", command);
        context.startService(i);
    }

    /**
     * Returns the last dialog this fragment showed, or null if none has been shown. The reference
     * is kept after that dialog closes.
     */
    public Dialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Supplies the fragment's transition animation and renders the view in a hardware layer while
     * it plays.
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        // Starts from whatever the base class provides, which may be null.
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If the base class supplies nothing but a resource id was given, the animation is
            // loaded from that id.
            if (animation == null && nextAnim != 0)
                animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                // A hardware layer lets the view draw from a cached texture during the transition.
                getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // Switches back to no layer when the animation ends, so the layer exists
                        // only while animating.
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
            }
        }
        // Returns null when there is neither a base animation nor a resource id, or below API 11
        // when the base class returned null.
        return animation;
    }
}
