/*
 * Holds one trip record of a vehicle: start and stop times, both positions and addresses, odometer
 * readings, distance, duration, speeds and fuel use. The three text getters format an optional
 * number with a pattern given by the caller, and return an empty string when the value is missing.
 * The location getters return a map point only when both coordinates of that end are present.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class FoaieParcurs implements Serializable {
    public long traseuId;
    public int vehiculId;
    public String nrInmatriculare;
    public Date dataStart;
    public Date dataStop;
    public Double latitudineStart;
    public Double longitudineStart;
    public Double latitudineStop;
    public Double longitudineStop;
    public String adresaStart;
    public String adresaStop;
    public Double distanta;
    public Double odometruStart;
    public Double odometruStop;
    public String durata;
    public Integer minute;
    public Integer vitezaMax;
    public Integer vitezaMedie;
    public Double consumMediu;
    public Double consumLitri;
    public Double oreInteresServiciu;
    public String observatii;

    public String getDistanta(String format) {
        String data = "";

        //Distance
        if (distanta != null) {
            // Locale.getDefault() picks the decimal separator. With format %.1f and distanta 12.5,
            // the result is 12,5 on a device set to Romanian and 12.5 on an English one.
            data = String.format(Locale.getDefault(), format, distanta);
        }

        return data;
    }

    public String getOdometruStart(String format) {
        String data = "";
        if (odometruStart != null) {
            data = String.format(Locale.getDefault(), format, odometruStart);
        }
        return data;
    }

    public String getOdometruStop(String format) {
        String data = "";
        if (odometruStop != null) {
            data = String.format(Locale.getDefault(), format, odometruStop);
        }
        return data;
    }
    /**
     * Vehicul in activitate
     */
    public boolean isOnDuty() {
        // The null check comes first, so a missing value gives false. The comparison is exact, so
        // 99.9 or 100.5 also give false.
        return oreInteresServiciu != null && oreInteresServiciu == 100;
    }

    // Start

    /**
     * Valid start location check
     */
    public boolean validLocationStart() {
        // Unlike Livrare and Localizare, a 0 coordinate passes this check.
        return latitudineStart != null && longitudineStart != null;
    }

    public LatLng getLocationStart() {
        if (validLocationStart())
            return new LatLng(latitudineStart,longitudineStart);
        else {
            return null;
        }
    }
    // Stop

    /**
     * Valid stop location check
     */
    public boolean validLocationStop() {
        return latitudineStop != null && longitudineStop != null;
    }

    public LatLng getLocationStop() {
        if (validLocationStop())
            return new LatLng(latitudineStop,longitudineStop);
        else {
            return null;
        }
    }

}
