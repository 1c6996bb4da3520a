/*
 * Turns a list of Sarcina tasks into rows showing time, status, AWB code, destination, address and
 * info text. It keeps its own items list apart from the list given to ArrayAdapter, and overrides
 * getCount and getItem so rows come only from that list. setListItems applies the info-only flag
 * and the saved status filter, so callers set the flag first, then pass the items and notify the
 * adapter.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.models.Sarcina;

public class InfoArrayAdapter extends ArrayAdapter<Sarcina> {
    private final Activity context;
    private List<Sarcina> items;
    private boolean onlyWithInfo;



    public InfoArrayAdapter(Activity context, boolean onlyWithInfo, List<Sarcina> items) {
        super(context, R.layout.info_list_item, items);
        this.context = context;
        this.onlyWithInfo = onlyWithInfo;
        // Unfiltered at first; getCount and getItem read this field, not the superclass list.
        this.items = items;

    }


    public void setOnlyWithInfo (boolean onlyWithInfo) {
        this.onlyWithInfo = onlyWithInfo;
    }

    public void setListItems(List<Sarcina> someItems){
        // Builds a new list, so filtering never changes the caller's list.
        this.items = new ArrayList<>();
        FMPreferences fmPreferences = new FMPreferences(context);
        fmPreferences.get_StatusRS();
        boolean hasFilter = fmPreferences.has_filter_status();
        // An item is dropped when info-only is on and its info is empty, or when a filter exists
        // and its status is not selected; with only the filter on, a task whose status is
        // unchecked is skipped even if it has info.
        for(Sarcina sarcina : someItems) {
            String sInfo = sarcina.getInfo();
            // skip items without info (when requested) or whose status is filtered out
            if (    (onlyWithInfo && Utils.isNullOrEmpty(sInfo)) ||
                    (hasFilter && !fmPreferences.get_filter_status(sarcina.getStatusPunctDeAtinsID()))
                    ){
                continue;
            }
            this.items.add(sarcina);
        }
        // With neither filter on, the caller's list is used directly instead of the copy.
        if (!onlyWithInfo && !hasFilter) this.items = someItems;

    }


    @Override
    public int getCount() {
        if (null != items) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Sarcina getItem(int position) {
        if (this.items != null) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a new row on each call; the recycled view argument is not reused.
        View row = inflater.inflate(R.layout.info_list_item, null, true);

        Sarcina item = getItem(position);
        if (null != item) {
            TextView lblInfoOra = row.findViewById(R.id.lblInfoOra);
            lblInfoOra.setText(Utils.dateToString(item.dataSosireProgramata, Language.TIME_FORMAT));

            TextView lblInfoStatus = row.findViewById(R.id.lblInfoStatus);
            lblInfoStatus.setText(item.statusPunctDeAtins);

            TextView lblInfoAWB = row.findViewById(R.id.lblInfoAWB);
            lblInfoAWB.setText(item.codAWB);

            TextView lblInfoDestinatie = row.findViewById(R.id.lblInfoDestinatie);
            lblInfoDestinatie.setText(item.denumirePOI);

            TextView lblInfoAdresa = row.findViewById(R.id.lblInfoAdresa);
            lblInfoAdresa.setText(item.adresaClient);

            TextView lblInfoInfo = row.findViewById(R.id.lblInfoInfo);
            lblInfoInfo.setText(item.getInfo());
        }


        return row;
    }
}
