/*
 * Parses a JSON list of Sofer records with Gson and offers two lookups by soferId over that list,
 * one giving the position and one a list of matches.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class SoferiRS extends Response {
    public List<Sofer> elemente = new ArrayList<Sofer>();

    public static SoferiRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, SoferiRS.class);
    }

    /**
     * Returns the position of the first Sofer whose soferId equals id. It returns -1 when id is
     * null, zero or negative, when the list is null or empty, or when nothing matches. equals
     * compares Integer values, not references.
     */
    public int indexOfById(Integer id)
    {
        if (id != null && id > 0) {
            if (elemente != null) {
                if ( elemente.size() > 0 ) {
                    for (int i = 0; i < elemente.size(); i++) {
                        if (elemente.get(i).soferId.equals(id)) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Stops at the first match, so the result holds at most one Sofer; every failing case returns
     * an empty list, never null.
     */
    public List<Sofer> getSoferListById(Integer id)
    {
        List<Sofer> list = new ArrayList<Sofer>();

        if (id != null && id > 0) {
            if (elemente != null) {
                if ( elemente.size() > 0 ) {
                    for (Sofer sofer : elemente) {
                        if (sofer.soferId.equals(id)) {
                            list.add(sofer);
                            break;
                        }
                    }
                }
            }
        }

        return list;
    }
}
