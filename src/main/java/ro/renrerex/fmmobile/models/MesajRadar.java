package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class MesajRadar {
    /**Tip Mesaj*/
    public static final int TIP_MESAJ_RADAR_RAPORTAT = 1;
    public static final int TIP_MESAJ_RADAR_GENERAT = 2;

    /**Sens*/
    public static final int SENS_RADAR_IN_SENS = 1;
    public static final int SENS_RADAR_OPUS = 2;

    /**Tip Radar*/
    public static final int TIP_RADAR_MOBIL = 1;
    public static final int TIP_RADAR_FIX = 2;

    /**Tip Radar*/
    public int tipRadarID;
    /**Sens*/
    public int sensRadarID;
    /**Tip Mesaj*/
    public int tipMesajRadarID;
    /**vehiculId*/
    public int vehiculId;
    /**nrInmatriculareExpeditor*/
    public String nrInmatriculareExpeditor;
    /**id mesaj radar*/
    public long mesajID;
    /**nrInmatriculareVehicul*/
    public String nrInmatriculare;
    /**id vehicul expeditor*/
    public int vehiculIdExpeditor;


    /**adresa*/
    public String adresa;
    /**data*/
    public Date data;
    /**distanta*/
    public Double distanta;
    /**LatLng*/
    public Double latitudine;
    public Double longitudine;


    public LatLng getPozitie(){
        // Precondition: both coordinates must be set, because a null is unboxed here and throws
        // NullPointerException.
        return new LatLng(latitudine, longitudine);
    }
}
