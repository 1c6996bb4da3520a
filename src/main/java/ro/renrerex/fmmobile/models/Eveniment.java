/*
 * Holds one vehicle event with speed, address, coordinates and time. getLocation gives a map point
 * only when both coordinates are present and null otherwise, and getViteza reports a missing speed
 * as 0.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class Eveniment implements Serializable {
    /**viteza*/
    public Integer viteza;
    /**adresa*/
    public String adresa;
    /**latitudine*/
    public Double latitudine;
    /**longitudine*/
    public Double longitudine;
    /**data*/
    public Date data;
    /**evenimentId*/
    public long id;
    /**vehiculId*/
    public int vehiculId;

    /**
     * Valid location check
     */
    public boolean validLocation() {
        // Zero coordinates pass this check here, unlike in Livrare and Localizare.
        return latitudine != null && longitudine != null;
    }

    public LatLng getLocation() {
        if (validLocation())
            return new LatLng(latitudine,longitudine);
        else {
            return null;
        }
    }

    public int getViteza() {
        return viteza != null ? viteza : 0;
    }
}
