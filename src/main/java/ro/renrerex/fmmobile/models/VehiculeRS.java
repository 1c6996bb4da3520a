/*
 * Holds a list of Vehicul results parsed from JSON by Gson and gives two views of it. One is a
 * list of CodeDesc pairs built from each vehicle's id and nrInmatriculare. The other is a linear
 * lookup by id.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.CodeDesc;

public class VehiculeRS extends Response implements Serializable {

    public List<Vehicul> results = new ArrayList<Vehicul>();

    public static VehiculeRS deserialize(String json) {
        GsonBuilder gsonb = new GsonBuilder();
        // Date values in the JSON must match this pattern, with no time zone and no fractional
        // seconds.
        gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonb.create();
        return gson.fromJson(json, VehiculeRS.class);
    }

    public List<CodeDesc> getVehiculeCodeDesc() {
        List<CodeDesc> codeDescList = new ArrayList<>();
        if (results != null && results.size() > 0) {
            for (Vehicul vehicul : results) {
                // The id becomes a string by concatenation, so 42 turns into "42".
                codeDescList.add(new CodeDesc("" + vehicul.vehiculId, vehicul.nrInmatriculare));
            }
        }
        return codeDescList;
    }

    public Vehicul findById(int vehiculId) {
        // Expects results to be non-null; returns the first vehicle with the id, or null if none
        // has it.
        for (Vehicul vehicul : results) {
            if (vehicul.vehiculId == vehiculId) {
                return vehicul;
            }
        }
        return null;
    }
}
