/*
 * Holds five lists of Scoring entries from one JSON response and turns any one of them into
 * parallel lists of label texts and colour ints. deserialize builds the object with Gson. Callers
 * then pick a list by the numeric type id 1 to 5 through getScoring, getLabels or getColors, which
 * each dispatch to the matching list. For one id, the label and colour lists are built in the same
 * order from the same source list, so position i in one matches position i in the other and
 * getScoring(id, i). No state is kept between calls; each call rebuilds its list.
 */
package ro.renrerex.fmmobile.models;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class ScoringRS extends Response {
    /**
     * Gson fills these five lists by field name. A list the JSON omits keeps its empty default,
     * but an explicit JSON null leaves the field null, so every reader checks for null first.
     */
    public List<Scoring> results = new ArrayList<Scoring>();

    public List<Scoring> safety = new ArrayList<Scoring>();

    public List<Scoring> depasiri = new ArrayList<Scoring>();

    public List<Scoring> accelerari = new ArrayList<Scoring>();

    public List<Scoring> franari = new ArrayList<Scoring>();

    /**
     * Dates are read with the pattern yyyy-MM-dd'T'HH:mm:ss; Gson returns null when json is null
     * and throws JsonSyntaxException on malformed text.
     */
    public static ScoringRS deserialize(String json)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, ScoringRS.class);
    }

    // tipScoringID: 1 = all, 2 = safety, 3 = depasiri, 4 = accelerari, 5 = franari
    public Scoring getScoring(int tipScoringID, int index)
    {
        // An empty or null list yields null, but a non-empty list is indexed directly, so index
        // must lie in 0 to size-1 or List.get throws IndexOutOfBoundsException. With three
        // entries, index 3 throws, while an empty list returns null for any index.
        switch (tipScoringID) {
            case 1:
                if (results != null) {
                    if ( results.size() > 0 ) {
                        return results.get(index);
                    }
                }
                break;
            case 2:
                if (safety != null) {
                    if ( safety.size() > 0 ) {
                        return safety.get(index);
                    }
                }
                break;
            case 3:
                if (depasiri != null) {
                    if ( depasiri.size() > 0 ) {
                        return depasiri.get(index);
                    }
                }
                break;
            case 4:
                if (accelerari != null) {
                    if ( accelerari.size() > 0 ) {
                        return accelerari.get(index);
                    }
                }
                break;
            case 5:
                if (franari != null) {
                    if ( franari.size() > 0 ) {
                        return franari.get(index);
                    }
                }
                break;
        }

        // Reached for a type id outside 1 to 5 and for an empty or null list.
        return null;
    }

    /**
     * Dispatches by the same type ids as getScoring; id 5 goes to the Decelerari helpers, which
     * read the franari list. Any other id returns null rather than an empty list, so callers must
     * null-check.
     */
    public ArrayList<String> getLabels(int tipScoringID)
    {
        switch (tipScoringID) {
            case 1:
                return getScoringLabels();
            case 2:
                return getSafetyLabels();
            case 3:
                return getDepasiriLabels();
            case 4:
                return getAccelerariLabels();
            case 5:
                return getDecelerariLabels();
        }

        return null;
    }

    /**
     * Mirrors getLabels, so for a given id both lists come from the same source list and line up
     * entry by entry; unknown ids also give null.
     */
    public ArrayList<Integer> getColors(int tipScoringID)
    {
        switch (tipScoringID) {
            case 1:
                return getScoringColors();
            case 2:
                return getSafetyColors();
            case 3:
                return getDepasiriColors();
            case 4:
                return getAccelerariColors();
            case 5:
                return getDecelerariColors();
        }

        return null;
    }

    /**
     * Collects each entry's aggregate text in list order; a null or empty results gives an empty
     * list, and a null aggregate is added as a null element.
     */
    public ArrayList<String> getScoringLabels()
    {
        ArrayList<String> list = new ArrayList<>();

        if (results != null) {
            if ( results.size() > 0 ) {
                for (Scoring ti : results) {
                    list.add(ti.aggregate);
                }
            }
        }

        return list;
    }

    public ArrayList<Integer> getScoringColors()
    {
        ArrayList<Integer> list = new ArrayList<>();

        if (results != null) {
            if ( results.size() > 0 ) {
                for (Scoring ti : results) {
                    // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and some colour
                    // names, and throws IllegalArgumentException otherwise, so one bad colour
                    // string aborts the whole list.
                    list.add(Color.parseColor(ti.color));
                }
            }
        }

        return list;
    }

    /**
     * Same walk as getScoringLabels, over safety; getLabels routes id 2 here.
     */
    public ArrayList<String> getSafetyLabels()
    {
        ArrayList<String> list = new ArrayList<>();

        if (safety != null) {
            if ( safety.size() > 0 ) {
                for (Scoring ti : safety) {
                    list.add(ti.aggregate);
                }
            }
        }

        return list;
    }

    public ArrayList<Integer> getSafetyColors()
    {
        ArrayList<Integer> list = new ArrayList<>();

        if (safety != null) {
            if ( safety.size() > 0 ) {
                for (Scoring ti : safety) {
                    list.add(Color.parseColor(ti.color));
                }
            }
        }

        return list;
    }

    /**
     * Same walk over depasiri; getLabels routes id 3 here.
     */
    public ArrayList<String> getDepasiriLabels()
    {
        ArrayList<String> list = new ArrayList<>();

        if (depasiri != null) {
            if ( depasiri.size() > 0 ) {
                for (Scoring ti : depasiri) {
                    list.add(ti.aggregate);
                }
            }
        }

        return list;
    }

    public ArrayList<Integer> getDepasiriColors()
    {
        ArrayList<Integer> list = new ArrayList<>();

        if (depasiri != null) {
            if ( depasiri.size() > 0 ) {
                for (Scoring ti : depasiri) {
                    list.add(Color.parseColor(ti.color));
                }
            }
        }

        return list;
    }

    public ArrayList<String> getAccelerariLabels()
    {
        ArrayList<String> list = new ArrayList<>();

        if (accelerari != null) {
            if ( accelerari.size() > 0 ) {
                for (Scoring ti : accelerari) {
                    list.add(ti.aggregate);
                }
            }
        }

        return list;
    }

    public ArrayList<Integer> getAccelerariColors()
    {
        ArrayList<Integer> list = new ArrayList<>();

        if (accelerari != null) {
            if ( accelerari.size() > 0 ) {
                for (Scoring ti : accelerari) {
                    list.add(Color.parseColor(ti.color));
                }
            }
        }

        return list;
    }

    /**
     * Reads the franari list; getLabels routes type id 5 here, and getDecelerariColors below walks
     * the same list for id 5 colours.
     */
    public ArrayList<String> getDecelerariLabels()
    {
        ArrayList<String> list = new ArrayList<>();

        if (franari != null) {
            if ( franari.size() > 0 ) {
                for (Scoring ti : franari) {
                    list.add(ti.aggregate);
                }
            }
        }

        return list;
    }

    public ArrayList<Integer> getDecelerariColors()
    {
        ArrayList<Integer> list = new ArrayList<>();

        if (franari != null) {
            if ( franari.size() > 0 ) {
                for (Scoring ti : franari) {
                    list.add(Color.parseColor(ti.color));
                }
            }
        }

        return list;
    }
}
