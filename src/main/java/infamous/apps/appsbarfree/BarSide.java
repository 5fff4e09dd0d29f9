/*
 * Shared side, category, preference-key and side-name strings, with two mutable static fields that
 * other classes read and set.
 */
package infamous.apps.appsbarfree;

public class BarSide{
    /**
     * Empty until set; FragmentActions sends it as the "info" extra and as the colour key prefix.
     */
    public static String SIDE = "";
    public static String CATEGORY = "";

    public static final String APPS = "apps";
    public static final String SHORTCUTS = "shortcuts";
    public static final String TOOLS = "tools";
    public static final String ACTIONS = "actions";
    public static final String SETTINGS = "settings";

    public static final String EASYTHEME = "easyTheme";
    public static final String MENU = "menu";
    public static final String ORDER = "order";
    /**
     * ActionsManager reads its ';'-separated package list under this key.
     */
    public static final String APPVISIBILITY = "appVisibility";

    /**
     * BarsService matches these against the "info" extra.
     */
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String BOTH = "both";
}
