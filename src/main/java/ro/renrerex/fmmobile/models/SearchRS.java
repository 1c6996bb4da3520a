/*
 * Parses a response whose results are kept as raw JsonElement trees, so results of any shape are
 * accepted without binding to a model class; dates use yyyy-MM-dd'T'HH:mm:ss.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic response, whose results the callers only count.
 */
public class SearchRS extends Response {
    public List<JsonElement> results = new ArrayList<>();

    public static SearchRS deserialize(String json) {
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, SearchRS.class);
    } // deserialize
}
