/*
 * Binds a list of Tichet objects to the rows of the tickets screen, filling each row's text fields
 * and alternating its background colour. The list is held in its own items field, so the owner
 * replaces it with setListItems and then calls notifyDataSetChanged; getCount and getItem read
 * that field rather than ArrayAdapter's own storage. Every row reports NORMAL_MENU, which the
 * swipe list uses to decide which rows get the edit menu.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.Tichet;

public class TicketsAdapter extends ArrayAdapter<Tichet> {
    public static final int NORMAL_MENU = 0;
    /**
     * Second view type, counted by getViewTypeCount; getItemViewType never returns it.
     */
    public static final int NO_PLACE_MENU = 1;

    private final Activity context;
    private final FMPreferences preferences;
    private List<Tichet> items;

    public TicketsAdapter(Activity context, FMPreferences newPreferences, List<Tichet> newItems) {
        super(context, R.layout.accident_list_item, newItems);
        this.context = context;
        preferences = newPreferences;
        items = newItems;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setListItems(List<Tichet> newItems) {
        items = newItems;
    }

    public List<Tichet> getListItems() {
        return items;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list rather than throwing.
        return items!=null ? items.size() : 0;
    }
    @Override
    public Tichet getItem(int position)
    {
        return items!=null ? items.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return NORMAL_MENU;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView;
        // Inflates a row only when no recycled view is offered; recycled rows already carry their
        // ViewHolder tag.
        if(view == null) {
            rowView = View.inflate(context, R.layout.ticket_list_item,null);
            // the holder attaches itself to the row as its tag
            new ViewHolder(rowView);
        } else {
            rowView = view;
        }
        ViewHolder holder = (ViewHolder)rowView.getTag();

        Tichet item = getItem(position);
        if (item != null) {
            // Dates are formatted with the language stored in preferences; a null item leaves the
            // row's previous text as it was.
            holder.lblATicCreation.setText(item.getDataDateTime(preferences.get_language()));
            holder.lblTicType.setText(item.tipTichet);
            holder.lblTicStatus.setText(item.status);
            holder.lblTicIssue.setText(item.getDataEmitereDateTime(preferences.get_language()));
            holder.lblTicDriver.setText(item.sofer);
            holder.lblTicClosure.setText(item.getDataInchidereDateTime(preferences.get_language()));
            holder.lblTicDescription.setText(item.descriere);
        }

        // set odd/even colors
        if (position % 2 > 0) {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.list_default_color));
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.list_odd_color));
        }

        return rowView;
    }

    /**
     * Caches the row's seven TextViews so getView avoids repeated findViewById calls; the
     * constructor stores itself as the view's tag, which getView reads back.
     */
    private static class ViewHolder {
        TextView lblATicCreation;
        TextView lblTicType;
        TextView lblTicStatus;
        TextView lblTicIssue;
        TextView lblTicDriver;
        TextView lblTicClosure;
        TextView lblTicDescription;

        public ViewHolder(View view) {
            lblATicCreation = view.findViewById(R.id.lblATicCreation);
            lblTicType = view.findViewById(R.id.lblTicType);
            lblTicStatus = view.findViewById(R.id.lblTicStatus);
            lblTicIssue = view.findViewById(R.id.lblTicIssue);
            lblTicDriver = view.findViewById(R.id.lblTicDriver);
            lblTicClosure = view.findViewById(R.id.lblTicClosure);
            lblTicDescription = view.findViewById(R.id.lblTicDescription);

            view.setTag(this);
        }
    }
}
