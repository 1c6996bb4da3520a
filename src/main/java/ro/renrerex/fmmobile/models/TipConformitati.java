/*
 * Checkable entry with id, cod and descriere; bifat marks whether it is ticked and starts false in
 * both constructors.
 */
package ro.renrerex.fmmobile.models;

public class TipConformitati {
    public Integer id;
    public String cod;
    public String descriere;
    public boolean bifat;

    public TipConformitati() {

    }

    public TipConformitati(int id, String cod, String descriere) {
        this.id = id;
        this.cod = cod;
        this.descriere = descriere;
        this.bifat = false;
    }
}
