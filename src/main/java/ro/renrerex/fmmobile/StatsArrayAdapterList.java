/*
 * Lists, one row per status, how many of the given tasks have that status as their point status,
 * leaving out statuses with no such tasks. setSarcini builds the shown list from the preferences'
 * status results, storing each count in the Status's counter field. getView then prints the
 * description and counter of each row.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.Status;
import ro.renrerex.fmmobile.models.StatusRS;

public class StatsArrayAdapterList extends ArrayAdapter<Status> {
    private final FMPreferences _prefs;
    /**
     * Only statuses with at least one matching task, each with its counter set; it is rebuilt by
     * every setSarcini call.
     */
    private List<Status> _statuses;

    private static class ViewHolder {
        TextView txtname;
        TextView txtcount;
    }

    public StatsArrayAdapterList(Context context, FMPreferences prefs, List<Sarcina> sarcini) {
        // The base adapter gets the full status list, but getCount and getItem read only
        // _statuses.
        super(context, R.layout.stats_list_item, prefs.get_StatusRS().results);
        _prefs = prefs;
        setSarcini(sarcini);
    }

    /**
     * For each status, counts tasks with a positive comanda id, a valid point status and a
     * matching statusPunctDeAtinsID. For example, 3 tasks at status 5 and one at status 7 with
     * comanda id 0 give status 5 a counter of 3 and leave status 7 out.
     */
    public void setSarcini(List<Sarcina> sarcini) {
        _statuses = new ArrayList<>();
        StatusRS resp = _prefs.get_StatusRS();
        if (resp != null) {
            if (resp.results != null && resp.results.size() > 0) {
                for (final Status status : resp.results) {
                    int count = 0;
                    // With a null or empty task list, no status is added and the list shows no
                    // rows.
                    if (sarcini != null && sarcini.size() > 0) {
                        for (final Sarcina sarcina : sarcini) {
                            if (sarcina.getComandaId() > 0 &&
                                    sarcina.isValidStatusPunctDeAtins() &&
                                    sarcina.statusPunctDeAtinsID == status.id)
                                count++;
                        }
                        // The counter is written into the Status object taken from the
                        // preferences, and zero counts leave any earlier counter on that object as
                        // it was.
                        if (count > 0) {
                            status.counter = count;
                            _statuses.add(status);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (_statuses != null && _statuses.size() > 0)
            return _statuses.size();
        else
            return 0;
    }

	@Override
	public Status getItem(int position) {
        if (_statuses != null && _statuses.size() > 0)
            return _statuses.get(position);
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
            // Rows use stats_count_list_item, not the layout passed to the base constructor.
            listItem = LayoutInflater.from(getContext()).inflate(R.layout.stats_count_list_item, parent, false);

            holder.txtname = listItem.findViewById(R.id.txtStatusName);
            holder.txtcount = listItem.findViewById(R.id.txtStatusCount);

            listItem.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Status stat0 = getItem(position);
        if (stat0 != null) {
            holder.txtname.setText(stat0.descriere);
            // Formats the count as a decimal number in the device's default locale.
            holder.txtcount.setText(String.format(Locale.getDefault(),"%d", stat0.counter));
        }

        return listItem;
    }

}
