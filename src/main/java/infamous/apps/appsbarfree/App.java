package infamous.apps.appsbarfree;

/**
 * Object that acts as the display of the info of each of the packaged apps which is necessary to display these apps 
 * and do the necessary work of the individualized information of each of them.
 * It is also used to save that values to a database which will be used in a moment the load of all the info necessary to rebuild the app sidebars 
 * with the correct indicated apps manually from the setup of the items.
 *
 */

public class App implements Comparable<App>{
	
	/**
	 * String that points to the category to which the current app belongs.
	 */
	private String category;	
	/**
	 * String that unique identify the app 
	 * in the current service according to each service.
	 */
	private String independentName;
	/**
	 * String with the displayed name of the app.
	 */
	private String name;	
	/**
	 * String that represents the icon of the current app.
	 */
	private String icon;
	/**
	 * String that determines the dependence of the current app.
	 */
	private String dependence;
	
	/**
	 * Constructor that initializes all the values of the app.
	 * @param category String with the category to which the app belongs.
	 * @param independentName String that identify the app.
	 * @param name String that displays the name of the app.
	 * @param icon String that determines the icon of the app.
	 * @param dependence String that indicates the dependence of this app.
	 */
	public App(String category, String independentName, String name, String icon, String dependence){
        // Values are stored as given, with no check. FragmentActions passes "" as the dependence
        // and uses the same string for independentName and icon.
        this.category = category;
        this.independentName = independentName;
        this.name = name;
        this.icon = icon;
        this.dependence = dependence;
    }
    
    /**
     * Getter method that allow to consult the value of the required attribute.
     * @return Return the String with the value of the attribute.
     */
    public String getCategory(){
        return category;
    }
    /**
     * Getter method that allow to consult the value of the required attribute.
     * @return Return the String with the value of the attribute.
     */
    public String getIndependentName(){
        return independentName;
    }
    /**
     * Getter method that allow to consult the value of the required attribute.
     * @return Return the String with the value of the attribute.
     */
    public String getName(){
        return name;
    }
    /**
     * Getter method that allow to consult the value of the required attribute.
     * @return Return the String with the value of the attribute.
     */
    public String getIcon(){
        return icon;
    }
    /**
     * Getter method that allow to consult the value of the required attribute.
     * @return Return the String with the value of the attribute.
     */
    public String getDependence(){
        return dependence;
    }
    
    /**
     * Setter method that allow to load the value of the required attribute.
     * @param category String with the category to which the app belongs.
     */
    public void setCategory(String category){
        this.category = category;
    }
    /**
     * Setter method that allow to load the value of the required attribute.
     * @param independentName String that identify the app.
     */
    public void setIndependentName(String independentName){
        this.independentName = independentName;
    }
    /**
     * Setter method that allow to load the value of the required attribute.
     * @param name String that displays the name of the app.
     */
    public void setName(String name){
        this.name = name;
    }
    /**
     * Setter method that allow to load the value of the required attribute.
     * @param icon String that determines the icon of the app.
     */
    public void setIcon(String icon){
        this.icon = icon;
    }
    /**
     * Setter method that allow to load the value of the required attribute.
     * @param dependence String that indicates the dependence of this app.
     */
    public void setDependence(String dependence){
        this.dependence = dependence;
    }

    @Override
    /**
     * Method that makes the sort of the app according to its name.
     *@param another Object of the App class to be compared.
     *@return Return the number of the result of the comparison.
     */
    public int compareTo(App another) {
        // Sorting is by name only, with case-sensitive String ordering, so "Zoo" sorts before
        // "apple". A null name on this app throws a NullPointerException. Two apps with the same
        // name compare as 0 even when their other fields differ.
        return name.compareTo(another.getName());
    }
}
