/*
 * Holds the route stops of a response and walks them with two independent cursors, both starting
 * at -1. matrixIdx tracks route-matrix segments and currentIdx tracks delivery entries.
 * getNextMatrixId and getNextLivrare move their cursor forward, and must run before the getters
 * that read results at that cursor. The lookup methods search the list in order and return null
 * when nothing matches. Neither cursor is ever reset, so a fresh pass needs a fresh instance.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class LivrariRS extends Response {
    /** results */
    public List<Livrare> results = new ArrayList<Livrare>();
    /** matrix pager index*/
    private int matrixIdx = -1;
    /** livrari pager index*/
    private int currentIdx = -1;

    public static LivrariRS deserialize(String str)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return builder.create().fromJson(str, LivrariRS.class);
    }

    /**
     * Returns Livrare object by specified comandaIdERP
     */
    public Livrare getItemByComandaIdERP(String comandaIdERP) {
        // Tries the entry's own comandaIdERP first, then the codes of its grouped orders, ignoring
        // case. It returns the first entry that matches either way. A null argument never matches,
        // since equalsIgnoreCase returns false for null.
        Livrare livrare = null;
        if (results != null && results.size() > 0)
            for(int k = 0; k < results.size(); k++){
                livrare = results.get(k);
                if (livrare != null && !Utils.isNullOrEmpty(livrare.comandaIdERP) &&
                        livrare.comandaIdERP.equalsIgnoreCase(comandaIdERP))
                    return livrare;
                else if(livrare != null && livrare.comenzi != null && livrare.comenzi.size() > 0)
                    //Exista Comenzi list
                    for (Comanda comanda : livrare.comenzi) {
                        if (!Utils.isNullOrEmpty(comanda.comandaIdERP)
                                && comanda.comandaIdERP.equalsIgnoreCase(comandaIdERP))
                            return livrare;
                    }
            }
        return null;
    }

    /**
     * Get Livrare item by poiId
     * If object not found result is null
     */
    public Livrare getItemByPoiId(int poiId){
        // Returns the first entry with that poiId, so any later duplicates are never reached.
        if (results != null  && results.size() > 0) {
            for (int k = 0; k < results.size(); k++) {
                Livrare livrare = results.get(k);
                if (livrare != null && livrare.poiId == poiId)
                    return livrare;
            }
        }
        return null;
    }

    /**
     * Next matrix id value
     * @return next matrix id or 0
     */
    public long getNextMatrixId() {
        // Returns the matriceId of the next segment, or 0 once the list has no more. When nothing
        // new is found, the cursor stays where it was.
        long result = 0;
        if (results != null  && results.size() > 0) {
            // First call: the cursor moves to the first entry with a positive matriceId.
            if (matrixIdx < 0) {
                // start index
                for(int idx = 0; idx < results.size(); idx ++) {
                    // get non zero first index
                    Livrare livrare = results.get(idx);
                    if (livrare != null && livrare.matriceId > 0) {
                        matrixIdx = idx;
                        result = livrare.matriceId;
                        break;
                    }
                }
            }
            else if (results.size() > matrixIdx) {
                // Later calls skip entries that share the current matriceId and stop at the first
                // later entry with a different positive one. Ids 0,7,7,9 give 7 at index 1, then 9
                // at index 3, then 0. Ids 7,9,7 give 7, 9, 7, because a repeat after a change
                // counts as a new segment.
                for(int idx = matrixIdx + 1; idx < results.size(); idx ++) {
                    Livrare livrare = results.get(idx);
                    if (results.get(matrixIdx).matriceId == livrare.matriceId) {
                        // still same matrix index, → next loop
                        continue;
                    }
                    else if (livrare.matriceId > 0) {
                        matrixIdx = idx;
                        result = livrare.matriceId;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matrix line route start location
     */
    public LatLng getMatrixStart(){
        // The entry just before the current segment is the start point, so the cursor must be at
        // index 1 or more. The method returns null when that entry has no valid location.
        return results.get(matrixIdx - 1).getLocation();
    }

    /**
     * Matrix line route stop
     */
    public LatLng getMatrixStop() {
        return results.get(matrixIdx).getLocation();
    }

    /**
     * Matrix info message
     */
    public String getMatrixMessage() {
        // An entry with ordineInRuta 3, two orders and a comandaId gives 3-4: followed by its
        // client text.
        return results.get(matrixIdx).getTitle() + ": " + results.get(matrixIdx).getSnippet();
    }

    /**
     * Matrix route color
     * Color based by group number
     * @return color
     */
    public int getMatrixRouteColor() {
        return getRouteColor(matrixIdx);
    }

    /**
     * Next livrare action
     * @return next valid "livrareId", the last checked object or null
     */
    public Livrare getNextLivrare() {
        // Moves currentIdx to the next entry whose livrareId or comandaId is above 0. If later
        // entries exist but none qualify, it returns the last one examined and currentIdx stays
        // put. It returns null only when the list is empty, or when nothing lies after the cursor.
        Livrare livrare = null;
        if (results != null && results.size() > 0) {
            if (currentIdx < 0) {
                    // start index
                for(int idx = 0; idx < results.size(); idx ++) {
                    // get non zero first index
                    livrare = results.get(idx);
                    if (livrare != null && (livrare.livrareId > 0 || livrare.comandaId > 0)) {
                        currentIdx = idx;
                        break;
                    }
                }
            } else if (results.size() > currentIdx) {
                for(int idx = currentIdx + 1; idx < results.size(); idx ++) {
                    livrare = results.get(idx);
                    if (livrare != null && (livrare.livrareId > 0 || livrare.comandaId > 0)) {
                        currentIdx = idx;
                        break;
                    }
                }
            }
        }
        return livrare;
    }

    /**
     * Current livrare route color
     */
    public int getCurrentIdxRouteColor() {
        return getRouteColor(currentIdx);
    }

    /**
     * Route color
     */
    public int getRouteColor(int idx) {
        // An index of -1 throws IndexOutOfBoundsException, so the matching getNext method must
        // have moved its cursor first.
        return results.get(idx).getRouteColor();
    }
}
