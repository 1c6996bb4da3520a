/*
 * Holds tickets parsed from JSON and returns them through getResults, narrowed by a text filter
 * stored with setFilter. The filter is state kept on the object, so it applies to every later
 * getResults call until it is replaced.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class TicheteRS extends Response implements Serializable {

    /**
     * Search text for getResults; when Utils.isNullOrEmpty accepts it, every ticket is returned.
     */
    private String _filter;

    public List<Tichet> results = new ArrayList<Tichet>();

    public List<Tichet> elemente = new ArrayList<Tichet>();

    public static TicheteRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, TicheteRS.class);
    }

    public void setFilter(String filter)
    {
        _filter = filter;
    }

    /**
     * Always returns a new list, so callers can change it without touching results; a null results
     * gives an empty list. A ticket matches when tipTichet, status, sofer or descriere contains
     * the filter as a substring, case ignored: filter oil matches descriere Oil change.
     */
    public List<Tichet> getResults()
    {
        List<Tichet> listFiltered = new ArrayList<>();

        if (results != null) {
            if ( !Utils.isNullOrEmpty(_filter) ) {
                for (Tichet item : results) {

                    if (!Utils.isNullOrEmpty(item.tipTichet)) {
                        if (item.tipTichet.toLowerCase().contains(_filter.toLowerCase())) {
                            listFiltered.add(item);
                            // continue skips the remaining fields once one matches, so each ticket
                            // is added at most once.
                            continue;
                        }
                    }
                    if (!Utils.isNullOrEmpty(item.status)) {
                        if (item.status.toLowerCase().contains(_filter.toLowerCase())) {
                            listFiltered.add(item);
                            continue;
                        }
                    }
                    if (!Utils.isNullOrEmpty(item.sofer)) {
                        if (item.sofer.toLowerCase().contains(_filter.toLowerCase())) {
                            listFiltered.add(item);
                            continue;
                        }
                    }
                    if (!Utils.isNullOrEmpty(item.descriere)) {
                        if (item.descriere.toLowerCase().contains(_filter.toLowerCase())) {
                            listFiltered.add(item);
                        }
                    }
                }
            } else {
                listFiltered.addAll(results);
            }
        }

        return listFiltered;
    }
}
