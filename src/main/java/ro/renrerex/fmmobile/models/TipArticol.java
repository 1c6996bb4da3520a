/*
 * Item type record whose identity for equals and hashCode is tipArticolId alone, and whose
 * toString shows denumire.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;

public class TipArticol implements Serializable {
    public Integer tipArticolId;

    public String denumire;

    public String um;

    public String masca;

    public Boolean unitar;

    public String cod;

    public String idERP;

    public TipArticol() {

    }

    /**
     * Builds an entry from just an id and a name, as TipArticoleRS does for its placeholder with
     * id 0.
     */
    public TipArticol(int id, String denumire) {
        this.tipArticolId = id;
        this.denumire = denumire;
    }

    public String toString() {
        return denumire;
    }

    /**
     * Two types with the same tipArticolId are equal whatever their other fields; hashCode maps a
     * null id to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TipArticol that = (TipArticol) o;

        return tipArticolId.equals(that.tipArticolId);

    }

    @Override
    public int hashCode() {
        return tipArticolId != null ? tipArticolId.hashCode() : 0;
    }

    public int getId() {
        return tipArticolId == null ? 0: tipArticolId;
    }
}
