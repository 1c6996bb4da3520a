/*
 * Holds a configuration response. It has global flags about driver identification, a default
 * driver id and name, a default unit setting, flags for rerouting and client geocoding, and one
 * ConfiguratieGPS entry per device in results. deserialize builds the whole object from JSON with
 * Gson.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfiguratiiGPSRS extends Response{
    // proprietati globale
    public Boolean identificareSofer = false;
    public Boolean statusIdentificareSofer = false;
    public Date dataIdentificareSofer = null;
    public Boolean declarareOdometruIdentificareSofer = null;
    public Boolean ore = null;
    // id sofer identificat
    public Integer soferIdImplicit = null;
    // nume sofer identificat
    public String soferImplicit = null;
    // unitate de masura implicita
    public Integer umSistem = 0;
    // rerutare puncte de atins
    public Boolean rerutarePuncteDeAtins = false;
    public Boolean geocodareClienti = false;
    // configuratie dispozitive
    public List<ConfiguratieGPS> results = new ArrayList<ConfiguratieGPS>();

    public static ConfiguratiiGPSRS deserialize(String str)
    {
        GsonBuilder builder = new GsonBuilder();
        // Dates are read as year-month-day, a literal T, then 24-hour time to the second. The
        // pattern carries no zone, so SimpleDateFormat reads them in the device's default time
        // zone.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return builder.create().fromJson(str, ConfiguratiiGPSRS.class);
    }
}
