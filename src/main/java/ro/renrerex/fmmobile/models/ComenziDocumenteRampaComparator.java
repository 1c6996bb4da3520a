/*
 * Orders document rows by route number, ascending, then by ramp text, ignoring case. Null route
 * numbers count as 0.
 */
package ro.renrerex.fmmobile.models;

import java.util.Comparator;

public class ComenziDocumenteRampaComparator implements Comparator<ComenziDocumente> {
    @Override
    public int compare(ComenziDocumente lhs, ComenziDocumente rhs) {
        int ruta1 = lhs.getNrRuta();
        int ruta2 = rhs.getNrRuta();

        String rampa1 = lhs.getRampaDocument();
        String rampa2 = rhs.getRampaDocument();

        // Route 2 sorts before route 5 whatever the ramps. Within route 2, "a1" and "A1" compare
        // equal. A null ramp compares as the text "null".
        int result = 0;
        if (ruta1 == ruta2) {
            // comparare dupa rampa
            result = rampa1.compareToIgnoreCase(rampa2);
        } else if (ruta1 > ruta2) {
            // comparare dupa nr ruta
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }
}
