/*
 * Keeps the items of two sidebars, left and right, in two SQLite tables of identical shape, where
 * each row holds a category, an identifier string, a label, an icon reference and a folder name
 * (the dependence). Nearly every public method opens the writable database, reads the whole table
 * of one side through a cursor, makes its changes inside a transaction and closes the database
 * again, so callers pass only an item or a position together with the side string "left" or
 * "right". getAllApps also drops rows whose launcher activity or shortcut provider is gone and
 * rewrites older identifier forms to "activity package". Other methods replace, swap or copy whole
 * sides, export both tables to a file on external storage, import them back, and migrate older
 * schema versions on upgrade.
 */
package infamous.apps.appsbarfree;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper over one database file; the constructor only registers name and version, and the file is
 * opened lazily by each getWritableDatabase call, which also triggers onCreate or onUpgrade the
 * first time.
 */
public class SQLiteBase extends SQLiteOpenHelper {
	/**
	 * Used to list installed launcher activities and shortcut providers, in upgradeApps and
	 * getAllApps.
	 */
	private PackageManager pm;
	/**
	 * Needed for toasts, string resources and starting services after a swap, copy or import.
	 */
	private Context c;
	/**
	 * When this is higher than the version stored in the file, the helper calls onUpgrade;
	 * onUpgrade only knows how to reach version 5.
	 */
	public static final int DATABASE_VERSION = 5;
	public static final String DATABASE_NAME = "AppsBar.db";
	/**
	 * No table with this name is created here; it is only dropped during the upgrade from version
	 * 3.
	 */
	public static final String APPS_TABLE = "APPS_TABLE";
    public static final String LEFT_APPS_TABLE = "LEFT_APPS_TABLE";
    public static final String RIGHT_APPS_TABLE = "RIGHT_APPS_TABLE";
	/**
	 * AUTOINCREMENT key; most methods first locate a row by cursor position or by a column value,
	 * then delete or update it through this id.
	 */
	public static final String APPS_COLUMN_ID = "COLUMN_ID";
	public static final String APPS_COLUMN_CATEGORY = "COLUMN_CATEGORY";
	/**
	 * For category "app" the current form is "activityName packageName" joined by one space, which
	 * getAllApps checks by length.
	 */
	public static final String APPS_COLUMN_INDEPENDENT_NAME = "COLUMN_INDEPENDENT_NAME";
	public static final String APPS_COLUMN_NAME = "COLUMN_NAME";
	public static final String APPS_COLUMN_ICON = "COLUMN_ICON";
    /**
     * Folder name of the item; rows that existed before version 5 get NULL here from ALTER TABLE,
     * and getAllApps turns that NULL into an empty string.
     */
    public static final String APPS_COLUMN_DEPENDENCE = "COLUMN_DEPENDENCE";

    /**
     * Full CREATE statement, reused by onCreate, exchange, swapIcons and exportDatabse to rebuild
     * the left table or its copy; both tables share one layout, so rows move between them without
     * conversion.
     */
    public static final String leftAppsTable = "CREATE TABLE " + LEFT_APPS_TABLE + "(" + APPS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + APPS_COLUMN_CATEGORY
            + " TEXT," + APPS_COLUMN_INDEPENDENT_NAME + " TEXT," + APPS_COLUMN_NAME + " TEXT," + APPS_COLUMN_ICON + " TEXT," + APPS_COLUMN_DEPENDENCE + " TEXT" + ")";
    public static final String rightAppsTable = "CREATE TABLE " + RIGHT_APPS_TABLE + "(" + APPS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + APPS_COLUMN_CATEGORY
            + " TEXT," + APPS_COLUMN_INDEPENDENT_NAME + " TEXT," + APPS_COLUMN_NAME + " TEXT," + APPS_COLUMN_ICON + " TEXT," + APPS_COLUMN_DEPENDENCE + " TEXT" + ")";

    /**
     * Old tool names, matched by index against toolsTableNew; both arrays hold 13 entries, and the
     * upgrade depends on equal length and matching order.
     */
    private String[] toolsTable = new String[] { "device_mobile_phone",
            "globe", "dashboard", "cloud_up", "map", "window_system",
            "headphone", "device_computer", "device_drive", "gamepad", "lock",
            "sign_info", "cloud_sync" };
    /**
     * Replacement tool names; for example "globe" sits at index 1 of the old array and so becomes
     * "bnetwork".
     */
    private String[] toolsTableNew = new String[] { "bphone", "bnetwork",
            "bwifi", "bbluetooth", "bgps", "bmanage", "bsound", "bscreen",
            "bmemory", "bkeyboard", "bsecurity", "bdevice_info",
            "bsynchronization" };
    /**
     * Old action names, paired by index with actionsTableNew (5 entries each); "star" at index 2
     * becomes "brecent_tasks".
     */
    private String[] actionsTable = new String[] { "house", "sign_left", "star",
            "cog", "bullhorn" };
    private String[] actionsTableNew = new String[] { "bhome_button",
            "bback_button", "brecent_tasks", "bquick_settings",
            "bnotifications" };

	/**
	 * Keeps the context and its PackageManager; no database access happens here.
	 */
	public SQLiteBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		c = context;
		pm = context.getPackageManager();
	}
	
	/**
	 * Runs only when no database file exists yet; it creates both tables already carrying the
	 * dependence column, so a fresh install never passes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(leftAppsTable);
        db.execSQL(rightAppsTable);
	}

	/**
	 * From version 3 the rows are migrated first, while the tables still lack the dependence
	 * column, then the old single table is dropped and the column is added; from version 4 or any
	 * other old version only the column is added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 5 && oldVersion == 3) {
            // Must run before the ALTER statements: the values written by upgradeApps do not
            // include the dependence column, so they fit the older table shape.
            upgradeApps("left", db);
            upgradeApps("right", db);
            db.execSQL("DROP TABLE IF EXISTS " + APPS_TABLE);
            // Existing rows receive NULL for the new column; later readers treat NULL like an
            // empty folder name.
            db.execSQL("ALTER TABLE " + LEFT_APPS_TABLE + " ADD COLUMN " + APPS_COLUMN_DEPENDENCE + " TEXT;");
            db.execSQL("ALTER TABLE " + RIGHT_APPS_TABLE + " ADD COLUMN " + APPS_COLUMN_DEPENDENCE + " TEXT;");
        } else if (newVersion == 5 && oldVersion == 4) {
            db.execSQL("ALTER TABLE " + LEFT_APPS_TABLE + " ADD COLUMN " + APPS_COLUMN_DEPENDENCE + " TEXT;");
            db.execSQL("ALTER TABLE " + RIGHT_APPS_TABLE + " ADD COLUMN " + APPS_COLUMN_DEPENDENCE + " TEXT;");
        } else {
            // Any other starting version takes the same single step as version 4.
            db.execSQL("ALTER TABLE " + LEFT_APPS_TABLE + " ADD COLUMN " + APPS_COLUMN_DEPENDENCE + " TEXT;");
            db.execSQL("ALTER TABLE " + RIGHT_APPS_TABLE + " ADD COLUMN " + APPS_COLUMN_DEPENDENCE + " TEXT;");
        }
	}

    /**
     * Rewrites every row of one side in place. App rows that store a bare package name get the
     * "activity package" form of the first launcher activity in that package, and rows whose
     * package has no launcher activity are deleted. Tool and action rows are renamed through the
     * parallel arrays, while unmatched tool or action rows and rows of other categories stay as
     * they are.
     */
    private void upgradeApps(String SIDE, SQLiteDatabase db) {
        // The cursor reads the whole side before any change is made; rows are then deleted or
        // updated by id inside the loop.
        Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
        // Groups all changes to this side and commits them together at the end, even when the
        // table is empty.
        db.beginTransaction();
        if (cursor.getCount() > 0) {
            Intent search = new Intent(Intent.ACTION_MAIN, null);
            search.addCategory(Intent.CATEGORY_LAUNCHER);
            // Launcher activities installed right now, fetched once per side and scanned for each
            // row.
            ArrayList<ResolveInfo> searches = (ArrayList<ResolveInfo>) pm.queryIntentActivities(search, PackageManager.GET_ACTIVITIES);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ID));
                String category = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_CATEGORY));
                String independentName = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
                String name = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_NAME));
                String icon = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ICON));
                if (category.equals("app")) {
                    boolean isOldItem = false;
                    for (ResolveInfo ri : searches) {
                        // The first launcher activity whose package equals the stored name wins,
                        // so for a package with several launcher entries only that first one is
                        // kept.
                        if (ri.activityInfo.packageName.equals(independentName)) {
                            // For example, stored "com.example.notes" with activity
                            // "com.example.notes.Main" becomes "com.example.notes.Main
                            // com.example.notes".
                            independentName = ri.activityInfo.name + " " + ri.activityInfo.packageName;
                            isOldItem = true;
                            break;
                        }
                    }

                    // Same lookup for the icon column, which in older rows could also hold a bare
                    // package name.
                    boolean isOldIcon = false;
                    for (ResolveInfo ri : searches) {
                        if (ri.activityInfo.packageName.equals(icon)) {
                            icon = ri.activityInfo.name + " " + ri.activityInfo.packageName;
                            isOldIcon = true;
                            break;
                        }
                    }
                    // No launcher activity for the package means the app is no longer installed,
                    // so the row is removed.
                    if (!isOldItem) {
                        db.delete(getTable(SIDE), APPS_COLUMN_ID + " = ?", new String[]{id});
                    } else if (isOldItem && !isOldIcon) {
                        icon = independentName;
                        ContentValues newValue = new ContentValues();
                        newValue.put(APPS_COLUMN_CATEGORY, category);
                        newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
                        newValue.put(APPS_COLUMN_NAME, name);
                        newValue.put(APPS_COLUMN_ICON, icon);
                        db.update(getTable(SIDE), newValue, APPS_COLUMN_ID
                                + " = ?", new String[] { id });
                    } else if (isOldItem && isOldIcon) {
                        ContentValues newValue = new ContentValues();
                        newValue.put(APPS_COLUMN_CATEGORY, category);
                        newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
                        newValue.put(APPS_COLUMN_NAME, name);
                        newValue.put(APPS_COLUMN_ICON, icon);
                        db.update(getTable(SIDE), newValue, APPS_COLUMN_ID
                                + " = ?", new String[] { id });
                    }
                } else if (category.equals("tool")) {
                    boolean isOldItem = false;
                    // Linear search; index i ties an old name to its replacement in the other
                    // array.
                    for (int i = 0; i < toolsTable.length; i++) {
                        if (independentName.equals(toolsTable[i])) {
                            isOldItem = true;
                            // Identifier and icon both take the new name, so "globe" becomes
                            // "bnetwork" in both columns.
                            independentName = toolsTableNew[i];
                            icon = toolsTableNew[i];
                            break;
                        }
                    }
                    // Tool names not in the old list are left untouched.
                    if (isOldItem) {
                        ContentValues newValue = new ContentValues();
                        newValue.put(APPS_COLUMN_CATEGORY, category);
                        newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
                        newValue.put(APPS_COLUMN_NAME, name);
                        newValue.put(APPS_COLUMN_ICON, icon);
                        db.update(getTable(SIDE), newValue, APPS_COLUMN_ID
                                + " = ?", new String[] { id });
                    }
                } else if (category.equals("action")) {
                    boolean isOldItem = false;
                    // Same mapping for actions; for example "sign_left" at index 1 becomes
                    // "bback_button".
                    for (int i = 0; i < actionsTable.length; i++) {
                        if (independentName.equals(actionsTable[i])) {
                            isOldItem = true;
                            independentName = actionsTableNew[i];
                            icon = actionsTableNew[i];
                            break;
                        }
                    }
                    if (isOldItem) {
                        ContentValues newValue = new ContentValues();
                        newValue.put(APPS_COLUMN_CATEGORY, category);
                        newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
                        newValue.put(APPS_COLUMN_NAME, name);
                        newValue.put(APPS_COLUMN_ICON, icon);
                        db.update(getTable(SIDE), newValue, APPS_COLUMN_ID
                                + " = ?", new String[] { id });
                    }
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
    }

    /**
     * Maps the side string to a table name; callers must pass exactly "left" or "right", since any
     * other value yields an empty name for the query.
     */
    private String getTable(String SIDE) {
        if (SIDE.equals("left")) {
            return LEFT_APPS_TABLE;
        } else if (SIDE.equals("right")) {
            return RIGHT_APPS_TABLE;
        } else {
            return "";
        }
    }

    /**
     * Returns the CREATE statement for the side; exchange uses it to rebuild a table after
     * dropping it.
     */
    private String getTableForExec(String SIDE) {
        if (SIDE.equals("left")) {
            return leftAppsTable;
        } else if (SIDE.equals("right")) {
            return rightAppsTable;
        } else {
            return "";
        }
    }

	/**
	 * Appends one row with all five columns; SQLite assigns the next id. No duplicate check is
	 * made here, which is what hasApp is for.
	 */
	public void addApp(App app, String SIDE) {
		// Each public call opens and later closes its own handle; no database object is kept
		// between calls.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put(APPS_COLUMN_CATEGORY, app.getCategory());
		values.put(APPS_COLUMN_INDEPENDENT_NAME, app.getIndependentName());
		values.put(APPS_COLUMN_NAME, app.getName());
		values.put(APPS_COLUMN_ICON, app.getIcon());
        values.put(APPS_COLUMN_DEPENDENCE, app.getDependence());
		db.insert(getTable(SIDE), null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

    /**
     * Returns true when any row's identifier contains the argument as a substring. The category
     * argument is not used, and an empty argument matches as soon as the table has a row.
     */
    public boolean hasApp(String independentName, String category, String SIDE) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
        db.beginTransaction();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String currentIndependentName = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
                // Substring matching lets a bare package name such as "com.a" find a row stored as
                // "com.a.Main com.a".
                if (currentIndependentName.contains(independentName)) {
                    // The early return commits and closes exactly as the normal end of the method
                    // does.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    cursor.close();
                    db.close();
                    return true;
                }
                cursor.moveToNext();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        db.close();
        return false;
    }

	/**
	 * Position indexes the table's rows in query order, which lines up with the list getAllApps
	 * returned, because that method deletes every row it leaves out of the list.
	 */
	public void deleteApp(int position, String SIDE) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
		db.beginTransaction();
		if(cursor.getCount() > 0) {
			// Position must lie in 0 to count minus 1; otherwise the cursor is not on a row when
			// the id is read.
			cursor.moveToPosition(position);
			String id = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ID));
			// The id comes from the integer key column and is placed straight into the where
			// clause.
			db.delete(getTable(SIDE), APPS_COLUMN_ID + " = " + id, null);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		cursor.close();
		db.close();
	}

    /**
     * Removes every row whose folder name equals the argument exactly; rows with a NULL folder
     * never match, because equals on null returns false.
     */
    public void deleteFolder(String downDependence, String SIDE) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
        db.beginTransaction();
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String dependence = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                if (downDependence.equals(dependence)) {
                    String id = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ID));
                    db.delete(getTable(SIDE), APPS_COLUMN_ID + " = " + id, null);
                }
                cursor.moveToNext();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        db.close();
    }
	
	/**
	 * Matching mode depends on the category argument: "shortcut" removes every row whose
	 * identifier contains the given name, and any other category removes only exact matches. The
	 * rows' own categories are not compared.
	 */
	public void deleteAllSimilarApps(String independentName, String category, String SIDE) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
		db.beginTransaction();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String currentIndependentName = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
				if (category.equals("shortcut")) {
					if (currentIndependentName.contains(independentName)) {
						String id = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ID));
						db.delete(getTable(SIDE), APPS_COLUMN_ID + " = " + id, null);
					}
				} else {
					if (currentIndependentName.equals(independentName)) {
						String id = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ID));
						db.delete(getTable(SIDE), APPS_COLUMN_ID + " = " + id, null);
					}
				}
				cursor.moveToNext();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		cursor.close();
		db.close();
	}
	
	/**
	 * Changes only the label and icon of the row at the given position; category, identifier and
	 * folder are copied back from that same row, so an update never moves an item out of its
	 * folder.
	 */
	public void update(int currentPosition, String choosenIcon, String name, String SIDE) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
		db.beginTransaction();
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(currentPosition);
			ContentValues update = new ContentValues();
			update.put(APPS_COLUMN_CATEGORY, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_CATEGORY)));
			update.put(APPS_COLUMN_INDEPENDENT_NAME, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME)));
			update.put(APPS_COLUMN_NAME, name);
			update.put(APPS_COLUMN_ICON, choosenIcon);
            update.put(APPS_COLUMN_DEPENDENCE, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_DEPENDENCE)));
			// The id is read with getInt and placed straight into the where clause.
			db.update(getTable(SIDE), update, APPS_COLUMN_ID	+ "=" + cursor.getInt(cursor.getColumnIndex(APPS_COLUMN_ID)), null);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		cursor.close();
		db.close();
	}

    /**
     * Renames a folder by moving every row whose folder equals oldDependence to newDependence; all
     * other columns are written back with the row's own values.
     */
    public void updateDependence(String oldDependence, String newDependence, String SIDE) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
        db.beginTransaction();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String dependence = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                if (oldDependence.equals(dependence)) {
                    ContentValues update = new ContentValues();
                    update.put(APPS_COLUMN_CATEGORY, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_CATEGORY)));
                    update.put(APPS_COLUMN_INDEPENDENT_NAME, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME)));
                    update.put(APPS_COLUMN_NAME, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_NAME)));
                    update.put(APPS_COLUMN_ICON, cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ICON)));
                    update.put(APPS_COLUMN_DEPENDENCE, newDependence);
                    db.update(getTable(SIDE), update, APPS_COLUMN_ID	+ "=" + cursor.getInt(cursor.getColumnIndex(APPS_COLUMN_ID)), null);
                }
                cursor.moveToNext();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        db.close();
    }
	
	/**
	 * Replaces a whole side with the given list. The table is dropped and recreated, and the rows
	 * are inserted without ids, so new ids follow list order and later position-based calls see
	 * the list order.
	 */
	public void exchange(ArrayList<App> apps, String SIDE) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Drop, create and inserts share one transaction, so the old table stays until the commit
		// at the end.
		db.execSQL("DROP TABLE IF EXISTS " + getTable(SIDE));
		db.execSQL(getTableForExec(SIDE));
		for (int i = 0; i < apps.size(); i++) {
			ContentValues values = new ContentValues();
			values.put(APPS_COLUMN_CATEGORY, apps.get(i).getCategory());
			values.put(APPS_COLUMN_INDEPENDENT_NAME, apps.get(i).getIndependentName());
			values.put(APPS_COLUMN_NAME, apps.get(i).getName());
			values.put(APPS_COLUMN_ICON, apps.get(i).getIcon());
            values.put(APPS_COLUMN_DEPENDENCE, apps.get(i).getDependence());
			db.insert(getTable(SIDE), null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();	
	}
	
	/**
	 * Writes both tables, ids included, into Icons.db inside the "Sidebar Exported" folder on
	 * external storage, then shows the path in a toast.
	 */
	public void exportDatabse() {
        String folderName = Environment.getExternalStorageDirectory() + "/Sidebar Exported";
        File folder = new File(folderName);
        // The result is ignored; when the folder already exists, mkdir just returns false.
        folder.mkdir();

		SQLiteDatabase currentDatabase = getWritableDatabase();
		Cursor cursorLeft = currentDatabase.query(LEFT_APPS_TABLE, null, null, null, null, null, null);
        Cursor cursorRight = currentDatabase.query(RIGHT_APPS_TABLE, null, null, null, null, null, null);
		currentDatabase.beginTransaction();

		String fileName = Environment.getExternalStorageDirectory() + "/Sidebar Exported/Icons.db";
		File backUpDatabaseFile = new File(fileName);

		// An earlier export is deleted and recreated empty, so the CREATE statements below do not
		// meet tables that already exist; when no file exists, openOrCreateDatabase creates it.
		if (backUpDatabaseFile.exists()) {
			backUpDatabaseFile.delete();
			try {
				backUpDatabaseFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		SQLiteDatabase backUpDatabase = SQLiteDatabase.openOrCreateDatabase(backUpDatabaseFile, null);

        // Uses the same CREATE statements as the live database, so the copy has the version-5
        // layout with the dependence column.
        backUpDatabase.execSQL(leftAppsTable);
        backUpDatabase.execSQL(rightAppsTable);

		backUpDatabase.beginTransaction();

		cursorLeft.moveToFirst();
		while (!cursorLeft.isAfterLast()) {
			String id = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_ID));
			String category = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_CATEGORY));
			String independentName = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
			String name = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_NAME));
			String icon = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_ICON));
            String dependency = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_DEPENDENCE));
			ContentValues newValue = new ContentValues();
			// The id is copied explicitly, so the exported rows keep the same ids and order as the
			// live tables.
			newValue.put(APPS_COLUMN_ID, id);
			newValue.put(APPS_COLUMN_CATEGORY, category);
			newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
			newValue.put(APPS_COLUMN_NAME, name);
			newValue.put(APPS_COLUMN_ICON, icon);
            newValue.put(APPS_COLUMN_DEPENDENCE, dependency);
			backUpDatabase.insert(LEFT_APPS_TABLE, null, newValue);
			cursorLeft.moveToNext();
		}

        cursorRight.moveToFirst();
        while (!cursorRight.isAfterLast()) {
            String id = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_ID));
            String category = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_CATEGORY));
            String independentName = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
            String name = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_NAME));
            String icon = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_ICON));
            String dependency = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_DEPENDENCE));
            ContentValues newValue = new ContentValues();
            newValue.put(APPS_COLUMN_ID, id);
            newValue.put(APPS_COLUMN_CATEGORY, category);
            newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
            newValue.put(APPS_COLUMN_NAME, name);
            newValue.put(APPS_COLUMN_ICON, icon);
            newValue.put(APPS_COLUMN_DEPENDENCE, dependency);
            backUpDatabase.insert(RIGHT_APPS_TABLE, null, newValue);
            cursorRight.moveToNext();
        }
		// The live transaction only covered reads; it is closed before the backup's inserts are
		// committed.
		currentDatabase.setTransactionSuccessful();
		currentDatabase.endTransaction();
		cursorLeft.close();
        cursorRight.close();
		currentDatabase.close();
		backUpDatabase.setTransactionSuccessful();
		backUpDatabase.endTransaction();
		backUpDatabase.close();

		// The toast shows the full path of the written file.
		Toast.makeText(c, c.getResources().getString(R.string.exportedTo) + " " + fileName, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Replaces all rows of both live tables with the rows from the given file, keeping their ids,
	 * then starts intents[0] and intents[1] as services, so the array needs at least two entries.
	 * Files without a dependence column give an empty folder name for each row.
	 */
	public void importDatabse(Intent[] intents, File file) {

		File backUpDatabaseFile = file;
		SQLiteDatabase backUpDatabase = null;
		Cursor cursorLeft = null;
		try {
			backUpDatabase = SQLiteDatabase.openOrCreateDatabase(backUpDatabaseFile, null);
			// A file lacking either table makes this query throw SQLiteException, which is caught
			// below before the live database is opened, so the current items stay as they are.
			cursorLeft = backUpDatabase.query(LEFT_APPS_TABLE, null, null, null, null, null, null);
            Cursor cursorRight = backUpDatabase.query(RIGHT_APPS_TABLE, null, null, null, null, null, null);
			backUpDatabase.beginTransaction();
            SQLiteDatabase currentDatabase = getWritableDatabase();
			currentDatabase.beginTransaction();
			if (cursorLeft != null && cursorRight != null) {
				// The live rows are cleared only after both source queries have succeeded.
				currentDatabase.delete(LEFT_APPS_TABLE, null, null);
                currentDatabase.delete(RIGHT_APPS_TABLE, null, null);
				cursorLeft.moveToFirst();
				while (!cursorLeft.isAfterLast()) {
					String id = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_ID));
					String category = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_CATEGORY));
					String independentName = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
					String name = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_NAME));
					String icon = cursorLeft.getString(cursorLeft.getColumnIndex(APPS_COLUMN_ICON));
                    // getColumnIndex returns -1 when the column is absent, as in files written
                    // before version 5.
                    int dIndex = cursorLeft.getColumnIndex(APPS_COLUMN_DEPENDENCE);
                    String dependency;
                    if (dIndex > -1) {
                        dependency = cursorLeft.getString(dIndex);
                    } else {
                        dependency = "";
                    }
					ContentValues newValue = new ContentValues();
					// Keeping the source id preserves the exported order and ids in the live
					// tables.
					newValue.put(APPS_COLUMN_ID, id);
					newValue.put(APPS_COLUMN_CATEGORY, category);
					newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
					newValue.put(APPS_COLUMN_NAME, name);
					newValue.put(APPS_COLUMN_ICON, icon);
                    newValue.put(APPS_COLUMN_DEPENDENCE, dependency);
					currentDatabase.insert(LEFT_APPS_TABLE, null, newValue);
					cursorLeft.moveToNext();
				}

                cursorRight.moveToFirst();
                while (!cursorRight.isAfterLast()) {
                    String id = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_ID));
                    String category = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_CATEGORY));
                    String independentName = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
                    String name = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_NAME));
                    String icon = cursorRight.getString(cursorRight.getColumnIndex(APPS_COLUMN_ICON));
                    int dIndex = cursorRight.getColumnIndex(APPS_COLUMN_DEPENDENCE);
                    String dependency;
                    if (dIndex > -1) {
                        dependency = cursorRight.getString(dIndex);
                    } else {
                        dependency = "";
                    }
                    ContentValues newValue = new ContentValues();
                    newValue.put(APPS_COLUMN_ID, id);
                    newValue.put(APPS_COLUMN_CATEGORY, category);
                    newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
                    newValue.put(APPS_COLUMN_NAME, name);
                    newValue.put(APPS_COLUMN_ICON, icon);
                    newValue.put(APPS_COLUMN_DEPENDENCE, dependency);
                    currentDatabase.insert(RIGHT_APPS_TABLE, null, newValue);
                    cursorRight.moveToNext();
                }
				cursorLeft.close();
                cursorRight.close();
				// Both services are started only when both tables were read, after all rows are
				// inserted.
				c.startService(intents[0]);
				c.startService(intents[1]);
				Toast.makeText(c, c.getResources().getString(R.string.importedFrom) + " " + backUpDatabaseFile.getPath(), Toast.LENGTH_LONG).show();
			}
			currentDatabase.setTransactionSuccessful();
			currentDatabase.endTransaction();
			currentDatabase.close();
			backUpDatabase.setTransactionSuccessful();
			backUpDatabase.endTransaction();
			backUpDatabase.close();
		} catch (SQLiteException ex) {
			// A failed query leaves the backup open, with the cursor of the query before it.
			if (cursorLeft != null) cursorLeft.close();
			// Toasts a generic error; the live database is only written inside the try block,
			// after both source queries.
			if (backUpDatabase != null) backUpDatabase.close();
			Toast.makeText(c, c.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns one side's rows as App objects and cleans the table in the same pass. App rows are
	 * checked against current launcher activities and shortcut rows against CREATE_SHORTCUT
	 * providers; rows with no match are deleted and left out, while every other category is
	 * returned unchecked. Older identifier and icon forms are rewritten in the database as they
	 * are found.
	 */
	public ArrayList<App> getAllApps(String SIDE) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<App> list = new ArrayList<App>();
		Cursor cursor = db.query(getTable(SIDE), null, null, null, null, null, null);
		db.beginTransaction();
		if (cursor.getCount() > 0) {
			boolean appExists, shortcutExists;
			Intent search = new Intent(Intent.ACTION_MAIN, null);
			search.addCategory(Intent.CATEGORY_LAUNCHER);
			// Launcher activities and shortcut providers are fetched once, then scanned for each
			// row.
			ArrayList<ResolveInfo> searches = (ArrayList<ResolveInfo>) pm.queryIntentActivities(search, PackageManager.GET_ACTIVITIES);
			List<ResolveInfo> allShortcuts = pm.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
			// A fresh cursor sits before the first row, so moveToNext starts at row 0.
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ID));
				String category = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_CATEGORY));
				String independentName = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME));
				String name = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_NAME));
				String icon = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_ICON));
                String dependence = cursor.getString(cursor.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                // Rows created before version 5 carry NULL here; the App objects always receive a
                // non-null folder name.
                if (dependence == null ) {
                    dependence = "";
                }
                if (category.equals("app")) {
					appExists = false;
					for (ResolveInfo ri : searches) {
						// This is the current form. Both names must occur and the length must
						// equal name plus package plus one space: activity "a.b.Main" (8) with
						// package "a.b" (3) gives 12, matching "a.b.Main a.b".
						if (independentName.contains(ri.activityInfo.name)	&& independentName.contains(ri.activityInfo.packageName) && ri.activityInfo.name.length() + ri.activityInfo.packageName.length() + 1 == independentName.length()) {
							appExists = true;
							break;
						} else if (ri.activityInfo.name.equals(independentName)) {
                            appExists = true;
                            independentName = ri.activityInfo.name + " " + ri.activityInfo.packageName;
                            ContentValues newValue = new ContentValues();
                            newValue.put(APPS_COLUMN_CATEGORY, category);
                            newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
                            newValue.put(APPS_COLUMN_NAME, name);
                            newValue.put(APPS_COLUMN_ICON, icon);
                            newValue.put(APPS_COLUMN_DEPENDENCE, dependence);
                            db.update(getTable(SIDE), newValue, APPS_COLUMN_ID + " = ?", new String[] { id });
                            break;
                        }
					}
					// The icon is checked separately. A current-form icon is left alone, a bare
					// activity or package name is upgraded and saved with the possibly updated
					// identifier, and any other value is kept as it is.
					for (ResolveInfo ri : searches) {
						if (icon.contains(ri.activityInfo.name) && icon.contains(ri.activityInfo.packageName) && ri.activityInfo.name.length() + ri.activityInfo.packageName.length() + 1 == icon.length()) {
							break;
						} else if (icon.equals(ri.activityInfo.name) || icon.equals(ri.activityInfo.packageName)) {
							icon = ri.activityInfo.name + " " + ri.activityInfo.packageName;
							ContentValues newValue = new ContentValues();
							newValue.put(APPS_COLUMN_CATEGORY, category);
							newValue.put(APPS_COLUMN_INDEPENDENT_NAME, independentName);
							newValue.put(APPS_COLUMN_NAME, name);
							newValue.put(APPS_COLUMN_ICON, icon);
                            newValue.put(APPS_COLUMN_DEPENDENCE, dependence);
							db.update(getTable(SIDE), newValue, APPS_COLUMN_ID + " = ?", new String[] { id });
							break;
						}
					}
					// Only the identifier decides whether the row is kept; the icon loop never
					// deletes.
					if (appExists) {
						list.add(new App(category, independentName, name, icon, dependence));
					} else {
						db.delete(getTable(SIDE), APPS_COLUMN_ID + " = ?", new String[] { id });
					}
				} else if (category.equals("shortcut")) {
					shortcutExists = false;
					for (ResolveInfo ri : allShortcuts) {
						// A shortcut counts as present when its identifier contains the class name
						// of any installed CREATE_SHORTCUT activity.
						if (independentName.contains(ri.activityInfo.name)) {
							shortcutExists = true;
							break;
						}
					}
					if (shortcutExists) {
						list.add(new App(category, independentName, name, icon, dependence));
					} else {
						db.delete(getTable(SIDE), APPS_COLUMN_ID + " = ?", new String[] { id });
					}
				} else {
					// Tools, actions and any other categories are returned without checks.
					list.add(new App(category, independentName, name, icon, dependence));
				}
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		cursor.close();
		db.close();
		return list;
	}

    /**
     * Swaps the two sides. Both tables are read into memory, dropped and recreated, then the right
     * rows go into the left table and the left rows into the right. Rows are inserted without ids,
     * so ids restart from the recreated tables. Both bars are then restarted through BarsService.
     * When both sides are empty, nothing changes and no service is started.
     */
    public void swapIcons() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ArrayList<ContentValues> lValues = new ArrayList<ContentValues>();
        ArrayList<ContentValues> rValues = new ArrayList<ContentValues>();
        Cursor cLeft = db.query(LEFT_APPS_TABLE, null, null, null, null, null, null);
        if (cLeft.getCount() > 0) {
            cLeft.moveToFirst();
            while (!cLeft.isAfterLast()) {
                ContentValues item = new ContentValues();
                item.put(APPS_COLUMN_CATEGORY, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_CATEGORY)));
                item.put(APPS_COLUMN_INDEPENDENT_NAME, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME)));
                item.put(APPS_COLUMN_NAME, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_NAME)));
                item.put(APPS_COLUMN_ICON, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_ICON)));
                item.put(APPS_COLUMN_DEPENDENCE, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_DEPENDENCE)));
                lValues.add(item);
                cLeft.moveToNext();
            }
        }

        Cursor cRight = db.query(RIGHT_APPS_TABLE, null, null, null, null, null, null);
        if (cRight.getCount() > 0) {
            cRight.moveToFirst();
            while (!cRight.isAfterLast()) {
                ContentValues item = new ContentValues();
                item.put(APPS_COLUMN_CATEGORY, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_CATEGORY)));
                item.put(APPS_COLUMN_INDEPENDENT_NAME, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME)));
                item.put(APPS_COLUMN_NAME, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_NAME)));
                item.put(APPS_COLUMN_ICON, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_ICON)));
                item.put(APPS_COLUMN_DEPENDENCE, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_DEPENDENCE)));
                rValues.add(item);
                cRight.moveToNext();
            }
        }
        // Both reads finish before either table is dropped, because the rows are held only in the
        // two lists.
        if (cLeft.getCount() > 0 || cRight.getCount() > 0) {
            db.execSQL("DROP TABLE IF EXISTS " + LEFT_APPS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + RIGHT_APPS_TABLE);
            db.execSQL(leftAppsTable);
            db.execSQL(rightAppsTable);

            // Source order is kept, so positions on the new side follow the old order of the other
            // side.
            for (ContentValues rItem : rValues) {
                db.insert(LEFT_APPS_TABLE, null, rItem);
            }

            for (ContentValues lItem: lValues) {
                db.insert(RIGHT_APPS_TABLE, null, lItem);
            }

            // The extras "info" = "both" and "command" = "start" ask BarsService to start both
            // bars.
            Intent i = new Intent(c, BarsService.class);
            i.putExtra("info", "both");
            i.putExtra("command", "start");
            c.startService(i);
        }
        cLeft.close();
        cRight.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Appends every item of the given side to the other side without clearing the target. Inserts
     * carry no id, so copies get fresh ids after the target's existing rows. "left" copies left to
     * right; any other value copies right to left. Items with an empty or NULL dependence (rows
     * from an upgrade) are copied as they are.
     */
    public void copyIcons(String SIDE) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (SIDE.equals("left")) {
            // Distinct folder names already on the right; a copied folder must get a name not in
            // this list.
            ArrayList<String> dependenciesR = new ArrayList<String>();
            Cursor cRight = db.query(RIGHT_APPS_TABLE, null, null, null, null, null, null);
            if (cRight.getCount() > 0) {
                cRight.moveToFirst();
                while (!cRight.isAfterLast()) {
                    String dependence = cRight.getString(cRight.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                    if (dependence != null && !dependence.equals("")) {
                        boolean contain = false;
                        for (String d : dependenciesR) {
                            if (d.equals(dependence)) {
                                contain = true;
                                break;
                            }
                        }
                        if (!contain) {
                            dependenciesR.add(dependence);
                        }
                    }
                    cRight.moveToNext();
                }
            }

            // last holds the source folder of the previous foldered item, and lastNewD holds the
            // name that folder received on the target.
            String lastNewD = "";
            String last = "";
            Cursor cLeft = db.query(LEFT_APPS_TABLE, null, null, null, null, null, null);
            if (cLeft.getCount() > 0) {
                cLeft.moveToFirst();
                while (!cLeft.isAfterLast()) {
                    ContentValues item = new ContentValues();
                    item.put(APPS_COLUMN_CATEGORY, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_CATEGORY)));
                    item.put(APPS_COLUMN_INDEPENDENT_NAME, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME)));
                    item.put(APPS_COLUMN_NAME, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_NAME)));
                    item.put(APPS_COLUMN_ICON, cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_ICON)));
                    String dependence = cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                    if (dependence != null && !dependence.equals("")) {
                        // When the source folder changes, the previous folder's target name is
                        // marked as taken, so a later folder cannot reuse it. Consecutive items of
                        // one folder are not affected yet, so they keep resolving to the same new
                        // name.
                        if (!last.equals("")) {
                            if (!dependence.equals(last)) {
                                boolean contain = false;
                                for (String d : dependenciesR) {
                                    if (d.equals(lastNewD)) {
                                        contain = true;
                                        break;
                                    }
                                }
                                if (!contain) {
                                    dependenciesR.add(lastNewD);
                                }
                            }
                        }
                        last = dependence;
                        // append "1" until the folder name is free on the target side
                        boolean equals = false;
                        // Each pass scans the taken names; on a match it appends "1" and rescans,
                        // and it stops after a pass with no match. With "Games" and "Games1"
                        // taken, "Games" becomes "Games1", then "Games11". An empty list ends at
                        // once.
                        while (true) {
                            for (String d : dependenciesR) {
                                if (d.equals(dependence)) {
                                    dependence += "1";
                                    equals = true;
                                    break;
                                } else {
                                    equals = false;
                                }
                            }

                            if (!equals) {
                                lastNewD = dependence;
                                break;
                            }
                        }
                    }
                    // Items without a folder keep their NULL or empty value unchanged.
                    item.put(APPS_COLUMN_DEPENDENCE, dependence);
                    db.insert(RIGHT_APPS_TABLE, null, item);
                    cLeft.moveToNext();
                }
            } else {
                // With nothing to copy, only the toast appears; the transaction is still committed
                // and the target bar is still restarted.
                Toast.makeText(c, c.getString(R.string.cantCopy), Toast.LENGTH_SHORT).show();
            }
            cLeft.close();
        } else {
            // Mirror of the branch above: folder names on the left are collected, and right rows
            // are appended to the left table.
            ArrayList<String> dependenciesL = new ArrayList<String>();
            Cursor cLeft = db.query(LEFT_APPS_TABLE, null, null, null, null, null, null);
            if (cLeft.getCount() > 0) {
                cLeft.moveToFirst();
                while (!cLeft.isAfterLast()) {
                    String dependence = cLeft.getString(cLeft.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                    if (dependence != null && !dependence.equals("")) {
                        boolean contain = false;
                        for (String s : dependenciesL) {
                            if (s.equals(dependence)) {
                                contain = true;
                                break;
                            }
                        }
                        if (!contain) {
                            dependenciesL.add(dependence);
                        }
                    }
                    cLeft.moveToNext();
                }
            }

            // Same roles as in the left branch: last is the source folder of the previous foldered
            // item, lastNewD is the name it was given on the left.
            String lastNewD = "";
            String last = "";
            Cursor cRight = db.query(RIGHT_APPS_TABLE, null, null, null, null, null, null);
            if (cRight.getCount() > 0) {
                cRight.moveToFirst();
                while (!cRight.isAfterLast()) {
                    ContentValues item = new ContentValues();
                    item.put(APPS_COLUMN_CATEGORY, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_CATEGORY)));
                    item.put(APPS_COLUMN_INDEPENDENT_NAME, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_INDEPENDENT_NAME)));
                    item.put(APPS_COLUMN_NAME, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_NAME)));
                    item.put(APPS_COLUMN_ICON, cRight.getString(cRight.getColumnIndex(APPS_COLUMN_ICON)));
                    String dependence = cRight.getString(cRight.getColumnIndex(APPS_COLUMN_DEPENDENCE));
                    if (dependence != null && !dependence.equals("")) {
                        if (!last.equals("")) {
                            if (!dependence.equals(last)) {
                                boolean contain = false;
                                for (String d : dependenciesL) {
                                    if (d.equals(lastNewD)) {
                                        contain = true;
                                        break;
                                    }
                                }
                                if (!contain) {
                                    dependenciesL.add(lastNewD);
                                }
                            }
                        }
                        last = dependence;
                        boolean equals = false;
                        // Same renaming loop as above, checked against the folder names on the
                        // left.
                        while (true) {
                            for (String s : dependenciesL) {
                                if (s.equals(dependence)) {
                                    dependence += "1";
                                    equals = true;
                                    break;
                                } else {
                                    equals = false;
                                }
                            }

                            if (!equals) {
                                lastNewD = dependence;
                                break;
                            }
                        }
                    }
                    item.put(APPS_COLUMN_DEPENDENCE, dependence);
                    db.insert(LEFT_APPS_TABLE, null, item);
                    cRight.moveToNext();
                }
            } else {
                Toast.makeText(c, c.getString(R.string.cantCopy), Toast.LENGTH_SHORT).show();
            }
            cRight.close();
        }

        // Only the target side is restarted: copying left restarts the right bar, and copying
        // right restarts the left.
        Intent i = new Intent(c, BarsService.class);
        if (SIDE.equals("right")) {
            i.putExtra("info", "left");
            i.putExtra("command", "start");
            c.startService(i);
        } else {
            i.putExtra("info", "right");
            i.putExtra("command", "start");
            c.startService(i);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
