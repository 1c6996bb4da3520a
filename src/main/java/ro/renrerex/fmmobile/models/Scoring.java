/*
 * Holds one scoring row for a vehicle or driver, with its distance, per-threshold event counters
 * and totals. It also holds the numeric codes that group and classify these rows. Static helpers
 * map a status, safety category or threshold code to a display fraction or a hex colour string.
 * Any code outside the handled values gives 0 or "#FFFFFF".
 */
package ro.renrerex.fmmobile.models;

public class Scoring
{
    /**
     * Selectors for grouping scores by vehicle or by driver.
     */
    public final static int DUPA_VEHICULE = 1;
    public final static int DUPA_SOFERI = 2;

    public final static int TIP_STATUS = 1;
    public final static int TIP_SAFETY = 2;
    public final static int TIP_DEPASIRI = 3;
    public final static int TIP_ACCELERARI = 4;
    public final static int TIP_DECELERARI = 5;

    /**
     * Codes for six thresholds that match the six per-threshold counters below;
     * getColorFromPraguri colours them.
     */
    public final static int PRAG1 = 1;
    public final static int PRAG2 = 2;
    public final static int PRAG3 = 3;
    public final static int PRAG4 = 4;
    public final static int PRAG5 = 5;
    public final static int PRAG6 = 6;

    /**
     * The same three event kinds as TIP_DEPASIRI to TIP_DECELERARI, but numbered 1 to 3 instead of
     * 3 to 5, so codes from the two groups cannot be swapped.
     */
    public final static int SAFETY_DEPASIRI = 1;
    public final static int SAFETY_ACCELERARI = 2;
    public final static int SAFETY_DECELERARI = 3;

    /**
     * Five status levels. getPercentFromStatusId maps them to fractions that fall from 1 down to
     * 0.2 as the id rises from 1 to 5.
     */
    public final static int EXCEPTIONAL = 1;
    public final static int SAFE = 2;
    public final static int NORMAL = 3;
    public final static int UNSAFE = 4;
    public final static int DANGEROUS = 5;

    public int vehiculSoferId;
    public int tipScoringId;
    public int tipScoring;

    public int nivelCombustibilPreluatDin;
    public double kilometri;

    /**
     * Counts for each of the six thresholds, next to a total; nothing here derives the total from
     * the six counts.
     */
    public int accelerariPrag1, accelerariPrag2, accelerariPrag3, accelerariPrag4, accelerariPrag5, accelerariPrag6;
    public int accelerari;
    public int decelerariPrag1, decelerariPrag2, decelerariPrag3, decelerariPrag4, decelerariPrag5, decelerariPrag6;
    public int decelerari;
    public int depasiriPrag1, depasiriPrag2, depasiriPrag3, depasiriPrag4, depasiriPrag5, depasiriPrag6;
    public int depasiri;

    public double valoare;
    public double total;
    public String aggregate; // 4.67
    public Double compareValue; // 4.67 pentru rank
    public String aggregateTooltip;
    public String vehiculSofer;
    public double percent;
    public String color;
    public int statusId;
    public String statusDescriere;

    /**
     * Steps down by 0.2 per level; for example, NORMAL (3) gives 0.6 and DANGEROUS (5) gives 0.2.
     * Any id outside 1 to 5 gives 0.
     */
    public static float getPercentFromStatusId(int statusId) {
        float percent = 0;
        if (statusId == Scoring.EXCEPTIONAL) {
            percent = 1;
        } else if (statusId == Scoring.SAFE) {
            percent = 0.8f;
        } else if (statusId == Scoring.NORMAL) {
            percent = 0.6f;
        } else if (statusId == Scoring.UNSAFE) {
            percent = 0.4f;
        } else if (statusId == Scoring.DANGEROUS) {
            percent = 0.2f;
        }
        return percent;
    }

    /**
     * Gives one hex colour per status level, from "#004F00" for EXCEPTIONAL to "#ED1C24" for
     * DANGEROUS. Any other id gives white.
     */
    public static String getColorFromStatusId(int statusId) {
        String color = "#FFFFFF";
        if (statusId == Scoring.EXCEPTIONAL) {
            color = "#004F00";
        } else if (statusId == Scoring.SAFE) {
            color = "#22B14C";
        } else if (statusId == Scoring.NORMAL) {
            color = "#B5E61D";
        } else if (statusId == Scoring.UNSAFE) {
            color = "#FF7F27";
        } else if (statusId == Scoring.DANGEROUS) {
            color = "#ED1C24";
        }
        return color;
    }

    /**
     * Takes a SAFETY_ code, not a TIP_ code; the order of the checks does not matter because the
     * three codes are distinct. Any other value gives white.
     */
    public static String getColorFromSafety(int statusId) {
        String color = "#FFFFFF";
        if (statusId == Scoring.SAFETY_DEPASIRI) {
            color = "#FFFF00";
        } else if (statusId == Scoring.SAFETY_DECELERARI) {
            color = "#FF7F27";
        } else if (statusId == Scoring.SAFETY_ACCELERARI) {
            color = "#ED1C24";
        }
        return color;
    }

    /**
     * Gives one colour per threshold code 1 to 6, ending with "#8B0000" for PRAG6. Any other value
     * gives white.
     */
    public static String getColorFromPraguri(int statusId) {
        String color = "#FFFFFF";
        if (statusId == Scoring.PRAG1) {
            color = "#ffff00";
        } else if (statusId == Scoring.PRAG2) {
            color = "#ffbf00";
        } else if (statusId == Scoring.PRAG3) {
            color = "#FF7F27";
        } else if (statusId == Scoring.PRAG4) {
            color = "#FA8072";
        } else if (statusId == Scoring.PRAG5) {
            color = "#ED1C24";
        } else if (statusId == Scoring.PRAG6) {
            color = "#8B0000";
        }
        return color;
    }
}
