/*
 * Holds one status definition plus a mutable task counter, with helpers to read activ with a
 * default, to detect whether incoming values differ from the stored ones, and to copy the object.
 */
package ro.renrerex.fmmobile.models;

import ro.renrerex.fmmobile.Utils;

public class Status {
    public int id;

    public String descriere;

    public Boolean activ;

    public Integer statusSarcinaId;

    public String statusSarcina;

    public Integer ordin;

    public String culoare;

    public boolean filtru;

    //numarul de sarcini cu acest status
    public int counter = 0;

    public static int STATUS_SARCINA_DESCHISA = 1;
    public static int STATUS_SARCINA_PRELUATA = 2;
    public static int STATUS_SARCINA_ATINSA = 3;
    public static int STATUS_SARCINA_INCHISA = 4;
    public static int STATUS_SARCINA_ANULATA = 5;

    /**
     * A null activ counts as active, so getStatusuriActive and getNextAutoStatus keep statuses
     * whose activ was never set.
     */
    public boolean getActiv()
    {
        if (activ != null) {
            return activ;
        }

        return true;
    }

    /**
     * Treats item as the incoming values: only fields that item carries are compared, so a null
     * field in item, or a string field Utils.isNullOrEmpty accepts, never signals a change.
     * Strings compare ignoring case, so descriere Open against OPEN is no change; id, filtru and
     * counter are never compared. A null item always counts as changed.
     */
    public boolean hasChanged(Status item)
    {
        if (item == null) return true;

        if (!Utils.isNullOrEmpty(item.descriere)) {
            if (descriere == null || !descriere.equalsIgnoreCase(item.descriere)) {
                return true;
            }
        }

        if (item.activ != null) {
            if (activ == null || !activ.equals(item.activ)) {
                return true;
            }
        }

        if (item.statusSarcinaId != null) {
            if (statusSarcinaId == null || !statusSarcinaId.equals(item.statusSarcinaId)) {
                return true;
            }
        }

        if (!Utils.isNullOrEmpty(item.statusSarcina)) {
            if (statusSarcina == null || !statusSarcina.equalsIgnoreCase(item.statusSarcina)) {
                return true;
            }
        }

        if (item.ordin != null) {
            if (ordin == null || !ordin.equals(item.ordin)) {
                return true;
            }
        }

        if (!Utils.isNullOrEmpty(item.culoare)) {
            if (culoare == null || !culoare.equalsIgnoreCase(item.culoare)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies each field into a new Status; the values are Strings, wrappers and primitives, which
     * Java treats as immutable, so reassigning the copy's fields leaves the original untouched.
     */
    public Status getClone()
    {
        Status item = new Status();
        item.id = id;
        item.descriere = descriere;
        item.activ = activ;
        item.statusSarcinaId = statusSarcinaId;
        item.statusSarcina = statusSarcina;
        item.ordin = ordin;
        item.culoare = culoare;
        item.filtru = filtru;
        item.counter = counter;

        return item;
    }
}
