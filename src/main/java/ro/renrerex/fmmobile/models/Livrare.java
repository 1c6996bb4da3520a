/*
 * Holds one stop on a delivery route and supplies the text and color for its map marker. The stop
 * is either a depot or a client order, and it carries its place in the route, its times,
 * coordinates and grouped orders. getTitle numbers the marker by its order in the route, widening
 * to a range when several orders are grouped. getSnippet picks client or depot text, and
 * getRouteColor colors the marker by route number.
 */
package ro.renrerex.fmmobile.models;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

/**
 * <p>
 * Livrare
 * </p>
 *
 */
public class Livrare {
    // proprietati globale
    public long livrareId;
    /**nrInmatriculareVehicul*/
    public String nrInmatriculare;
    /**vehiculId*/
    public int vehiculId;
    /**
     * LivrariRS.getNextMatrixId groups consecutive entries with the same value here. A value of 0
     * or less is never picked as the start of a segment.
     */
    public long matriceId;
    /**clientId*/
    public int clientId;
    /** id depozit*/
    public int depozitId;
    /** id poi asociat livrarii*/
    public int poiId;
    /**clientIdERP*/
    public String clientIdERP;
    /**clientul*/
    public String client;
    /**depozit*/
    public String depozit;
    /**comandaIdERP*/
    public String comandaIdERP;
    /**distanta*/
    public Double distanta;
    /**timp*/
    public Double timp;
    /**data sosire*/
    public Date dataSosire;
    /**data plecare*/
    public Date dataPlecare;
    /** numar ruta*/
    public int nrRuta;
    /** ordine in ruta */
    public int ordineInRuta;
    /**zonaId*/
    public int zonaId;
    /**zona*/
    public String zona;
    /**comenzi*/
    public List<Comanda> comenzi;
    /**
     * A value above 0 makes getSnippet show the client, and lets LivrariRS.getNextLivrare stop on
     * this entry.
     */
    public long comandaId;
    /**latitudine*/
    public Double latitudine;
    /**longitudine*/
    public Double longitudine;

    //----- map element

    /**
     * Valid location check
     */
    public boolean validLocation() {
        // A 0 in either coordinate counts as no position, so a point lying exactly on the equator
        // or the prime meridian gets no marker.
        return latitudine != null && longitudine != null &&
                latitudine != 0 && longitudine != 0;
    }

    public LatLng getLocation() {
        if (validLocation())
            return new LatLng(latitudine,longitudine);
        else {
            return null;
        }
    }


    /**
     * Get hour as text
     */
    public String getOraSosire() {
        return Utils.dateToString(dataSosire, "HH:mm");
    }

    public String getOraPlecare() {
        return Utils.dateToString(dataPlecare, "HH:mm");
    }

    public String getOraSosireOraPlecare() {
        return getOraSosire() + " - " + getOraPlecare();
    }

    public String getTitle() {
        // With ordineInRuta 3 and four grouped orders the title is 3-6. With one order or a null
        // list it is just 3.
        String title = "";
        // add title index
        if (comenzi != null && comenzi.size() > 1)
            title += ordineInRuta + "-" + (ordineInRuta + comenzi.size() - 1);
        else
            title += ordineInRuta;
        return title;
    }

    public String getSnippet() {
        // Starts from the depot text, so an entry with neither id above 0 still shows the depot.
        // comandaId is checked before livrareId and wins when both are set.
        String snippet = depozit;
        if (comandaId > 0)
            snippet = client;
        else if (livrareId > 0)
            snippet = depozit;
        return snippet;
    }

    /**
     * Get route color for marker
     */
    public int getRouteColor() {
        // Entries with ordineInRuta 0 or less stay red whatever their route. Otherwise routes 1 to
        // 4 get blue, green, yellow and cyan, and any other route number, 0 included, gets light
        // gray.
        int color = Color.RED; //Ruta 0
        if (ordineInRuta > 0) {
            switch(nrRuta) {
                case 1:
                    color =  Color.BLUE;
                    break;
                case 2:
                    color = Color.GREEN;
                    break;
                case 3:
                    color = Color.YELLOW;
                    break;
                case 4:
                    color = Color.CYAN;
                    break;
                default:
                    color = Color.LTGRAY;
            }
        }
        return color;
    }
}
