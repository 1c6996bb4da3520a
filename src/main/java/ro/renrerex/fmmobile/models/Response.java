/*
 * Base reply of the API: a success flag, lists of errors and warnings and an echo string, with
 * helpers that flatten the lists into text and a Gson factory.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class Response extends Message {
    // Properties

    public boolean succes;
    public List<Apierror> errors;
    public List<Apierror> warnings;
    public String echo;

    // Methods

    public String getErrors() {
        // Joins code, text and trace of each error with no separator between parts or entries; a
        // null or empty list gives an empty string.
        String result = "";
        if (this.errors != null && this.errors.size() > 0) {
            for (Apierror er : this.errors) {
                result += er.code + er.text + er.trace;
            }
        }
        return result;
    }

    public String getWarnings() {
        String result = "";
        if (this.warnings != null && this.warnings.size() > 0) {
            for (Apierror er : this.warnings) {
                result += er.code + er.text + er.trace;
            }
        }
        return result;
    }

    // Static methods

    public static Response deserialize(String json) {
        // Dates must match the zone-less layout that each response factory in this package uses.
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final Gson gson = builder.create();
        return gson.fromJson(json, Response.class);
    } // deserialize
}
