package infamous.apps.appsbarfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

/**
 * <p>Service that hosts the left and the right sidebars and keeps them alive.</p>
 * 
 * <p>The service receives the commands through <i>startService()</i>, with the side ("left", "right" or "both")
 * in the "info" extra and the command in the "command" extra, and forwards them to the corresponding bar.</p>
 * 
 * <p>This service also manages the foreground notification, shown only when the user has it enabled,
 * which opens the main menu when touched.</p>
 * 
 *
 */

public class BarsService extends Service{
	
	/**
	 * Object that acts as the context of all the fragment of this service.
	 */
	private Context context;
	/**
	 * Object that acts as the builder to set the different attributes of the Notification to be shown to the user.
	 */
	private NotificationCompat.Builder builder;
	/**
	 * Object to apply the change language with the correspond api to turn to full support the different language.
	 */
	private Resources res;	
	/**
	 * Object to have access to the preferences.
	 */
	private SQLiteBasePreferences preferences;
	
	/**
	 * Boolean with the state of the sidebars, whether they are visible or not.
	 */
	private boolean sidebarsHidden;
	
	/**
	 * Object that host the object with the fragment that manage the apps sidebar.
	 */
	private RightBar rightBar;
	/**
	 * Object that host the object with the fragment that manage the apps sidebar.
	 */
	private LeftBar leftBar;

	
	/**
	 * This service does not allow binding.
	 */
	@Override
	public IBinder onBind(Intent intent){return null;}
	
	/**
	 * Applies the chosen language, shows the notification when enabled and creates both bars.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		context = this;
		// Context.createConfigurationContext exists only from API 17, so older devices keep the
		// system language.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	        res = context.getResources();
			preferences = new SQLiteBasePreferences(context);
			String language = preferences.getString("language" , Locale.getDefault().getLanguage());
	        Configuration conf = res.getConfiguration();
	        Locale lDefault = Locale.getDefault();
	        Locale lChoosen = new Locale(language);
	        // A new context is made only when the chosen language differs from the default. The
	        // bars and the notification are then built with it.
	        if(!lDefault.equals(lChoosen)){
		        conf.setLocale(lChoosen);
		        context = context.createConfigurationContext(conf);
	        }
        }
        // These are read again from the final context, so strings and preferences follow the
        // chosen language on every API level.
        res = context.getResources();
        preferences = new SQLiteBasePreferences(context);
		//To check whether the service have the notification activated to be shown to the user and include it in the commands of The startForeground.
		boolean notification = preferences.getBoolean("notification", true);
		if(notification){
			createNotification();
		}
		// The null checks keep bars that already exist when this runs again; a bar turned off is
		// created only once it is turned on.
		if(rightBar == null && preferences.getBoolean("rightBarEnabled", true)){
			rightBar = new RightBar(context);
		}
		if(leftBar == null && preferences.getBoolean("leftBarEnabled", true)){
			leftBar = new LeftBar(context);
		}
	}
	
	/**
	 * @Override from Service with where the class is extended and its implementations all the code that allows us to run and manage different commands to the class objects.
	 * Here the calls depend on which command or sets of commands be instructed to the service when the service command be executed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			String info = intent.getStringExtra("info");
			String command = intent.getStringExtra("command");
			if(info != null && command != null){
				// The language and notification commands are matched before the side, so they work
				// with any non-null "info".
				if(command.equals("language")){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				        res = context.getResources();
						preferences = new SQLiteBasePreferences(context);
						String language = preferences.getString("language" , Locale.getDefault().getLanguage());
				        Configuration conf = res.getConfiguration();
				        Locale lChoosen = new Locale(language);
				        // Applied also when it is the default language, which then replaces an
				        // earlier chosen one.
				        conf.setLocale(lChoosen);
				        context = context.createConfigurationContext(conf);
				        res = context.getResources();
				        preferences = new SQLiteBasePreferences(context);
			        }
				}else if(command.equals("notification")){
					//To check whether the service have the notification activated to be shown to the user and include it in the commands of The startForeground.
					boolean notification = preferences.getBoolean("notification", true);
					// A notification is created only when none exists yet, which avoids a second
					// startForeground call with a new builder.
					if(notification && builder == null){
						createNotification();
					}else if(!notification && builder != null){
						destroyNotification();
					}
				}else if(info.equals("left")){
					if(leftBar != null){
						if(command.equals("hideFromBar")){
							leftBar.hideFromOutside(true);
						}else if(command.equals("hideBar")){
							leftBar.hideFromOutside(false);
						}else if(command.equals("reAddIndicator")){
							leftBar.reAddIndicatorFromOutside();
						}else if(command.equals("barEnabled")){
							boolean BAR_ENABLED = preferences.getBoolean("leftBarEnabled", true);
				    		// A disabled bar is told about the change first and then dropped. A
				    		// later "barEnabled" with the bar enabled rebuilds it in the branch
				    		// below.
				    		if(!BAR_ENABLED){
								leftBar.initialize(command);
								leftBar = null;
							}
						}else{
							// Any other command is passed straight to the bar.
							leftBar.initialize(command);
						}
					}else if(command.equals("barEnabled")){
						boolean BAR_ENABLED = preferences.getBoolean("leftBarEnabled", true);
			    		if(BAR_ENABLED){
			    			leftBar = new LeftBar(context);
			    			leftBar.initialize(command);
			    		}
					}
				}else if(info.equals("right")){
					if(rightBar != null){
						if(command.equals("hideFromBar")){
							rightBar.hideFromOutside(true);
						}else if(command.equals("hideBar")){
							rightBar.hideFromOutside(false);
						}else if(command.equals("reAddIndicator")){
							rightBar.reAddIndicatorFromOutside();
						}else if(command.equals("barEnabled")){
							boolean BAR_ENABLED = preferences.getBoolean("rightBarEnabled", true);
							if(!BAR_ENABLED){
								rightBar.initialize(command);
								rightBar = null;
							}
						}else{
							rightBar.initialize(command);
						}
					}else if(command.equals("barEnabled")){
						boolean BAR_ENABLED = preferences.getBoolean("rightBarEnabled", true);
				    	if(BAR_ENABLED){
				    		rightBar = new RightBar(context);
				    		rightBar.initialize(command);
				    	}
					}
				}else if(info.equals("both") && command.equals("notificationListener")){
					boolean fromOnStartMethod = intent.getBooleanExtra("fromOnStartMethod", true);
					String[] packageNames = intent.getStringArrayExtra("packageNames");
					if(leftBar != null){
						leftBar.notificationListener(fromOnStartMethod , packageNames);
					}
					if(rightBar != null){
						rightBar.notificationListener(fromOnStartMethod , packageNames);
					}
				}else if(info.equals("both")){
					if(command.equals("sidebarsHidden")){
						//Toggle of the visibility of the sidebars, globally controlled by a value.
						sidebarsHidden = preferences.getBoolean("sidebarsHidden", false);
						// The "hidden" extra of ActionsManager is stored as it is, so a repeated
						// request changes nothing; without it the stored flag is flipped.
						sidebarsHidden = intent.getBooleanExtra("hidden", !sidebarsHidden);
						preferences.putBoolean("sidebarsHidden", sidebarsHidden);
					}
					//Data in relation to the visibility of the frames.
					boolean leftBarOpened = preferences.getBoolean("leftOpened", false);
					boolean rightBarOpened = preferences.getBoolean("rightOpened", false);
					//Data in relation to the time of opening of the frames.
					long leftActionTime = preferences.getLong("leftActionTime", 1);
					// The defaults 1 and 2 make the left side count as opened first when neither
					// time is stored.
					long rightActionTime = preferences.getLong("rightActionTime", 2);
					//Check if both sides are currently opened.
					if(leftBarOpened && rightBarOpened){
						//Check which side was opened first.
						if(leftActionTime < rightActionTime){
							if(leftBar != null){leftBar.initialize(command);}
							if(rightBar != null){rightBar.initialize(command);}
						}else{
							if(rightBar != null){rightBar.initialize(command);}
							if(leftBar != null){leftBar.initialize(command);}
						}
					}else if(leftBarOpened && !rightBarOpened){
						if(leftBar != null){leftBar.initialize(command);}
						if(rightBar != null){rightBar.initialize(command);}
					}else if(!leftBarOpened && rightBarOpened){
						if(rightBar != null){rightBar.initialize(command);}
						if(leftBar != null){leftBar.initialize(command);}
					}else{
						if(leftBar != null){leftBar.initialize(command);}
						if(rightBar != null){rightBar.initialize(command);}
					}
				}
			}
		}
		return START_STICKY;//Use to keep open this service by the system to keep it alive.
	}
	
	/**
	 * Method that creates the notification shown to the user and starts the service in the foreground with it.
	 */
	private void createNotification(){
		builder = new NotificationCompat.Builder(context);
		BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder.setColor(res.getColor(R.color.black));
			builder.setSmallIcon(R.drawable.ic_notification_s);
		}else{
			builder.setSmallIcon(R.drawable.ic_notification_l);
		}
		// The minimum priority keeps the permanent notification as unobtrusive as the platform
		// allows.
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		builder.setContentTitle(res.getString(R.string.app_name));
		builder.setContentText(res.getString(R.string.touchToOpenMenu));
		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_UPDATE_CURRENT reuses the same pending intent on each creation instead of stacking
		// new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 4141, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		// The id passed to startForeground must be non-zero. stopForeground later removes this
		// notification.
		startForeground(1414, builder.build());
	}
	
	private void destroyNotification(){
		builder = null;
		// Passing true also removes the notification, and the service leaves the foreground.
		stopForeground(true);
	}

	/**
	 * @Override method of service that delivers the new setting of the configuration of the Device to adjust the service to the new configuration.
	 * Here both bars are started again to adapt them to the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(rightBar != null){
			// Both bars are started again so their layout follows the new orientation or screen
			// size.
			rightBar.initialize("start");
		}
		if(leftBar != null){
			leftBar.initialize("start");
		}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent){
		// When the task is swept away, a restart is scheduled one second later with the same
		// "both"/"start" command.
		Intent restart = new Intent(context , BarsService.class);
		// The package is set so the intent can only reach this app's own service.
		restart.setPackage(context.getPackageName());
		restart.putExtra("info", "both");
		restart.putExtra("command", "start");
		// Request code 1 and identical extras make this match the pending intent from onDestroy,
		// so the two share one restart. FLAG_ONE_SHOT lets it fire only once.
		PendingIntent prestart = PendingIntent.getService(context, 1, restart, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so on a sleeping device the restart waits
		// until it wakes.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, prestart);
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy(){
		// Whenever the service is destroyed, it schedules its own restart one second later.
		Intent restart = new Intent(context , BarsService.class);
		restart.setPackage(context.getPackageName());
		restart.putExtra("info", "both");
		restart.putExtra("command", "start");
		PendingIntent prestart = PendingIntent.getService(context, 1, restart, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, prestart);
		super.onDestroy();
	}
}
