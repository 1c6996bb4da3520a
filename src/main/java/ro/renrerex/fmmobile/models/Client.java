/*
 * Describes a client: ERP code, name, coordinates and geocoding details, zone and sub-zone,
 * address parts, notes and deletion state. Helper methods join these fields into display text
 * (code with name, zone with sub-zone, full address) and turn the coordinates into a map LatLng. A
 * zero coordinate counts as missing.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

import ro.renrerex.fmmobile.Utils;

public class Client implements Serializable {
    public Integer clientId;
    public String clientIdERP;
    public String descriere;

    public Double latitudine;
    public Double longitudine;
    public String codPostal;
    public String tipGeocodare;

    public String zona;
    public String zonaIdERP;
    public String subzona;
    public String subzonaIdERP;
    public String localitate;
    public String judet;

    public String caracteristici;
    public String observatii;
    public Date dataModificare;

    public Integer punctInteresId;
    public String adresa;
    public String adresaLivrare;

    public Boolean sters;

    /**
     * Joins the ERP id and the name with one space. A null part becomes the text "null".
     */
    public String getIdErpDescriere() {
        return this.clientIdERP + " " + this.descriere;
    }

    /**
     * "Nord" with "A" gives "Nord - A". A null or empty zona with "A" gives "A". An empty subzona
     * returns zona unchanged, even if it is null.
     */
    public String getZonaSubzona() {
        String result = this.zona;

        if (!Utils.isNullOrEmpty(subzona)) {
            if (Utils.isNullOrEmpty(result)) {
                result = subzona;
            } else {
                result = result + " - " + subzona;
            }
        }

        return result;
    }

    /**
     * Appends the locality and the county only when the address does not already contain them,
     * ignoring case. For example, adresa "Str. Mare 1, Cluj" with localitate "cluj" stays as it
     * is. adresa must be non-null whenever localitate or judet is non-empty.
     */
    public String getAdresaFull() {
        String result = this.adresa;
        if (!Utils.isNullOrEmpty(this.localitate) && !this.adresa.toLowerCase().contains(this.localitate.toLowerCase())) {
            result = result + ", " + this.localitate;
        }
        if (!Utils.isNullOrEmpty(this.judet) && !this.adresa.toLowerCase().contains(this.judet.toLowerCase())) {
            result = result + ", " + this.judet;
        }

        return result;
    }

    /**
     * Requires both coordinates to be non-null and non-zero. A point lying exactly on the equator
     * or the prime meridian is therefore treated as missing.
     */
    public boolean validLocation() {
        boolean result = false;
        if (this.latitudine != null && this.latitudine != 0 && this.longitudine != null && this.longitudine != 0) {
            result = true;
        }
        return result;
    }

    public LatLng getLocation() {
        LatLng result;
        if (validLocation()) {
            result = new LatLng(this.latitudine, this.longitudine);
        } else {
            result = new LatLng(0d, 0d);
        }
        return result;
    }
}
