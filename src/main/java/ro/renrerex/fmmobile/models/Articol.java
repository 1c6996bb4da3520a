/*
 * Models one order line (an article) that is read, edited in a list and sent back. Its boxed
 * fields may be null, so paired getters supply defaults for them. getClone copies a line either as
 * it is or with those defaults filled in. getRQforUpdate wraps a default-filled copy in an
 * ArticoleRQ for an update. The modificat and sters flags track list edits and are carried by
 * every clone.
 */
package ro.renrerex.fmmobile.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import ro.renrerex.fmmobile.FMPreferences;
import ro.renrerex.fmmobile.Utils;

public class Articol implements Serializable {
    public final static int TIP_LINIE_ORIG = 0;
    public final static int TIP_LINIE_MOBILE = 1;

    public Integer id; // id
    public Long comandaId; // comanda id
    public Date data; // data comanda
    public Short tipLinie; // tip linie (0 = original, 1 = lista mobila)
    public Integer ordin; // ordin
    public Integer tipArticolId; // articol id
    public String codEAN; // cod EAN
    public String denumireArticol; // denumire articol
    public String um; // um
    public Double cantitate; // cant comandata
    public Double cantitateLivrata; // cant livrata
    public Double cantitateRidicata; // cant ridicata
    public Date dataOperatiune; // data operatiune

    // atribute pentru mentinere in lista
    public boolean modificat = false;
    /**
     * Items marked sters stay in the list but are left out by ArticoleRS.getResultsForList.
     */
    public boolean sters = false;

    /**
     * This getter and the ones through getDataOperatiuneNonNull map a null field to a default: 0
     * for numbers, an empty string for text and the current time for dates. A null date therefore
     * yields a new Date on each call, so two calls can differ.
     */
    public int getId() {
        if (id == null) {
            return 0;
        } else {
            return id.intValue();
        }
    }

    public long getComandaId() {
        if (comandaId == null) {
            return 0;
        } else {
            return comandaId.longValue();
        }
    }

    public Date getDataNonNull() {
        if (data == null) {
            return new Date();
        } else {
            return data;
        }
    }

    public short getTipLinie() {
        if (tipLinie == null) {
            return 0;
        } else {
            return tipLinie.shortValue();
        }
    }

    public int getOrdin() {
        if (ordin == null) {
            return 0;
        } else {
            return ordin.intValue();
        }
    }

    public int getTipArticolId() {
        if (tipArticolId == null) {
            return 0;
        } else {
            return tipArticolId.intValue();
        }
    }

    public String getCodEANNonNull() {
        if (codEAN == null) {
            return "";
        } else {
            return codEAN;
        }
    }

    public String getDenumireArticolNonNull() {
        if (denumireArticol == null) {
            return "";
        } else {
            return denumireArticol;
        }
    }

    public String getUmNonNull() {
        if (um == null) {
            return "";
        } else {
            return um;
        }
    }

    public double getCantitate() {
        if (cantitate == null) {
            return 0;
        } else {
            return cantitate.doubleValue();
        }
    }

    public double getCantitateLivrata() {
        if (cantitateLivrata == null) {
            return 0;
        } else {
            return cantitateLivrata.doubleValue();
        }
    }

    public double getCantitateRidicata() {
        if (cantitateRidicata == null) {
            return 0;
        } else {
            return cantitateRidicata.doubleValue();
        }
    }

    public Date getDataOperatiuneNonNull() {
        if (dataOperatiune == null) {
            return new Date();
        } else {
            return dataOperatiune;
        }
    }

    /**
     * With true, every field goes through its defaulting getter, so the copy has no nulls. With
     * false, the numeric wrappers are unboxed and re-boxed, so id, comandaId, tipLinie, ordin,
     * tipArticolId and the three quantities must all be non-null or a NullPointerException is
     * thrown. Dates and strings are copied as references in either mode.
     */
    public Articol getClone(boolean replaceNullsWithDefaults) {
        Articol c = new Articol();

        c.id = replaceNullsWithDefaults ? getId() : this.id.intValue();
        c.comandaId = replaceNullsWithDefaults ? getComandaId() : this.comandaId.longValue();
        c.data = replaceNullsWithDefaults ? getDataNonNull() : this.data;
        c.tipLinie = replaceNullsWithDefaults ? getTipLinie() : this.tipLinie.shortValue();
        c.ordin = replaceNullsWithDefaults ? getOrdin() : this.ordin.intValue();
        c.tipArticolId = replaceNullsWithDefaults ? getTipArticolId() : this.tipArticolId.intValue();
        c.codEAN = replaceNullsWithDefaults ? getCodEANNonNull() : this.codEAN;
        c.denumireArticol = replaceNullsWithDefaults ? getDenumireArticolNonNull() : this.denumireArticol;
        c.um = replaceNullsWithDefaults ? getUmNonNull() : this.um;
        c.cantitate = replaceNullsWithDefaults ? getCantitate() : this.cantitate.doubleValue();
        c.cantitateLivrata = replaceNullsWithDefaults ? getCantitateLivrata() : this.cantitateLivrata.doubleValue();
        c.cantitateRidicata = replaceNullsWithDefaults ? getCantitateRidicata() : this.cantitateRidicata.doubleValue();
        c.dataOperatiune = replaceNullsWithDefaults ? getDataOperatiuneNonNull() : this.dataOperatiune;

        // The list-state flags are copied unchanged in both modes, so a clone keeps its edit and
        // delete marks.
        c.modificat = this.modificat;
        c.sters = this.sters;
        return c;
    }

    /**
     * Returns an empty string for a null ordin, not "0", so a line with no order number shows a
     * blank.
     */
    public String getOrdinText() {
        String text = "";
        if (this.ordin != null)
            text = this.ordin.toString();
        return text;
    }

    /**
     * Returns "0" when the quantity is null and otherwise formats it with Utils.doubleToString
     * using 0 as the second argument. The two methods below work the same way for the delivered
     * and picked-up quantities.
     */
    public String getCantText(int decimals) {
        String text = "0";
        if (this.cantitate != null)
            text = Utils.doubleToString(this.cantitate, 0);
        return text;
    }

    public String getCantLivText(int decimals) {
        String text = "0";
        if (this.cantitateLivrata != null)
            text = Utils.doubleToString(this.cantitateLivrata, 0);
        return text;
    }

    public String getCantRidText(int decimals) {
        String text = "0";
        if (this.cantitateRidicata != null)
            text = Utils.doubleToString(this.cantitateRidicata, 0);
        return text;
    }

    /**
     * Fills the company and user fields of the request from prefs and sends queryKey as its
     * decimal text, for example 42 becomes "42". The elemente list holds just this line. The line
     * is added as a getClone(true) copy, so the request carries no nulls and later edits to this
     * object do not change it.
     */
    public ArticoleRQ getRQforUpdate(FMPreferences prefs, long queryKey)
    {
        ArticoleRQ rq = new ArticoleRQ();
        rq.companieId = prefs.get_comp_id();
        rq.companie = prefs.get_comp_name("");
        rq.user_id = prefs.get_user_id("");
        rq.user_name = prefs.get_user_name("");
        rq.query_key = "" + queryKey;
        rq.elemente = new ArrayList<Articol>();

        Articol itemClone = getClone(true);
        rq.elemente.add(itemClone);

        return rq;
    }
}
