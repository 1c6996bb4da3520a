/*
 * Shows a list of strings, one row per string, each row inflated from settings_predef_list_item
 * with the string placed in its text view.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SettingPredefArrayAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final List<String> messages;

    public SettingPredefArrayAdapter(Activity context, List<String> messages) {
        super(context, R.layout.settings_predef_list_item, messages);
        this.context = context;
        this.messages = messages;
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused. The image view is
     * looked up but left as laid out.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // With a null parent the inflated root itself is returned, and attachToRoot has no effect.
        View rowView = inflater.inflate(R.layout.settings_predef_list_item, null, true);

        TextView txtTitle = rowView.findViewById(R.id.txt_sett_predef_mess);
        ImageView imageView = rowView.findViewById(R.id.img_sett_predef_mess);

        txtTitle.setText(messages.get(position));

        return rowView;
    }
}
