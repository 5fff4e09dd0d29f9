package infamous.apps.appsbarfree;

import android.support.v4.app.Fragment;

/**
 * Base class of every screen that MainActivity shows. When a change is made in a bar,
 * MainActivity calls update() on the shown screen so it can reload what it displays. The
 * default does nothing.
 */
public class UpdatedFragment extends Fragment {

    public UpdatedFragment() {
        // Required empty public constructor
    }

    /**
     * Called by MainActivity when a bar reports a change. Screens that show stored items
     * override it.
     */
    public void update() {
    }
}
