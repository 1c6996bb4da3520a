/*
 * Holds one accident report: the driver and vehicle involved, where and when it happened, how the
 * event is classified, the road and weather conditions, notes and the report time. Each
 * classification label is paired with its numeric id, and getDateTime turns the accident time into
 * display text.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;
import java.util.Date;

import ro.renrerex.fmmobile.Utils;

public class Accident implements Serializable {
    public int id;

    public String sofer;
    public Integer soferId;
    public Integer vehiculId;
    public String nrInmatriculare;

    public Date data; // data accident
    public String adresa;

    // info accident
    public String tipEvenimentRutier;
    public Integer tipEvenimentRutierId;
    public String tipAccident;
    public Integer tipAccidentId;
    public String tipDauna;
    public Integer tipDaunaId;
    public String tipVatamare;
    public Integer tipVatamareId;
    public String cauzaEvenimentRutier;
    public Integer cauzaEvenimentRutierId;

    public String conditiiDrum;
    public Integer conditiiDrumId;
    public String conditiiMediu;
    public Integer conditiiMediuId;

    public String observatii;

    public Date dataRaportare;

    /**
     * Returns an empty string when data is null. Otherwise it formats the time as day.month.year
     * for language "ro" and as month/day/year for any other value, followed by 24-hour hours and
     * minutes. language must be non-null, because equals is called on it.
     */
    public String getDateTime(String language) {
        String result = "";
        if (this.data != null) {
            String format = language.equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
            result = Utils.dateToString(this.data, format + " " + "HH:mm");
        }
        return result;
    }
}
