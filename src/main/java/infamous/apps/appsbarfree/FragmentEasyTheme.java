/*
 * Settings screen that edits the look of one of two bars, left or right, chosen by tapping one of
 * two cards. onCreateView inflates the layout, selects "left" and calls initialize, which reads
 * each stored value (or a Values default) into a field, sets the matching control and preview, and
 * attaches listeners. Each listener updates the field and preview, writes the value to
 * SQLiteBasePreferences under a key prefixed by SIDE, then calls iCommand so BarsService receives
 * the side and the name of the changed setting. Tapping the other card changes SIDE and re-runs
 * initialize, so every control reloads from that side's keys.
 */
package infamous.apps.appsbarfree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FragmentEasyTheme extends UpdatedFragment {
    private Context c;
    private Resources res;
    private DisplayMetrics display;
    private SQLiteBasePreferences preferences;
    private int dp;
    private View view;

    private CardView aTLB;
    private CardView aTRB;
    /**
     * Holds "left" or "right"; it is the prefix of every preference key read or written here and
     * the "info" extra sent to BarsService, so it must be set before initialize runs.
     */
    private String SIDE;

    private boolean signaturesNextToTheIcons;
    private LinearLayout listV;
    private RadioButton lM1;
    private LinearLayout listH;
    private RadioButton lM2;

    private int iconSize;
    private ImageView iS;
    private SeekBar iSV;

    private int textSize;
    private int textShadowRadius;
    private int textColor;
    private TextView t;
    private SeekBar tSV;
    private SeekBar tShV;
    private ImageView tCV;

    private int backgroundColor;
    private int indicatorTabColor;
    private int indicatorArrowColor;
    private ImageView thCV;

    private int backgroundTransparency;
    private int indicatorTabTransparency;
    private int indicatorArrowTransparency;
    private int backgroundShadowTransparency;
    private SeekBar thTV;

    private SeekBar thSSV;
    private int backgroundShadowWidth;

    private int backgroundFolderShadowWidth;

    private int backgroundDim;
    private SeekBar bDV;

    private int columns;
    private RadioGroup cG;
    private RadioButton c1;
    private RadioButton c2;
    private RadioButton c3;
    private RadioButton c4;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        c = getActivity();
        res = c.getResources();
        display = res.getDisplayMetrics();
        preferences = new SQLiteBasePreferences(c);

        dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        view = inflater.inflate(R.layout.easy_theme, null);

        aTLB = (CardView) view.findViewById(R.id.aTLB);
        aTRB = (CardView) view.findViewById(R.id.aTRB);
        // Left is the default side, so the left card is drawn fully opaque and the right card at
        // 0.4 alpha to mark which side is being edited.
        SIDE = "left";
        aTLB.setAlpha(1.0f);
        aTRB.setAlpha(0.4f);
        aTLB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIDE = "left";
                aTLB.setAlpha(1.0f);
                aTRB.setAlpha(0.4f);
                // SIDE changes before initialize runs, so initialize reads the right keys; it also
                // reattaches every listener, replacing the old ones on the same views.
                initialize();
            }
        });
        aTRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIDE = "right";
                aTLB.setAlpha(0.4f);
                aTRB.setAlpha(1.0f);
                initialize();
            }
        });
        // The first load always uses the left bar's stored values.
        initialize();

        return view;
    }

    /**
     * Called once on creation and again on every side switch, so each control must be fully reset
     * from preferences here rather than keeping state from the previous side.
     */
    private void initialize() {
        // False (the default) means the vertical list layout lM1; true means labels beside the
        // icons, lM2.
        signaturesNextToTheIcons = preferences.getBoolean(SIDE + "SignaturesNextToTheIcons", false);
        lM1 = (RadioButton) view.findViewById(R.id.lM1);
        lM2 = (RadioButton) view.findViewById(R.id.lM2);
        // Both buttons are set explicitly each time, so a switch from a side stored as true to one
        // stored as false unchecks lM2.
        if (signaturesNextToTheIcons) {
            lM1.setChecked(false);
            lM2.setChecked(true);
        } else {
            lM1.setChecked(true);
            lM2.setChecked(false);
        }
        listV = (LinearLayout) view.findViewById(R.id.listV);
        // Clicks land on the surrounding layouts rather than the radio buttons, so the buttons are
        // checked by hand to keep them in step with the stored flag.
        listV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lM1.setChecked(true);
                lM2.setChecked(false);
                signaturesNextToTheIcons = false;
                preferences.putBoolean(SIDE + "SignaturesNextToTheIcons", signaturesNextToTheIcons);
                iCommand("signaturesNextToTheIcons");
            }
        });
        listH = (LinearLayout) view.findViewById(R.id.listH);
        listH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lM1.setChecked(false);
                lM2.setChecked(true);
                signaturesNextToTheIcons = true;
                preferences.putBoolean(SIDE + "SignaturesNextToTheIcons", signaturesNextToTheIcons);
                iCommand("signaturesNextToTheIcons");
            }
        });

        iconSize = preferences.getInt(SIDE + "IconSize", Values.iconSize(c));
        iS = (ImageView) view.findViewById(R.id.iS);
        // Kept final so the seek bar listener can resize the preview by changing this same params
        // object and setting it again.
        final RelativeLayout.LayoutParams iSP = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iSP.addRule(RelativeLayout.CENTER_IN_PARENT);
        iS.setLayoutParams(iSP);
        iSV = (SeekBar) view.findViewById(R.id.iSV);
        // The seek bar runs from 0 up to max minus min, offsetting the stored size by the minimum;
        // for example with a minimum of 32 and a maximum of 96 the range is 0..64, and a stored
        // size of 48 shows as progress 16.
        iSV.setMax(Values.iconSizeMax(c) - Values.iconSizeMin(c));
        iSV.setProgress(iconSize - Values.iconSizeMin(c));
        iSV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adding the minimum back maps progress to pixels, so progress 0 is the smallest
                // allowed icon and never zero.
                iconSize = seekBar.getProgress() + Values.iconSizeMin(c);
                iSP.width = iconSize;
                iSP.height = iconSize;
                iS.setLayoutParams(iSP);
                preferences.putInt(SIDE + "IconSize", iconSize);
                // Preference and service are updated only when the user lifts the finger, not on
                // every progress step, so BarsService gets one command per drag.
                iCommand("iconSize");
            }
        });

        textSize = preferences.getInt(SIDE + "TextSize", Values.textSize(c));
        textShadowRadius = preferences.getInt(SIDE + "TextShadowRadius", Values.textShadowRadius());
        textColor = preferences.getInt(SIDE + "TextColor", Values.textColor());
        t = (TextView) view.findViewById(R.id.t);
        // Sizes are stored and applied in raw pixels, so the preview matches what the bar is told
        // to use.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        t.setShadowLayer(textShadowRadius, 0, 0, Color.BLACK);
        t.setTextColor(textColor);
        tSV = (SeekBar) view.findViewById(R.id.tSV);
        // Unlike the icon bar there is no minimum offset here: progress is the size in pixels, and
        // 0 is a reachable value.
        tSV.setMax(Values.textSizeMax(c));
        tSV.setProgress(textSize);
        tSV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                textSize = seekBar.getProgress();
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                preferences.putInt(SIDE + "TextSize", textSize);
                iCommand("textSize");
            }
        });
        tShV = (SeekBar) view.findViewById(R.id.tShV);
        tShV.setMax(Values.textShadowRadiusMax());
        // The shadow is always black and centred with no offset; only its radius is user set, with
        // progress used directly as the radius.
        tShV.setProgress(textShadowRadius);
        tShV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                textShadowRadius = seekBar.getProgress();
                t.setShadowLayer(textShadowRadius, 0, 0, Color.BLACK);
                preferences.putInt(SIDE + "TextShadowRadius", textShadowRadius);
                iCommand("textShadowRadius");
            }
        });
        tCV = (ImageView) view.findViewById(R.id.tCV);
        // The swatch shows the current colour inside a thin blue border built by adjustBackground.
        tCV.setBackgroundDrawable(adjustBackground(textColor));
        tCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on white, not on the current text colour.
                ColorPickerDialog dialog = new ColorPickerDialog(c, Color.WHITE, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textColor = color;
                        t.setTextColor(textColor);
                        tCV.setBackgroundDrawable(adjustBackground(textColor));
                        preferences.putInt(SIDE + "TextColor", textColor);
                        iCommand("textColor");
                    }
                });
                dialog.show();
            }
        });

        backgroundColor = preferences.getInt(SIDE + "BackgroundColor", Values.backgroundColor());
        // The indicator colours are not read from preferences here; they hold -1 until a colour is
        // picked, when both are written.
        indicatorTabColor = -1;
        indicatorArrowColor = -1;
        thCV = (ImageView) view.findViewById(R.id.thCV);
        thCV.setBackgroundDrawable(adjustBackground(backgroundColor));
        thCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One pick sets the background and both indicator colours to the same value and
                // sends three separate commands, one per setting.
                ColorPickerDialog dialog = new ColorPickerDialog(c, Color.WHITE, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(final int color) {
                        backgroundColor = color;
                        indicatorTabColor = color;
                        indicatorArrowColor = color;
                        thCV.setBackgroundDrawable(adjustBackground(backgroundColor));
                        preferences.putInt(SIDE + "BackgroundColor", backgroundColor);
                        preferences.putInt(SIDE + "IndicatorTabColor", indicatorTabColor);
                        preferences.putInt(SIDE + "IndicatorArrowColor", indicatorArrowColor);
                        iCommand("backgroundColor");
                        iCommand("indicatorTabColor");
                        iCommand("indicatorArrowColor");
                    }
                });
                dialog.show();
            }
        });

        backgroundTransparency = preferences.getInt(SIDE + "BackgroundTransparency", Values.backgroundTransparency());
        // Only the background transparency is read from preferences; the indicator and shadow
        // values start from Values defaults and are persisted only when the slider is moved.
        indicatorTabTransparency = Values.indicatorTabTransparency();
        indicatorArrowTransparency = Values.indicatorArrowTransparency();
        // The shadow transparency starts from the background transparency default, not a
        // shadow-specific one.
        backgroundShadowTransparency = Values.backgroundTransparency();
        thTV = (SeekBar) view.findViewById(R.id.thTV);
        thTV.setMax(Values.backgroundTransparencyMax());
        thTV.setProgress(backgroundTransparency);
        thTV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One slider drives four settings: all get the same progress value, each is stored
                // under its own key, and four commands follow in the same order.
                backgroundTransparency = seekBar.getProgress();
                indicatorTabTransparency = seekBar.getProgress();
                indicatorArrowTransparency = seekBar.getProgress();
                backgroundShadowTransparency = seekBar.getProgress();
                preferences.putInt(SIDE + "BackgroundTransparency", backgroundTransparency);
                preferences.putInt(SIDE + "IndicatorTabTransparency", indicatorTabTransparency);
                preferences.putInt(SIDE + "IndicatorArrowTransparency", indicatorArrowTransparency);
                preferences.putInt(SIDE + "BackgroundShadowTransparency", backgroundShadowTransparency);
                iCommand("backgroundTransparency");
                iCommand("indicatorTabTransparency");
                iCommand("indicatorArrowTransparency");
                iCommand("backgroundShadowTransparency");
            }
        });

        backgroundShadowWidth = preferences.getInt(SIDE + "BackgroundShadowWidth", Values.backgroundShadowWidth(c));
        thSSV = (SeekBar) view.findViewById(R.id.thSSV);
        thSSV.setMax(Values.backgroundShadowWidthMax(c));
        // Progress is the shadow width directly, from 0 up to Values.backgroundShadowWidthMax.
        thSSV.setProgress(backgroundShadowWidth);
        thSSV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                backgroundShadowWidth = seekBar.getProgress();
                preferences.putInt(SIDE + "BackgroundShadowWidth", backgroundShadowWidth);
                iCommand("backgroundShadowWidth");
            }
        });

        // Stored and sent as the raw progress value, in 0..Values.backgroundDimMax.
        backgroundDim = preferences.getInt(SIDE + "BackgroundDim", Values.backgroundDim());
        bDV = (SeekBar) view.findViewById(R.id.bDV);
        bDV.setMax(Values.backgroundDimMax());
        bDV.setProgress(backgroundDim);
        bDV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                backgroundDim = seekBar.getProgress();
                preferences.putInt(SIDE + "BackgroundDim", backgroundDim);
                iCommand("backgroundDim");
            }
        });

        columns = preferences.getInt(SIDE + "Columns", Values.columns());
        cG = (RadioGroup) view.findViewById(R.id.cG);
        c1 = (RadioButton) view.findViewById(R.id.c1);
        c2 = (RadioButton) view.findViewById(R.id.c2);
        c3 = (RadioButton) view.findViewById(R.id.c3);
        c4 = (RadioButton) view.findViewById(R.id.c4);
        // Stored values of 4 or more check c4; a value below 1 checks no button here, so the
        // previous selection stays visible.
        if (columns == 1) {
            c1.setChecked(true);
        } else if (columns == 2) {
            c2.setChecked(true);
        } else if (columns == 3) {
            c3.setChecked(true);
        } else if (columns >= 4) {
            c4.setChecked(true);
        }
        cG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id leaves columns unchanged, but the current value is still stored
                // and a command is still sent.
                if (checkedId == R.id.c1) {
                    columns = 1;
                } else if (checkedId == R.id.c2) {
                    columns = 2;
                } else if (checkedId == R.id.c3) {
                    columns = 3;
                } else if (checkedId == R.id.c4) {
                    columns = 4;
                }
                preferences.putInt(SIDE + "Columns", columns);
                iCommand("columns");
            }
        });
    }

    /**
     * Builds a rectangle filled with the given colour and a 1dp stroke in the app's blue, used as
     * the swatch behind both colour buttons; a new drawable is made on each call.
     */
    private GradientDrawable adjustBackground(int color) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setColor(color);
        // The stroke width is 1dp converted to whole pixels using the display metrics saved in
        // onCreateView.
        gradient.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, display), res.getColor(R.color.blue));

        return gradient;
    }

    /**
     * While a fragment transition runs, the view is drawn on a hardware layer, which is switched
     * off when the animation ends; the return value is whatever animation the framework or
     * nextAnim gives.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // View.setLayerType exists only from Honeycomb on, so older devices get the animation with
        // no layer change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The superclass returns null when it supplies no animation; the resource id in
            // nextAnim is then loaded here so the layer can still be applied.
            if (anim == null && nextAnim != 0) {
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            }
            if (anim != null) {
                getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Leaving the hardware layer on after the transition would keep the view
                        // in an off-screen buffer; resetting to none returns normal drawing.
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        return anim;
    }

    /**
     * Sends one start request to BarsService per changed setting, carrying the side in "info" and
     * the setting name in "command"; repeated calls send separate intents, one after another.
     */
    private void iCommand(String command) {
        Intent i = new Intent(c, BarsService.class);
        i.putExtra("info", SIDE);
        i.putExtra("command", command);
        c.startService(i);
    }
}
