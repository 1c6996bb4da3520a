/*
 * Backs a list of roadmap entries (FoaieParcurs). The adapter keeps its own reference to the
 * entries, which setListItems can swap. getView fills one roadmap_list_item row per entry through
 * a ViewHolder cached in the row's tag. Distance and odometer values use a metric or imperial
 * pattern chosen from FMPreferences on each bind, and row backgrounds alternate by position.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.FoaieParcurs;

public class RoadmapAdapter extends ArrayAdapter<FoaieParcurs> {  
	private final Activity context;
	private List<FoaieParcurs> items;
	protected FMPreferences _preferences;

	/**
	 * Replaces the reference that getCount and getItem read; the list handed to the ArrayAdapter
	 * superclass stays as given in the constructor.
	 */
	public void setListItems(List<FoaieParcurs> list) {  
		items = list;
	}
    
    
    public RoadmapAdapter(Activity context, List<FoaieParcurs> list, FMPreferences preferences) {  
        super(context, R.layout.roadmap_list_item, list);  
        this.context = context;          
        items = list;
        _preferences = preferences;
    }
    
    /**
     * A null list yields zero rows.
     */
    public int getCount() {
		return items != null ? items.size() : 0;
	}

	public FoaieParcurs getItem(int position) {
		return items != null ? items.get(position) : null;
	}
 
    
    @Override  
    public View getView(int position, View view, ViewGroup parent) {  
        ViewHolder holder = null; 
        
        // Only a newly inflated row gets a ViewHolder, and its constructor stores itself in the
        // tag, so the tag read below works for both new and recycled rows.
        if (view == null) {
        	view = View.inflate(context, R.layout.roadmap_list_item, null);
        	holder = new ViewHolder(view);  
		}
        holder = (ViewHolder) view.getTag();  	            

        try {
	        
	        FoaieParcurs item = getItem(position);
	        if (item != null) {
	
	        	holder.lblDataStart.setText(Utils.dateToString(item.dataStart,"HH:mm"));
	        	holder.lblAdresaStart.setText(item.adresaStart);
	        	holder.lblDataStop.setText(Utils.dateToString(item.dataStop,"HH:mm"));
	        	holder.lblAdresaStop.setText(item.adresaStop);
	        	
	        	String fmtDist = Language.getString(context, R.string.um_dist_format);
	        	// The imperial pattern replaces the metric one when the preference is set, and the
	        	// chosen pattern feeds the distance and both odometer readings.
	        	if (_preferences.is_um_imperial())
	        		fmtDist = Language.getString(context, R.string.um_dist_format_imperial);
	        	
	        	holder.lblDistanta.setText(item.getDistanta(fmtDist));
	        	holder.lblDurata.setText(item.durata);
	        	holder.lblKmStart.setText(item.getOdometruStart(fmtDist));
	        	holder.lblKmStop.setText(item.getOdometruStop(fmtDist));
	        	holder.lblOnDuty.setText(item.isOnDuty()? Language.getString(context, R.string.Yes):Language.getString(context, R.string.No));
	        	
	        }
	        
	        // Odd positions (1, 3, ...) get list_default_color and even positions (0, 2, ...) get
	        // list_odd_color, giving striped rows.
	        if (position % 2 > 0) {
	        	view.setBackgroundColor(context.getResources().getColor(R.color.list_default_color));
	        } else {
	        	
	        	view.setBackgroundColor(context.getResources().getColor(R.color.list_odd_color));
	        }
	        
        
        } catch (Exception ex) {
    		// Any binding error goes to Utils.handleException, and the row is still returned,
    		// possibly only partly filled.
    		Utils.handleException(ex, context);
    	}        
        
        return view;
      
    }  
    
    private static class ViewHolder {  
        
    	public ViewHolder(View view) {
    		super();
    		
    		lblDataStart = view.findViewById(R.id.lblDataStart);
    		lblAdresaStart = view.findViewById(R.id.lblAdresaStart);
    		lblDataStop = view.findViewById(R.id.lblDataStop);
    		lblAdresaStop = view.findViewById(R.id.lblAdresaStop);
    		lblDistanta = view.findViewById(R.id.lblDistanta);
    		lblDurata = view.findViewById(R.id.lblDurata);
    		lblKmStart = view.findViewById(R.id.lblKmStart);
    		lblKmStop = view.findViewById(R.id.lblKmStop);
    		lblOnDuty = view.findViewById(R.id.lblOnDuty);
    			
    		view.setTag(this);
    	}          
    	
		TextView lblDataStart;
		TextView lblAdresaStart;
		TextView lblDataStop;
		TextView lblAdresaStop;
		TextView lblDistanta;
		TextView lblDurata;
		TextView lblKmStart;
		TextView lblKmStop;
		TextView lblOnDuty;    	
    }  
    
}
