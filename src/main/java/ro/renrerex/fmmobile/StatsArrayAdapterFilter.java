/*
 * Shows every status from the stored status result three to a row as toggle buttons that switch a
 * status filter kept in FMPreferences. Row counting and row/column indexing work as in
 * StatsArrayAdapter. A button's first colour comes from the status's filtru field. A click calls
 * change_filter_status, and only when that returns true is the clicked button recoloured from
 * get_filter_status. The toggled state is therefore read back from the preferences rather than
 * from the Status object.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.List;

import ro.renrerex.fmmobile.models.Status;

public class StatsArrayAdapterFilter extends ArrayAdapter<Status> {
    /**
     * Buttons per row; getCount and getItem both depend on it matching the three buttons in
     * ViewHolder.
     */
    private final int STATS_PER_ROW = 3;
    private final Context _context;
    private final FMPreferences _prefs;
    /**
     * Starts as the preferences' status results and is replaced by setListItems.
     */
    private List<Status> _statuses;

    private static class ViewHolder {
        Button button0;
        Button button1;
        Button button2;
    }

    public StatsArrayAdapterFilter(Context context, FMPreferences prefs) {
        // Both the base adapter and _statuses are given the status results from the preferences.
        super(context, R.layout.stats_list_item, prefs.get_StatusRS().results);
        _context = context;
        _prefs = prefs;
        _statuses = prefs.get_StatusRS().results;
    }

    /**
     * Swaps the list used for counting and indexing; nothing is refreshed here.
     */
    public void setListItems(List<Status> items) {
        _statuses = items;
    }

    @Override
    public int getCount() {
        int nr;
        if (_statuses != null && _statuses.size() > 0) {
            // Ceiling division, e.g. 4 statuses give 4 / 3 = 1 plus 1 for the remainder, so 2
            // rows.
            nr = _statuses.size() / STATS_PER_ROW;
            if (_statuses.size() % STATS_PER_ROW > 0)
                nr = nr + 1;
        }
        else
            nr = 0;
        return nr;
    }

	public Status getItem(int posrow, int coldep) {
        // Flat index is row * 3 + column; past the end it returns null, which hides that button.
        int dep = posrow * STATS_PER_ROW + coldep;
        if (_statuses.size() > dep)
            return _statuses.get(dep);
        else
            return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Get current item for the row
        final ViewHolder holder;
        View listItem = convertView;

        if (convertView == null) {
            holder = new ViewHolder();
            listItem = LayoutInflater.from(getContext()).inflate(R.layout.stats_list_item, parent, false);
            // The larger minimum height, text size 12, height 55 and width 200 are applied only on
            // inflation, so recycled rows keep them.
            listItem.setMinimumHeight(175);

            holder.button0 = listItem.findViewById(R.id.btnStatus0);
            holder.button0.setTextSize(12);
            holder.button0.setHeight(55);
            holder.button0.setWidth(200);

            holder.button1 = listItem.findViewById(R.id.btnStatus1);
            holder.button1.setTextSize(12);
            holder.button1.setHeight(55);
            holder.button1.setWidth(200);

            holder.button2 = listItem.findViewById(R.id.btnStatus2);
            holder.button2.setTextSize(12);
            holder.button2.setHeight(55);
            holder.button2.setWidth(200);

            listItem.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Status stat0 = getItem(position, 0);
        final Status stat1 = getItem(position, 1);
        final Status stat2 = getItem(position, 2);

        if (stat0 != null) {
            holder.button0.setVisibility(View.VISIBLE);
            // The first colour follows filtru: on when the status is part of the filter, off
            // otherwise.
            if (stat0.filtru)
                holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
            else
                holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
            holder.button0.setText(stat0.descriere);
            holder.button0.setTag(stat0.id);
            holder.button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recolours only when the toggle reports true, and takes the colour from the
                    // stored filter state for this id rather than from stat0.filtru.
                    if (ChangeStatus(stat0.id)) {
                        Button tmp = (Button) v;
                        if (_prefs.get_filter_status(stat0.id))
                            tmp.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
                        else
                            tmp.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
                    }
                }
            });
        } else {
            // INVISIBLE keeps the slot so the other buttons keep their columns.
            holder.button0.setVisibility(View.INVISIBLE);
            holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
        }

        if (stat1 != null) {
            holder.button1.setVisibility(View.VISIBLE);
            if (stat1.filtru)
                holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
            else
                holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
            holder.button1.setText(stat1.descriere);
            holder.button1.setTag(stat1.id);
            holder.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChangeStatus(stat1.id)) {
                        Button tmp = (Button) v;
                        if (_prefs.get_filter_status(stat1.id))
                            tmp.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
                        else
                            tmp.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
                    }
                }
            });
        } else {
            holder.button1.setVisibility(View.INVISIBLE);
        }

        if (stat2 != null) {
            holder.button2.setVisibility(View.VISIBLE);
            if (stat2.filtru)
                holder.button2.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
            else
                holder.button2.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
            holder.button2.setText(stat2.descriere);
            holder.button2.setTag(stat2.id);
            holder.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChangeStatus(stat2.id)) {
                        Button tmp = (Button) v;
                        if (_prefs.get_filter_status(stat2.id))
                            tmp.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
                        else
                            tmp.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
                    }
                }
            });
        } else {
            holder.button2.setVisibility(View.INVISIBLE);
        }

        return listItem;
    }

    /**
     * Delegates to the preferences; the boolean it returns decides whether the clicked button is
     * recoloured.
     */
    private boolean ChangeStatus(final int statusID) {

        return _prefs.change_filter_status(statusID);
    }

}
