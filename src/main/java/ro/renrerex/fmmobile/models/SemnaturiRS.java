/*
 * Gson-backed response holding a list of Semnatura records: deserialize parses JSON with dates in
 * yyyy-MM-dd'T'HH:mm:ss form, and hasResults reports whether the list is non-null and non-empty.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class SemnaturiRS extends Response {
    public List<Semnatura> results = new ArrayList<Semnatura>();

    public boolean hasResults()
    {
        return results != null && results.size() > 0;
    }

    public static SemnaturiRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, SemnaturiRS.class);
    }
}
