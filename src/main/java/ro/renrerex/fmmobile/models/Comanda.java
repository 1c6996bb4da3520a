/*
 * Describes one order: dates, ERP ids, time windows, weight, volume and value, zone, depot,
 * client, vehicle and location, with status and type fields. The type and status ids default to 1
 * and tipPOIID to 0. The no-argument constructor keeps those defaults. The other constructor fills
 * only the point-of-interest and location fields.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Comanda implements Serializable {
    public Date dataComanda;
    public Date dataLivrare;
    public String comandaIdERP;
    public long comandaId;
    public String clientIdERP;
    public String oraMin;
    public String oraMax;
    public String oraMin2;
    public String oraMax2;
    public Double greutate;
    public Double volum;
    public BigDecimal valoare;
    public String observatii;
    public String zona;
    public Integer zonaId;
    public String zonaIdERP;
    public String tipDocument;
    public String caracteristici;
    public String caracteristiciIds;
    public String prioritate;
    public String statusRutare;
    public String statusComanda;
    public String codStatusLivrare;
    public Integer depozitId;
    public String depozitIdERP;
    public String depozit;
    public Integer prioritateId;
    public String tipComanda;
    public String tipActivitate;
    public Integer clientId;
    public String client;
    public Integer punctInteresId;
    public Long punctDeAtinsId;
    /**
     * These four ids start at 1 for every new object, including ones made by either constructor.
     */
    public Integer tipActivitateId = 1;
    public Integer tipComandaId = 1;
    public Integer statusIdComanda = 1;
    public Integer statusIdRutare = 1;
    public String vehiculIdErp;
    public Integer vehiculId;
    public String nrInmatriculare;
    public Double latitudine;
    public Double longitudine;
    public String adresa;
    public Short tipPOIID = 0;

    public Comanda() { }

    /**
     * Sets only the fields given here. Everything else keeps its field default.
     */
    public Comanda(short tipPOIID, Long comandaId, String comandaIdERP, Integer clientId, String client,
                   Integer punctInteresId, Double latitudine, Double longitudine, String adresa) {
        this.tipPOIID = tipPOIID;
        // A null comandaId is stored as 0, because the field is a primitive long.
        this.comandaId = comandaId == null ? 0l : comandaId.longValue();
        this.comandaIdERP = comandaIdERP;
        this.clientId = clientId;
        this.client = client;
        this.punctInteresId = punctInteresId;
        this.latitudine = latitudine;
        this.longitudine = longitudine;
        this.adresa = adresa;
    }
}
