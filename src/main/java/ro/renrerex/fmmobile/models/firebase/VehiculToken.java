/*
 * Holds a push token together with a vehicle's imei, nrInmatriculare and ids, and tipSistem
 * defaults to "Android".
 */
package ro.renrerex.fmmobile.models.firebase;

public class VehiculToken {
    public String token;
    public String imei;
    public String nrInmatriculare;
    public Integer vehiculId;
    public String tipSistem = "Android";
    public Integer id;
    public Boolean delete;

    public VehiculToken() {
    }

    /**
     * The int parameter named id is stored in vehiculId. The id field is left null.
     */
    public VehiculToken(String token, int id, String nrInmatriculare, String imei) {
        this.token = token;
        this.vehiculId = id;
        this.nrInmatriculare = nrInmatriculare;
        this.imei = imei;
    }

    /**
     * The text form is only nrInmatriculare, which may be null.
     */
    public String toString() {
        return nrInmatriculare;
    }
}
