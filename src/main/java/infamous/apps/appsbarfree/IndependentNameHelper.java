package infamous.apps.appsbarfree;

/**
 * Splits an app's independent name, "activityClass package" with one space between them, back
 * into its two parts.
 */
public class IndependentNameHelper {

	/**
	 * Returns the activity class name, the part before the space.
	 */
	public static String loadName(String independentName) {
		return independentName.substring(0, independentName.indexOf(' '));
	}

	/**
	 * Returns the package name, the part after the space.
	 */
	public static String loadPackage(String independentName) {
		return independentName.substring(independentName.indexOf(' ') + 1);
	}
}
