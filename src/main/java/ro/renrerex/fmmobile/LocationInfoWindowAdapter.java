/*
 * Builds the Google Maps info window for a task marker. The marker's snippet holds the task's
 * punctDeAtinsID as text, and getInfoWindow finds the matching Sarcina in the current list to fill
 * the title, status, arrival and departure times, AWB code and a shortened address. setSarcini
 * swaps the list so later windows use the new tasks.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import ro.renrerex.fmmobile.models.Sarcina;

public class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Longest description shown; longer text is cut to 183 characters plus "..", 185 in all.
     */
    private final int MAX_LONG_DES = 185;

    private final Context _context;
    private List<Sarcina> _sarcini;
    private final LayoutInflater _inflater;


    public LocationInfoWindowAdapter(LayoutInflater inflater, Context context, List<Sarcina> sarcini) {
        _inflater = inflater;
        _context = context;
        _sarcini = sarcini;
    }

    public void setSarcini(List<Sarcina> sarcini) {
        _sarcini = sarcini;
    }

    private Sarcina getSarcina(long punctDeAtinsID) {
        if (_sarcini != null && _sarcini.size() > 0) {
            for (Sarcina sarcina : _sarcini) {
                // Linear scan in which the first task with the ID wins.
                if (sarcina.punctDeAtinsID == punctDeAtinsID) return sarcina;
            }
        }
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // Getting view from the layout file location_custom_info.xml
        View v = null;
        try {
            v = _inflater.inflate(R.layout.location_custom_info, null);
            if (marker != null) {
                String markerTitle = marker.getTitle();
                // The snippet carries the ID as text, and Utils.stringToLong turns it into the
                // number used for the lookup.
                long punctAtinsID = Utils.stringToLong(marker.getSnippet());
                Sarcina sarcina = getSarcina(punctAtinsID);
                String markerDescription = sarcina.getAdresaMarker();
                String optional = sarcina.getOraSosireOraPlecare();
                String extraOptional = "";
                if (sarcina.codAWB != null) extraOptional += sarcina.codAWB;
                String status = sarcina.statusPunctDeAtins;
                // Getting the title  and set it
                TextView lblTitle = v.findViewById(R.id.lblMarkerTitle);
                lblTitle.setText(markerTitle);

                TextView lblStatus = v.findViewById(R.id.lblMarkerStatus);
                lblStatus.setText(status);

                TextView lblOptional = v.findViewById(R.id.lblMarkerSubtitle);
                lblOptional.setText(optional);

                lblOptional = v.findViewById(R.id.lblMarkerOptional);
                // The AWB line is set to GONE when there is no code, so no empty line takes space.
                if (!Utils.isNullOrEmpty(extraOptional)) {
                    lblOptional.setText(extraOptional);
                    lblOptional.setVisibility(View.VISIBLE);
                }
                else {
                    lblOptional.setText("");
                    lblOptional.setVisibility(View.GONE);
                }

                TextView lblDescription = v.findViewById(R.id.lblMarkerDescription);
                // A 200-character address shows its first 183 characters followed by ".."; one of
                // exactly 185 characters is shown whole.
                if (markerDescription.length() > MAX_LONG_DES) lblDescription.setText(markerDescription.substring(0, MAX_LONG_DES - 2) + "..");
                else lblDescription.setText(markerDescription);
            }
        } catch (Exception ex) {
            // On failure the view comes back filled only as far as it got, or null if inflating
            // failed.
            Utils.handleException(ex, _context);
        }
        // Returning the view containing InfoWindow contents
        return v;
    }


    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

}
