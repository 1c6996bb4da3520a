package ro.renrerex.fmmobile.models;

/**
 * Until assigned, the defaults describe a GPS that is off, with zero interval and thresholds.
 */
public class ConfiguratieGPS {
    public String deviceId = "";
    public String url = "";

    // intervalul de preluare a coordonatelor de la GPS
    public Long interval = 0l;

    // distanta minima la care pozitia trebuie sa se modifice
    public Float distance = 0f;

    // unghiul minim la care expeditorul consideră că poziția s-a schimbat
    public Float angle = 0f;

    // precizia GPS
    public String accuracy = "medium";

    // GPS-ul este on/off?
    public Boolean status = false;
}
