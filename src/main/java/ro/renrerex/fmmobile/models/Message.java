package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of every request and response: who sends it and the query key.
 */
public class Message {
    public String user_id;
    public String user_name;
    public String user_role;
    public String query_key;

    public String serializeJSON() {
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.toJson(this);
    } // serializeJSON
}
