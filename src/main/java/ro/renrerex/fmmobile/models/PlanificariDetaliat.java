/*
 * Holds one row of a detailed plan: a stop's order, client, times, coordinates and load, plus
 * copies of its route's totals, and turns the nullable fields into values that screens can use.
 * The getters replace null numbers with 0 or an empty string, format times as hours and minutes,
 * and build a marker title from route number, stop order, order code and client. getRouteColor and
 * getBulletColor both key on getNrRuta and getOrdineInRuta, mapping route numbers 0 to 4 to their
 * own choices. PlanificariDetaliatRS.deserialize fills lists of these with Gson.
 */
package ro.renrerex.fmmobile.models;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import ro.renrerex.fmmobile.R;
import ro.renrerex.fmmobile.Utils;

/**
 * Every field is a nullable wrapper, so the getters below check for null before using a value.
 */
public class PlanificariDetaliat implements Serializable {
    public Date dataPlecare;
    public Date dataSosire;
    public String idErpComanda;
    public Integer clientId;
    public String client;
    public String adresaClient;
    public String localitateClient;
    public String judetClient;
    public Double distantaParcursa;
    public Double durataParcursa;
    public String durataParcursaText;
    public Double durataStationare;
    public String durataStationareText;
    public Double durataTotala;
    public String durataTotalaText;
    /**
     * A value of 0 here or in longitudine is treated by validLocation as missing, the same as
     * null.
     */
    public Double latitudine;
    public Double longitudine;
    public Double greutate;
    public Integer nrRuta;
    public Integer ordineInRuta;
    public String adresaPunctInteres;
    public Double capacitateExtra1;
    public Double capacitateExtra2;
    public String centruCost;
    public Integer centruCostId;
    public Integer codRutare;
    public Long comandaId;
    public BigDecimal curs;
    public Date dataPlecareRuta;
    public Date dataRuta;
    public Date dataSosireRuta;
    public String detaliiComanda;
    public Double distantaParcursaRuta;
    public Double durataParcursaRuta;
    public String durataParcursaRutaText;
    public Double durataPauza;
    public Double durataPauzaRuta;
    public String durataPauzaRutaText;
    public String durataPauzaText;
    public Double durataStationareRuta;
    public String durataStationareRutaText;
    public Double durataTotalaRuta;
    public String durataTotalaRutaText;
    public String fdErpFurnizorTransport;
    public String furnizorTransport;
    public Integer furnizorTransportId;
    public Double greutateRuta;
    public String idCursaErp;
    public String idErpSofer;
    public String idErpSofer2;
    public String idErpSoferAgent;
    public String idErpSubZona;
    public String idErpSubZonaComanda;
    public String idErpZona;
    public String idRuta;
    public String integrareErp;
    public Integer integrareErpId;
    public Long livrareId;
    public Long livrariCursaId;
    public String moneda;
    public String nrInmatriculare;
    public Integer numarClientiRuta;
    public Integer numarLivrariRuta;
    public String observatiiComanda;
    public Integer ordineOprire;
    public Integer ordineOprireClient;
    public Long rutareId;
    public String sofer;
    public String sofer2;
    public String soferAgent;
    public Integer soferId;
    public Integer soferId2;
    public Integer soferIdAgent;
    public String soferTelefon;
    public String soferTelefon2;
    public String subZona;
    public String subZonaComanda;
    public Integer subZonaId;
    public Integer subZonaIdComanda;
    public String subZone;
    public String subZoneId;
    public String tipActivitate;
    public Integer tipActivitateId;
    public String tipComanda;
    public Integer tipComandaId;
    public String tipLivrare;
    public Integer tipLivrareId;
    public BigDecimal valoare;
    public Integer vehiculId;
    public String vehiculIdErp;
    public Double volum;
    public Double volumRuta;
    public String zona;
    public Integer zonaId;

    // Getters

    public String getOraSosire() {
        // Keeps only the time of day of the arrival; the date part is dropped.
        return Utils.dateToString(this.dataSosire, "HH:mm");
    }

    public String getOraPlecare() {
        return Utils.dateToString(this.dataPlecare, "HH:mm");
    }

    public String getGText(int decimals) {
        // A missing weight is formatted as 0 with the requested decimals rather than left blank.
        if (this.greutate != null) return Utils.doubleToString(this.greutate, decimals);
        else return Utils.doubleToString(0, decimals);
    }

    public String getVText(int decimals) {
        if (this.volum != null) return Utils.doubleToString(this.volum, decimals);
        else return Utils.doubleToString(0, decimals);
    }

    public String getDistText(int decimals) {
        if (this.distantaParcursa != null) return Utils.doubleToString(this.distantaParcursa, decimals);
        else return Utils.doubleToString(0, decimals);
    }

    public int getNrRuta() {
        // Null maps to 0, which getRouteColor and getBulletColor then treat the same as route 0.
        if (this.nrRuta != null) return this.nrRuta;
        else return 0;
    }

    /**
     * Null maps to 0, which passes the >= 0 checks in both color methods; only a stored negative
     * order takes their other branch.
     */
    public int getOrdineInRuta() {
        if (this.ordineInRuta != null) return this.ordineInRuta;
        else return 0;
    }

    public String getNrRutaText() {
        // Unlike getNrRuta, a missing value gives an empty string, so the marker title shows a
        // blank instead of 0.
        if (this.nrRuta != null) return this.nrRuta + "";
        return "";
    }

    public String getOrdineInRutaText() {
        if (this.ordineInRuta != null) return this.ordineInRuta + "";
        return "";
    }

    public String getMarkerDefaultTitle() {
        // Example: nrRuta 2, ordineInRuta 5, idErpComanda C10 and client Client A give 2 - 5 -
        // C10: Client A.
        return this.getNrRutaText() + " - " + this.getOrdineInRutaText() + " - " + this.idErpComanda + ": " + this.client;
    }

    public boolean validLocation() {
        // A zero in either coordinate counts as missing, the same as null.
        return this.latitudine != null && this.latitudine != 0 && this.longitudine != null && this.longitudine != 0;
    }

    public LatLng getLocation() {
        // Invalid locations come back as (0, 0) rather than null, so a caller that must skip them
        // has to call validLocation first.
        if (this.validLocation()) return new LatLng(this.latitudine, this.longitudine);
        else return new LatLng(0, 0);
    }

    // Methods

    public int getRouteColor() {
        // the marker color depends on nrRuta
        int iRouteColor = Color.LTGRAY;
        // Only a negative stop order skips the palette and gives plain red; a null order reads as
        // 0 and enters it.
        if (getOrdineInRuta() >= 0) {
            // Routes 0 to 4 get fixed colors and any other number falls to light gray; for example
            // nrRuta 2 yields rgb(35, 179, 84) and nrRuta 7 yields Color.LTGRAY. A null nrRuta
            // counts as route 0 and gives red.
            switch (this.getNrRuta()) {
                case 0:
                    iRouteColor = Color.rgb(255, 0, 0);
                    break;
                case 1:
                    iRouteColor = Color.rgb(0, 153, 255);
                    break;
                case 2:
                    iRouteColor = Color.rgb(35, 179, 84);
                    break;
                case 3:
                    iRouteColor = Color.rgb(255, 204, 0);
                    break;
                case 4:
                    iRouteColor = Color.rgb(0, 255, 255);
                    break;
                default:
                    iRouteColor = Color.LTGRAY;
            }
        } else iRouteColor = Color.RED;
        return iRouteColor;
    }

    /**
     * Returns a drawable resource id, not a color value. A stop without a positive comandaId gets
     * the white bullet whatever its route.
     */
    public int getBulletColor() {
        if (this.comandaId == null || this.comandaId <= 0) return R.drawable.bullet_white_big;
        else {
            // daca avem NrRuta folosim culoarea in functie de NrRuta
            if (getOrdineInRuta() >= 0) {
                // Route numbers 0 to 4 each pick their own bullet; for example nrRuta 1 with
                // comandaId 10 returns bullet_blue_big.
                int nrRuta = this.getNrRuta();
                if (nrRuta == Color.LTGRAY) return R.drawable.bullet_white_big;
                else if (nrRuta == 0) return R.drawable.bullet_red_big;
                else if (nrRuta == 1) return R.drawable.bullet_blue_big;
                else if (nrRuta == 2) return R.drawable.bullet_green_big;
                else if (nrRuta == 3) return R.drawable.bullet_yellow_big;
                else if (nrRuta == 4) return R.drawable.bullet_cyan_big;
            } // if nrRuta

            // Reached for a negative stop order or for a route number with no bullet of its own,
            // such as 5.
            return R.drawable.bullet;
        } // else

    } // getBulletColor
} // class
