/*
 * Immutable holder of one decode session's settings and odometer readings: the constructor stores
 * six values once and each getter returns one of them unchanged, with a single text formatter for
 * the previous odometer reading.
 */
package com.google.zxing.client.android;

public final class DecodeOptions {
    private final boolean onlyOnTap;
    private final boolean onDutyStatus;
    private final boolean odometerMandatory;
    private final double oldOdometerValue;
    private final double declaredOdometerValue;
    private final String vehicle;

    /**
     * No argument is checked, so a null vehicle or any odometer value is stored as passed.
     */
    public DecodeOptions(
            boolean onlyOnTap,
            boolean onDutyStatus,
            boolean odometerMandatory,
            double oldOdometerValue,
            double declaredOdometerValue,
            String vehicle) {
        this.onlyOnTap = onlyOnTap;
        this.onDutyStatus = onDutyStatus;
        this.odometerMandatory = odometerMandatory;
        this.oldOdometerValue = oldOdometerValue;
        this.declaredOdometerValue = declaredOdometerValue;
        this.vehicle = vehicle;
    }

    public boolean getOnlyOnTap() {
        return onlyOnTap;
    }

    public boolean getOnDutyStatus() {
        return onDutyStatus;
    }

    public boolean getOdometerMandatory() {
        return odometerMandatory;
    }

    public double getDeclaredOdometerValue() {
        return declaredOdometerValue;
    }

    public double getOldOdometerValue() {
        return oldOdometerValue;
    }

    public String getVehicle() {
        return vehicle;
    }

    /**
     * Valeur de l'odomètre avant le trajet.
     * La valeur est arrondie avec une seule décimale et les virgules dans les décimales
     * sont remplacées par des points.
     */
    public String getOldOdometerText() {
        // The format uses the default locale, so 1234.56 under a French locale becomes "1234,6"
        // and the replace yields "1234.6".
        return String.format("%1$.1f", oldOdometerValue).replace(",", ".");
    }
}
