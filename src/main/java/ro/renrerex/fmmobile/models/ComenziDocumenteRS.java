/*
 * Holds the document rows returned by the server and derives summaries from them: quantity totals,
 * counts of distinct orders and clients, and two groupings. One groups rows by document series,
 * the other by route and ramp title. Each grouping keeps a header map of the first row per key and
 * a child map of all rows per key. Both groupings are built lazily on first access and then
 * reused.
 */
package ro.renrerex.fmmobile.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComenziDocumenteRS extends Response {
    public List<ComenziDocumente> results = new ArrayList<>();

    /**
     * Lazy caches filled by processDocs and processRamps. After they are built, later changes to
     * results do not reach them.
     */
    private HashMap<String, ComenziDocumente> _docHeaders;
    private HashMap<String, List<ComenziDocumente>> _docChilds;
    private HashMap<String, ComenziDocumente> _rampHeaders;
    private HashMap<String, List<ComenziDocumente>> _rampChilds;

    public static ComenziDocumenteRS deserialize(String content) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final Gson gson = builder.create();

        return gson.fromJson(content, ComenziDocumenteRS.class);
    }

    public boolean hasResults() {
        return this.results != null && this.results.size() > 0;
    }

    /**
     * Adds only quantities that are non-null and positive. For example, 5, null, -2 and 3 total 8.
     * The two methods below do the same for the delivered and picked-up quantities.
     */
    public double getCantTotal() {
        double total = 0d;

        if (hasResults()) {
            for (ComenziDocumente doc : this.results) {
                if (doc.cantitate != null && doc.cantitate > 0) {
                    total += doc.cantitate;
                }
            }
        }

        return total;
    }

    public double getCantLivTotal() {
        double total = 0d;

        if (hasResults()) {
            for (ComenziDocumente doc : this.results) {
                if (doc.cantitateLivrata != null && doc.cantitateLivrata > 0) {
                    total += doc.cantitateLivrata;
                }
            }
        }

        return total;
    }

    public double getCantRidTotal() {
        double total = 0d;

        if (hasResults()) {
            for (ComenziDocumente doc : this.results) {
                if (doc.cantitateRidicata != null && doc.cantitateRidicata > 0) {
                    total += doc.cantitateRidicata;
                }
            }
        }

        return total;
    }

    /**
     * Counts distinct positive order ids. For example, ids 7, 7, null, 9 and 0 give 2.
     * getNrClienti counts client ids the same way.
     */
    public int getNrComenzi() {
        int count = 0;

        if (hasResults()) {
            List<Long> ids = new ArrayList<>();
            for (ComenziDocumente doc : this.results) {
                if (doc.comandaId != null && doc.comandaId > 0) {
                    if (!ids.contains(doc.comandaId)) {
                        ids.add(doc.comandaId);
                    }
                }
            }
            count = ids.size();
        }

        return count;
    }

    public int getNrClienti() {
        int count = 0;

        if (hasResults()) {
            List<Integer> ids = new ArrayList<>();
            for (ComenziDocumente doc : this.results) {
                if (doc.clientId != null && doc.clientId > 0) {
                    if (!ids.contains(doc.clientId)) {
                        ids.add(doc.clientId);
                    }
                }
            }
            count = ids.size();
        }

        return count;
    }

    public int getNrResults() {
        int count = 0;

        if (hasResults()) {
            count = this.results.size();
        }

        return count;
    }

    /**
     * The header and child maps are built together. Calling either getter builds both when either
     * is still null.
     */
    public HashMap<String, ComenziDocumente> get_docHeaders() {
        if (this._docHeaders == null || this._docChilds == null) {
            processDocs();
        }

        return this._docHeaders;
    }

    public HashMap<String, List<ComenziDocumente>> get_docChilds() {
        if (this._docHeaders == null || this._docChilds == null) {
            processDocs();
        }

        return this._docChilds;
    }

    /**
     * Starts from fresh maps. Each row is added to the child list of its key, and the first row
     * met for a key also becomes that key's header, so it appears in both maps. Rows without a
     * document share the "" key.
     */
    private void processDocs() {
        this._docHeaders = new HashMap<>();
        this._docChilds = new HashMap<>();

        if (hasResults()) {
            for (ComenziDocumente doc : this.results) {
                String key = doc.getSerieDocument();

                if (!this._docHeaders.containsKey(key)) {
                    this._docHeaders.put(key, doc);
                    this._docChilds.put(key, new ArrayList<ComenziDocumente>());
                }
                List<ComenziDocumente> list = this._docChilds.get(key);
                list.add(doc);
            }
        }
    }

    public HashMap<String, ComenziDocumente> get_rampHeaders() {
        if (this._rampHeaders == null || this._rampChilds == null) {
            processRamps();
        }

        return this._rampHeaders;
    }

    public HashMap<String, List<ComenziDocumente>> get_rampChilds() {
        if (this._rampHeaders == null || this._rampChilds == null) {
            processRamps();
        }

        return this._rampChilds;
    }

    /**
     * Works like processDocs, keyed by getRampaTitle. Rows with equal route and ramp text share
     * one group, and the first such row in results becomes the header. HashMap does not keep
     * insertion order, so callers that need an order must sort the keys or rows themselves.
     */
    private void processRamps() {
        this._rampHeaders = new HashMap<>();
        this._rampChilds = new HashMap<>();

        if (hasResults()) {
            for (ComenziDocumente doc : this.results) {
                String key = doc.getRampaTitle();

                if (!this._rampHeaders.containsKey(key)) {
                    this._rampHeaders.put(key, doc);
                    this._rampChilds.put(key, new ArrayList<ComenziDocumente>());
                }
                List<ComenziDocumente> list = this._rampChilds.get(key);
                list.add(doc);
            }
        }
    }
}
