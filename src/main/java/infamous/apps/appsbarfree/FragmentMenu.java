/*
 * Builds the main settings menu. Two check boxes turn the left and right bars on or off, and six
 * cards per side choose a category to edit. Bottom cards handle import/export, swap, copy,
 * language, easy theme and app visibility. A category card stores the chosen side and category in
 * the static BarSide fields, then plays a fade; when the fade ends, the host activity's
 * onFragmentSelected runs, so the host reads BarSide only after the animation. Bar toggles, the
 * notification toggle and imports send intents carrying "info" and "command" extras to
 * BarsService. Each dialog this fragment opens is stored in the dialog field, which
 * getCurrentDialog exposes and LanguageClickListener dismisses.
 */
package infamous.apps.appsbarfree;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.File;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class FragmentMenu extends UpdatedFragment {
    /**
     * Set in onCreateView from getActivity; used for permission requests, and by
     * LanguageClickListener to finish the activity.
     */
    Activity activity;
    Context context;
    /**
     * Holds the bar switches, autostart, notification and language values; LanguageClickListener
     * writes the language through it.
     */
    SQLiteBasePreferences preferences;
    /**
     * The most recent dialog shown. Each dialog method and each file chooser overwrites it, so
     * only the newest one can be reached through getCurrentDialog.
     */
    Dialog dialog;
    Resources res;
    /**
     * The host activity, cast in onAttach. The shared fade listener calls it when a category
     * card's animation ends.
     */
    OnFragmentSelectedListener mCallback;

    /**
     * Bar on/off switches; their checked states decide which cards are enabled and dimmed.
     */
    private CheckBox pleft, pright;
    /**
     * Cards ending in l belong to the left bar and cards ending in r to the right bar, matching
     * the BarSide.SIDE their click handlers set; planguage, pie, pswap, pcopy, pet and pav are
     * bottom cards.
     */
    private CardView pappsl, pshortcutsl, ptoolsl, pactionsl, porderl, psettingsl,pappsr, pshortcutsr, ptoolsr, pactionsr, porderr, psettingsr, planguage, pie, pswap, pcopy, pet, pav;
    private CheckBox text_autostart, text_notification;
    /**
     * Private preference file "sab"; here it only stores whether the first-run showcase sequence
     * has already been shown.
     */
    private SharedPreferences sPreferences;
    /**
     * Set from outside through setFloatingActionButton and may be null, which blockAll checks for;
     * the showcase sequence uses whatever value it has when onCreateView runs.
     */
    private FloatingActionButton showMenu;

    /**
     * Shared end listener for category cards. When the fade finishes, the host is told to switch
     * fragments; BarSide.SIDE and CATEGORY were already set by the click handler before the fade
     * began.
     */
    private Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        public void onAnimationStart(Animator animation){

        }

        public void onAnimationEnd(Animator animation){
            mCallback.onFragmentSelected();
        }

        public void onAnimationCancel(Animator animation){
            onAnimationEnd(animation);
        }

        public void onAnimationRepeat(Animator animation){

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // context and activity both point to the host activity. These fields are set only here, so
        // dialogs and listeners depend on onCreateView having run.
        context = getActivity();
        res = context.getResources();
        activity = getActivity();
        sPreferences = context.getSharedPreferences("sab", Context.MODE_PRIVATE);
        preferences = new SQLiteBasePreferences(context);

        View view = inflater.inflate(R.layout.menu, null);

        pleft = (CheckBox) view.findViewById(R.id.pleft);
        // Defaults to true, so a bar with no stored value counts as enabled.
        pleft.setChecked(preferences.getBoolean("leftBarEnabled", true));
        // Saves the switch and tells BarsService to apply the left bar's enabled state. It then
        // refreshes the left cards and the bottom cards, and ignores further taps on the switch
        // for 650 ms.
        pleft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            preferences.putBoolean("leftBarEnabled", isChecked);
            // BarsService reads "info" as the bar side and "command" as the action; startService
            // also delivers the intent when the service is already running.
            Intent i = new Intent(context, BarsService.class);
            i.putExtra("info", "left");
            i.putExtra("command", "barEnabled");
            context.startService(i);
            leftSideChecked(isChecked);
            downSide();
            pleft.setClickable(false);
            // The Handler is created on the UI thread, so the re-enable runs there 650 ms later.
            new Handler().postDelayed(new Runnable() {
            public void run() {
                pleft.setClickable(true);
            }
            }, 650L);
            }
        });

        pright = (CheckBox) view.findViewById(R.id.pright);
        pright.setChecked(preferences.getBoolean("rightBarEnabled", true));
        // Mirrors the left switch, with "right" as the side and the right cards refreshed.
        pright.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            preferences.putBoolean("rightBarEnabled", isChecked);
            Intent i = new Intent(context, BarsService.class);
            i.putExtra("info", "right");
            i.putExtra("command", "barEnabled");
            context.startService(i);
            rightSideChecked(isChecked);
            downSide();
            pright.setClickable(false);
            new Handler().postDelayed(new Runnable() {
            public void run() {
                pright.setClickable(true);
            }
            }, 650L);
            }
        });

        pappsl = (CardView) view.findViewById(R.id.pappsl);
        pshortcutsl = (CardView) view.findViewById(R.id.pshortcutsl);
        ptoolsl = (CardView) view.findViewById(R.id.ptoolsl);
        pactionsl = (CardView) view.findViewById(R.id.pactionsl);
        porderl = (CardView) view.findViewById(R.id.porderl);
        psettingsl = (CardView) view.findViewById(R.id.psettingsl);
        // Action cards are shown only from API 18 up; below that they are GONE, so they take no
        // space in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) pactionsl.setVisibility(View.VISIBLE);
        else pactionsl.setVisibility(View.GONE);

        // Each category card sets BarSide.SIDE and CATEGORY before starting the fade, because the
        // host reads them when the shared listener fires.
        pappsl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE = "left";
                    BarSide.CATEGORY = "apps";
                    clickAlphaAnimation(pappsl, listener);
                }
        });
        pshortcutsl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE = "left";
                    BarSide.CATEGORY = "shortcuts";
                    clickAlphaAnimation(pshortcutsl, listener);
                }
        });
        ptoolsl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE = "left";
                    BarSide.CATEGORY = "tools";
                    clickAlphaAnimation(ptoolsl, listener);
                }
        });
        // Actions need the accessibility service, so acsbCheck either opens the category or shows
        // a dialog that leads to accessibility settings.
        pactionsl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    acsbCheck("left", "actions");
                }
        });
        porderl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE = "left";
                    BarSide.CATEGORY = "order";
                    clickAlphaAnimation(porderl, listener);
                }
        });
        psettingsl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE = "left";
                    BarSide.CATEGORY = "settings";
                    clickAlphaAnimation(psettingsl, listener);
                }
        });

        pappsr = (CardView) view.findViewById(R.id.pappsr);
        pshortcutsr = (CardView) view.findViewById(R.id.pshortcutsr);
        ptoolsr = (CardView) view.findViewById(R.id.ptoolsr);
        pactionsr = (CardView) view.findViewById(R.id.pactionsr);
        porderr = (CardView) view.findViewById(R.id.porderr);
        psettingsr = (CardView) view.findViewById(R.id.psettingsr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) pactionsr.setVisibility(View.VISIBLE);
        else pactionsr.setVisibility(View.GONE);

        pappsr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE="right";
                    BarSide.CATEGORY = "apps";
                    clickAlphaAnimation(pappsr, listener);
                }
        });
        pshortcutsr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE="right";
                    BarSide.CATEGORY = "shortcuts";
                    clickAlphaAnimation(pshortcutsr, listener);
                }
        });
        ptoolsr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE="right";
                    BarSide.CATEGORY = "tools";
                    clickAlphaAnimation(ptoolsr, listener);
                }
        });
        pactionsr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    acsbCheck("right", "actions");
                }
        });
        porderr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE="right";
                    BarSide.CATEGORY = "order";
                    clickAlphaAnimation(porderr, listener);
                }
        });
        psettingsr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    BarSide.SIDE="right";
                    BarSide.CATEGORY = "settings";
                    clickAlphaAnimation(psettingsr, listener);
                }
        });

        text_autostart = (CheckBox) view.findViewById(R.id.text_autostart);
        // Autostart is only stored here; no service call is made.
        text_autostart.setChecked(preferences.getBoolean("autostart", true));
        text_autostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            preferences.putBoolean("autostart", b);
            }
        });

        text_notification = (CheckBox) view.findViewById(R.id.text_notification);
        text_notification.setChecked(preferences.getBoolean("notification", true));
        // Sends the change to BarsService for both bars; when the box is unchecked, nwDialog then
        // shows its info text.
        text_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            preferences.putBoolean("notification", b);

            Intent notification = new Intent(context, BarsService.class);
            notification.putExtra("info", "both");
            notification.putExtra("command", "notification");
            context.startService(notification);

            if (b == false) nwDialog();
            }
        });

        planguage = (CardView) view.findViewById(R.id.planguage);
        // The language card is shown only from API 17 up. Below that it stays INVISIBLE and keeps
        // its space, unlike the action cards, which use GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) planguage.setVisibility(View.VISIBLE);
        else planguage.setVisibility(View.INVISIBLE);
        planguage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Bottom cards use a scale bounce whose listener locks all controls while it
                // plays. super.onAnimationEnd restores the real enabled states before the dialog
                // opens.
                clickScaleAnimation(planguage, new CardViewScaleAnimation(){
                    @Override
                    public void onAnimationEnd (Animator animation) {
                        super.onAnimationEnd(animation);
                        lngDialog();
                    }
                });
            }
        });

        pie = (CardView) view.findViewById(R.id.pie);
        pie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickScaleAnimation(pie, new CardViewScaleAnimation(){
                    @Override
                    public void onAnimationEnd (Animator animation) {
                        super.onAnimationEnd(animation);

                        // From API 23, storage access needs a runtime grant. If already granted,
                        // ieDialog opens; if a rationale is due, ieDialogInfo explains it first;
                        // otherwise the system prompt is shown with request code 5. Below API 23,
                        // ieDialog opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            if (ContextCompat.checkSelfPermission (context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                    ieDialogInfo();
                                }else ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                            }else ieDialog();
                        }else ieDialog();
                    }
                });
            }
        });

        pswap = (CardView) view.findViewById(R.id.pswap);
        pswap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickScaleAnimation(pswap, new CardViewScaleAnimation(){
                    @Override
                    public void onAnimationEnd (Animator animation) {
                        super.onAnimationEnd(animation);
                        swapDialog();
                    }
                });
            }
        });

        pcopy = (CardView) view.findViewById(R.id.pcopy);
        pcopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickScaleAnimation(pcopy, new CardViewScaleAnimation(){
                    @Override
                    public void onAnimationEnd (Animator animation) {
                        super.onAnimationEnd(animation);
                        copyDialog();
                    }
                });
            }
        });

        pav = (CardView) view.findViewById(R.id.pav);
        pav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    // Side is null because this card is not tied to a bar; acsbCheck reads side
                    // only in its "actions" branch.
                    acsbCheck(null, "appVisibility");
                }
        });

        pet = (CardView) view.findViewById(R.id.pet);
        pet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    // Only CATEGORY is set, so BarSide.SIDE keeps whatever an earlier click
                    // stored.
                    BarSide.CATEGORY = "easyTheme";
                    clickAlphaAnimation(pet, listener);
                }
        });

        // setChecked ran before the listeners were attached, so no listener fired; the card states
        // must be applied here once.
        leftSideChecked(pleft.isChecked());
        rightSideChecked(pright.isChecked());
        downSide();

        // The tutorial runs once: the flag defaults to true and is written as false right after
        // the sequence starts.
        if (sPreferences.getBoolean("startMaterialSequence", true)) {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(0);
            config.setFadeDuration(500);
            config.setMaskColor(res.getColor(R.color.blue));
            

            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity);
            sequence.setConfig(config);
            // Items are shown in the order they are added; the fifth targets the floating button.
            sequence.addSequenceItem(pappsl, res.getString(R.string.start_1), res.getString(R.string.got));
            sequence.addSequenceItem(porderl, res.getString(R.string.start_2), res.getString(R.string.got));
            sequence.addSequenceItem(psettingsl, res.getString(R.string.start_3), res.getString(R.string.got));
            sequence.addSequenceItem(pet, res.getString(R.string.start_4), res.getString(R.string.got));
            sequence.addSequenceItem(showMenu, res.getString(R.string.start_5), res.getString(R.string.got));
            sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView itemView, int position) {
                    // materialId counts dismissed items. After the fifth dismissal, and only on
                    // API 23, the overlay dialog is shown.
                    materialId++;
                    if (materialId == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) screenOverlayDetected();
                }
            });
            
            sequence.start();
            // commit writes synchronously, so the flag is saved before the view is returned.
            sPreferences.edit().putBoolean("startMaterialSequence", false).commit();
        }

        return view;
    }

    /**
     * Count of showcase items dismissed by this fragment instance; it starts at 0 and is not
     * saved.
     */
    private int materialId = 0;

    /**
     * Shows an info dialog whose button opens the system screen-overlay permission page; if no
     * activity handles that action, a toast is shown instead.
     */
    public void screenOverlayDetected(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.n_title));

        View view = LayoutInflater.from(context).inflate(R.layout.info_button, null);

        TextView go_text_info = (TextView) view.findViewById(R.id.go_text_info);
        go_text_info.setVisibility(View.VISIBLE);
        go_text_info.setText(R.string.overlay);

        TextView text = (TextView) view.findViewById(R.id.go_text);
        text.setText(R.string.overlayPrevent);

        Button go = (Button) view.findViewById(R.id.go);
        go.setText(R.string.overlayDisablePermission);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent i = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    // The package: URI points the settings page at this app.
                    i.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivity(i);
                }catch (ActivityNotFoundException e){
                    Toast.makeText(context, res.getString(R.string.notFound), Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView text_below_go = (TextView) view.findViewById(R.id.text_below_go);
        text_below_go.setVisibility(View.VISIBLE);
        text_below_go.setText(R.string.overlayMore);

        TextView link = (TextView) view.findViewById(R.id.link_below_go);
        link.setVisibility(View.VISIBLE);
        link.setText(R.string.overlayLink);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * When the bar is on, all six left cards are enabled at full alpha; when it is off, they are
     * disabled and dimmed to 0.2. rightSideChecked does the same for the right cards.
     */
    private void leftSideChecked(boolean isChecked){
        pappsl.setEnabled(isChecked);
        pshortcutsl.setEnabled(isChecked);
        ptoolsl.setEnabled(isChecked);
        pactionsl.setEnabled(isChecked);
        porderl.setEnabled(isChecked);
        psettingsl.setEnabled(isChecked);
        float alpha;
        if (isChecked) alpha = 1f;
        else alpha = 0.2f;
        pappsl.setAlpha(alpha);
        pshortcutsl.setAlpha(alpha);
        ptoolsl.setAlpha(alpha);
        pactionsl.setAlpha(alpha);
        porderl.setAlpha(alpha);
        psettingsl.setAlpha(alpha);
    }

    private void rightSideChecked(boolean isChecked){
        pappsr.setEnabled(isChecked);
        pshortcutsr.setEnabled(isChecked);
        ptoolsr.setEnabled(isChecked);
        pactionsr.setEnabled(isChecked);
        porderr.setEnabled(isChecked);
        psettingsr.setEnabled(isChecked);
        float alpha;
        if (isChecked) alpha = 1f;
        else alpha = 0.2f;
        pappsr.setAlpha(alpha);
        pshortcutsr.setAlpha(alpha);
        ptoolsr.setAlpha(alpha);
        pactionsr.setAlpha(alpha);
        porderr.setAlpha(alpha);
        psettingsr.setAlpha(alpha);
    }

    /**
     * The bottom cards other than language stay usable while at least one bar is on. With both
     * bars off they are disabled and dimmed to 0.2. Example: left off and right on gives show =
     * true.
     */
    private void downSide(){
        boolean show;
        if (!pleft.isChecked() && !pright.isChecked()) show = false;
        else show = true;
        pav.setEnabled(show);
        pet.setEnabled(show);
        pie.setEnabled(show);
        pswap.setEnabled(show);
        pcopy.setEnabled(show);
        float alpha;
        if (show) alpha = 1f;
        else alpha = 0.2f;
        pav.setAlpha(alpha);
        pet.setAlpha(alpha);
        pie.setAlpha(alpha);
        pswap.setAlpha(alpha);
        pcopy.setAlpha(alpha);
    }

    /**
     * Info dialog shown after notifications are turned off; OK only closes it.
     */
    private void nwDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.n_title));

        View view = LayoutInflater.from(context).inflate(R.layout.info, null);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.n_text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists languages through LanguageAdapter. The dialog is kept in the dialog field so that a
     * row click can dismiss it.
     */
    private void lngDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.chooseLanguage));

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.lng, null);

        ListView lngList = (ListView) view.findViewById(R.id.lngList);
        lngList.setAdapter(new LanguageAdapter(this, inflater));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Each export button writes its database, icons or settings. Each import button opens a file
     * chooser at the external storage root and passes the chosen file, together with getIntents,
     * to the matching import. Opening a chooser overwrites the dialog field, so getCurrentDialog
     * then returns the chooser, not this dialog.
     */
    public void ieDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.ieLower));

        View view = LayoutInflater.from(context).inflate(R.layout.ie, null);

        Button exportIcons = (Button) view.findViewById(R.id.exportIcons);
        Button importIcons = (Button) view.findViewById(R.id.importIcons);
        Button exportSettings = (Button) view.findViewById(R.id.exportSettings);
        Button importSettings = (Button) view.findViewById(R.id.importSettings);

        exportIcons.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBase sql = new SQLiteBase(context);
                sql.exportDatabse();
            }
        });
        
        importIcons.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final FileChooserDialog fileDialog;
                fileDialog = new FileChooserDialog(context, R.string.iconsDb);
                fileDialog.loadFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
                fileDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    public void onFileSelected(Dialog source, File file) {
                        // Hides the chooser before importing. Only this single-file callback acts;
                        // the folder-and-name callback does nothing.
                        source.hide();
                        SQLiteBase sql = new SQLiteBase(context);
                        sql.importDatabse(getIntents(), file);
                    }
                    public void onFileSelected(Dialog source, File folder, String name) {

                    }
                });

                dialog = fileDialog;
                fileDialog.show();
            }
        });
        
        exportSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBasePreferences preferences = new SQLiteBasePreferences(context);
                preferences.exportDatabase();
            }
        });
        
        importSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final FileChooserDialog fileDialog;
                fileDialog = new FileChooserDialog(context, R.string.settingsDb);
                fileDialog.loadFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
                fileDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(Dialog source, File file) {
                        source.hide();
                        SQLiteBasePreferences preferences = new SQLiteBasePreferences(context);
                        preferences.importDatabse(getIntents(), file);
                    }
                    @Override
                    public void onFileSelected(Dialog source, File folder, String name) {

                    }
                });

                dialog = fileDialog;
                fileDialog.show();
            }
        });
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Rationale dialog whose OK asks for storage permission with the same request code 5 used by
     * the import/export card.
     */
    public void ieDialogInfo(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.permission));

        View view = LayoutInflater.from(context).inflate(R.layout.info, null);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.iePermission);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * First intent: BarsService start command for both bars. Second intent: ActionsManager's
     * "loadApps" action, which reloads the app visibility list. Used after an import.
     */
    private Intent[] getIntents(){
        Intent bsIntent = new Intent(context, BarsService.class);
        bsIntent.putExtra("info", "both");
        bsIntent.putExtra("command", "start");
        Intent amIntent = new Intent(context, ActionsManager.class);
        amIntent.putExtra("infamous.apps.appsbarfree.action", "loadApps");
        return new Intent[]{bsIntent, amIntent};
    }

    /**
     * Each button creates a new database helper and swaps icons, settings, or both in that order.
     * A tap does not close the dialog, since these are buttons in the custom view.
     */
    private void swapDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.swapLower));

        View view = LayoutInflater.from(context).inflate(R.layout.swap, null);

        Button icons = (Button) view.findViewById(R.id.swapIcons);
        Button settings = (Button) view.findViewById(R.id.swapSettings);
        Button iconsAndSettings = (Button) view.findViewById(R.id.swapIconsAndSettings);

        icons.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBase sql = new SQLiteBase(context);
                sql.swapIcons();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBasePreferences sqlPrefs = new SQLiteBasePreferences(context);
                sqlPrefs.swapPreferences();
            }
        });

        iconsAndSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBase sql = new SQLiteBase(context);
                sql.swapIcons();
                SQLiteBasePreferences sqlPrefs = new SQLiteBasePreferences(context);
                sqlPrefs.swapPreferences();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * iconsLToR and settingsLToR pass "left" to the copy call, and the RToL buttons pass "right";
     * each tap creates a new database helper.
     */
    private void copyDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.copyLower));

        View view = LayoutInflater.from(context).inflate(R.layout.copy, null);

        Button iconsLToR = (Button) view.findViewById(R.id.iconsLToR);
        Button iconsRToL = (Button) view.findViewById(R.id.iconsRToL);
        Button settingsLToR = (Button) view.findViewById(R.id.settingsLToR);
        Button settingsRToL = (Button) view.findViewById(R.id.settingsRToL);

        iconsLToR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBase sql = new SQLiteBase(context);
                sql.copyIcons("left");
            }
        });

        iconsRToL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBase sql = new SQLiteBase(context);
                sql.copyIcons("right");
            }
        });

        settingsLToR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBasePreferences sqlPrefs = new SQLiteBasePreferences(context);
                sqlPrefs.copyPreferences("left");
            }
        });

        settingsRToL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SQLiteBasePreferences sqlPrefs = new SQLiteBasePreferences(context);
                sqlPrefs.copyPreferences("right");
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens actions or app visibility only when ActionsManager is among the enabled accessibility
     * services. The id has the package/.Class form returned by AccessibilityServiceInfo.getId.
     * FEEDBACK_ALL_MASK lists services of every feedback type.
     */
    private void acsbCheck(String side, String category) {
    // Checking if ActionsManager is enabled as an accessibility service
    String id = "infamous.apps.appsbarfree/.ActionsManager";
    AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    List<AccessibilityServiceInfo> runningServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
    boolean isInstalled = false;

    // An empty service list leaves isInstalled false, which leads to acsbDialog.
    for (AccessibilityServiceInfo service : runningServices) if (id.equals(service.getId())) isInstalled = true;
    
    // Without the service, the category decides the dialog text. With it, "actions" sets BarSide
    // and fades the card of the given side, where any side other than "left" picks the right card;
    // "appVisibility" sets only CATEGORY.
    if (!isInstalled) acsbDialog(category);
        else{
        if (category.equals("actions")){
            BarSide.SIDE = side;
            BarSide.CATEGORY = category;
            if (side.equals("left")) clickAlphaAnimation(pactionsl, listener);
                else clickAlphaAnimation(pactionsr, listener);
        }else if (category.equals("appVisibility")){
            BarSide.CATEGORY = "appVisibility";
            clickAlphaAnimation(pav, listener);
        }
    }
    }

    /**
     * The "actions" category shows acsb_text alone; any other category also reveals the hidden
     * info line with av_text_info. The button opens the system accessibility settings list.
     */
    public void acsbDialog(String category){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setTitle(context.getString(R.string.acsb_t));

        View v = LayoutInflater.from(context).inflate(R.layout.info_button, null);

        TextView textInfo = (TextView) v.findViewById(R.id.go_text_info);
        TextView text = (TextView) v.findViewById(R.id.go_text);
        if (category.equals("actions")) text.setText(R.string.acsb_text);
            else{
            textInfo.setVisibility(View.VISIBLE);
            textInfo.setText(R.string.av_text_info);
            text.setText(R.string.av_text);
        }

        Button go = (Button) v.findViewById(R.id.go);
        go.setText(R.string.acsb_button);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                context.startActivity(i);
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.setView(v);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the last dialog stored, or null if none has been shown; it may already be dismissed.
     */
    public Dialog getCurrentDialog(){
        return dialog;
    }

    /**
     * Call before onCreateView so the tutorial's last step and blockAll see the button.
     */
    public void setFloatingActionButton(FloatingActionButton fab){
        showMenu = fab;
    }

    /**
     * false disables every control during a scale bounce. true re-enables all of them, including
     * cards of a bar that is off, so callers must restore the real states afterwards. Switches and
     * check boxes only change clickability, so their checked states stay as they were.
     */
    private void blockAll(boolean unblock){
        if (showMenu != null) showMenu.setEnabled(unblock);
        pleft.setClickable(unblock);
        pright.setClickable(unblock);
        text_autostart.setClickable(unblock);
        text_notification.setClickable(unblock);
        planguage.setEnabled(unblock);
        pie.setEnabled(unblock);
        pswap.setEnabled(unblock);
        pcopy.setEnabled(unblock);
        pav.setEnabled(unblock);
        pet.setEnabled(unblock);
        pappsl.setEnabled(unblock);
        pshortcutsl.setEnabled(unblock);
        ptoolsl.setEnabled(unblock);
        pactionsl.setEnabled(unblock);
        porderl.setEnabled(unblock);
        psettingsl.setEnabled(unblock);
        pappsr.setEnabled(unblock);
        pshortcutsr.setEnabled(unblock);
        ptoolsr.setEnabled(unblock);
        pactionsr.setEnabled(unblock);
        porderr.setEnabled(unblock);
        psettingsr.setEnabled(unblock);
    }

    /**
     * Click animation length in ms. The fade uses all 375, while each half of the scale bounce
     * gets 187 (375/2 in integer division), so the bounce lasts 374.
     */
    private int tClickIcon = 375;

    /**
     * Expects the card's first child to be a RelativeLayout holding an ImageView and then a
     * TextView; another layout throws ClassCastException. Fades the card out while tinting icon
     * and label from black to darkPink over the same time, and only the fade carries the listener.
     */
    private void clickAlphaAnimation(ViewGroup vg, Animator.AnimatorListener listener){
        RelativeLayout relativeLayout = (RelativeLayout) vg.getChildAt(0);
        final ImageView icon = (ImageView) relativeLayout.getChildAt(0);
        final TextView label = (TextView) relativeLayout.getChildAt(1);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(vg, "alpha", 1f, 0f);
        // ArgbEvaluator blends each color channel and yields an Integer per frame, which is
        // unboxed in the update listener.
        ValueAnimator color = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, getResources().getColor(R.color.darkPink));
        color.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer)animator.getAnimatedValue();
                icon.setColorFilter(value);
                label.setTextColor(value);
            }

        });
        if (listener!=null) alpha.addListener(listener);
        alpha.setDuration(tClickIcon);
        alpha.start();
        color.setDuration(tClickIcon);
        color.start();
    }

    private float scale = 0.8f;

    /**
     * Shrinks the view to 90% on both axes, then back to 100%. setDuration on the outer set
     * applies to each child, and the listener sees the start and end of the whole sequence.
     */
    private void clickScaleAnimation(View view, Animator.AnimatorListener listener){
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.9f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.9f);

        ObjectAnimator unScaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.9f, 1f);
        ObjectAnimator unScaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.9f, 1f);

        final AnimatorSet scale = new AnimatorSet();
        scale.playTogether(scaleX, scaleY);
        AnimatorSet unScale = new AnimatorSet();
        unScale.playTogether(unScaleX, unScaleY);
        AnimatorSet together = new AnimatorSet();
        together.playSequentially(scale, unScale);
        if (listener!=null) together.addListener(listener);
        together.setDuration(tClickIcon/2);
        together.start();
    }

    /**
     * Locks all controls when a bounce starts so no second tap lands during it. Subclasses
     * override onAnimationEnd and call super first, so controls are unlocked before their dialog
     * opens.
     */
    private class CardViewScaleAnimation implements Animator.AnimatorListener{
        public void onAnimationStart(Animator animation){
            blockAll(false);
        }
        
        public void onAnimationEnd(Animator animation){
            blockAll(true);
            // The cards of a bar that is off, and the bottom cards with both off, stay disabled.
            leftSideChecked(pleft.isChecked());
            rightSideChecked(pright.isChecked());
            downSide();
        }

        public void onAnimationCancel(Animator animation){

        }

        public void onAnimationRepeat(Animator animation){

        }
    }

    /**
     * Asks BarsService to apply the stored language, using whatever BarSide.SIDE currently holds
     * as the info extra. Called by LanguageClickListener after the activity is finished.
     */
    final void iLanguage(){
        Intent loadData = new Intent(context, BarsService.class);
        loadData.putExtra("info", BarSide.SIDE);
        loadData.putExtra("command", "language");
        context.startService(loadData);
    }

	/**
	 * Implemented by the host activity and called when a category card's fade ends.
	 */
	public interface OnFragmentSelectedListener {
		void onFragmentSelected(); 
	}
}
