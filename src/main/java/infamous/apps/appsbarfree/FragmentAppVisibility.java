/*
 * Lists the device's launcher activities, except those of the two packages skipped in the adapter,
 * as rows with an icon and a checkbox labelled with the app's label, so the user can mark packages
 * in the "appVisibility" preference. The adapter's constructor fills the fragment's shared fields
 * (context, resources, preferences, package manager, app list, icon size) and parses the stored
 * preference into its excluded list. update() rebuilds the adapter, which queries the apps and
 * reads the preference again. Each checkbox change rewrites the preference and then calls
 * iLoadApps, which relies on the context the adapter has already set.
 */
package infamous.apps.appsbarfree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentAppVisibility extends UpdatedFragment {
    private LayoutInflater inflater;
    /**
     * Set by the adapter constructor, not by the fragment lifecycle, so it stays null until an
     * adapter has been built.
     */
    private Context context;
    private Resources res;
    private SQLiteBasePreferences preferences;
    private PackageManager pm;
    /**
     * Rows index into this list by position, so its order after sorting decides the row order.
     */
    private ArrayList<App> apps;
    private ListView list;
    /**
     * Edge length in pixels of the square bitmap each row's icon is drawn into.
     */
    private int imageSize;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_fragment, null);
        list = view.findViewById(R.id.apps_listview);
        list.setAdapter(new AppsListAdapter(getActivity()));
        return view;
    }

    @Override
    public void update() {
        // list is only assigned in onCreateView, and the adapter constructor needs a Context from
        // an attached activity, so both checks are needed.
        if(list != null && getActivity() != null)
            list.setAdapter(new AppsListAdapter(getActivity()));
    }

    /**
     * Sends the "loadApps" action to the ActionsManager service after the preference has changed.
     * It reads the context field, so it only works once an adapter has been constructed.
     */
    private void iLoadApps()
    {
        Intent intent = new Intent(context, ActionsManager.class);
        intent.putExtra("infamous.apps.appsbarfree.action", "loadApps");
        context.startService(intent);
    }

    /**
     * While a transition animation runs, the view is drawn on a hardware layer, and it is set back
     * to no layer when the animation ends. nextAnim is loaded here when the superclass supplies no
     * animation and the id is non-zero.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (anim == null && nextAnim != 0)
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (anim != null)
            {
                getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationEnd(Animation animation) { getView().setLayerType(View.LAYER_TYPE_NONE, null); }
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
        }
        return anim;
    }
    class AppsListAdapter extends BaseAdapter
    {
        /**
         * Package names stored in "appVisibility". A row is checked when its package is in this
         * list, so all launcher activities of one package share one checked state.
         */
        private ArrayList<String> excluded;
        public AppsListAdapter (Context context)
        {
            FragmentAppVisibility.this.context = context;
            res = FragmentAppVisibility.this.context.getResources();
            preferences = new SQLiteBasePreferences(FragmentAppVisibility.this.context);
            pm = FragmentAppVisibility.this.context.getPackageManager();
            apps = new ArrayList<>();
            // applyDimension multiplies the dp value by the display density, and the cast
            // truncates the result. At density 1.5 this gives 54 px, and at density 3.0 it gives
            // 108 px.
            imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0F, res.getDisplayMetrics());
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> searches = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
            // The test is on package name, so each launcher activity of either package is left
            // out.
            for (ResolveInfo ri : searches)
                if (!ri.activityInfo.packageName.equals("infamous.apps.appsbar") && !ri.activityInfo.packageName.equals("infamous.apps.appsbarfree"))
                    apps.add(new App("app", ri.activityInfo.name + " " + ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.activityInfo.name + " " + ri.activityInfo.packageName, ""));
            Collections.sort(apps);
            // Must run before any row is drawn, because getView reads excluded through
            // isContaining.
            loadApps();
        }

        @Override
        public int getCount()
        {
            return apps.size();
        }

        @Override
        public App getItem(int position)
        {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        class ViewHolder
        {
            ImageView icon;
            CheckBox check;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_item_apps_av, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.icon);
                holder.check = convertView.findViewById(R.id.check);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // The independent name is split back into package and class so the activity can be
            // resolved for its icon.
            String independentName = apps.get(position).getIndependentName();
            final String packageName = IndependentNameHelper.loadPackage(independentName);
            String className = IndependentNameHelper.loadName(independentName);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(packageName, className);

            ResolveInfo result = pm.resolveActivity(intent, 0);
            holder.icon.setImageBitmap(changeDrawableSize(result.loadIcon(pm), imageSize));
            holder.check.setText(apps.get(position).getName());
            // Clearing the listener first stops setChecked on a recycled row from firing the
            // previous row's listener and rewriting the preference.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(isContaining(packageName));
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // When the box is unchecked, the preference is rewritten from excluded without
                    // this package, and the in-memory entry is then removed.
                    if (!isChecked) //если не выбрано
                    {
                        saveApps(packageName);
                        // The loop breaks straight after remove, because going on with a for-each
                        // over a list it has just changed would throw
                        // ConcurrentModificationException. Only the first matching entry is
                        // removed.
                        for(String s : excluded)
                            if(s.equals(packageName))
                            {
                                excluded.remove(s);
                                break;
                            }
                    }
                    else
                    { //если выбрано
                        // When the box is checked, "package;" is appended to the stored string as
                        // read, which keeps its format. The package is also added to excluded so
                        // that rows redrawn later show as checked.
                        StringBuilder currentVisibility = new StringBuilder(preferences.getString("appVisibility", ""));
                        currentVisibility.append(packageName).append(";");
                        preferences.putString("appVisibility", currentVisibility.toString());
                        excluded.add(packageName);
                    }
                    // Runs after either branch, once the preference has been written.
                    iLoadApps();
                }
            });
            return convertView;
        }
            // "appVisibility" holds package names, each terminated by ';'
            private void loadApps()
            {
                // Scans the stored string one character at a time, collecting characters into
                // newString and adding it to excluded at each ';'. For "a;b;" this gives [a, b].
                // Characters after the last ';' are never added, and a stored value of length 0 or
                // 1 leaves excluded empty.
                excluded = new ArrayList<>();
                String appVisibility = preferences.getString("appVisibility", "");
                StringBuilder builder = new StringBuilder(appVisibility);
                StringBuilder newString = new StringBuilder();
                if(builder.length() > 1)
                    for (int i = 0; i < builder.length(); i++)
                        if (builder.charAt(i) == ';') {
                            excluded.add(newString.toString());
                            newString = new StringBuilder();
                        } else
                            newString.append(builder.charAt(i));
            }

            /**
             * Builds the new stored value from excluded, leaving out each entry equal to
             * packageName. The caller must also remove that entry from excluded.
             */
            private void saveApps(String packageName)
            {
                StringBuilder appVisibility = new StringBuilder();
                for(String app : excluded)
                    if(!app.equals(packageName))
                        appVisibility.append(app).append(";");
                preferences.putString("appVisibility", appVisibility.toString());
            }

            /**
             * Linear scan for an exact match in excluded.
             */
            private boolean isContaining(String packageName)
            {
                for(String s : excluded)
                    if(s.equals(packageName))
                        return true;
                return false;

            }
            /**
             * Draws the drawable stretched into a new size×size ARGB_8888 bitmap, so an icon of
             * any intrinsic size or aspect ratio comes out as a square of imageSize pixels.
             */
            private Bitmap changeDrawableSize(Drawable d, int size) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            return bitmap;
        }
    }
}
