/*
 * Holds one flat row that joins delivery, routing, order, document and article data with client,
 * driver, vehicle and location. Display helpers build document and ramp titles, route numbers,
 * quantities and the map position from the nullable fields. ComenziDocumenteRS groups rows by
 * getSerieDocument and by getRampaTitle. ComenziDocumenteRampaComparator orders rows with
 * getNrRuta and getRampaDocument.
 */
package ro.renrerex.fmmobile.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

import ro.renrerex.fmmobile.Utils;

public class ComenziDocumente implements Serializable {
    public Long livrareId; // id pe tabela de livrari
    public Long rutareId; // id pe tabela de rutari
    public Long comandaId; // comanda id
    public String idERPComanda;
    public Long id; // id documente
    public Integer clientId;
    public Integer ordineOprireClient;
    public String client; // client nume
    public Date data;
    public Date dataDocument; // data document
    public Date dataPlecare;
    public Date dataSosire;
    public Integer ordin;
    public Integer ordineOprire;
    public Short tipLinie;
    public Integer tipArticolId; // articol id
    public String codEAN; // cod EAN
    public String idERPTipArticol;
    public String denumireArticol; // denumire articol
    public String um; // um
    public Double cantitate; // cant comandata
    public Double cantitateLivrata; // cant livrata
    public Double cantitateRidicata; // cant ridicata
    public Date dataOperatiune; // data operatiune
    public Integer zonaId;
    public String idERPZona;
    public String zona;
    public String serieDocument;
    public String tipDocument;
    public Integer nrRuta;
    public String rampa;
    public String sofer;
    public Integer soferId;
    public String idErpSofer;
    public String soferTelefon;
    public String nrInmatriculare;
    public Integer vehiculId;
    public String vehiculIdErp;
    public String tipArticol;
    public Integer tipActivitateId;
    public String tipActivitate;
    public String adresaClient; // adresa client
    public String localitateClient;
    public String judetClient;
    public Double latitudine;
    public Double longitudine;
    public String observatiiComanda;
    public String centruCost;
    public Integer centruCostId;
    public String adresaPunctInteres;
    public Integer integrareERPId;
    public String integrareERP;
    public String sofer2;
    public Integer soferId2;
    public String idErpSofer2;
    public String soferTelefon2;
    public Date dataLivrare;
    public Integer ordineInRuta;
    public Integer cod;


    /**
     * A row counts as having a document only when serieDocument is neither null nor empty.
     */
    public boolean hasDocument() {
        return !Utils.isNullOrEmpty(this.serieDocument);
    }

    /**
     * Returns an empty string for rows without a document. ComenziDocumenteRS uses this value as a
     * grouping key, so all such rows fall into one "" group.
     */
    public String getSerieDocument() {
        if (hasDocument()) {
            return this.serieDocument;
        } else {
            return "";
        }
    }

    /**
     * String concatenation turns a null rampa into the text "null", so this never returns null.
     */
    public String getRampaDocument() {
        return "" + this.rampa;
    }

    /**
     * Text and numeric forms of the route number: a null nrRuta gives an empty string here and 0
     * from getNrRuta.
     */
    public String getNrRutaText() {
        return this.nrRuta != null ? "" + this.nrRuta : "";
    }

    public int getNrRuta() {
        return this.nrRuta != null ? this.nrRuta.intValue() : 0;
    }

    /**
     * For a row with a document, it joins the type and the series with a space, and a null
     * tipDocument shows as "null". Otherwise it returns an empty string.
     */
    public String getDocumentTitle() {
        String result = null;
        if (hasDocument()) {
            result = this.tipDocument + " " + this.serieDocument;
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Route 3 with ramp "R2" gives "3 - R2". A null route and a null ramp give " - null". This
     * text is the ramp grouping key in ComenziDocumenteRS.
     */
    public String getRampaTitle() {
        return getNrRutaText() + " - " + getRampaDocument();
    }

    public String getOrdinText() {
        String text = "";
        if (this.ordin != null)
            text = this.ordin.toString();
        return text;
    }

    /**
     * Returns "0" for a null quantity and otherwise formats it with Utils.doubleToString using 0
     * as the second argument. The same holds for the delivered and picked-up variants below.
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
     * Both coordinates must be non-null and non-zero. getLocation falls back to (0, 0) when this
     * check fails.
     */
    public boolean validLocation() {
        boolean result = false;
        if (this.latitudine != null && this.latitudine != 0 && this.longitudine != null && this.longitudine != 0) {
            result = true;
        }
        return result;
    }

    public LatLng getLocation() {
        LatLng result;
        if (validLocation()) {
            result = new LatLng(this.latitudine, this.longitudine);
        } else {
            result = new LatLng(0d, 0d);
        }
        return result;
    }
}
