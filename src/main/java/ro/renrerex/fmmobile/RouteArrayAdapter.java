/*
 * Shows route tasks (Sarcina) in a list and lets the user act on each one. setListItems builds the
 * displayed list from the caller's tasks, applying the status filter from FMPreferences and then
 * the AWB filter. getCount, getItem, the position lookup, the order count and the maps directions
 * URL all read that filtered list. getView inflates a route_list_item row per task, aligns its
 * label column, and wires the status, appointment and info buttons, which call back into
 * RouteBaseActivity or start StatsActivity or HoursActivity. The Location given to the constructor
 * or setLocation travels with status changes.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.Status;
import ro.renrerex.fmmobile.models.StatusRS;

public class RouteArrayAdapter extends ArrayAdapter<Sarcina> {  
	
	private final FMPreferences _preferences;
	private List<Sarcina> routes;
	/**
	 * AWB code to match. It takes effect only when setListItems next runs, because setFilter just
	 * stores it.
	 */
	private String filter;
	private Location _location;

	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	/**
	 * With no filter active, routes is the caller's list itself rather than a copy. The AWB filter
	 * narrows the tasks the status filter kept.
	 */
	public void setListItems(List<Sarcina> list) {
		routes = new ArrayList<Sarcina>();
		
		boolean applied = false;
		_preferences.get_StatusRS();
		boolean has_filter_status = _preferences.has_filter_status();
		
		// A task passes the status filter only if it has a valid status and the preferences enable
		// that status ID; tasks with an invalid status are dropped whenever this filter is on.
		if (has_filter_status) {
			applied = true;

			for (Sarcina sarcina : list) {
				if (sarcina.isValidStatusPunctDeAtins()) {
					if (_preferences.get_filter_status(sarcina.statusPunctDeAtinsID))					
						routes.add(sarcina);
				}
			}
			
		}

		if (!Utils.isNullOrEmpty(filter)) {
			List<Sarcina> source = applied ? routes : list;
			routes = new ArrayList<Sarcina>();
			applied = true;

			for (Sarcina sarcina : source) {
				
				// The match is exact but case-insensitive, so filter "abc123" keeps a task with
				// codAWB "ABC123" but not "ABC1234"; tasks without a code never match.
				if (sarcina.codAWB!=null && sarcina.codAWB.equalsIgnoreCase(filter)) {
					routes.add(sarcina);
				}
			}
		}
		
		if (!applied)
			routes = list;  
	
	}

	public List<Sarcina> getListItems() {
		return routes;
	}
    
	public void setLocation(Location location) {
		_location = location;
	}   
	
    private final Activity context;
    
    public RouteArrayAdapter(Activity context, String filter, List<Sarcina> list, FMPreferences preferences, Location loc) {  
        super(context, R.layout.route_list_item, list);
        this.context = context;          
        this.filter = filter;
        this._preferences = preferences;
        this._location = loc;
        setListItems(list);
    }
    
    public int getCount() {
		return routes != null ? routes.size() : 0;
	}
    
    /**
     * Counts displayed tasks whose getComandaId() is above zero; tasks with IDs 0, 12 and 7 give
     * 2.
     */
    public int getCountComenzi() {
		if (routes != null) {
			int count = 0;
			for (Sarcina sarcina : routes) {
				if (sarcina.getComandaId()>0) count = count + 1;
			}
			return count;
		} else
			return 0;
	}    

	public Sarcina getItem(int position) {			
		// Returns null for a position at or past the end instead of throwing.
		return (routes != null && routes.size()>position)? routes.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// The task's hashCode serves as the row ID.
		return routes!= null? routes.get(position).hashCode():0;
	}
	
	/**
	 * Linear scan of the filtered list that returns the index of the first task with this
	 * punctDeAtinsID, or -1 when none matches or the list is empty.
	 */
	public int getPositionByPunctDeAtinsId(long punctDeAtinsID) {		
		
		if (routes != null && routes.size()>0)
			for (int i=0; i<routes.size(); i++) {
				if (routes.get(i).punctDeAtinsID == punctDeAtinsID)
					return i;
			}
			
		return -1;
	}
	
	public String getGoogleMapsUrl(Locale locale, int fromPosition) {
		
		StringBuilder directions = new StringBuilder("https://www.google.com/maps/dir/");
		
		// The size check runs before clamping, so a negative start passes it and begins at the
		// first task; a start at or past the end leaves just the base URL.
		if (routes != null && routes.size()>fromPosition) {
			
			if (fromPosition<0) fromPosition = 0;
			
			for (int i = fromPosition; i<routes.size(); i++) {
				Sarcina sarcina = routes.get(i);
				// Each task with a valid location adds one "lat,lon/" path segment in list order,
				// and the rest are skipped. Values get six decimals and any comma becomes a dot,
				// since a locale's comma decimal separator would clash with the comma between the
				// coordinates. Tasks at 44.4268,26.1025 and 45,25 add
				// 44.426800,26.102500/45.000000,25.000000/.
				if (sarcina.validLocation())	{					
					directions.append(String.format(locale, "%1s,%2s/",
							Utils.doubleToString(sarcina.latitudine, "0.000000").replace(",", "."),
							Utils.doubleToString(sarcina.longitudine, "0.000000").replace(",", ".")
							));
				}
			}
		}
		return directions.toString();
        
	}
	
	/**
	 * Sets the text view with this ID inside layout to the localized string from Language.
	 */
	private void setTextViewLanguage(int id, int stringId, View layout) {		
		
		TextView ctl = layout.findViewById(id);
		ctl.setText(Language.getString(context, stringId));
		
	}  
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        
    	// A new row is inflated on every call instead of reusing convertView, so no text, color or
    	// listener from another position remains on it.
    	View row = context.getLayoutInflater().inflate(R.layout.route_list_item, null, true);  
    	
    	try {
    	
			// Final so the click listeners below capture this task.
			final Sarcina item = getItem(position);
			
			TextView ctl = row.findViewById(R.id.DENUMIREPOI);	     
	        ctl.setText(item.denumirePOI);
	        
	        ctl = row.findViewById(R.id.ADRESAPOI);	      
	        ctl.setText(item.getAdresa());	      
	        	      
	        ctl = row.findViewById(R.id.DATASOSIREPROGRAMATA);
	        // When no scheduled arrival is set, the scheduled date and time keep the layout's
	        // text; the other optional fields below behave the same way.
	        if (item.dataSosireProgramata != null)
	        	ctl.setText(Utils.dateToString(item.dataSosireProgramata,Utils.getDateFormat()));

	        ctl = row.findViewById(R.id.ORASOSIREPROGRAMATA);
	        if (item.dataSosireProgramata != null)
	        	ctl.setText(Utils.dateToString(item.dataSosireProgramata,"HH:mm"));
	        
	        ctl = row.findViewById(R.id.ORASOSIREREALA);
	        if (item.dataSosireReala != null)
	        	ctl.setText(Utils.dateToString(item.dataSosireReala,"HH:mm"));
	        
	    
	        ctl = row.findViewById(R.id.txtABATERE);
	        if (item.abatere != null)
	        	ctl.setText(String.format(Language.getString(context, R.string.abatere_format), item.getAbatere()));
	        
	        ctl = row.findViewById(R.id.txtCODAWB);
	        if (!Utils.isNullOrEmpty(item.codAWB))
	        	ctl.setText(item.codAWB);
	               
	        TextView labelABATERE = row.findViewById(R.id.abatere);
	        // measure(0,0) passes unspecified specs, so getMeasuredWidth reports the label's
	        // natural width.
	        labelABATERE.measure(0,0);
	        int abatereWidth = labelABATERE.getMeasuredWidth();

	        TextView labelADRESA = row.findViewById(R.id.adresa);
	        labelADRESA.measure(0,0);
	        
	        // A red address label marks a task whose location is not valid; such tasks are also
	        // left out of the maps URL.
	        if (!item.validLocation())
	        	labelADRESA.setTextColor(Color.parseColor("#FF0000"));
	        else	
	        	labelADRESA.setTextColor(Color.parseColor("#FFFFFF"));	        	
	        	
	        labelADRESA = row.findViewById(R.id.adresa);
	        
	        // This width comes from the earlier measure. maxWidth is the wider of the two labels
	        // and is applied to every label so the label column lines up.
	        int adresaWidth = labelADRESA.getMeasuredWidth();
	                
	        int maxWidth = adresaWidth > abatereWidth? adresaWidth:abatereWidth; 
	        labelABATERE.setWidth(maxWidth);
	        labelADRESA.setWidth(maxWidth);
	        	               

	        TextView details = row.findViewById(R.id.DENUMIREPOI_txt);
	        details.setWidth(maxWidth);

	        details = row.findViewById(R.id.data);
	        details.setWidth(maxWidth);
	        
	        details = row.findViewById(R.id.codAWB);
	        details.setWidth(maxWidth);

	        // The document block becomes visible only when the task has a document, and the null
	        // checks let layouts without these views still bind.
	        if (item.hasDocument()) {
	        	
		        LinearLayout layoutDoc = row.findViewById(R.id.layout_doc);
		        if (layoutDoc != null) {
		        	layoutDoc.setVisibility(View.VISIBLE);
		        	ctl = row.findViewById(R.id.txtDocument);
		        	if (ctl != null)
		        		ctl.setText(item.getDocumentTitle());
		        	ctl = row.findViewById(R.id.doc);
		        	if (ctl != null)
		        		ctl.setWidth(maxWidth);
		        }
	        }
	        
	        Button btnStatus = row.findViewById(R.id.btnStatus);	  
	        // Status text and highlight color are set only for a positive status ID; otherwise the
	        // button keeps the layout's default text.
	        if (item.statusPunctDeAtinsID != null && item.statusPunctDeAtinsID>0) {
	        	btnStatus.setText(item.getStatusPunctDeAtins());
	        	btnStatus.setTextColor(context.getResources().getColor(R.color.statusTxtOn));
	        }
	        	
	        btnStatus.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			try {
	    				StatusRS statusRS = _preferences.get_StatusRS();

	    				// With automatic status change on, a tap applies the next automatic status
	    				// with no extra screen, running the update through RouteBaseActivity when
	    				// that is the host, or shows a denial toast when no next status exists.
	    				// Otherwise StatsActivity starts with the task, the last coordinates when
	    				// known, and the route-activity origin marker.
	    				if (statusRS != null && statusRS.isAutoChangeStatus()) {
	    					Status status = statusRS.getNextAutoStatus(item.statusPunctDeAtinsID);

	    					if (status != null) {
		    					if (context instanceof RouteBaseActivity) {
		    						((RouteBaseActivity)context).runAsyncTaskStatUpd(item.punctDeAtinsID, status.id, _location, "", false);
		    					}
		    				
	    					} else {
	    						Toast.makeText(context, Language.getString(context, R.string.MsgDenyChangeStatus), Toast.LENGTH_LONG).show();
	    					}
	    				} else {
		        			Intent actStats = new Intent(context, StatsActivity.class);	    			
		    	        	actStats.putExtra("sarcina_update_status", item);
		    	        	if (_location!=null) {
		    	        		actStats.putExtra("last_lat", _location.getLatitude());
		    	        		actStats.putExtra("last_lon", _location.getLongitude());
		    	        	}
		    	        	actStats.putExtra("fromActivity", StatsActivity.FROM_ROUTE_ACTIVITY);
		    	        	
		    	        	context.startActivity(actStats);
	    				}
	    			} catch (Exception ex) {
	    				Utils.handleException(ex, getContext());
	    			}
	        	}

	        });
	        	        	        
	        Button btnProgramare = row.findViewById(R.id.btnProgramare);	        
	        // Shows the task's interval text when it has one, otherwise the localized programare
	        // string.
	        if (item.hasInterval()) {				
	        	btnProgramare.setText(item.getProgramareText());
	        } else {
	        	
	        	btnProgramare.setText(Language.getString(context, R.string.programare));
	        }
	        
	        btnProgramare.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			try {
	        			Intent actHours = new Intent(context, HoursActivity.class);	                	
	                	actHours.putExtra("punctDeAtinsID", item.punctDeAtinsID);
	                	// HoursActivity receives the scheduled date as yyyy-MM-dd along with the
	                	// oraMin and oraMax bounds.
	                	actHours.putExtra("dateCrt", Utils.dateToString(item.dataSosireProgramata, "yyyy-MM-dd"));
	                	actHours.putExtra("oraMin", item.oraMin);
	                	actHours.putExtra("oraMax", item.oraMax);
	                	
	                	context.startActivity(actHours);
	        		} catch (Exception ex) {
	    				Utils.handleException(ex, getContext());
	    			}
	        	}

	        });
	        
	        final ImageButton btnInfo = row.findViewById(R.id.btnInfoPopup);
	        final String info = item.getInfo();
			if (Utils.isNullOrEmpty(info)) {
				// INVISIBLE rather than GONE keeps the button's space, so rows line up whether or
				// not they have info.
				btnInfo.setVisibility(View.INVISIBLE);
			} else {
				btnInfo.setVisibility(View.VISIBLE);
			}		
			
			btnInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
		        		LayoutInflater layoutInflater = context.getLayoutInflater();	

		        		View popupView = layoutInflater.inflate(R.layout.layout_info_popup, null);
		        		PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    	        TextView txtInfo = popupView.findViewById(R.id.txtInfoPopup);
		    	        txtInfo.setText(info);
		    	        // A focusable popup with a background drawable can be dismissed with back
		    	        // or by touching outside it.
		    	        popupWindow.setFocusable(true);
		    	        popupWindow.setBackgroundDrawable(new ColorDrawable());			    	        
		    	        
		    	        // show the popup just below the button
		    	        int[] location = new int[2];
		    	        v.getLocationOnScreen(location);
		    	        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]+v.getHeight());
			    	        		    	        
					} catch (Exception ex) {
						Utils.handleException(ex, getContext());
					}
				}
			});

    	
    	} catch (Exception ex) {
    		// Any failure while binding leaves the row partly filled, but it is still returned so
    		// the list can draw it.
    		Utils.handleException(ex, context);
    	}
        
        return row;  
    }  
    
}
