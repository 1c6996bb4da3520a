/*
 * Holds a list of lookup entries read from JSON, and marks which are selected from an id string
 * split on SEP. addEmptyRow puts an entry at the front, which shifts every index that indexOfById
 * returns afterwards.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class NomenclatoareRS extends Response implements Serializable {
    /**Elemente lista*/
    public List<Nomenclator> results = new ArrayList<Nomenclator>();

    public static NomenclatoareRS deserialize(String str)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return builder.create().fromJson(str, NomenclatoareRS.class);
    }

    public void addEmptyRow(Nomenclator nomenclator)
    {
        results.add(0, nomenclator);
    }

    /**
     * Get list of results
     * @param selected in csv format
     * @return List
     */
    public List<Nomenclator> getResults(String selected) {
        List<Nomenclator> arrayList = new ArrayList<Nomenclator>();
        // The flags are set on the same objects held in results and are only ever set to true.
        // Selections from an earlier call stay marked in later calls.
        List<Integer> ids = Utils.csvToList(selected, SEP);
        for (Nomenclator nomenclator: results) {
            if (ids.contains(nomenclator.id))
                nomenclator.selectat = true;
            arrayList.add(nomenclator);
        }
        return arrayList;
    }

    public int indexOfById(Integer id) {
        // Returns -1 for a null or non-positive id, or for an empty list. An empty row with id 0
        // can therefore never be found by id.
        if (id != null && id > 0 && results != null && results.size() > 0)
            for(int k = 0; k < results.size(); k++)
                if (results.get(k).id.equals(id))
                    return k;
        return -1;
    }


    //----- constants
    public static final String SEP = ";";
}
