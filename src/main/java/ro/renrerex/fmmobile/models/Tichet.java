/*
 * Serializable ticket record with three getters that format data, dataEmitere and dataInchidere
 * for display.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;
import java.util.Date;

import ro.renrerex.fmmobile.Utils;

public class Tichet implements Serializable {
    public int id;

    public String tipTichet;

    public Integer tipTichetId;

    public Date data;

    public String userId;

    public String utilizator;

    public Integer statusId;

    public String status;

    public Integer vehiculId;

    public String nrInmatriculare;

    public Integer soferId;

    public String sofer;

    public String descriere;

    public Date dataInchidere;

    public Date dataEmitere;

    public String categorie;

    public String proprietarVehicul;

    /**
     * Language ro picks dd.MM.yyyy and any other language picks MM/dd/yyyy, each followed by a
     * space and 24-hour HH:mm. A null date gives an empty string. language must not be null, since
     * equals is called on it.
     */
    public String getDataDateTime(String language)
    {
        String result = "";

        if (data != null) {
            String format = language.equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
            format += " " + "HH:mm";
            result = Utils.dateToString(data, format);
        }

        return result;
    }

    /**
     * Same formatting rules as getDataDateTime, applied to dataEmitere.
     */
    public String getDataEmitereDateTime(String language)
    {
        String result = "";

        if (dataEmitere != null) {
            String format = language.equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
            format += " " + "HH:mm";
            result = Utils.dateToString(dataEmitere, format);
        }

        return result;
    }

    /**
     * Same formatting rules, applied to dataInchidere.
     */
    public String getDataInchidereDateTime(String language)
    {
        String result = "";

        if (dataInchidere != null) {
            String format = language.equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
            format += " " + "HH:mm";
            result = Utils.dateToString(dataInchidere, format);
        }

        return result;
    }
}
