/*
 * Parses a response into a list of MesajSofer with a fresh Gson, reading Date fields as
 * yyyy-MM-dd'T'HH:mm:ss; when the JSON has no results key, the list stays empty.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class MesajeSoferRS extends Response {
    public List<MesajSofer> results = new ArrayList<MesajSofer>();

    public static MesajeSoferRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, MesajeSoferRS.class);
    }
}
