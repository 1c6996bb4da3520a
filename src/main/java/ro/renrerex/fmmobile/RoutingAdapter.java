/*
 * Fills a list row layout with the fields of each PlanificariDetaliat, reading from a list the
 * adapter keeps in its own items field. getCount and getItem read that field rather than the list
 * held by ArrayAdapter, so setListItems changes what is shown once the list view redraws. getView
 * reuses a recycled row when one is passed in and finds its labels through the ViewHolder stored
 * as the row's tag. It also shades the rows in two alternating colours.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.PlanificariDetaliat;

public class RoutingAdapter extends ArrayAdapter<PlanificariDetaliat> {

    public static final int NORMAL_MENU=0;
    public static final int NO_PLACE_MENU=1;
    /**
     * Source of getCount and getItem; null is allowed and makes the adapter report zero rows.
     */
    private List<PlanificariDetaliat> items;
    private final Activity context;
    private final FMPreferences preferences;



    public RoutingAdapter(Activity context,FMPreferences preferences, List<PlanificariDetaliat> items) {
        // The same list goes to ArrayAdapter, but the overridden getCount and getItem never
        // consult the superclass copy.
        super(context, R.layout.routing_list_item, items);
        this.context = context;
        this.preferences = preferences;
        this.items=items;

    }

    /**
     * Only swaps the reference; it does not notify the list view, so the caller must trigger a
     * redraw.
     */
    public void setListItems(List<PlanificariDetaliat> list) {
        items = list;
    }


    public List<PlanificariDetaliat> getListItems() {
        return items;
    }

    public int  getCount(){
        if(this.items != null){
            return this.items.size();
        }
        return 0;
    }


    @Override
    public PlanificariDetaliat getItem(int position) {
        // A position outside a non-null list throws IndexOutOfBoundsException from List.get.
        if(this.items != null) {
            return this.items.get(position);
        }
        return null;
    }


    public View getView(int position, View view, ViewGroup parent) {


        if (view == null)
        {
            // Inflation happens only when there is no recycled row; the ViewHolder constructor
            // attaches itself with setTag, which is why its result need not be kept here.
            view = View.inflate(context, R.layout.routing_list_item, null);
            new ViewHolder(view);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        PlanificariDetaliat currentPlanificare = getItem(position);

        // With a null item the labels are left as they are, so a recycled row keeps its earlier
        // text.
        if (currentPlanificare != null) {
            holder.lblRoutingArr.setText(currentPlanificare.getOraSosire());
            holder.lblRoutingDep.setText(currentPlanificare.getOraPlecare());
            holder.lblRoutingRoute.setText(currentPlanificare.getNrRutaText());
            holder.lblRoutingOrd.setText(currentPlanificare.getOrdineInRutaText());
            holder.lblRoutingCmd.setText(currentPlanificare.idErpComanda);
            holder.lblRoutingClient.setText(currentPlanificare.client);
            holder.lblRoutingG.setText(currentPlanificare.getGText(2));
            holder.lblRoutingV.setText(currentPlanificare.getVText(2));
            holder.lblRoutingDist.setText(currentPlanificare.getDistText(2));
            holder.lblRoutingTime.setText(currentPlanificare.durataTotalaText);
            holder.lblRoutingAdd.setText(currentPlanificare.adresaClient);
            holder.lblRoutingDet.setText(currentPlanificare.detaliiComanda);
        }


        // Set default background color
        if(position % 2 > 0)
            view.setBackgroundColor(context.getResources().getColor(R.color.list_default_color));
        else
            // Set alternate background color
            view.setBackgroundColor(context.getResources().getColor(R.color.list_odd_color));

        // Shading depends only on position parity: position 0 gets list_odd_color, position 1
        // list_default_color and position 2 list_odd_color again.
        return view;
    }

    @Override
    public int getItemViewType(int position) {

        // The item is fetched and discarded, and every position reports type 0. Of the two types
        // declared by getViewTypeCount, only type 0 is ever used.
        getItem(position);
        return 0;

    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static final class ViewHolder {
        TextView lblRoutingArr;
        TextView lblRoutingDep;
        TextView lblRoutingRoute;
        TextView lblRoutingOrd;
        TextView lblRoutingCmd;
        TextView lblRoutingClient;
        TextView lblRoutingG;
        TextView lblRoutingV;
        TextView lblRoutingDist;
        TextView lblRoutingTime;
        TextView lblRoutingAdd;
        TextView lblRoutingDet;


        /**
         * Each lookup runs once per inflated row, and the setTag call at the end is what getView
         * relies on when it reads getTag.
         */
        public ViewHolder(View view) {
            this.lblRoutingArr = view.findViewById(R.id.lblRoutingArr);
            this.lblRoutingDep= view.findViewById(R.id.lblRoutingDep);
            this.lblRoutingRoute= view.findViewById(R.id.lblRoutingRoute);
            this.lblRoutingOrd= view.findViewById(R.id.lblRoutingOrd);
            this.lblRoutingCmd= view.findViewById(R.id.lblRoutingCmd);
            this.lblRoutingClient= view.findViewById(R.id.lblRoutingClient);
            this.lblRoutingG= view.findViewById(R.id.lblRoutingG);
            this.lblRoutingV= view.findViewById(R.id.lblRoutingV);
            this.lblRoutingDist= view.findViewById(R.id.lblRoutingDist);
            this.lblRoutingTime= view.findViewById(R.id.lblRoutingTime);
            this.lblRoutingAdd= view.findViewById(R.id.lblRoutingAdd);
            this.lblRoutingDet= view.findViewById(R.id.lblRoutingDet);

            view.setTag(this);
        }

    }

}
