/*
 * Parses a response into a list of FoaieParcurs with a fresh Gson, reading Date fields as
 * yyyy-MM-dd'T'HH:mm:ss; when the JSON has no results key, the list stays empty.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class FoaieParcursRS extends Response {
    public List<FoaieParcurs> results = new ArrayList<FoaieParcurs>();

    public static FoaieParcursRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, FoaieParcursRS.class);
    }
}
