/*
 * Keeps the item types parsed from JSON, looks them up by id or by a mask found in a code string,
 * and builds a list for a spinner. getListForSpinner stores the list it builds, so
 * indexOfSpinnerById only finds entries after that call and reports positions within the stored
 * list.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class TipArticoleRS extends Response {
    public List<TipArticol> results = new ArrayList<TipArticol>();

    //lista cu articole incluzand elementul first
    private List<TipArticol> listSpinner;

    public boolean hasResults()
    {
        return results != null && results.size() > 0;
    }

    public static TipArticoleRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, TipArticoleRS.class);
    }

    /**
     * tipArticolId is unboxed and widened to long, so this compares numbers, not references;
     * returns the first match or null.
     */
    public TipArticol getItemById(long id)
    {
        if (hasResults()) {
            for (int i=0; i<results.size(); i++) {
                if (results.get(i).tipArticolId == id) {
                    return results.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Returns the first type whose masca occurs anywhere in ean, case ignored, so list order
     * decides when masks overlap: with masks 59 and 594, ean 5941 matches whichever comes first.
     */
    public TipArticol getItemByMascaEAN(String ean)
    {
        if (hasResults()) {
            for (int i=0; i<results.size(); i++) {
                if (ean.toLowerCase().contains(results.get(i).masca.toLowerCase())) {
                    return results.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds and stores the list on each call. With a label, a placeholder with id 0 sits at
     * index 0 and the real types shift up one: types with ids 7 and 9 land at positions 1 and 2.
     */
    public List<TipArticol> getListForSpinner(String firstLabel)
    {
        listSpinner = new ArrayList<>();

        if (!Utils.isNullOrEmpty(firstLabel)) {
            listSpinner.add(0, new TipArticol(0, firstLabel));
            if (results != null) listSpinner.addAll(1, results);
        } else {
            if (results != null) listSpinner.addAll(results);
        }

        return listSpinner;
    }

    /**
     * Searches the stored spinner list, so positions include the placeholder offset. Ids of zero
     * or less return -1, so the placeholder is never found.
     */
    public int indexOfSpinnerById(Integer id)
    {
        if (id != null && id > 0) {
            if (listSpinner != null) {
                if ( listSpinner.size() > 0 ) {
                    for (int i = 0; i < listSpinner.size(); i++) {
                        if (listSpinner.get(i).tipArticolId.equals(id)) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }
}
