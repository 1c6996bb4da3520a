/*
 * Rows are inflated once and reused through a ViewHolder stored as each row's tag. getCount and
 * getItem are overridden to read the items field rather than the adapter's own array, so
 * setListItems can swap in a new list, or null for an empty one.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.Client;

/**
 * Array adapter for the clients of the geocoding screen: name and address on each row.
 */
public class ClientsAdapter extends ArrayAdapter<Client> {

    private final Activity context;
    private List<Client> items;

    /**
     * Its constructor attaches itself to the view as the tag, which is how getView reads it back
     * without keeping the reference.
     */
    static final class ViewHolder {

        TextView lblClientName;
        TextView lblClientAddress;

        public ViewHolder(View v) {
            lblClientName = v.findViewById(R.id.lblClientName);
            lblClientAddress = v.findViewById(R.id.lblClientAddress);
            v.setTag(this);
        }
    }

    public ClientsAdapter(Activity context, List<Client> items) {
        super(context, R.layout.client_list_item, items);
        this.context = context;
        this.items = items;
    }

    /**
     * getCount and getItem read this list; callers then call notifyDataSetChanged.
     */
    public void setListItems(List<Client> list) {
        this.items = list;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Client getItem(int position) {
        // Returns null when there is no list, and getView then leaves the row's texts unset.
        return items != null ? items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // A recycled convertView already carries its holder, so only a new row creates one.
            rowView = View.inflate(context, R.layout.client_list_item, null);
            new ViewHolder(rowView);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();

        Client item = getItem(position);
        if (item != null) {
            holder.lblClientName.setText(item.descriere);
            // getAdresaFull needs a non-null adresa
            holder.lblClientAddress.setText(item.adresa != null ? item.getAdresaFull() : item.localitate);
        }

        return rowView;
    }
}
