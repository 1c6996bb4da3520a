package ro.renrerex.fmmobile.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.Utils;

/**
 * Interval between two times of day, used for the hourly timeline. selectat marks the slots that
 * fall inside the chosen range.
 */
public class IntervalOrar {
    /**Ora minima*/
    public Date oraMinima;
    /**Ora maxima*/
    public Date oraMaxima;
    /**Selectat*/
    public boolean selectat;

    public IntervalOrar(int oraMin) {
        oraMinima = Utils.getDate(oraMin, 0, 0);
        if (oraMin < 23) {
            oraMaxima = Utils.getDate(oraMin + 1, 0, 0);
        } else {
            // For hour 23 the end is midnight of the following day, so the end still compares
            // after the start.
            oraMaxima = Utils.addDays(Utils.getDate(0,0,0), 1); //next day 00:00
        }
        selectat = false;
    }

    public IntervalOrar(Date oraMin, Date oraMax) {
        oraMinima = oraMin;
        oraMaxima = oraMax;
        selectat = false;
    }


    public IntervalOrar(String oraMin, String oraMax) {
        oraMinima = Utils.stringHourToDate(oraMin);
        oraMaxima = Utils.stringHourToDate(oraMax);
        selectat = false;
    }

    public void addHours(int hour){
        int start = getHourEnd();
        // Clamps the end hour so it does not pass 24. For example, an end hour of 22 plus 5 adds
        // only 2, and an end at midnight, read as hour 0, gets nothing more.
        if (start + hour > 24)
            hour = 24 - start;
        if (start == 0)
            hour = 0;
        //Add hour to max hour
        oraMaxima = Utils.addHours(oraMaxima, hour);
    }

    public String getOraMinText(){
        return Utils.dateToString(oraMinima, "HH:mm");
    }

    public String getOraMaxText(){
        return Utils.dateToString(oraMaxima, "HH:mm");
    }

    public int getHourStart(){
        // Gives the hour of day, 0 to 23, in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(oraMinima);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getHourEnd(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(oraMaxima);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public boolean isInInterval(IntervalOrar intervalOrar){
        // True when this interval lies inside the given one, with both ends inclusive. Full Dates
        // are compared, not only hours. A null argument gives false.
        return  intervalOrar != null &&
                this.oraMinima.compareTo(intervalOrar.oraMinima) >= 0
                && this.oraMaxima.compareTo(intervalOrar.oraMaxima) <= 0;
    }

    @Override
    public String toString(){
        //Return string like HH:mm - HH:mm
        return getOraMinText() + " - " + getOraMaxText();
    }

    /**
     * Genereaza lista cu ore pentru reprezentarea orara sub forma unui timeline
     * @param oraStart ora de inceput
     * @param oraStop ora de sfarsit
     * @param intervalOrarSelectat interval orar selectat pentru reprezentarea selectarii de ore
     * @return lista cu ore in reprezentarea pe intevale de cate o ora
     */
    public static List<IntervalOrar> getIntervaleOrareZi(int oraStart, int oraStop, IntervalOrar intervalOrarSelectat){
        List<IntervalOrar> intervalOrars = new ArrayList<IntervalOrar>();
        // oraStop is exclusive, and hours outside 0 to 23 are skipped. For example, (-2, 3) gives
        // 00:00-01:00, 01:00-02:00 and 02:00-03:00.
        for(int k = oraStart; k < oraStop; k++){
            if (k >= 0 && k <= 23) {
                IntervalOrar intervalOrar = new IntervalOrar(k);
                // With a null selection every slot stays unselected.
                intervalOrar.selectat = intervalOrar.isInInterval(intervalOrarSelectat);
                intervalOrars.add(intervalOrar);
            }
        }
        return intervalOrars;
    }
}
