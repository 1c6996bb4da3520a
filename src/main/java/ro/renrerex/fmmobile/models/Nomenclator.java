/*
 * A lookup entry with an id, a description used as its text, and a selection flag. Two entries are
 * equal when their ids are equal, two null ids included. hashCode hashes the same id, so sets and
 * maps treat entries by id alone, whatever their description or flag.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;
import java.util.Objects;

/**
 * Result class of nomenclator web service
 */
public class Nomenclator implements Serializable{
    public Nomenclator() {

    }

    public Nomenclator(int id, String descriere)
    {
        this.id = id;
        this.descriere = descriere;
    }

    public String descriere;
    public Integer id;
    public boolean selectat;

    @Override
    public String toString(){
        return descriere;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Nomenclator other = (Nomenclator)obj;
        return Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return (id != null) ? id.hashCode() : 0;
    }

    /**
     * Get nomenclator id
     */
    public int getId() {
        // A null id reads as 0 here, while equals and hashCode still treat null as its own value.
        return id == null ? 0 : id;
    }

}
