/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package infamous.apps.appsbarfree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "infamous.apps.appsbarfree.permission.C2D_MESSAGE";
    }
}
