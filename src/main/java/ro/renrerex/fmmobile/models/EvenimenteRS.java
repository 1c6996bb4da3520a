/*
 * Wraps a list of events that can be read from and written to JSON with one shared date pattern,
 * so serialize output can be fed back to deserialize. getResults picks the events whose time lies
 * within two bounds.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EvenimenteRS extends Response implements Serializable {
    /**Elemente lista*/
    public List<Eveniment> results = new ArrayList<Eveniment>();

    public static EvenimenteRS deserialize(String str)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return builder.create().fromJson(str, EvenimenteRS.class);
    }

    public String serialize(){
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return builder.create().toJson(this);
    }

    /**
     * Filters results between two dates
     */
    public List<Eveniment> getResults(Date min, Date max){

        List<Eveniment> result = new ArrayList<Eveniment>();
        // Both bounds are inclusive: with min 08:00 and max 09:00, events at exactly 08:00 and
        // 09:00 are kept. If either bound is null or the list is empty, the result is an empty
        // list, never null.
        if (min != null && max != null &&
                results != null && results.size() > 0)
            for(Eveniment eveniment: results){
                //Filtering localization between selected dates (hours)
                if (eveniment.data.getTime() >= min.getTime() && eveniment.data.getTime() <= max.getTime()) {
                    result.add(eveniment);
                }
            }
        return result;
    }
}
