/*
 * Holds one compliance record for a vehicle and maps its status to a display color. getClone
 * copies every field into a new object. getStatusId turns a null status into 0, and getColor feeds
 * that value into getStatusColor. getStatusColor gives green, red and yellow for the three status
 * constants and white for anything else.
 */
package ro.renrerex.fmmobile.models;

import android.graphics.Color;

import java.util.Date;

public class Conformitate {
    public static final int COMPLIANCE_STATUS_OK = 1;
    public static final int COMPLIANCE_STATUS_NOK = 2;
    public static final int COMPLIANCE_STATUS_PARTIAL = 3;

    public Integer conformitateId;
    public Date data;
    public Integer vehiculId;
    public String nrInmatriculare;
    public Integer tipConformitateId;
    public String tipConformitate;
    public Integer statusId;
    public String status;
    public String utilizator;
    public String userId;
    public String observatii;
    public boolean modificat;

    /**
     * Clone an object of type Conformitate
     */
    public Conformitate getClone(){
        // The copy is shallow, so data is the same Date object in both instances. Changing that
        // Date through the clone also changes the original; the remaining fields are strings,
        // wrappers or primitives.
        Conformitate clone = new Conformitate();
        clone.conformitateId = this.conformitateId;
        clone.data  = this.data;
        clone.vehiculId = this.vehiculId;
        clone.nrInmatriculare  = this.nrInmatriculare;
        clone.tipConformitateId  = this.tipConformitateId;
        clone.tipConformitate  = this.tipConformitate;
        clone.statusId  = this.statusId;
        clone.status  = this.status;
        clone.utilizator  = this.utilizator;
        clone.userId = this.userId;
        clone.observatii  = this.observatii;
        clone.modificat  = this.modificat;
        return clone;
    }

    /**
     * Get object's status ID
     */
    public int getStatusId(){
        // A null status becomes 0, which matches none of the constants, so getColor then returns
        // white.
        return statusId == null ? 0 : statusId; //Status Id
    }

    /**
     * Get object's color
     */
    public int getColor(){
        return getStatusColor(getStatusId());
    }

    /**
     * Get color for a specific status
     */
    public static int getStatusColor(int statusId){
        switch (statusId) {
            case Conformitate.COMPLIANCE_STATUS_OK:
                return Color.GREEN;
            case Conformitate.COMPLIANCE_STATUS_NOK:
                return Color.RED;
            case Conformitate.COMPLIANCE_STATUS_PARTIAL:
                return Color.YELLOW;
            default:
                return Color.WHITE;
        }
    }
}
