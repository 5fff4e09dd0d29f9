package infamous.apps.appsbarfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.yalantis.ucrop.UCrop;

import java.util.Locale;

/**
 * The launcher activity. It hosts the menu and the screens the menu opens, starts the bars and
 * passes activity results, permission results and bar changes on to the shown screen.
 */
public class MainActivity extends FragmentActivity implements FragmentMenu.OnFragmentSelectedListener {

    /**
     * Request code FragmentShortcuts starts the shortcut picker with, from this activity.
     */
    private static final int ADD_SHORTCUT = 4111;
    /**
     * Sent by DragGridView after a change made in a bar.
     */
    private static final String FRAGMENT_UPDATE = "infamous.apps.appsbarfree.FragmentUpdate";

    private FloatingActionButton showMenu;
    private Button changeColor;

    /**
     * Tells the shown screen to reload after a bar changed its items.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getShownFragment();
            if (fragment instanceof UpdatedFragment) ((UpdatedFragment) fragment).update();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language();
        setContentView(R.layout.activity_main);

        showMenu = (FloatingActionButton) findViewById(R.id.showMenu);
        showMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMenu();
            }
        });

        // Shown only on the tools and actions screens, whose icon colour it changes.
        changeColor = (Button) findViewById(R.id.changeColor);
        changeColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Fragment fragment = getShownFragment();
                if (fragment instanceof FragmentTools) ((FragmentTools) fragment).changeColor();
                else if (fragment instanceof FragmentActions) ((FragmentActions) fragment).changeColor();
            }
        });

        // After a recreation the fragment manager has already restored the shown screen; a
        // restored menu only needs the floating button again.
        if (savedInstanceState == null) showMenu();
        else {
            Fragment fragment = getShownFragment();
            if (fragment instanceof FragmentMenu) ((FragmentMenu) fragment).setFloatingActionButton(showMenu);
            showColorControl(fragment);
        }

        registerReceiver(updateReceiver, new IntentFilter(FRAGMENT_UPDATE));

        Intent i = new Intent(this, BarsService.class);
        i.putExtra("info", "both");
        i.putExtra("command", "start");
        startService(i);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Applies the stored language to this activity's resources, as BarsService does for its own
     * context. Below API 17 the system language is kept.
     */
    private void language() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources res = getResources();
            SQLiteBasePreferences preferences = new SQLiteBasePreferences(this);
            String language = preferences.getString("language", Locale.getDefault().getLanguage());
            Configuration conf = res.getConfiguration();
            Locale lChoosen = new Locale(language);
            // Applied also when it is the default language, which then replaces an earlier chosen
            // one.
            conf.setLocale(lChoosen);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    /**
     * Shows the screen that BarSide.CATEGORY names. The menu has already set BarSide.SIDE.
     */
    public void onFragmentSelected() {
        Fragment fragment;
        if (BarSide.CATEGORY.equals(BarSide.APPS)) fragment = new FragmentApps();
        else if (BarSide.CATEGORY.equals(BarSide.SHORTCUTS)) fragment = new FragmentShortcuts();
        else if (BarSide.CATEGORY.equals(BarSide.TOOLS)) fragment = new FragmentTools();
        else if (BarSide.CATEGORY.equals(BarSide.ACTIONS)) fragment = new FragmentActions();
        else if (BarSide.CATEGORY.equals(BarSide.ORDER)) fragment = new FragmentOrder();
        else if (BarSide.CATEGORY.equals(BarSide.SETTINGS)) fragment = new FragmentSettings();
        else if (BarSide.CATEGORY.equals(BarSide.EASYTHEME)) fragment = new FragmentEasyTheme();
        else if (BarSide.CATEGORY.equals(BarSide.APPVISIBILITY)) fragment = new FragmentAppVisibility();
        else return;
        show(fragment);
    }

    /**
     * Always a new menu: the card tapped on the old one was left faded out by its animation.
     */
    private void showMenu() {
        BarSide.CATEGORY = BarSide.MENU;
        FragmentMenu menu = new FragmentMenu();
        // Set before the menu's view exists, so the tutorial's last step has its target.
        menu.setFloatingActionButton(showMenu);
        show(menu);
    }

    private void show(Fragment fragment) {
        // Only the entering screen fades in: the screens' animation listeners need their view,
        // which a leaving screen no longer has when its animation ends.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, 0)
                .replace(R.id.container, fragment)
                .commit();
        showColorControl(fragment);
    }

    private void showColorControl(Fragment fragment) {
        boolean colored = fragment instanceof FragmentTools || fragment instanceof FragmentActions;
        changeColor.setVisibility(colored ? View.VISIBLE : View.GONE);
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Back leaves a screen for a new menu, and leaves the app from the menu.
     */
    @Override
    public void onBackPressed() {
        if (getShownFragment() instanceof FragmentMenu) super.onBackPressed();
        else showMenu();
    }

    /**
     * The shortcut picker and the crop screen are started from this activity, so their results
     * arrive here and are handed to the screen that asked for them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getShownFragment();
        if (requestCode == ADD_SHORTCUT && fragment instanceof FragmentShortcuts)
            fragment.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == UCrop.REQUEST_CROP && fragment instanceof FragmentSettings)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The screens request their permissions from this activity: 5 import and export (menu), 7
     * shortcuts, 4 background image and 8 badges (settings). Only a full grant is passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) return;
        for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return;

        Fragment fragment = getShownFragment();
        if (requestCode == 5 && fragment instanceof FragmentMenu) ((FragmentMenu) fragment).ieDialog();
        else if (requestCode == 7 && fragment instanceof FragmentShortcuts) ((FragmentShortcuts) fragment).deactivateShortcuts();
        else if (requestCode == 4 && fragment instanceof FragmentSettings) ((FragmentSettings) fragment).iDialog();
        else if (requestCode == 8 && fragment instanceof FragmentSettings) ((FragmentSettings) fragment).deactivateSettings();
    }
}
