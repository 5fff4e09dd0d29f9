/*
 * Feeds the language dialog's list. Each row shows a display name with the default flag and, when
 * tapped, stores the matching language code through LanguageClickListener. The two arrays are
 * parallel: the name at index i pairs with the code at index i.
 */
package infamous.apps.appsbarfree;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class LanguageAdapter extends BaseAdapter {
        final FragmentMenu fragment;
            final LayoutInflater inflater;
    LanguageAdapter(FragmentMenu fragment, LayoutInflater inflater){
        super();
        this.fragment = fragment;
        this.inflater = inflater;
    }
            /**
             * Must keep the same length and order as lngList; getCount uses lngList, so a shorter
             * array here would throw in getView.
             */
            private String[] lngListL = new String[]{"English", "Polski", "Slovenský", "Deutsch", "русский", "Español", "Português", "Français", "العربية"};
            String[] lngList = new String[]{"en", "pl", "sk", "de", "ru", "es", "pt", "fr", "ar"};

            public int getCount() {
                return lngList.length;
            }

            public String getItem(int i) {
                return lngList[i];
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(final int i, View view, ViewGroup viewGroup) {
                // Reuses a recycled row when one is given; the click listener is set again so the
                // row maps to its current position.
                if (view == null) view = inflater.inflate(R.layout.item_option, null);

                TextView t = (TextView) view.findViewById(R.id.text_option);
                t.setText(lngListL[i]);

                ImageView image = (ImageView) view.findViewById(R.id.image_option);
                image.setImageDrawable(fragment.res.getDrawable(R.drawable.flag_def));

                view.setOnClickListener(new LanguageClickListener(this, i));

                return view;
            }
        }
