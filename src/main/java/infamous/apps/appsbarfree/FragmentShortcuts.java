/*
 * Lists every activity on the device that answers ACTION_CREATE_SHORTCUT, so the user can add the
 * shortcut it builds to the side bar or remove such shortcuts again. The adapter constructor fills
 * the shared shortcuts list and the sql, pm and res fields, which onActivityResult and the click
 * handlers read later. Tapping add stores itemPosition and starts the chosen activity for result.
 * A returned shortcut becomes an App row with an encoded icon, is saved through SQLiteBase, and
 * BarsService is told to reload its adapter. On Android M and later a one-time dialog offers the
 * call and contacts permissions.
 */
package infamous.apps.appsbarfree;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentShortcuts extends UpdatedFragment {

    private Context context;
    private Activity activity;
    /**
     * Filled and sorted once in the adapter constructor; list positions in getView and
     * itemPosition index into it.
     */
    private ArrayList<App> shortcuts;
    private ListView list;
    private Resources res;
    private PackageManager pm;
    private SQLiteBase sql;
    private Button perm;
    private LayoutInflater inflater;
    /**
     * imageSize is 36dp converted to pixels for row icons; itemPosition is the row whose add
     * button was tapped last, read when the shortcut result arrives.
     */
    private int imageSize, itemPosition;
    /**
     * Request code passed with the create-shortcut request and checked in onActivityResult.
     */
    private final int ADD_SHORTCUT = 4111;
    /**
     * Alpha that marks the remove button as unusable when nothing from that row is stored.
     */
    private float alpha = .4f;
    /**
     * Set only when the permissions dialog is built, so it stays null if the dialog was never
     * shown.
     */
    private Dialog dialog;
    private SharedPreferences sPreferences;

    public FragmentShortcuts() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        activity = getActivity();
        sPreferences = context.getSharedPreferences("sab", Context.MODE_PRIVATE);
        // The "fragmentShortcuts" flag makes the dialog appear only once; commit writes it
        // synchronously. Below M the flag is never set.
        final boolean dialogPermissionInfo = sPreferences.getBoolean("fragmentShortcuts", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !dialogPermissionInfo) {
            fragmentShortcutsPermissionsDialog();
            sPreferences.edit().putBoolean("fragmentShortcuts", true).commit();
        }
        View listView = inflater.inflate(R.layout.listview_fragment, null);
        list = (ListView) listView.findViewById(R.id.apps_listview);
        // Building the adapter also initialises res, sql, pm and shortcuts, which the rest of the
        // fragment depends on.
        AppsListAdapter adapter = new AppsListAdapter();
        list.setAdapter(adapter);
        return listView;
    }

    private void fragmentShortcutsPermissionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.permissions));
        View v = LayoutInflater.from(context).inflate(R.layout.info_button, null);
        TextView text = (TextView) v.findViewById(R.id.go_text);
        text.setText(R.string.shortcutPermissions);
        perm = (Button) v.findViewById(R.id.go);
        perm.setText(R.string.acceptPermissions);
        // If both permissions are already granted, the button is dimmed and disabled, matching
        // deactivateShortcuts.
        if (pCheck(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS})) {
            perm.setEnabled(false);
            perm.setAlpha(.5f);
        }
        perm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses request code 7; the permission result is not handled in this class.
                pRequest(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS}, 7);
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
     * Public hook to grey out the permission button; does nothing if the dialog was never built.
     */
    public void deactivateShortcuts() {
        if(perm != null) {
            perm.setEnabled(false);
            perm.setAlpha(.5f);
        }
    }

    /**
     * Returns true only if every permission is granted; after one failure granted stays false. An
     * empty array gives true.
     */
    private boolean pCheck(String[] permission) {
        boolean granted = true;
        for (String perm : permission) {
            if (!(granted && ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED))
                granted = false;
        }
        return granted;
    }


    private void pRequest(String[] permission, int code) {
        ActivityCompat.requestPermissions(activity, permission, code);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results, other request codes and missing data.
        if (resultCode == Activity.RESULT_OK && requestCode == ADD_SHORTCUT && data != null) {
            Intent i = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (i != null) {
                // Key is the creating activity's class name, a space, then the returned intent in
                // URI form. It relies on itemPosition and the list being unchanged since the tap.
                String appData = shortcuts.get(itemPosition).getIndependentName() + " " + i.toUri(0);
                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                String icon = getShortcutIcon(data);
                App shortcut = new App("shortcut", appData, name, icon, "");
                sql.addApp(shortcut, BarSide.SIDE);
                iAdapter();
            } else {
                // Without EXTRA_SHORTCUT_INTENT nothing is saved and only a toast is shown.
                Toast.makeText(context, res.getString(R.string.shortcutIsntSupported), Toast.LENGTH_SHORT).show();
            }
            ((AppsListAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Encodes the icon as "0 package resourceName" for a resource reference, "1 " plus Base64
     * bytes for a bitmap, or the literal "null" when neither extra is present.
     */
    private String getShortcutIcon(Intent data) {
        Intent.ShortcutIconResource iR = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        String icon;
        if (iR != null) {
            icon = "0" + " " + iR.packageName + " " + iR.resourceName;
        } else {
            Bitmap src = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            if (src != null) {
                int scaledWidth;
                int scaledHeight;
                // Limit the longer side to 256 and keep the aspect ratio
                if (src.getWidth() < src.getHeight()) {
                    float ratio = (float) src.getWidth() / src.getHeight();
                    scaledHeight = src.getHeight() > 256 ? 256 : src.getHeight();
                    scaledWidth = (int) (scaledHeight * ratio);
                } else {
                    float ratio = (float) src.getHeight() / src.getWidth();
                    scaledWidth = src.getWidth() > 256 ? 256 : src.getWidth();
                    scaledHeight = (int) (scaledWidth * ratio);
                }
                Bitmap bmp = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true);
                String iconBS = Base64.encodeToString(BitmapConverter.getBytes(bmp), Base64.DEFAULT);
                icon = "1" + " " + iconBS;
            } else {
                icon = "null";
            }
        }
        return icon;
    }


    /**
     * Tells BarsService, with info SIDE and command "adapter", to reload the side bar; called
     * after each add and remove.
     */
    private void iAdapter() {
        Intent serviceIntent = new Intent(context, BarsService.class);
        serviceIntent.putExtra("info", BarSide.SIDE);
        serviceIntent.putExtra("command", "adapter");
        context.startService(serviceIntent);
    }

    /**
     * Returns the permissions dialog, or null if it was not shown.
     */
    public Dialog getCurrentDialog() {
        return dialog;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // Below Honeycomb the animation from super is returned untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Loads the transition resource when super gives none; with nextAnim 0 and no
            // animation from super, null is returned.
            if (anim == null && nextAnim != 0) {
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            }
            if (anim != null) {
                // A hardware layer is used only while the animation runs and is dropped in
                // onAnimationEnd.
                getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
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
     * Adapter over shortcuts; each row shows the creator's label and icon with add and remove
     * buttons.
     */
    class AppsListAdapter extends BaseAdapter {
        public AppsListAdapter() {
            res = context.getResources();
            sql = new SQLiteBase(context);
            pm = context.getPackageManager();
            shortcuts = new ArrayList<>();
            imageSize = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                            res.getDisplayMetrics());
            Intent in = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            List<ResolveInfo> allShortcuts = pm.queryIntentActivities(in, 0);
            for (ResolveInfo ri : allShortcuts) {
                // The activity class goes in the independent-name slot and its package name in the
                // icon slot; getView and the add handler read both back to address the activity.
                shortcuts.add(new App("shortcut", ri.activityInfo.name, (ri.loadLabel(pm)).toString(),
                        ri.activityInfo.packageName, ""));
            }
            // Ordered by App's own comparison, so positions are only stable after this sort.
            Collections.sort(shortcuts);
        }

        @Override
        public int getCount() {
            return shortcuts.size();
        }

        @Override
        public App getItem(int position) {
            return shortcuts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views only for new rows; recycled rows reuse their
            // ViewHolder.
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_item_apps, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.remove = (ImageView) convertView.findViewById(R.id.remove);
                holder.add = (ImageView) convertView.findViewById(R.id.add);
                holder.remove.setImageDrawable(res.getDrawable(R.drawable.premove));
                holder.add.setImageDrawable(res.getDrawable(R.drawable.padd));
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.name.setText(shortcuts.get(position).getName());

            // Resolves the activity again on each bind to load its current icon, then draws it
            // into an imageSize square.
            Intent iconIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            iconIntent.setClassName(shortcuts.get(position).getIcon(), shortcuts.get(position).getIndependentName());
            ResolveInfo result = pm.resolveActivity(iconIntent, 0);

            holder.icon.setImageBitmap(changeDrawableSize(result.loadIcon(pm), imageSize));

            final ViewHolder finalHolder = holder;
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes every stored side-bar shortcut created by this activity, then greys
                    // out and disables the button until the next bind.
                    sql.deleteAllSimilarApps(shortcuts.get(position).getIndependentName(), "shortcut", BarSide.SIDE);
                    iAdapter();
                    clickAnimation(finalHolder.remove);
                    finalHolder.remove.setAlpha(alpha);
                    finalHolder.remove.setClickable(false);
                }
            });

            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before starting so onActivityResult can prefix the saved shortcut
                    // with this row's class name.
                    itemPosition = position;
                    Intent in = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    List<ResolveInfo> allShortcuts = pm.queryIntentActivities(in, 0);
                    for (ResolveInfo ri : allShortcuts) {
                        // Starts the activity only if its class still appears among the current
                        // handlers.
                        if (ri.activityInfo.name.equals(shortcuts.get(position).getIndependentName())) {
                            in.setClassName(shortcuts.get(position).getIcon(), shortcuts.get(position).getIndependentName());
                            getActivity().startActivityForResult(in, ADD_SHORTCUT);
                        }
                    }
                    clickAnimation(finalHolder.add);
                }
            });

            // Reset on every bind because a recycled row keeps the previous row's alpha and
            // clickable state.
            boolean exists = sql.hasApp(shortcuts.get(position).getIndependentName(), "shortcut", BarSide.SIDE);
            if (exists) {
                holder.remove.setAlpha(1f);
                holder.remove.setClickable(true);
            } else {
                holder.remove.setAlpha(alpha);
                holder.remove.setClickable(false);
            }
            return convertView;
        }

        /**
         * Shrinks the view to half size over 250ms, then grows it back over 250ms.
         */
        private void clickAnimation(View view) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                    1.0f, 0.5f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                    1.0f, 0.5f);
            ObjectAnimator unScaleX = ObjectAnimator.ofFloat(view, "scaleX",
                    0.5f, 1.0f);
            ObjectAnimator unScaleY = ObjectAnimator.ofFloat(view, "scaleY",
                    0.5f, 1.0f);
            AnimatorSet scale = new AnimatorSet();
            scale.setDuration(250);
            scale.playTogether(scaleX, scaleY);
            AnimatorSet unScale = new AnimatorSet();
            unScale.setDuration(250);
            unScale.playTogether(unScaleX, unScaleY);
            AnimatorSet together = new AnimatorSet();
            together.playSequentially(scale, unScale);
            together.start();
        }


        /**
         * Stretches the drawable to fill a size by size ARGB bitmap; the aspect ratio is not kept.
         */
        private Bitmap changeDrawableSize(Drawable drawable, int size) {
            Bitmap icon = Bitmap.createBitmap(size,
                    size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return icon;
        }

        /**
         * Holds one row's child views so getView does not look them up again.
         */
        class ViewHolder {
            TextView name;
            ImageView remove, add, icon;
        }
    }
}
