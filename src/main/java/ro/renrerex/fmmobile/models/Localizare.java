/*
 * Holds the latest reported state of one vehicle and turns its optional values into display text.
 * That state covers position, speed, fuel level, engine and remote flags, odometer, daily
 * distance, running time and two timestamps. Each text getter takes a format from the caller and
 * returns an empty string when its value is missing. getVitezaNivelCombustibil instead fills a
 * missing speed or fuel level with 0, so both always appear. String.format without a locale
 * argument still uses the default locale for separators.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

import ro.renrerex.fmmobile.Utils;

/**
 * <p>
 * Localizare
 * </p>
 *
 */
public class Localizare implements Serializable {

    public String nrInmatriculare;
    public int vehiculId;
    public String sofer;
    public Double nivelCombustibil;
    public String statusMotor;
    public Double distantaZi;
    public Integer viteza;
    public Double odometru;
    public Double timpFunctionare;
    public Date dataUltimEveniment;
    public Date data;
    public Integer statusId;
    public String status;
    public Boolean motorPornit;
    public Boolean telecomanda;
    public String adresa;
    public Double latitudine;
    public Double longitudine;
    public String durataText;

    /**
     * Valid location check
     */
    public boolean validLocation() {
        // A 0 in either coordinate counts as no position, the same rule as in Livrare.
        return (latitudine != null &&
                longitudine != null &&
                latitudine != 0 &&
                longitudine != 0);
    }

    public LatLng getLocation() {
        if (validLocation())
            return new LatLng(latitudine,longitudine);
        else {
            return null;
        }
    }

    public String getVitezaNivelCombustibil(String format) {

        //Viteza
        int viteza = 0;
        if (this.viteza != null)
            viteza = this.viteza;
        //Nivel combustibil
        double nivelCombustibil = 0;
        if (this.nivelCombustibil != null)
            nivelCombustibil = this.nivelCombustibil;

        // The format needs an integer slot, then a floating one. For example, %d km/h, %.1f l with
        // both values missing gives 0 km/h, 0.0 l. Using %d for the fuel slot throws
        // IllegalFormatConversionException.
        return String.format(format, viteza, nivelCombustibil);
    }

    public String getData(String format){
        String data = "";
        // The date is turned into text in the dd-MMM-yy HH:mm pattern before formatting, so the
        // caller's format must take it as a string, for example with %s.
        if (this.data != null)
            data = String.format(format, Utils.dateToString(this.data, "dd-MMM-yy HH:mm"));
        return data;

    }

    public String getDataUltimEveniment(String format){
        String data = "";
        if (this.dataUltimEveniment != null)
            data = String.format(format, Utils.dateToString(this.dataUltimEveniment,"dd-MMM-yy HH:mm"));
        return data;

    }

    public String getDistantaZi(String format) {
        String data = "";

        //Distance
        if (distantaZi != null) {
            // distantaZi is a Double, so the format needs a floating conversion such as %.1f; %d
            // would throw.
            data = String.format(format, this.distantaZi);
        }

        return data;
    }

    public String getViteza(String format) {
        String data = "";

        //Viteza
        if (viteza != null) {
            // viteza is an Integer, so here the format needs an integer conversion such as %d.
            data = String.format(format, this.viteza);
        }

        return data;
    }

    public String getNivelCombustibil(String format) {
        String data = "";

        //Nivel combustibil
        if (nivelCombustibil != null) {
            data = String.format(format, nivelCombustibil);
        }

        return data;
    }

    public String getOdometru(String format) {
        String data = "";

        if (odometru != null) {
            data = String.format(format, odometru);
        }

        return data;
    }

    public String getTimpFunctionare(String format) {
        String data = "";

        if (timpFunctionare != null) {
            data = String.format(format, timpFunctionare);
        }

        return data;
    }

}
