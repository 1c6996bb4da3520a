/*
 * Shows a day's hourly slots as a grid of toggle buttons, four per list row, and turns the toggled
 * slots back into one time range. getCount and getItem(row, col) map a row and column to an index
 * in the shared list. getView binds each of a row's four buttons to the slot at its index, and
 * each click flips that slot's selectat flag and repaints the button. getIntervalSelectat scans
 * the same list and builds an interval from the first run of consecutive selected slots. The
 * caller's list is the only state, and the adapter changes its items in place.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.List;

import ro.renrerex.fmmobile.models.IntervalOrar;

public class HoursArrayAdapter extends ArrayAdapter<IntervalOrar> {

    /**
     * Caches a row's four buttons in the row view's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        Button button0;
        Button button1;
        Button button2;
        Button button3;
    }

    /**
     * The caller's list itself, not a copy; selection flags changed here are seen by anyone
     * holding it.
     */
    private final List<IntervalOrar> _hours;
    private final Context _context;
    /**
     * Row width. getCount, getItem(row, col) and the four fixed buttons in getView all depend on
     * it, so changing it alone would put the grid out of step with the layout.
     */
    private final int HOURS_PER_ROW = 4;

    public HoursArrayAdapter(Context context, List<IntervalOrar> values) {
        // The parent also gets the list, but getCount is overridden to count rows instead of
        // slots.
        super(context, R.layout.hours_list_item, values);
        this._context = context;
        this._hours = values;
    }

    /**
     * Returns a range that starts at the first selected slot's start hour and grows by one hour
     * for each selected slot that directly follows it. The scan stops at the first unselected slot
     * after that run, so selected slots beyond a gap are ignored. Example: with slots 8, 9, 10 and
     * 14 selected, the interval starts at 8, addHours(1) is called twice, and 14 is dropped. With
     * nothing selected it returns null.
     */
    public IntervalOrar getIntervalSelectat()
    {
        IntervalOrar interval = null;

        //cauta elementul selectat
        for (int index = 0; index < _hours.size(); index++)
        {
            if (_hours.get(index).selectat)
            {
                if (interval == null)
                    interval = new IntervalOrar(_hours.get(index).getHourStart());
                else
                    interval.addHours(1);
            }
            else
            {
                // A gap after the run ends the scan; a gap before any selected slot does not.
                if (interval != null)
                    break; //am identificat limitele
            }
        }

        return interval;
    }

    /**
     * Counts rows, not slots: the slot count divided by 4, rounded up. Example: 24 slots give 6
     * rows, and 25 slots give 6 full rows plus one partly filled row, so 7. A null or empty list
     * gives 0.
     */
    @Override
    public int getCount() {
        int size = 0;

        if (_hours != null && _hours.size() > 0) {
            size = _hours.size() / HOURS_PER_ROW;

            if (_hours.size() % HOURS_PER_ROW > 0)
                size++;
        }

        return size;
    }

    /**
     * Maps a grid cell to list index row * 4 + col and returns null past the end, which getView
     * uses to hide the empty buttons of the last row. Example: with 25 slots, row 6 col 0 is index
     * 24, but row 6 col 1 is index 25 and gives null. This overloads ArrayAdapter.getItem(int)
     * rather than overriding it.
     */
    public IntervalOrar getItem(int row, int col)
    {
        int totalElems = _hours.size();
        IntervalOrar interval = null;

        if (totalElems > (row * HOURS_PER_ROW + col))
        {
            interval = _hours.get(row * HOURS_PER_ROW + col);
        }

        return interval;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row view is inflated only when there is none to recycle. Otherwise the cached holder
        // is reused, so each button below must have its visibility, colors, text and listener set
        // again.
        if (convertView == null) {
            // view lookup cache stored in tag
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.hours_list_item, parent, false);
            convertView.setMinimumHeight(175);

            holder.button0 = convertView.findViewById(R.id.btnHour0);
            holder.button1 = convertView.findViewById(R.id.btnHour1);
            holder.button2 = convertView.findViewById(R.id.btnHour2);
            holder.button3 = convertView.findViewById(R.id.btnHour3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A cell can be null only in a partly filled last row, when the slot count is not a
        // multiple of 4.
        final IntervalOrar interval0 = getItem(position, 0);
        final IntervalOrar interval1 = getItem(position, 1);
        final IntervalOrar interval2 = getItem(position, 2);
        final IntervalOrar interval3 = getItem(position, 3);

        // The colors come from the slot's current flag because a recycled button may still show
        // the previous row's state. The four button blocks are identical, so a change to one must
        // be copied to the other three.
        if (interval0 != null) {
            holder.button0.setVisibility(View.VISIBLE);

            //selectat cambaguri
            if(interval0.selectat)
            {
                holder.button0.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                holder.button0.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
            }
            else
            {
                holder.button0.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                holder.button0.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
            }

            holder.button0.setText(interval0.toString());
            holder.button0.setTag(interval0.getHourStart());
            // The listener is replaced on every bind, so it toggles the slot shown now and not one
            // from a recycled row. It repaints only this button and does not call
            // notifyDataSetChanged.
            holder.button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The click changes the list item directly, and getIntervalSelectat reads
                    // these flags when the user saves.
                    interval0.selectat = !interval0.selectat;

                    //selectat cambaguri
                    if(interval0.selectat)
                    {
                        holder.button0.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                        holder.button0.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
                    }
                    else
                    {
                        holder.button0.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                        holder.button0.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
                    }
                }
            });
        } else {
            // Uses INVISIBLE rather than GONE, so the empty cell still takes its space and the
            // other buttons keep their positions.
            holder.button0.setVisibility(View.INVISIBLE);
            holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
        }

        // Same handling as column 0.
        if (interval1 != null) {
            holder.button1.setVisibility(View.VISIBLE);

            //selectat cambaguri
            if(interval1.selectat)
            {
                holder.button1.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                holder.button1.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
            }
            else
            {
                holder.button1.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                holder.button1.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
            }

            holder.button1.setText(interval1.toString());
            holder.button1.setTag(interval1.getHourStart());
            holder.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interval1.selectat = !interval1.selectat;

                    //selectat cambaguri
                    if(interval1.selectat)
                    {
                        holder.button1.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                        holder.button1.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
                    }
                    else
                    {
                        holder.button1.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                        holder.button1.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
                    }
                }
            });
        } else {
            holder.button1.setVisibility(View.INVISIBLE);
            holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
        }

        if (interval2 != null) {
            holder.button2.setVisibility(View.VISIBLE);

            //selectat cambaguri
            if(interval2.selectat)
            {
                holder.button2.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                holder.button2.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
            }
            else
            {
                holder.button2.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                holder.button2.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
            }

            holder.button2.setText(interval2.toString());
            holder.button2.setTag(interval2.getHourStart());
            holder.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interval2.selectat = !interval2.selectat;

                    //selectat cambaguri
                    if(interval2.selectat)
                    {
                        holder.button2.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                        holder.button2.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
                    }
                    else
                    {
                        holder.button2.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                        holder.button2.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
                    }
                }
            });
        } else {
            holder.button2.setVisibility(View.INVISIBLE);
            holder.button2.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
        }

        if (interval3 != null) {
            holder.button3.setVisibility(View.VISIBLE);

            //selectat cambaguri
            if(interval3.selectat)
            {
                holder.button3.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                holder.button3.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
            }
            else
            {
                holder.button3.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                holder.button3.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
            }

            holder.button3.setText(interval3.toString());
            holder.button3.setTag(interval3.getHourStart());
            holder.button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interval3.selectat = !interval3.selectat;

                    //selectat cambaguri
                    if(interval3.selectat)
                    {
                        holder.button3.setTextColor(_context.getResources().getColor(R.color.colorTextMenu));
                        holder.button3.setBackgroundColor(_context.getResources().getColor(R.color.list_pressed_color));
                    }
                    else
                    {
                        holder.button3.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
                        holder.button3.setBackgroundColor(_context.getResources().getColor(R.color.list_default_color));
                    }
                }
            });
        } else {
            // Only a partly filled last row has an empty fourth cell.
            holder.button3.setVisibility(View.INVISIBLE);
            holder.button3.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
        }

        // The newly inflated or recycled row, with all four buttons rebound.
        return convertView;
    }
}
