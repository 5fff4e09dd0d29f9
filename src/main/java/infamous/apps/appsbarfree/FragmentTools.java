/*
 * Shows a list of system tools that exist on the device and lets the user add each one to, or
 * remove it from, the bar of the current side (BarSide.SIDE). The inner adapter's constructor
 * fills this fragment's shared fields: context, resources, database, tool list, icon size and icon
 * color. So onCreateView must install the adapter before changeColor or any click handler runs.
 * Every add, remove or color change first writes to SQLiteBase or SQLiteBasePreferences and then
 * sends BarsService an intent carrying a command string. changeColor also redraws the list so each
 * row picks up the new tint.
 */
package infamous.apps.appsbarfree;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Tools Fragment Class, contains a ListView loaded with Tools
 * Also contains changeColor method witch changes the icons color
 *
 */
public class FragmentTools extends UpdatedFragment {

    private SQLiteBase sql; // The local SQLiteBase instance
    private Resources res; // The local Resources instance
    private LayoutInflater inflater; // The local LayoutInflater instance
    private ArrayList<App> tools; // The Array List that contains Tools
    private Context context; // The local Context
    private Dialog dialog; // The local dialog interface
    /**
     * Tint applied to every row icon; loaded from preferences in the adapter constructor and
     * replaced when a color is picked.
     */
    private int toolIconColor; // The stored Icons Color
    /**
     * Icon edge in pixels, computed once from 36dp; for example 72 on a screen of density 2.
     */
    private int imageSize;  //Image Size in the List
    /**
     * Paired with setClickable(false): in getView the dim look and the disabled click are always
     * set together.
     */
    private float alpha = 0.4F; //The alpha value that will be applied when wanting to disable the remove button

    //The Tools that will be Loaded in the ListView
    private String[] toolsTableNew = {
            "bphone",
            "bnetwork",
            "bwifi",
            "bbluetooth",
            "bgps",
            "bmanage",
            "bsound",
            "bscreen",
            "bmemory",
            "bkeyboard",
            "bsecurity",
            "bdevice_info",
            "bsynchronization"
    };
    /**
     * Kept so changeColor can reach the adapter and ask it to redraw.
     */
    private ListView list;

    /**
     * Inflates the list layout, attaches a new ToolsListAdapter (whose constructor fills this
     * fragment's fields), and returns the ListView found inside that layout.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.listview_fragment, null);
        list = (ListView) v.findViewById(R.id.apps_listview);
        list.setAdapter(new ToolsListAdapter(getActivity()));

        return list;
    }

    /**
     * Tells BarsService, for the current side, to run its adapter command after the stored tool
     * set changes; called after each add or remove. Relies on the context set by the adapter
     * constructor.
     */
    private void iAdapter(){
        Intent intent = new Intent(context, BarsService.class);
        intent.putExtra("info", BarSide.SIDE);
        intent.putExtra("command", "adapter");
        context.startService(intent);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // Below Honeycomb the animation from the superclass is returned untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Falls back to loading the nextAnim resource when the superclass gives none; with
            // nextAnim 0 the result stays null and no layer change is made.
            animation = animation != null ? animation : nextAnim != 0 ? AnimationUtils.loadAnimation(getActivity(), nextAnim) : null;
            if (animation != null) {
                // Renders the view in a hardware layer while it animates; the listener sets the
                // layer back to none at the end, so the view returns to normal rendering.
                getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    /**
     * Opens a color picker starting at black. On a pick it stores the color under the
     * side-prefixed key, notifies BarsService, updates the cached tint and redraws the list so
     * getView applies the new color filter. The dialog is kept so getCurrentDialog can return it.
     */
    public void changeColor() {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, Color.BLACK,
                new ColorPickerDialog.OnColorSelectedListener() {
                    public void onColorSelected(int color) {
                        SQLiteBasePreferences preferences = new SQLiteBasePreferences(context);
                        // Same key the adapter constructor reads, so a rebuilt list starts with
                        // the saved color.
                        preferences.putInt(BarSide.SIDE + "ToolIconColor", color);
                        iChangeColor();
                        toolIconColor = color;
                        ToolsListAdapter adapter = (ToolsListAdapter) list.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });
        dialog = colorPickerDialog;
        colorPickerDialog.show();
    }

    /**
     * Returns the last color picker shown, or null if changeColor has not run yet.
     */
    public Dialog getCurrentDialog(){
        return dialog;
    }

    private void iChangeColor() {
        Intent intent = new Intent(context, BarsService.class);
        intent.putExtra("info", BarSide.SIDE);
        intent.putExtra("command", "ToolIconColor");
        context.startService(intent);
    }

    /**
     * Adapter over the tools list; a new instance is created on each onCreateView.
     */
    class ToolsListAdapter extends BaseAdapter {

        public ToolsListAdapter(Context context) {
            // Sets the outer fragment's context, which iAdapter, iChangeColor and changeColor use
            // later.
            FragmentTools.this.context = context;
            res = FragmentTools.this.context.getResources();
            SQLiteBasePreferences preferences = new SQLiteBasePreferences(FragmentTools.this.context);
            sql = new SQLiteBase(FragmentTools.this.context);

            tools = new ArrayList<>();
            // Converts 36dp to pixels, truncated to int: density 1.5 gives 54.
            imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, res.getDisplayMetrics());
            // Black when no color has been saved yet.
            toolIconColor = preferences.getInt(BarSide.SIDE + "ToolIconColor", Color.BLACK);

            // Each tool is added only if ToolsManager.isInPhone accepts its key, so the list keeps
            // the table order but may skip entries. The key is passed as both the second and the
            // fourth App argument, while the label comes from the matching string resource.
            if (ToolsManager.isInPhone(context, toolsTableNew[0]))
                tools.add(new App("tool", toolsTableNew[0], res.getString(R.string.phone), toolsTableNew[0], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[1]))
                tools.add(new App("tool", toolsTableNew[1], res.getString(R.string.data), toolsTableNew[1], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[2]))
                tools.add(new App("tool", toolsTableNew[2], res.getString(R.string.wifi), toolsTableNew[2], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[3]))
                tools.add(new App("tool", toolsTableNew[3], res.getString(R.string.bluetooth), toolsTableNew[3], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[4]))
                tools.add(new App("tool", toolsTableNew[4], res.getString(R.string.gps), toolsTableNew[4], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[5]))
                tools.add(new App("tool", toolsTableNew[5], res.getString(R.string.manage), toolsTableNew[5], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[6]))
                tools.add(new App("tool", toolsTableNew[6], res.getString(R.string.sound), toolsTableNew[6], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[7]))
                tools.add(new App("tool", toolsTableNew[7], res.getString(R.string.screen), toolsTableNew[7], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[8]))
                tools.add(new App("tool", toolsTableNew[8], res.getString(R.string.memory), toolsTableNew[8], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[9]))
                tools.add(new App("tool", toolsTableNew[9], res.getString(R.string.keyboard), toolsTableNew[9], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[10]))
                tools.add(new App("tool", toolsTableNew[10], res.getString(R.string.security), toolsTableNew[10], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[11]))
                tools.add(new App("tool", toolsTableNew[11], res.getString(R.string.device_info), toolsTableNew[11], ""));
            if (ToolsManager.isInPhone(context, toolsTableNew[12]))
                tools.add(new App("tool", toolsTableNew[12], res.getString(R.string.sync), toolsTableNew[12], ""));
        }

        public int getCount() {
            return tools.size();
        }

        public App getItem(int position) {
            return tools.get(position);
        }

        /**
         * The row position doubles as its id.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a row, reusing convertView's ViewHolder when the list recycles a row. Click
         * listeners are replaced on every bind because they capture position. The remove button's
         * look is reset from the database each time, since a recycled row still carries the state
         * of the tool it showed before.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder finalHolder;
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_item_apps, null);
                finalHolder = new ViewHolder();
                finalHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                finalHolder.name = (TextView) convertView.findViewById(R.id.name);
                finalHolder.remove = (ImageView) convertView.findViewById(R.id.remove);
                finalHolder.add = (ImageView) convertView.findViewById(R.id.add);

                // The add and remove images are the same for every row, so they are set only when
                // the row is first inflated.
                finalHolder.remove.setImageDrawable(res.getDrawable(R.drawable.premove));
                finalHolder.add.setImageDrawable(res.getDrawable(R.drawable.padd));

                convertView.setTag(finalHolder);
            } else {
                finalHolder = (ViewHolder) convertView.getTag();
            }
            finalHolder.name.setText(tools.get(position).getName());
            // The icon is redrawn into an imageSize square bitmap and then tinted with
            // toolIconColor.
            finalHolder.icon.setImageBitmap(changeDrawableSize(chooseIcon(position), imageSize));
            finalHolder.icon.setColorFilter(toolIconColor);

            finalHolder.remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removes the matching entries for this tool on this side and notifies the
                    // service. It then dims and disables remove until add is tapped again.
                    sql.deleteAllSimilarApps(tools.get(position).getIndependentName(), "tool", BarSide.SIDE);
                    iAdapter();
                    clickAnimation(finalHolder.remove);
                    finalHolder.remove.setAlpha(alpha);
                    finalHolder.remove.setClickable(false);
                }
            });
            finalHolder.add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Adds the tool for the current side and re-enables remove; add itself is
                    // never disabled, so repeated taps call addApp again.
                    sql.addApp(tools.get(position), BarSide.SIDE);
                    iAdapter();
                    clickAnimation(finalHolder.add);
                    finalHolder.remove.setAlpha(1.0F);
                    finalHolder.remove.setClickable(true);
                }
            });
            // Remove is usable only when the tool is already stored for this side.
            if (sql.hasApp(tools.get(position).getIndependentName(), "tool", BarSide.SIDE)) {
                finalHolder.remove.setAlpha(1.0F);
                finalHolder.remove.setClickable(true);
            } else {
                finalHolder.remove.setAlpha(alpha);
                finalHolder.remove.setClickable(false);
            }
            return convertView;
        }

        /**
         * Resolves the drawable by the name the item's getIcon returns, inside this app's package.
         */
        private Drawable chooseIcon(int position) {
            return res.getDrawable(res.getIdentifier(tools.get(position).getIcon(), "drawable", "infamous.apps" +
                    ".appsbarfree"));
        }

        class ViewHolder {
            ImageView add;
            ImageView icon;
            TextView name;
            ImageView remove;
        }

        /**
         * Shrinks the view to half size over 250 ms, then grows it back over another 250 ms, 500
         * ms in total; it only gives visual feedback.
         */
        private void clickAnimation(View view) {
            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.5f);
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.5f);
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1.0f);
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1.0f);
            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.setDuration(250);
            scaleDown.playTogether(scaleDownX, scaleDownY);
            AnimatorSet scaleUp = new AnimatorSet();
            scaleUp.setDuration(250);
            scaleUp.playTogether(scaleUpX, scaleUpY);
            AnimatorSet finalAnimation = new AnimatorSet();
            finalAnimation.playSequentially(scaleDown, scaleUp);
            finalAnimation.start();
        }

        /**
         * Draws the drawable stretched to fill a newSize by newSize ARGB bitmap, for example 72 by
         * 72 pixels for 36dp at density 2; the aspect ratio is not kept.
         */
        private Bitmap changeDrawableSize(Drawable d, int newSize) {
            Bitmap bitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);

            return bitmap;
        }
    }
}
