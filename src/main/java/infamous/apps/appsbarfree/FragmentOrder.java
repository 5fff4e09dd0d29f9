package infamous.apps.appsbarfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Order screen of BarSide.SIDE. Its DragListView reorders the items and moves them in and out of
 * folders, storing each move itself. The row controls put an item into a new folder (or rename a
 * folder) and take an item (or a whole folder's items) out of its folder.
 */
public class FragmentOrder extends UpdatedFragment {

    private Context context;
    private Resources res;
    private DragListView list;

    public FragmentOrder() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        res = context.getResources();
        View view = inflater.inflate(R.layout.fragment_order, null);
        list = (DragListView) view.findViewById(R.id.orderList);
        list.setAdapter(new OrderListAdapter());
        return view;
    }

    /**
     * Reloads the list from the database, after a change made in the bar.
     */
    @Override
    public void update() {
        if (list != null && getActivity() != null) list.setAdapter(new OrderListAdapter());
    }

    /**
     * Lays the side's items out as DragListView expects: every folder is a row of category "fld"
     * with the folder's name as dependence, directly followed by all of its items, at the place
     * of its first item.
     */
    private ArrayList<App> loadApps() {
        ArrayList<App> apps = new SQLiteBase(context).getAllApps(BarSide.SIDE);
        ArrayList<App> rows = new ArrayList<>();
        ArrayList<String> folders = new ArrayList<>();
        for (App app : apps) {
            String dependence = app.getDependence();
            if (dependence.equals("")) rows.add(app);
            else if (!folders.contains(dependence)) {
                folders.add(dependence);
                rows.add(new App("fld", dependence, dependence, "", dependence));
                for (App a : apps) if (a.getDependence().equals(dependence)) rows.add(a);
            }
        }
        return rows;
    }

    /**
     * Stores the rows without the folder rows, reloads the list and tells the bar, as DragListView
     * does after a move.
     */
    private void save(ArrayList<App> rows) {
        ArrayList<App> pureApps = new ArrayList<>();
        for (App a : rows) if (!a.getCategory().equals("fld")) pureApps.add(a);
        new SQLiteBase(context).exchange(pureApps, BarSide.SIDE);
        update();
        Intent i = new Intent(context, BarsService.class);
        i.putExtra("info", BarSide.SIDE);
        i.putExtra("command", "adapter");
        context.startService(i);
    }

    /**
     * Asks for a folder name. For an item row the item moves into a new folder of that name; for
     * a folder row the folder is renamed. As in the bar, an empty name and a name already used by
     * a folder are refused with a toast.
     */
    private void folderDialog(final ArrayList<App> rows, final App row) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(res.getString(R.string.edit));
        View v = LayoutInflater.from(context).inflate(R.layout.edit_folder_item, null);
        final EditText editName = (EditText) v.findViewById(R.id.edit_name);
        if (row.getCategory().equals("fld")) editName.setText(row.getDependence());
        builder.setView(v);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String newDependence = editName.getText().toString();
                if (newDependence.trim().equals("")) {
                    Toast.makeText(context, res.getText(R.string.folderEmpty), Toast.LENGTH_LONG).show();
                    return;
                }
                for (App app : rows) {
                    if (app.getDependence().equals(newDependence)) {
                        Toast.makeText(context, res.getText(R.string.folderWith), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (row.getCategory().equals("fld")) {
                    String oldDependence = row.getDependence();
                    for (App app : rows) if (app.getDependence().equals(oldDependence)) app.setDependence(newDependence);
                } else {
                    if (!row.getDependence().equals("")) placeAfterFolder(rows, row, row.getDependence());
                    row.setDependence(newDependence);
                }
                save(rows);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Takes an item out of its folder, or every item out of a folder row's folder. A freed item
     * moves right after what remains of the folder, so the folder stays one block.
     */
    private void outOfFolder(ArrayList<App> rows, App row) {
        String dependence = row.getDependence();
        if (row.getCategory().equals("fld")) {
            for (App app : rows) if (app.getDependence().equals(dependence)) app.setDependence("");
        } else {
            placeAfterFolder(rows, row, dependence);
            row.setDependence("");
        }
        save(rows);
    }

    /**
     * Moves an item that leaves a folder right after the last row still in that folder, as
     * DragListView places an item dragged out beyond the folder's edge.
     */
    private static void placeAfterFolder(ArrayList<App> rows, App row, String dependence) {
        rows.remove(row);
        int last = 0;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).getDependence().equals(dependence)) last = i;
        rows.add(last + 1, row);
    }

    /**
     * The adapter DragListView works on: getListOfApps returns the live list, which DragListView
     * edits in place before it calls notifyDataSetChanged.
     */
    public class OrderListAdapter extends BaseAdapter {
        private ArrayList<App> apps;

        public OrderListAdapter() {
            apps = loadApps();
        }

        public ArrayList<App> getListOfApps() {
            return apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public App getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.order_item, parent, false);
            final App app = apps.get(position);
            boolean isFolder = app.getCategory().equals("fld");
            boolean isInFolder = !isFolder && !app.getDependence().equals("");

            // The resting colours are the ones DragListView restores after a drag.
            if (isFolder) convertView.setBackgroundColor(res.getColor(R.color.adarkBlue));
            else if (isInFolder) convertView.setBackgroundColor(res.getColor(R.color.ablue));
            else convertView.setBackgroundColor(res.getColor(R.color.white));

            TextView name = (TextView) convertView.findViewById(R.id.orderName);
            name.setText(app.getName());

            convertView.findViewById(R.id.orderFolder).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    folderDialog(apps, app);
                }
            });

            // A free item is in no folder, so it has nothing to leave.
            View out = convertView.findViewById(R.id.orderOut);
            out.setEnabled(isFolder || isInFolder);
            out.setAlpha(isFolder || isInFolder ? 1f : .4f);
            out.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    outOfFolder(apps, app);
                }
            });
            return convertView;
        }
    }
}
