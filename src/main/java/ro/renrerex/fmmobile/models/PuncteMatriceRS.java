/*
 * Response carrying a list of matrix points, with a non-empty check and a Gson factory using the
 * same date layout as the other responses.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class PuncteMatriceRS extends Response {
    // Properties
    public List<PunctMatrice> results = new ArrayList<PunctMatrice>();

    // Methods

    public boolean hasResults() {
        // Guards against both a null and an empty list.
        return this.results != null && this.results.size() > 0;
    }

    // Static methods

    public static PuncteMatriceRS deserialize(String json) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final Gson gson = builder.create();
        return gson.fromJson(json, PuncteMatriceRS.class);
    } // deserialize
}
