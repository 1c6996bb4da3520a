/*
 * Binds Articol objects to article rows. getCount and getItem read the adapter's own items
 * reference instead of ArrayAdapter's internal storage, so setListItems changes what is shown. A
 * ViewHolder stored in each row's tag caches the label lookups for recycled rows.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.Articol;

/**
 * Custom adapter for article model class
 */
public class ArticlesAdapter extends ArrayAdapter<Articol> {

    // Variables
    private final Activity context;
    /**
     * May be replaced by setListItems or be null. A null list shows no rows.
     */
    private List<Articol> items;

    // Class
    private static class ViewHolder {

        TextView lblArtOrd;
        TextView lblArtDes;
        TextView lblArtEAN;
        TextView lblArtCant;
        TextView lblArtUm;
        TextView lblArtLiv;
        TextView lblArtRid;

        public ViewHolder(View v) {

            lblArtOrd = v.findViewById(R.id.lblArtOrd);
            lblArtDes = v.findViewById(R.id.lblArtDes);
            lblArtEAN = v.findViewById(R.id.lblArtEAN);
            lblArtCant = v.findViewById(R.id.lblArtCant);
            lblArtUm = v.findViewById(R.id.lblArtUm);
            lblArtLiv = v.findViewById(R.id.lblArtLiv);
            lblArtRid = v.findViewById(R.id.lblArtRid);

            // getView relies on this tag to get the holder back from a recycled row.
            v.setTag(this);

        }

    }

    /*
     *********************************************************************************************
     * Adapter
     *********************************************************************************************
     */

    public ArticlesAdapter(Activity context, List<Articol> items) {

        super(context, R.layout.article_list_item, items);
        this.context = context;
        this.items = items;

    }

    /**
     * Only the reference changes. The caller has to call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setListItems(List<Articol> list) {
        this.items = list;
    }

    @Override
    public int getCount() {

        // A null list counts as zero rows rather than failing.
        int inReturn = 0;
        if (items != null) {

            inReturn = items.size();

        }

        return inReturn;

    }

    @Override
    public Articol getItem(int position) {

        Articol objReturn = null;
        if (items != null) {

            objReturn = items.get(position);

        }

        return objReturn;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (rowView == null) {

            rowView = View.inflate(context, R.layout.article_list_item, null);
            // the holder attaches itself to the row as its tag
            new ViewHolder(rowView);

        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        Articol item = getItem(position);

        if (item != null) {

            // The order number and the three quantity columns use the article's own text
            // accessors. The remaining labels show raw fields.
            holder.lblArtOrd.setText(item.getOrdinText());
            holder.lblArtDes.setText(item.denumireArticol);
            holder.lblArtEAN.setText(item.codEAN);
            // Ordered, delivered and returned quantities are each formatted by the article with
            // argument 0.
            holder.lblArtCant.setText(item.getCantText(0));
            holder.lblArtUm.setText(item.um);
            holder.lblArtLiv.setText(item.getCantLivText(0));
            holder.lblArtRid.setText(item.getCantRidText(0));

        }

        // Alternating shading: odd positions such as 1 use list_default_color, and even positions
        // such as 0 or 2 use list_odd_color.
        if (position % 2 > 0) {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.list_default_color));
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.list_odd_color));
        }

        return rowView;

    }

}
