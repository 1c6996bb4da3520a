/*
 * Wraps the list of Status definitions with Gson read and write, id lookups and a step to the next
 * status by ordin. getItemByID and getNextAutoStatus build on the linear scan in getPosition.
 * isAutoChangeStatus reads the echo field inherited from Response.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class StatusRS extends Response {
    public List<Status> results = new ArrayList<Status>();

    public static StatusRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, StatusRS.class);
    }

    /**
     * Uses the same date pattern as deserialize, so its output can be read back by deserialize.
     */
    public static String serialize(StatusRS obj)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.toJson(obj);
    }

    /**
     * Returns the index of the first Status whose id equals statusID, or -1 when the list is null,
     * empty or has no match.
     */
    public int getPosition(int statusID)
    {
        if (results != null) {
            if (results.size() > 0) {
                for (int i=0; i<results.size(); i++) {
                    if (results.get(i).id == (statusID)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public Status getItemByID(int statusID)
    {
        int position = getPosition(statusID);
        if (position >= 0) return results.get(position);

        return null;
    }

    /**
     * Only negative positions return null; a position at or past the list size throws
     * IndexOutOfBoundsException.
     */
    public Status getItem(int position)
    {
        if (position >= 0) return results.get(position);

        return null;
    }

    /**
     * True only when echo equals 1, case ignored; any other value, and any value
     * Utils.isNullOrEmpty accepts, gives false.
     */
    public boolean isAutoChangeStatus() {
        if(!Utils.isNullOrEmpty(echo) && echo.equalsIgnoreCase("1")){
            return true;
        }

        return false;
    }

    /**
     * Finds the current status, then returns the first active status whose ordin is exactly one
     * higher: ordin 2 looks only for 3. If no status has that ordin, or every status with it is
     * inactive, it returns null and never skips ahead to 4. An unknown statusID or a null ordin
     * also gives null.
     */
    public Status getNextAutoStatus(int statusID)
    {
        Status currentStatus = getItemByID(statusID);

        if (currentStatus != null && currentStatus.ordin != null) {
            //sel urmator status ca sa verific daca exista status cu ordinea statusului actual + 1
            int nextOrdine = currentStatus.ordin + 1;

            for (Status item : results) {
                if (item.ordin != null && item.ordin.equals(nextOrdine)) {
                    if (item.getActiv()) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses getActiv, so statuses with a null activ are included; order follows results.
     */
    public List<Status> getStatusuriActive(){
        List<Status> elemente = new ArrayList<>();

        for (Status item : results) {
            if (item.getActiv()) {
                elemente.add(item);
            }
        }

        return elemente;
    }
}
