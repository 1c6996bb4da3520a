/*
 * Serializable holder of a vehicle's integer id plus two string fields, nrInmatriculare and cod.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;

public class Vehicul implements Serializable {
    public int vehiculId;
    public String nrInmatriculare;
    public String cod;
}
