package infamous.apps.appsbarfree;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

/**
 *<p>
 * Accessibility service that manages the visibility of the bars depending on the
 * app whose window is currently shown.
 * <br><br>
 *When the window of one of the packages listed in the "appVisibility" preference
 *is shown, the sidebars are hidden, and they are shown again when the user leaves
 *those apps.
 *<br><br>
 *The service also performs the global actions (home, back, recents, quick settings,
 *notifications and power dialog) requested through <i>startService()</i>, and reloads
 *the list of packages when it is asked to.
 *</p>
 */

public class ActionsManager extends AccessibilityService{
	/**
	 * Context of this service.
	 */
	private Context context;
	/**
	 * Object to have access to the preferences.
	 */
	private SQLiteBasePreferences preferences;
	/**
	 * ArrayList to save the names of the packages of the apps in which the bars are hidden.
	 */
	private ArrayList<String> excluded;
	
	@Override
	protected void onServiceConnected(){
		// The service itself serves as the context for the preferences and for the intents sent to
		// BarsService.
		context = this;
		preferences = new SQLiteBasePreferences(context);
		//Load of the packages in which the bars are hidden.
		loadApps();
	}

	@Override
    public void onInterrupt(){};
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event){
    	//Check if the apps should be included in the service.
    	if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
    		// An empty list means no app hides the bars, so window changes are ignored and the
    		// bars are left as they are.
    		if(excluded.size() > 0){
    			// Both values are needed before anything is decided; when either is null the event
    			// is skipped.
    			String PACKAGE = (String) event.getPackageName();
	            String CLASS = (String) event.getClassName();
	            
	            //In some occasions and according to certain variable, 
	            //some stuff is null.
	            //so its very necessary to check first for all its values not to be.
	            if(PACKAGE != null && CLASS != null){
					//Current state of the sidebars, globally controlled by a value.
			        boolean sidebarsHidden = preferences.getBoolean("sidebarsHidden", false);
				    //Now, it is checked every app change of window to call when correspond,
					//to each Method.
				    if(isContaining(PACKAGE) && !sidebarsHidden){
					    // The request sets the shared "sidebarsHidden" flag in BarsService to the
					    // value it carries. It is sent only when the flag disagrees with whether
					    // the app is listed, so the flag ends up matching the app now in front,
					    // even when several events come before BarsService stores the first one.
					    iSidebarsHidden(true);
				    }else if(!isContaining(PACKAGE) && sidebarsHidden){
					    // Leaving a listed app for one that is not listed while the bars are
					    // hidden shows them again.
					    iSidebarsHidden(false);
				    }
	            }
	        }
	    }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null){
	    	String independentName = intent.getStringExtra("infamous.apps.appsbarfree.action");
	    	if(independentName != null){
		    	if(independentName.equals("bhome_button")){
		    		performGlobalAction(GLOBAL_ACTION_HOME);
		    	}else if(independentName.equals("bback_button")){
		    		performGlobalAction(GLOBAL_ACTION_BACK);
		    	}else if(independentName.equals("brecent_tasks")){
		    		performGlobalAction(GLOBAL_ACTION_RECENTS);
				}else if(independentName.equals("bquick_settings")){
					performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
				}else if(independentName.equals("bnotifications")){
					performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
				}else if(independentName.equals("bpower_dialog")){
					performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
		    	}
		    	// This is checked even after a global action has matched. It is skipped until
		    	// onServiceConnected has created the preferences.
		    	if(independentName.equals("loadApps") && preferences != null){
		    		loadApps();
		    	}
		    }
	    }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
	 * Method that loads the packages in which the bars are hidden
	 * from the "appVisibility" preference, a list separated by ';'.
	 */
    private void loadApps(){
        // The list is replaced rather than cleared, so a reload drops packages that were removed
        // from the preference.
        excluded = new ArrayList<String>();
        String appVisibility = preferences.getString("appVisibility", "");
        StringBuilder builder = new StringBuilder(appVisibility);
        StringBuilder newString = new StringBuilder();
        // Only strings of two or more characters are parsed.
        if(builder.length() > 1){
	        for(int iii = 0; iii < builder.length(); iii++){
	        	if(builder.charAt(iii) == ';'){
	        		// Only text followed by ';' becomes an entry. For example, "a;b;" gives [a,
	        		// b], "a;b" gives [a], and "a;;" gives [a, ""].
	        		excluded.add(newString.toString());
	        		newString = new StringBuilder();
	        	}else{
	        		newString.append(builder.charAt(iii));
	        	}
	        }
        }
    }

	/**
	 * Method that verifies whether the package is contained
     * in the list of packages in which the bars are hidden.
     *@param PACKAGE New package name that is compared.
     *@return If there is the package in the list, return True,
     *and if is not, then it is False.
     */
    private boolean isContaining(String PACKAGE){
        // This is a linear, case-sensitive match against the loaded entries.
        for(String package_ : excluded){
            if(package_.equals(PACKAGE)){
                return true;
            }
        }
        return false;
    }
        
    /**
     * Method that asks the bars service to hide or show both sidebars.
     * @param hidden true hides them, false shows them.
     */
    private void iSidebarsHidden(boolean hidden){
        Intent intent = new Intent(context, BarsService.class);
        intent.putExtra("info", "both");
        intent.putExtra("command", "sidebarsHidden");
        intent.putExtra("hidden", hidden);
        context.startService(intent);
    }
}
