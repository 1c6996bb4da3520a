/*
 * Wraps a response holding a list of detailed plan stops and derives summary figures from it:
 * first arrival and last departure times, distinct route and client counts, stop and order counts,
 * and summed weight, volume, distance and duration. Each figure first checks hasResults, so a null
 * or empty list gives 0 or an empty string instead of failing. The times come from the first and
 * last list entries, so they depend on the order in which the stops arrive. deserialize builds the
 * object from JSON with Gson.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

public class PlanificariDetaliatRS extends Response {
    // Properties
    public List<PlanificariDetaliat> results = new ArrayList<>();

    // Methods

    public boolean hasResults() {
        // Checks null as well as size, since the other methods rely on it as their guard.
        return this.results != null && this.results.size() > 0;
    }

    /**
     * Linear scan returning the first stop with that livrareId, or null when none matches or there
     * are no results. A stop without a livrareId never matches.
     */
    public PlanificariDetaliat findByLivrareId(long livrareId) {
        if (this.hasResults()) {
            for (PlanificariDetaliat p : this.results) {
                if (p.livrareId != null && p.livrareId == livrareId) return p;
            }
        }
        return null;
    }

    public String getFirstOraSosire() {
        if (this.hasResults()) {
            // Takes the first entry's arrival as the start without comparing times across entries.
            return Utils.dateToString(this.results.get(0).dataSosire, "HH:mm");
        } else return "";
    }

    public String getLastOraPlecare() {
        if (this.hasResults()) {
            // Likewise the last entry's departure, not the latest departure in the list.
            return Utils.dateToString(this.results.get(this.results.size() - 1).dataPlecare, "HH:mm");
        } else return "";
    }

    public int getNrRute() {
        if (this.hasResults()) {
            // Collects each non-null route number once; nrRuta 1, 1, 2 and null give 2. contains
            // scans the list, so the cost grows with the square of the stop count.
            ArrayList<Integer> lstNrRute = new ArrayList<>();
            for (PlanificariDetaliat p : this.results) {
                if (p.nrRuta != null
                        && !lstNrRute.contains(p.nrRuta)) {
                    lstNrRute.add(p.nrRuta);
                } // if
            } // for
            return lstNrRute.size();
        } else return 0;
    }

    public int getNrOpriri() {
        if (this.hasResults()) {
            // Every entry counts as a stop, including ones without an order.
            return this.results.size();
        } else return 0;
    }

    public int getNrComenzi() {
        if (this.hasResults()) {
            int nrComenzi = 0;
            for (PlanificariDetaliat p : this.results) {
                // Only positive order ids count, the same test getBulletColor uses for stops with
                // an order.
                if (p.comandaId != null && p.comandaId > 0) nrComenzi++;
            }
            return nrComenzi;
        } else return 0;
    }

    public int getNrClienti() {
        if (this.hasResults()) {
            ArrayList<Integer> lstClientI = new ArrayList<>();
            for (PlanificariDetaliat p : this.results) {
                // Distinct positive client ids only; clients 5, 5, 0 and 8 give 2.
                if (p.clientId != null && p.clientId > 0
                        && !lstClientI.contains(p.clientId)) {
                    lstClientI.add(p.clientId);
                } // if
            } // for
            return lstClientI.size();
        } else return 0;
    }

    public double getGTotal() {
        if (hasResults()) {
            double gTotal = 0;
            for (PlanificariDetaliat p : this.results) {
                // Null and non-positive weights are skipped, so a negative value never lowers the
                // total; the volume, distance and duration sums below use the same rule.
                if (p.greutate != null && p.greutate > 0) gTotal += p.greutate;
            }
            return gTotal;
        } else return 0;
    }

    public double getVTotal() {
        if (hasResults()) {
            double vTotal = 0;
            for (PlanificariDetaliat p : this.results) {
                if (p.volum != null && p.volum > 0) vTotal += p.volum;
            }
            return vTotal;
        } else return 0;
    }

    public double getDistTotal() {
        if (hasResults()) {
            double distTotal = 0;
            for (PlanificariDetaliat p : this.results) {
                if (p.distantaParcursa != null && p.distantaParcursa > 0)
                    distTotal += p.distantaParcursa;
            }
            return distTotal;
        } else return 0;
    }

    public double getDurataTotal() {
        if (hasResults()) {
            double durataTotal = 0;
            for (PlanificariDetaliat p : this.results) {
                if (p.durataTotala != null && p.durataTotala > 0)
                    durataTotal += p.durataTotala;
            }
            return durataTotal;
        } else return 0;
    }

    // Static methods

    public static PlanificariDetaliatRS deserialize(String json) {
        // The pattern has no zone part, so timestamps are read in the device's default time zone
        // and must match this layout, seconds included, to parse.
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final Gson gson = builder.create();
        return gson.fromJson(json, PlanificariDetaliatRS.class);
    } // deserialize
}
