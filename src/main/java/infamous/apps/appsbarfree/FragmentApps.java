/*
 * Lists all launcher activities on the device, sorted, as rows with an icon, a label, and add and
 * remove buttons that edit the apps stored in SQLiteBase for side BarSide.SIDE. The adapter
 * constructor fills the fragment's shared fields and the app list. getView binds each row, sets
 * the remove button's state from sql.hasApp, and wires both buttons. After each add or remove,
 * iAdapter asks BarsService to refresh its adapter for that side, using the context the adapter
 * constructor set.
 */
package infamous.apps.appsbarfree;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentApps extends UpdatedFragment {
    private LayoutInflater inflater;
    /**
     * Set only by the adapter constructor, and iAdapter needs it.
     */
    private Context context;
    private Resources res;
    private SQLiteBase sql;
    private PackageManager pm;
    private ArrayList<App> apps;
    private int imageSize;
    /**
     * Alpha given to the remove button when it is also made unclickable.
     */
    private float alpha = 0.4f;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_fragment, null);
        ListView list = view.findViewById(R.id.apps_listview);
        // Each created view gets a new adapter, which queries the launcher activities again.
        list.setAdapter(new AppsListAdapter(getActivity()));
        return view;
    }

    /**
     * Starts BarsService with the side and the "adapter" command so that the bar reflects the
     * database change just made.
     */
    private void iAdapter()
    {
        Intent intent = new Intent(context, BarsService.class);
        intent.putExtra("info", BarSide.SIDE);
        intent.putExtra("command", "adapter");
        context.startService(intent);
    }

    /**
     * Same as the other list fragment: a hardware layer is used for the length of a transition
     * animation, and nextAnim is loaded when the superclass returns none.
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
        public AppsListAdapter (Context context)
        {
            FragmentApps.this.context = context;
            res = FragmentApps.this.context.getResources();
            sql = new SQLiteBase(FragmentApps.this.context);
            pm = FragmentApps.this.context.getPackageManager();
            apps = new ArrayList<>();
            imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0F, res.getDisplayMetrics());
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> searches = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
            // No package is skipped here. The independent name is the activity class name, a
            // space, then the package name.
            for (ResolveInfo ri : searches)
                apps.add(new App("app", ri.activityInfo.name + " " + ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.activityInfo.name + " " + ri.activityInfo.packageName, ""));
            Collections.sort(apps);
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
            TextView name;
            ImageView remove;
            ImageView add;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null)
            {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_item_apps, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.icon);
                holder.name = convertView.findViewById(R.id.name);
                holder.remove = convertView.findViewById(R.id.remove);
                holder.add = convertView.findViewById(R.id.add);
                // Both button images are the same for every row, so they are set only when a row
                // is inflated, not on each bind.
                holder.remove.setImageDrawable(res.getDrawable(R.drawable.premove));
                holder.add.setImageDrawable(res.getDrawable(R.drawable.padd));
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            holder.name.setText(apps.get(position).getName());

            String independentName = apps.get(position).getIndependentName();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(IndependentNameHelper.loadPackage(independentName), IndependentNameHelper.loadName(independentName));

            // The activity is resolved again from its package and class just to load its icon.
            ResolveInfo result = pm.resolveActivity(intent, 0);
            holder.icon.setImageBitmap(changeDrawableSize(result.loadIcon(pm), imageSize));

            // Listeners are replaced on each bind, so the buttons of a recycled row act on its
            // current position.
            holder.remove.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Deletes every stored entry matching this app's independent name, so the
                    // remove button is disabled straight away without querying sql again.
                    sql.deleteAllSimilarApps(apps.get(position).getIndependentName(), "app", BarSide.SIDE);
                    iAdapter();
                    clickAnimation(holder.remove);
                    holder.remove.setAlpha(alpha);
                    holder.remove.setClickable(false);
                }
            });

            // The add button is never disabled, so repeated clicks call addApp each time. Remove
            // is enabled without querying sql again.
            holder.add.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    sql.addApp(apps.get(position), BarSide.SIDE);
                    iAdapter();
                    clickAnimation(holder.add);
                    holder.remove.setAlpha(1f);
                    holder.remove.setClickable(true);
                }
            });

            // Sets the remove button from the database on each bind, overriding whatever state a
            // recycled row showed.
            if(sql.hasApp(apps.get(position).getIndependentName(), "app", BarSide.SIDE))
            {
                holder.remove.setAlpha(1f);
                holder.remove.setClickable(true);
            }
            else
            {
                holder.remove.setAlpha(alpha);
                holder.remove.setClickable(false);
            }

            return convertView;
        }
        /**
         * Shrinks the view to half size on both axes over 250 ms, then grows it back over another
         * 250 ms, 500 ms in total. playSequentially starts scaleUp only when scaleDown has ended.
         */
        private void clickAnimation(View view)
        {
            ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.5f);
            ObjectAnimator scaleYDown= ObjectAnimator.ofFloat(view, "scaleY", 1, 0.5f);
            ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1);
            ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1);
            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.setDuration(250);
            scaleDown.playTogether(scaleXDown, scaleYDown);
            AnimatorSet scaleUp = new AnimatorSet();
            scaleUp.setDuration(250);
            scaleUp.playTogether(scaleXUp, scaleYUp);
            AnimatorSet scale = new AnimatorSet();
            scale.playSequentially(scaleDown, scaleUp);
            scale.start();
        }
        /**
         * Draws the drawable stretched into a new size×size ARGB_8888 bitmap, so every icon is
         * shown as a square of imageSize pixels whatever its own size.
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
