/*
 * Carries one vehicle's summary figures for a period and exposes the nullable wrapper fields
 * through getters that read 0 when unset. Fields are public and assigned directly, so the getters
 * are the null-safe way to read them. sintezaZile holds further Sinteza objects of the same shape.
 */
package ro.renrerex.fmmobile.models;

import java.util.Date;
import java.util.List;

public class Sinteza {
    public int vehiculId;

    public String nrInmatriculare;

    /**
     * These four start at 0.0, but they can still be set to null, as Gson does for an explicit
     * JSON null, so their getters guard as well.
     */
    public Double consum = 0.0;

    public Double distantaKm = 0.0;

    public Double consumMediuKm = 0.0;

    public Double consumMediuOra = 0.0;

    public Double oreInteresServiciu;

    public Date dataStart;

    public Date dataStop;

    public Double odometruStart;

    public Double odometruStop;

    public Double oreFunctionare;

    public Double oreFunctionarePeLoc;

    public Double oreFunctionareInMers;

    public Double totalAlimentat;

    public Integer vitezaMedie;

    public Integer vitezaMax;

    public Double nivelCombustibil;

    public Double capacitateRezervor;

    public List<Sinteza> sintezaZile;

    public double getConsum()
    {
        return consum != null ? consum : 0.0;
    }

    public double getDistantaKm()
    {
        return distantaKm != null ? distantaKm : 0.0;
    }

    public double getConsumMediuKm()
    {
        return consumMediuKm != null ? consumMediuKm : 0.0;
    }

    public double getConsumMediuOra()
    {
        return consumMediuOra != null ? consumMediuOra : 0.0;
    }

    /**
     * Divides the stored value by 100 to give a fraction: 45.0 becomes 0.45, and a null value
     * gives 0.0.
     */
    public double getOreInteresServiciuProcent()
    {
        return (oreInteresServiciu != null ? oreInteresServiciu : 0.0)/100;
    }

    public double getOreFunctionare()
    {
        return oreFunctionare != null ? oreFunctionare : 0.0;
    }

    public double getOreFunctionarePeLoc()
    {
        return oreFunctionarePeLoc != null ? oreFunctionarePeLoc : 0.0;
    }

    public int getVitezaMedie()
    {
        return vitezaMedie != null ? vitezaMedie : 0;
    }

    public int getVitezaMax()
    {
        return vitezaMax != null ? vitezaMax : 0;
    }

    public double getNivelCombustibil()
    {
        return nivelCombustibil != null ? nivelCombustibil : 0.0;
    }

    public double getCapacitateRezervor()
    {
        return capacitateRezervor != null ? capacitateRezervor : 0.0;
    }
}
