package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class LocalizariRS extends Response {
    public List<Localizare> results = new ArrayList<>();

    /**
     * The odometer of the last position, or null when there is none.
     */
    public Double getOdometru() {
        return (results != null && results.size() > 0) ? results.get(0).odometru : null;
    }

    public static LocalizariRS deserialize(String json) {
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, LocalizariRS.class);
    } // deserialize
}
