/*
 * Stand-in for the library "android-file-dialog" (package ar.com.daidalos.afiledialog), which no
 * registry here serves. Only the members this app calls, written from its callers: a dialog that
 * lists a folder (subfolders to browse into, files whose names match the filter) and tells its
 * listeners about the file that the user picks.
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog to browse the file system and pick a file.
 */
public class FileChooserDialog extends Dialog {

	/**
	 * Receives the file picked in the dialog.
	 */
	public interface OnFileSelectedListener {
		/** Called when the user picks an existing file. */
		void onFileSelected(Dialog source, File file);

		/** Called when the user asks for a new file named name in folder. */
		void onFileSelected(Dialog source, File folder, String name);
	}

	private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
	private final List<File> entries = new ArrayList<File>();
	private final ArrayAdapter<String> adapter;
	private File folder;
	private String filter;

	/**
	 * @param context the context of the dialog
	 * @param titleRes the string resource shown as the dialog's title
	 */
	public FileChooserDialog(Context context, int titleRes) {
		super(context);
		setTitle(titleRes);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) loadFolder(file.getAbsolutePath());
				else for (OnFileSelectedListener listener : listeners) listener.onFileSelected(FileChooserDialog.this, file);
			}
		});
		setContentView(list);
	}

	/** Lists only the files whose names match the regular expression (null lists all). */
	public void setFilter(String regex) {
		filter = regex;
		if (folder != null) loadFolder(folder.getAbsolutePath());
	}

	/** Shows the content of the folder at path: its parent, its subfolders, then its files. */
	public void loadFolder(String path) {
		folder = new File(path);
		entries.clear();
		adapter.clear();
		File parent = folder.getParentFile();
		if (parent != null) {
			entries.add(parent);
			adapter.add("..");
		}
		File[] files = folder.listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		for (File f : files) if (f.isDirectory()) {
			entries.add(f);
			adapter.add(f.getName() + "/");
		}
		for (File f : files) if (!f.isDirectory() && (filter == null || f.getName().matches(filter))) {
			entries.add(f);
			adapter.add(f.getName());
		}
		adapter.notifyDataSetChanged();
	}

	/** Adds a listener told about each picked file. */
	public void addListener(OnFileSelectedListener listener) {
		listeners.add(listener);
	}
}
