/*
 * Reads an accidents response from JSON with Gson, parsing any Date fields as
 * yyyy-MM-dd'T'HH:mm:ss; results and elemente both hold Accident items and stay empty when the
 * JSON omits them.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class AccidenteRS extends Response {
    public List<Accident> results = new ArrayList<Accident>();

    public List<Accident> elemente = new ArrayList<Accident>();

    public static AccidenteRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, AccidenteRS.class);
    }
}
