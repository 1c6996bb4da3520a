/*
 * The constructor replaces the inherited elemente with an empty ArrayList, and serialize writes
 * the whole request to JSON with a fresh Gson, formatting dates as yyyy-MM-dd'T'HH:mm:ss.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * Orders sent for routing; elemente is ready to be filled.
 */
public class ComenziRQ extends PostRQ<Comanda> {

    public ComenziRQ() {
        elemente = new ArrayList<Comanda>();
    }

    public static String serialize(ComenziRQ obj)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.toJson(obj);
    }
}
