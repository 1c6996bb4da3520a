/*
 * Turns an order-lines request into JSON with a fresh Gson built on each call, writing any Date
 * fields as yyyy-MM-dd'T'HH:mm:ss.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Order lines sent for update.
 */
public class ArticoleRQ extends PostRQ<Articol> {

    public static String serialize(ArticoleRQ obj)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.toJson(obj);
    }
}
