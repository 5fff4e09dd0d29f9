/*
 * Handles a tap on a language row: closes the dialog, stores the code, shows a restart toast,
 * finishes the activity and asks BarsService to apply the language.
 */
package infamous.apps.appsbarfree;

import android.view.View;
import android.widget.Toast;

class LanguageClickListener implements View.OnClickListener {
    final LanguageAdapter adapter;

    LanguageClickListener(LanguageAdapter adapter, int position){
        this.adapter = adapter;
        this.position = position;
    }

    final int position;

    public void onClick(View view) {
            // Relies on the fragment's dialog field still holding the language dialog.
            adapter.fragment.dialog.dismiss();
            adapter.fragment.preferences.putString("language", adapter.lngList[position]);
            Toast.makeText(adapter.fragment.context, adapter.fragment.res.getString(R.string.restartTheApp), Toast.LENGTH_LONG).show();
            adapter.fragment.activity.finish();
            adapter.fragment.iLanguage();
    }
}
