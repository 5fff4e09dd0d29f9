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
 * <p>Extension of UpdatedFragment that shows the user the actions 
 * that the user can add to the current bar.<br><br>
 * With the same structure of the apps fragment, the actions fragment
 * takes the default actions and their icons from the resources, and adds them to
 * or removes them from the bar, sending the order to the parent service.</p>
 * 
 *
 */

public class FragmentActions extends UpdatedFragment{
	
	/**
	 * Object of the ListView that hold all the content of the fragment and host the adapter that manage the filling and setup of its content.
	 */
	private ListView list;
	/**
	 * Object of the Context that allow the declaration of the rest of the object and holds all the objects that allow the access to the system API´s.
	 */
	private Context context;
	/**
	 * Object LayoutInflater to call the creation of the different views that one part of the Adapter have to call. 
	 */
	private LayoutInflater inflater;	
	/**
	 * Object to have access to the database of the apps of the bars.
	 */
	private SQLiteBase sql;	
	/**
	 * Object to have access to the resources.
	 */
	private Resources res;
	
	/**
	 * Dialog that host the object with the color picker dialog to be called to apply the change on the color of the action icons.
	 */
	private Dialog currentDialog;
	/**
	 * ArrayList of App given to the view to display each of the actions.
	 */
	private ArrayList<App> actions;
	
	/**
	 * Int that represents the size of the items. 
	 */
	private int imageSize;
	/**
	 * Int that keeps the desired color of the icons.
	 */
	private int actionIconColor;
	
	/**
	 * Table of string with the independent identification of each action, also used as the name of its icon.
	 */
	private String[] actionsTable = {"bhome_button","bback_button","brecent_tasks","bquick_settings","bnotifications","bpower_dialog"};
	/**
	 * Float to point the alpha of the removed items.
	 */
	private float alpha = 0.4f;
	
	/**
	 * @Override method that creates the ListView 
	 * with the list of the actions, which is loaded as the fragment content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		// The list is looked up inside the inflated layout, and only the list is returned as the
		// fragment view.
		View view = inflater.inflate(R.layout.listview_fragment, null);
		list = (ListView) view.findViewById(R.id.apps_listview);
		list.setAdapter(new ActionsListAdapter(getActivity()));
		return list;
	}
	
	/**
	 * Method that allow to recharge the added apps in the service.
	 */
	private void iAdapter(){
		Intent intent = new Intent(context, BarsService.class);
		intent.putExtra("info", BarSide.SIDE);
		intent.putExtra("command", "adapter");
		context.startService(intent);
	}
	
	/**
	 * @Override from Fragment that loads the animation of the fragment and, from API 11, uses a hardware layer while it runs.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
		// Before API 11 the animation from super is returned unchanged, with no layer handling.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    if (animation == null && nextAnim != 0) {
		    	animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		    	}if(animation != null) {
		    		// A hardware layer is used only while the animation runs and is released when
		    		// it ends, so memory is not held afterwards.
		    		getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
		    		animation.setAnimationListener(new Animation.AnimationListener() {
		    			@Override
		    			public void onAnimationStart(Animation animation) {}
		    			@Override
		    			public void onAnimationRepeat(Animation animation) {}
		    			@Override
		    			public void onAnimationEnd(Animation animation) {
		    				getView().setLayerType(View.LAYER_TYPE_NONE, null);
		    			}
		    		});
		    	}
		    }
			return animation;
	}
	
	/**
	 * Method that create and show a color picker dialog to change the color of the action icons of the current bar.
	 * The new value of the color is stored in the preferences and given to the adapter so the icons of the 
	 * actions of this fragment are changed.
	 */
	public void changeColor(){
		// The picker always opens at black, not at the stored color.
		Dialog dialog = new ColorPickerDialog(context, Color.BLACK, new ColorPickerDialog.OnColorSelectedListener(){
			@Override
			public void onColorSelected(int color){
				SQLiteBasePreferences preferences = new SQLiteBasePreferences(context);
				// The key is "left" or "right" plus "ActionIconColor", for example
				// "leftActionIconColor". It is stored before iChangeColor so the service reads the
				// new value.
				preferences.putInt(BarSide.SIDE+"ActionIconColor", color);
				iChangeColor();
				// The field is updated before the refresh so the rebound rows use the new tint.
				actionIconColor = color;
				ActionsListAdapter adapter = (ActionsListAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
		this.currentDialog = dialog;
		dialog.show();
	}
	
	/**
	 * Method that contact with the parent service and controls to order to make the change of the color on the bar views.
	 */
	private void iChangeColor(){
		Intent intent = new Intent(context, BarsService.class);
		intent.putExtra("info", BarSide.SIDE);
		intent.putExtra("command", "ActionIconColor");
		context.startService(intent);
	}
	
	/**
	 * Method that allows the activity to keep control of the dialog currently shown.
	 * @return currentDialog Return the current Dialog of the fragment.
	 */		
	public Dialog getCurrentDialog(){
		return currentDialog;
	}
	
	/**
	 * BaseAdapter implementation that define the way to populate the list view with the actions icons and title on it.
	 */
	class ActionsListAdapter extends BaseAdapter{
		public ActionsListAdapter(Context context){
			// The adapter fills the fragment's fields (context, res, sql, actions, sizes), so it
			// must be built before any of them are used.
			FragmentActions.this.context = context;
			res = FragmentActions.this.context.getResources();
			SQLiteBasePreferences preferences = new SQLiteBasePreferences(FragmentActions.this.context);
			sql = new SQLiteBase(FragmentActions.this.context);
			actions = new ArrayList<App>();
			// 36dp is converted to pixels for the current screen. For example, at density 2.0 the
			// icons are drawn at 72 px.
			imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, res.getDisplayMetrics());
			actionIconColor = preferences.getInt(BarSide.SIDE+"ActionIconColor", Color.BLACK);
			// The list follows the order of actionsTable, and the category is always "action".
			actions.add(new App("action", actionsTable[0], res.getString(R.string.home), actionsTable[0], ""));
			actions.add(new App("action", actionsTable[1], res.getString(R.string.back), actionsTable[1], ""));
			actions.add(new App("action", actionsTable[2], res.getString(R.string.recent), actionsTable[2], ""));
			// Quick settings is listed only from API 17, and the power dialog only from API 21.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				actions.add(new App("action", actionsTable[3], res.getString(R.string.quick_settings), actionsTable[3], ""));
			}
			actions.add(new App("action", actionsTable[4], res.getString(R.string.notifications), actionsTable[4], ""));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				actions.add(new App("action", actionsTable[5], res.getString(R.string.power_dialog), actionsTable[5], ""));
			}
		}
		@Override
		public int getCount(){
			return actions.size();
		}
		@Override
		public App getItem(int position){
			return actions.get(position);
		}
		@Override
		public long getItemId(int position){
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			final ViewHolder holder;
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
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows are recycled, so the text, icon, listeners and state are set again on every
			// bind.
			holder.name.setText(actions.get(position).getName());
			holder.icon.setImageBitmap(changeDrawableSize(chooseIcon(position) , imageSize));
			holder.icon.setColorFilter(actionIconColor);
			holder.remove.setOnClickListener(new View.OnClickListener(){
				final ViewHolder finalHolder = holder;
				@Override
				public void onClick(View view){
					// Every stored copy of this action for the current side is deleted. The
					// service is then told to reload, and the remove button is dimmed and
					// disabled.
					sql.deleteAllSimilarApps(actions.get(position).getIndependentName(), "action", BarSide.SIDE);
					iAdapter();
					clickAnimation(finalHolder.remove);
					finalHolder.remove.setAlpha(alpha);
					finalHolder.remove.setClickable(false);
				}
			});
			holder.add.setOnClickListener(new View.OnClickListener(){
				final ViewHolder finalHolder = holder;
				@Override
				public void onClick(View view){
					// Adding does not check for an existing copy, so repeated taps can store
					// duplicates. Remove clears them all at once.
					sql.addApp(actions.get(position), BarSide.SIDE);
					iAdapter();
					clickAnimation(finalHolder.add);
					finalHolder.remove.setAlpha(1f);
					finalHolder.remove.setClickable(true);
				}
			});
			// The button state is taken from the database on every bind, so a recycled row does
			// not keep another row's alpha.
			if(sql.hasApp(actions.get(position).getIndependentName(), "action", BarSide.SIDE)){
				holder.remove.setAlpha(1f);
				holder.remove.setClickable(true);
			}else{
				holder.remove.setAlpha(alpha);
				holder.remove.setClickable(false);
			}
			return convertView;
		}
		private Drawable chooseIcon(int position){
			// The drawable is looked up by name in this package. It throws if there is no drawable
			// with that name.
			return res.getDrawable(res.getIdentifier(actions.get(position).getIcon(), "drawable", "infamous.apps.appsbarfree"));
		}
		private void clickAnimation(View view){
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(view , "scaleX", 1f, 0.5f);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(view , "scaleY", 1f, 0.5f);
			ObjectAnimator unScaleX = ObjectAnimator.ofFloat(view , "scaleX", 0.5f,  1f);
			ObjectAnimator unScaleY = ObjectAnimator.ofFloat(view , "scaleY", 0.5f,  1f);
			AnimatorSet scale = new AnimatorSet();
			// This is 250 ms down to half size plus 250 ms back, 500 ms in total.
			scale.setDuration(250);
			scale.playTogether(scaleX, scaleY);
			AnimatorSet unScale = new AnimatorSet();
			unScale.setDuration(250);
			unScale.playTogether(unScaleX, unScaleY);
			AnimatorSet together = new AnimatorSet();
			together.playSequentially(scale, unScale);
			together.start();
		}
		private Bitmap changeDrawableSize(Drawable drawable, int aSize){
			Bitmap icon = Bitmap.createBitmap(aSize, aSize, Bitmap.Config.ARGB_8888);
			Canvas canvas= new Canvas(icon);
			// The drawable is stretched to fill the square, so non-square icons are distorted.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return icon;
		}
		class ViewHolder{
			ImageView icon;
			TextView name;
			ImageView remove;
			ImageView add;
		}	
	}
}
