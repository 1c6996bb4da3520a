/*
 * Shows the ramp view of a documents response in an expandable list, reusing the base adapter's
 * position-to-key lookups but binding the response's ramp header and child maps instead of the
 * document ones. The constructor and setListItems both read the same two maps, so a refresh means
 * calling setListItems and then notifyDataSetChanged. Group rows show only the ramp title with the
 * order id and client fields blanked. Child rows carry the order id, client, article, unit and
 * quantity, with alternating backgrounds.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ro.renrerex.fmmobile.models.ComenziDocumente;
import ro.renrerex.fmmobile.models.ComenziDocumenteRS;

public class DocRampsExpAdapter extends DocumentsExpAdapter {

    /**
     * The response must not be null; the two maps are read here so they are in place before the
     * list asks for any count.
     */
    public DocRampsExpAdapter(Activity context, FMPreferences preferences, ComenziDocumenteRS rs) {
        super(context, preferences);
        this.listHeaders = rs.get_rampHeaders();
        this.listChilds = rs.get_rampChilds();
    }

    /**
     * Overrides the base method so a refresh keeps showing ramp maps rather than document maps;
     * the caller still has to call notifyDataSetChanged.
     */
    @Override
    public void setListItems(ComenziDocumenteRS rs) {
        this.listHeaders = rs.get_rampHeaders();
        this.listChilds = rs.get_rampChilds();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ComenziDocumente child;

        try {
            // getCurrentChild throws if the group key has no child list or childPosition is past
            // its end; the catch reports it and the method returns convertView as received, which
            // may be null.
            child = getCurrentChild(groupPosition, childPosition);

            if (child != null) {
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.ramp_article_list_item, null);
                }

                TextView txtCmd = rowView.findViewById(R.id.lblRampCmd);
                TextView txtClient = rowView.findViewById(R.id.lblRampClient);
                TextView txtArticol = rowView.findViewById(R.id.lblRampArticol);
                TextView txtUm = rowView.findViewById(R.id.lblRampUm);
                TextView txtCant = rowView.findViewById(R.id.lblRampCant);

                txtCmd.setText(child.idERPComanda);
                txtClient.setText(child.client);
                txtArticol.setText(child.denumireArticol);
                txtUm.setText(child.um);
                txtCant.setText(child.getCantText(0));

                //even and odd color
                if (childPosition % 2 > 0) {
                    rowView.setBackgroundColor(this.context.getResources().getColor(R.color.list_default_color));
                } else {
                    rowView.setBackgroundColor(this.context.getResources().getColor(R.color.list_odd_color));
                }

                // Set item height
                rowView.setMinimumHeight(60);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, this.context);
        }

        return rowView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ComenziDocumente group;

        try {
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.document_list_item, null);
            }

            group = getCurrentGroupHeader(groupPosition);
            TextView title = rowView.findViewById(R.id.title_document);
            title.setText(group.getRampaTitle());

            TextView iderp = rowView.findViewById(R.id.iderp_document);
            // The shared group layout has order id and client fields that ramp groups do not fill,
            // so they are set to empty text rather than left as inflated or recycled.
            iderp.setText("");
            TextView client = rowView.findViewById(R.id.client_document);
            client.setText("");
        } catch (Exception ex) {
            Utils.handleException(ex, this.context);
        }

        return rowView;
    }

}
