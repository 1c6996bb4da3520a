/*
 * Binds Accident objects to list rows and gives each row the swipe-menu view type that
 * AccidentsActivity checks. getCount and getItem read the adapter's own items reference rather
 * than ArrayAdapter's internal storage, so setListItems swaps the data shown. Each inflated row
 * keeps a ViewHolder in its tag, so recycled rows skip the view lookups.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.Accident;

/**
 * Array adapter for Accidents class model
 */
public class AccidentsAdapter extends ArrayAdapter<Accident> {


    // Constants
    public static final int NORMAL_MENU = 0;
    public static final int NO_PLACE_MENU = 1;

    // Variables
    private final Activity context;
    /**
     * Can be replaced or null. A null list yields zero rows.
     */
    private List<Accident> items;
    private final FMPreferences preferences;

    static final class ViewHolder {

        TextView lblAccVehicle;
        TextView lblAccDriver;
        TextView lblAccDate;
        TextView lblAccIncident;
        TextView lblAccType;
        TextView lblAccCause;
        TextView lblAccAddress;

        public ViewHolder(View v) {

            lblAccVehicle = v.findViewById(R.id.lblAccVehicle);
            lblAccDriver = v.findViewById(R.id.lblAccDriver);
            lblAccDate = v.findViewById(R.id.lblAccDate);
            lblAccIncident = v.findViewById(R.id.lblAccIncident);
            lblAccType = v.findViewById(R.id.lblAccType);
            lblAccCause = v.findViewById(R.id.lblAccCause);
            lblAccAddress = v.findViewById(R.id.lblAccAddress);

            // Storing the holder as the row's tag is what lets getView recover it from a recycled
            // convertView.
            v.setTag(this);

        }

    }

    public AccidentsAdapter(Activity context, FMPreferences pref, List<Accident> items) {

        super(context, R.layout.accident_list_item, items);
        this.context = context;
        this.preferences = pref;
        this.items = items;

    }

    /**
     * Swaps the reference without notifying. The caller must call notifyDataSetChanged.
     */
    public void setListItems(List<Accident> list) {
        this.items = list;
    }

    public List<Accident> getListItems() {
        return this.items;
    }

    @Override
    public int getCount() {

        int inReturn = 0;
        if (items != null) {

            inReturn = items.size();

        }

        return inReturn;

    }

    @Override
    public Accident getItem(int position) {

        Accident objReturn = null;
        if (items != null) {

            // Out-of-range positions throw, as List.get does.
            objReturn = items.get(position);

        }

        return objReturn;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {

            rowView = View.inflate(context, R.layout.accident_list_item, null);
            // the holder attaches itself to the row as its tag
            new ViewHolder(rowView);

        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        Accident item = getItem(position);

        if (item != null) {

            holder.lblAccVehicle.setText(item.nrInmatriculare);
            holder.lblAccDriver.setText(item.sofer);
            // The date text is produced by the accident for the language stored in preferences.
            holder.lblAccDate.setText(item.getDateTime(preferences.get_language()));

            holder.lblAccIncident.setText(item.tipEvenimentRutier);
            holder.lblAccType.setText(item.tipAccident);
            holder.lblAccCause.setText(item.cauzaEvenimentRutier);
            // Address and observations share one label, separated by a single space.
            holder.lblAccAddress.setText(item.adresa + " " + item.observatii);

        }

        // Odd positions use list_default_color and even positions use list_odd_color. For example,
        // row 0 gets list_odd_color and row 3 gets list_default_color.
        if (position % 2 > 0) {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.list_default_color));
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.list_odd_color));
        }

        return rowView;

    }


    @Override
    public int getItemViewType(int position) {

        getItem(position);

        // Every row reports NORMAL_MENU, which is the only type that receives edit and delete
        // items from the activity's menu creator.
        return NORMAL_MENU;
    }

    @Override
    public int getViewTypeCount() {

        // Two view types are declared: NORMAL_MENU and NO_PLACE_MENU.
        return 2;
    }
}
