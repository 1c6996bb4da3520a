/*
 * Holds an article list as returned by the server and answers questions about it. It can hide
 * deleted lines, find a line by EAN code, give the next free order number and give the first known
 * order date. deserialize builds it from JSON with Gson, and every list query first checks
 * hasResults, so a null or empty list yields an empty list, null or 1 instead of failing.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticoleRS extends Response {
    public List<Articol> results = new ArrayList<Articol>();

    public boolean hasResults() {
        return results != null && results.size() > 0;
    }

    /**
     * Builds a new list that leaves out lines marked sters. The Articol objects are shared with
     * results, not copied.
     */
    public List<Articol> getResultsForList() {
        List<Articol> list = new ArrayList<Articol>();
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).sters) {
                    list.add(results.get(i));
                }
            }
        }
        return list;
    }

    /**
     * Returns the first line whose codEAN equals the argument, ignoring case, or null if there is
     * none. Lines with a null code never match. The argument must be non-null.
     */
    public Articol getItemByCodEAN(String codEAN) {
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                if (codEAN.equalsIgnoreCase(results.get(i).codEAN)) {
                    return results.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns one more than the largest ordin, so ordins 3, 7 and 5 give 8, and an empty or null
     * list gives 1. Negative ordins never raise the maximum above 0. Each line's ordin is unboxed,
     * so a null ordin throws a NullPointerException.
     */
    public int getNextOrdin() {
        int maxOrdin = 0;
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).ordin > maxOrdin) {
                    maxOrdin = results.get(i).ordin;
                }
            }
        }
        return maxOrdin + 1;
    }

    /**
     * Scans in list order and returns the first non-null data. It returns null when no line has
     * one.
     */
    public Date getDataComanda() {
        // incearca sa preia prima data existenta (ce e diferita de null)
        Date d = null;
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).data != null) {
                    d = results.get(i).data;
                    break;
                }
            }
        }
        return d;
    }

    /**
     * Dates in the JSON must match the pattern yyyy-MM-dd'T'HH:mm:ss, with no time zone or
     * fractional seconds.
     */
    public static ArticoleRS deserialize(String content) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final Gson gson = builder.create();

        return gson.fromJson(content, ArticoleRS.class);
    }
}
