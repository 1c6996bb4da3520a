/*
 * Holds one matrix point by id with optional coordinates; validLocation rejects null or zero
 * coordinates, and getLocation then returns null, unlike the (0, 0) fallback in
 * PlanificariDetaliat.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PunctMatrice implements Serializable {
    public long matriceId;
    public long punctId;
    public Double latitudine;
    public Double longitudine;

    // Constructors

    public PunctMatrice() {
    } // PunctMatrice

    /**
     * Both values are boxed into the Double fields, so neither is null after this constructor.
     */
    public PunctMatrice(double latitudine, double longitudine) {
        this.latitudine = latitudine;
        this.longitudine = longitudine;
    }

    // Methods

    public boolean validLocation() {
        return this.latitudine != null && this.longitudine != null
                && this.latitudine != 0 && this.longitudine != 0;
    }

    public LatLng getLocation() {
        if (this.validLocation()) return new LatLng(this.latitudine, this.longitudine);
        else return null;
    }
} // class
