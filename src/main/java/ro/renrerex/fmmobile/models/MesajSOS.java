package ro.renrerex.fmmobile.models;

import java.util.Date;

/**
 * SOS event for a vehicle. anulat marks it as cancelled, and primitive fields absent from the JSON
 * stay 0 or false.
 */
public class MesajSOS {
    /** vehicle id */
    public int vehiculId;
    /** message id */
    public int mesajId;
    /** event timestamp */
    public Date data;
    /** event id */
    public long evenimentId;
    /** flag if event is canceled */
    public boolean anulat;
}
