/*
 * Feeds an ExpandableListView from two maps that share keys: one header per group and a list of
 * child rows under the same key. A group position becomes a key by indexing the header map's key
 * set. Counts, group views and child views all go through that lookup, so group order is the map's
 * iteration order. The owner swaps the data with setListItems and then calls notifyDataSetChanged.
 * Group rows show the document title, order id and client; child rows show ordinal, article, EAN,
 * quantities and unit with alternating backgrounds.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ro.renrerex.fmmobile.models.ComenziDocumente;
import ro.renrerex.fmmobile.models.ComenziDocumenteRS;

public class DocumentsExpAdapter extends BaseExpandableListAdapter {
    /**
     * Protected so DocRampsExpAdapter can put the ramp maps in these fields and reuse every lookup
     * below.
     */
    protected final Activity context;
    protected HashMap<String, ComenziDocumente> listHeaders;
    protected HashMap<String, List<ComenziDocumente>> listChilds;
    protected final FMPreferences preferences;

    /**
     * Leaves both maps null, so getGroupCount would throw until a subclass or setListItems fills
     * them.
     */
    public DocumentsExpAdapter(Activity context, FMPreferences preferences) {
        super();
        this.context = context;
        this.preferences = preferences;
    }

    public DocumentsExpAdapter(Activity context, FMPreferences preferences, ComenziDocumenteRS rs) {
        super();
        this.context = context;
        this.preferences = preferences;
        this.listHeaders = rs.get_docHeaders();
        this.listChilds = rs.get_docChilds();
    }

    public void setListItems(ComenziDocumenteRS rs) {
        this.listHeaders = rs.get_docHeaders();
        this.listChilds = rs.get_docChilds();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getCurrentChild(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ComenziDocumente child;

        try {
            child = getCurrentChild(groupPosition, childPosition);

            // A null child leaves convertView as received; the row is only bound when the entry
            // exists.
            if (child != null) {
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.article_list_item, null);
                }

                TextView txtOrd = rowView.findViewById(R.id.lblArtOrd);
                TextView txtDes = rowView.findViewById(R.id.lblArtDes);
                TextView txtEAN = rowView.findViewById(R.id.lblArtEAN);
                TextView txtCant = rowView.findViewById(R.id.lblArtCant);
                TextView txtUm = rowView.findViewById(R.id.lblArtUm);
                TextView txtCantLiv = rowView.findViewById(R.id.lblArtLiv);
                TextView txtCantRid = rowView.findViewById(R.id.lblArtRid);

                txtOrd.setText(child.getOrdinText());
                txtDes.setText(child.denumireArticol);
                txtEAN.setText(child.codEAN);
                txtCant.setText(child.getCantText(0));
                txtUm.setText(child.um);
                txtCantLiv.setText(child.getCantLivText(0));
                txtCantRid.setText(child.getCantRidText(0));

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
    public int getChildrenCount(int groupPosition) {
        // Throws NullPointerException if a header key has no list in the child map, so every
        // header key needs a matching child entry.
        return getCurrentGroupChildren(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getCurrentGroupHeader(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count comes from the header map alone.
        return listHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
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
            title.setText(group.getDocumentTitle());

            TextView iderp = rowView.findViewById(R.id.iderp_document);
            iderp.setText(group.idERPComanda);

            TextView client = rowView.findViewById(R.id.client_document);
            client.setText(group.client);

        } catch (Exception ex) {
            Utils.handleException(ex, this.context);
        }
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected String getCurrentGroupKey(int groupPosition) {
        // Builds a new key array on every call and indexes it. HashMap order is neither sorted nor
        // insertion order, but it stays the same while the map is unchanged, so position 0 keeps
        // meaning the same key between calls. For example, if the keys iterate as "B", "A",
        // position 0 is "B". A position at or past the size throws ArrayIndexOutOfBoundsException.
        return listHeaders.keySet().toArray()[groupPosition].toString();
    }
    protected ComenziDocumente getCurrentGroupHeader(int groupPosition) {
        String groupKey = getCurrentGroupKey(groupPosition);
        return listHeaders.get(groupKey);
    }
    protected List<ComenziDocumente> getCurrentGroupChildren(int groupPosition) {
        String groupKey = getCurrentGroupKey(groupPosition);
        // Returns null when the key has no child list; callers that call size() or get() on the
        // result then throw.
        return listChilds.get(groupKey);
    }
    protected ComenziDocumente getCurrentChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException past the end of the list; getChildView catches this
        // through its general exception handler.
        return getCurrentGroupChildren(groupPosition).get(childPosition);
    }
}
