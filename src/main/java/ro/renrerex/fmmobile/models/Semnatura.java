/*
 * Plain data holder with public fields and no behaviour; implementing Serializable lets whole
 * instances, Date fields included, go through Java object serialization.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;
import java.util.Date;

public class Semnatura implements Serializable {
    public Long id;

    public String serieDocument;

    public String tipDocument;

    public Date data;

    public String semnatar;

    public Long comandaId;

    public Double longitudine;

    public Double latitudine;

    public String adresa;

    public String model;

    public String caleCaptura;

    public String caleFisier;

    public Date dataDocument;

    public String iP;
}
