package ro.renrerex.fmmobile.models;

import java.util.Date;

public class MesajSofer {

    /**Status Mesaj*/
    public static final int MESAJ_STATUS_NECITIT = 1;
    public static final int MESAJ_STATUS_CITIT = 2;
    /**Inbox Outbox*/
    public static final int MESAJ_DIRECTIE_VEHICUL_CENTRU = 1;
    public static final int MESAJ_DIRECTIE_CENTRU_VEHICUL = 2;

    /**dataCitire*/
    public Date dataCitire;
    /**statusID*/
    public Integer statusID;
    /**directiaID*/
    public Integer directiaID;
    /**nrInmatriculareVehicul*/
    public String nrInmatriculare;
    /**vehiculId destinatar/expeditor*/
    public int vehiculId;
    /**username destinatar/expeditor*/
    public String username;
    /**id mesaj*/
    public long mesajID;
    /**data expedierii/receptionarii mesajului*/
    public Date data;
    /**descriere mesaj*/
    public String descriere;
}
