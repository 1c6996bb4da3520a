/*
 * Wraps the client list returned by the server, deserialized from JSON with Gson. An optional name
 * filter narrows the list that getResults returns.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class ClientiRS extends Response
{
    public List<Client> elemente = new ArrayList<>();
    /**
     * Set only through setFilter; getResults reads it on each call.
     */
    private String _filter;

    public static ClientiRS deserialize(String content) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final Gson gson = builder.create();

        return gson.fromJson(content, ClientiRS.class);
    }

    public void setFilter(String filter) {
        _filter = filter;
    }

    /**
     * Always returns a new list. With a non-empty filter it keeps only clients whose descriere
     * contains the filter text, ignoring case, and each descriere must then be non-null. Without a
     * filter it copies every element. A null elemente gives an empty list.
     */
    public List<Client> getResults() {
        List<Client> results = new ArrayList<>();

        if (this.elemente != null) {
            if (!Utils.isNullOrEmpty(_filter)) {
                for (Client c : this.elemente) {
                    if (c.descriere.toLowerCase().contains(_filter.toLowerCase())) {
                        results.add(c);
                    }
                }
            } else {
                results.addAll(this.elemente);
            }
        }

        return results;
    }
}
