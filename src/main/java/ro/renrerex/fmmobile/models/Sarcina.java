/*
 * Holds one stop of a delivery route, as filled from JSON, and derives display data from it.
 * Getters turn missing or non-positive boxed values into 0, so callers can compare with == and >.
 * Other helpers build the map position, the address and document text, the time window, the marker
 * label, the polyline points and the colours. The private order set through setOrder is only a
 * fallback for the stop's order in the route. getClone gives a copy that starts with no comenzi,
 * no order and no dataOrdonare.
 */
package ro.renrerex.fmmobile.models;

import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.R;
import ro.renrerex.fmmobile.Utils;

public class Sarcina implements Serializable{

    public Integer ordineInRuta, ordineOprire, ordineOprireClient, nrRuta, abatere;
    public long punctDeAtinsID;
    public int statusID;
    public Integer statusPunctDeAtinsID;
    public short tipPOIID;
    public Integer idPOI;
    public String denumirePOI, statusPunctDeAtins;
    public Integer clientId;
    public Date dataSosireProgramata, dataSosireReala, dataPlecareProgramata, dataPlecareReala;
    public Double latitudine, longitudine;
    public Long comandaId;
    public String tipDocument;
    public String serieDocument;
    public Date dataLivrare;
    public String codAWB;
    public String adresaLocatie;
    public String adresaClient;
    public String observatii;
    public String denumireRuta;
    public String nrInmatriculare;
    public String numeSofer;
    public Integer statusSarcinaID;
    public String statusSarcina;
    public Integer vehiculId;
    public String vehiculIdErp;
    public Integer soferId;
    public String soferIdErp;
    public Date dataOrdonare; // campul pe care se face ordonarea in lista
    public String oraMin;
    public String oraMax;
    public Boolean rerutarePuncteDeAtins;
    /**
     * Text of "lat lon" pairs separated by commas, parsed by getListaPuncte.
     */
    public String puncte;
    /**
     * The grouped orders behind this stop; getResultsGrouped fills it, and getTitleIcon uses its
     * size for the marker label.
     */
    public List<Comanda> comenzi;

    /**
     * Set by the grouping and sorting code when another order for the same client and route
     * exists; getClone copies it.
     */
    public boolean hasRelatives = false;

    // constante de status pentru punctele de atins
    public final static int STATUS_POI_RATAT = 1;
    public final static int STATUS_POI_INTARZIAT = 2;
    public final static int STATUS_POI_ATINS = 3;
    public final static int STATUS_POI_NEATINS = 4;
    public final static int STATUS_POI_MAI_DEVREME = 5;

    /**
     * Boxed so that null means unset; getOrdineInRuta uses it only when ordineInRuta is missing or
     * not positive.
     */
    private Integer order;

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Copies field by field, so Date and other object references are shared with the source, not
     * duplicated. comenzi, dataOrdonare and order are not copied, so the copy starts with comenzi
     * null and order unset.
     */
    public Sarcina getClone() {
        // clona
        Sarcina punct = new Sarcina();
        punct.dataSosireProgramata = this.dataSosireProgramata;
        punct.dataSosireReala = this.dataSosireReala;
        punct.dataPlecareProgramata = this.dataPlecareProgramata;
        punct.dataPlecareReala = this.dataPlecareReala;

        punct.idPOI = this.idPOI;

        punct.denumirePOI = this.denumirePOI;
        punct.denumireRuta = this.denumireRuta;
        punct.abatere = this.abatere;
        punct.statusID = this.statusID;
        punct.latitudine = this.latitudine;
        punct.longitudine = this.longitudine;
        punct.tipPOIID = this.tipPOIID;

        punct.punctDeAtinsID = this.punctDeAtinsID;
        punct.statusPunctDeAtinsID = this.statusPunctDeAtinsID;
        punct.statusPunctDeAtins = this.statusPunctDeAtins;
        punct.statusSarcinaID = this.statusSarcinaID;
        punct.statusSarcina = this.statusSarcina;

        punct.codAWB = this.codAWB;
        punct.adresaClient = this.adresaClient;
        punct.adresaLocatie = this.adresaLocatie;
        punct.observatii = this.observatii;
        punct.comandaId = this.comandaId;
        punct.clientId = this.clientId;
        punct.tipDocument = this.tipDocument;
        punct.serieDocument = this.serieDocument;
        punct.dataLivrare = this.dataLivrare;
        punct.vehiculId = this.vehiculId;
        punct.vehiculIdErp = this.vehiculIdErp;

        punct.nrInmatriculare = this.nrInmatriculare;
        punct.soferId = this.soferId;
        punct.soferIdErp = this.soferIdErp;
        punct.numeSofer = this.numeSofer;

        punct.oraMin = this.oraMin;
        punct.oraMax = this.oraMax;
        punct.nrRuta = this.nrRuta;
        punct.ordineInRuta = this.ordineInRuta;
        punct.ordineOprire = this.ordineOprire;
        punct.ordineOprireClient = this.ordineOprireClient;
        punct.puncte = this.puncte;
        punct.rerutarePuncteDeAtins = this.rerutarePuncteDeAtins;

        punct.hasRelatives = this.hasRelatives;



        return punct;
    }

    /**
     * A null comandaId reads as 0, which lets callers compare ids with == and test them with > 0.
     */
    public long getComandaId() {
        if (comandaId != null) return comandaId;
        return 0;
    }

    public long getClientId() {
        if (clientId != null) return clientId;
        return 0;
    }

    /**
     * A coordinate of exactly 0 counts as missing; for example, latitude 44.4 with longitude 0
     * gives false.
     */
    public boolean validLocation() {
        if (latitudine!=null && latitudine!=0 && longitudine!=null && longitudine!=0) return true; else return false;
    }

    /**
     * An invalid location falls back to (0,0) rather than null, so callers always get a LatLng.
     */
    public LatLng getLocation() {
        if (validLocation()) return new LatLng(latitudine, longitudine);
        return new LatLng(0,0);
    }

    /**
     * Only a positive clientId marks a client stop, and that decides which address getAdresa
     * returns.
     */
    public boolean isClient() {
        if (clientId != null && clientId>0) return true; else return false;
    }

    public boolean hasDocument() {
        return !Utils.isNullOrEmpty(serieDocument);
    }

    public String getDocumentTitle() {
        return hasDocument()? tipDocument + " " + serieDocument : "";
    }

    public String getAdresa() {
        if (isClient()) return adresaClient; else return adresaLocatie;
    }

    /**
     * For example, adresaLocatie "Str A" and adresaClient "Str B" give " Str A", a line separator,
     * then "***Str B***". With no client address, only " Str A" is returned.
     */
    public String getAdresaMarker() {
        String result = " " + adresaLocatie;
        String clientAddress = "";
        if (!Utils.isNullOrEmpty(result) && !Utils.isNullOrEmpty(adresaClient)) {
            clientAddress = "***" + adresaClient + "***";
            result = result + System.lineSeparator();
        }
        result = result + clientAddress;
        return result;
    }

    public String getInfo() {
        return observatii;
    }

    public int getStatusPunctDeAtinsID() {
        if (statusPunctDeAtinsID!=null) return statusPunctDeAtinsID;
        return 0;
    }

    /**
     * When dataLivrare is set, its hour and minute go on a second line, for example the status
     * text, a newline, then "14:30".
     */
    public String getStatusPunctDeAtins() {
        String desc = "" + statusPunctDeAtins;
        if(dataLivrare!=null){
            desc +=   "\n" + Utils.dateToString(dataLivrare, "HH:mm");
        }
        return desc;
    }

    public boolean isValidStatusPunctDeAtins() {
        if (statusPunctDeAtinsID != null && statusPunctDeAtinsID > 0) return true; else return false;
    }

    /**
     * A null flag counts as false; INVISIBLE, not GONE, keeps the view's space in the layout.
     */
    public int getReroutingVisibility() {
        int result = View.INVISIBLE;
        if (rerutarePuncteDeAtins!=null && rerutarePuncteDeAtins) result = View.VISIBLE;
        return result;
    }

    public Date getOraMinima() {
        return Utils.stringHourToDate(oraMin);
    }

    public Date getOraMaxima() {
        return Utils.stringHourToDate(oraMax);
    }

    /**
     * Both bounds must parse and the end must be strictly later, so "08:00 - 08:00" gives false
     * even though getInterval would still build an interval.
     */
    public boolean hasInterval() {
        if (getOraMinima()!=null && getOraMaxima()!=null && getOraMaxima().after(getOraMinima())) return true; else return false;
    }

    public String getProgramareText() {
        return oraMin + " - " + oraMax;
    }

    /**
     * Returns null unless both hour strings parse; it does not check that the end comes after the
     * start.
     */
    public IntervalOrar getInterval() {
        IntervalOrar result = null;
        Date oraMinima = getOraMinima();
        Date oraMaxima = getOraMaxima();
        if (oraMinima != null && oraMaxima != null) result = new IntervalOrar(oraMinima, oraMaxima);
        return result;
    }

    public String getOraSosire() {
        return Utils.dateToString(dataSosireProgramata, "HH:mm");
    }

    public String getOraPlecare() {
        return Utils.dateToString(dataPlecareProgramata, "HH:mm");
    }

    public String getOraSosireOraPlecare() {
        return getOraSosire() + " - " + getOraPlecare();
    }

    // ordineAfisare = "2" or "2-3"
    public String getTitleIcon() {
        String txt = "";
        // With several grouped orders, the label spans their positions; for example, ordineInRuta
        // 2 with 3 orders gives "2-4".
        if (comenzi!=null && comenzi.size()>1) {
            txt = getOrdineInRuta() + "-" + (getOrdineInRuta() + comenzi.size()-1);
        } else {
            txt = "" + getOrdineInRuta();
        }
        return txt;
    }

    /**
     * A positive ordineInRuta from the server wins. The order set by setOrder comes next, and 0 is
     * returned when neither is set.
     */
    public int getOrdineInRuta() {
        if (ordineInRuta != null && ordineInRuta > 0) return ordineInRuta;
        if (order != null) return order;
        return 0;
    }

    public int getNrRuta() {
        if (nrRuta != null && nrRuta > 0) return nrRuta;
        return 0;
    }

    public int getAbatere() {
        if (abatere != null && abatere > 0) return abatere;
        return 0;
    }


    /**
     * Parses puncte into map points. For example, "44.1 26.0, 44.2 26.1" splits on commas into two
     * pairs, and each pair splits on a space into latitude and longitude. A pair that does not
     * yield exactly two tokens is skipped.
     */
    public List<PunctMatrice> getListaPuncte() {
        List<PunctMatrice> lista = new ArrayList<>();
        if (!Utils.isNullOrEmpty(puncte)) {
            List<String> linii = Utils.csvToListText(puncte, ",");
            if (linii!=null && linii.size()>0) {
                for(String linie : linii) {
                    // The trim drops the space after each comma, so the split on a space yields
                    // just the two numbers.
                    List<String> punctText = Utils.csvToListText(linie.trim(), " ");
                    if (punctText!=null && punctText.size() == 2) {
                        double latitudine = Utils.stringToDouble(punctText.get(0));
                        double longitudine = Utils.stringToDouble(punctText.get(1));
                        lista.add(new PunctMatrice(latitudine, longitudine));
                    }
                }
            }
        }
        return lista;
    }

    /**
     * Route numbers 0 to 4 pick a fixed colour, and other route numbers keep light grey. Because
     * getNrRuta maps null or non-positive values to 0, a stop with no route gets the case 0
     * colour. Red also applies when the order is negative, which can only come from setOrder.
     */
    public int getRouteColor() {
        int result = Color.LTGRAY;
        if (getOrdineInRuta() >= 0) {
            switch (getNrRuta()) {
                case 0: result = Color.rgb(255, 0, 0); break;
                case 1: result = Color.rgb(0,153,255); break;
                case 2: result = Color.rgb(35,179,84); break;
                case 3: result = Color.rgb(255,204,0); break;
                case 4: result = Color.rgb(0,255,255); break;
            }
        } else {
            result = Color.RED;
        }
        return result;
    }

    /**
     * A stop with no positive comandaId gets the big white bullet. Otherwise the drawable follows
     * the route number the same way as getRouteColor, and route numbers with no case keep the
     * plain bullet.
     */
    public int getBulletColor() {
        int res = R.drawable.bullet_white_big;
        if (comandaId != null && comandaId > 0) {
            res = R.drawable.bullet;
            if (getOrdineInRuta() >= 0) {
                switch (getNrRuta()) {
                    case Color.LTGRAY: res = R.drawable.bullet_white_big; break;
                    case 0: res = R.drawable.bullet_red_big; break;
                    case 1: res = R.drawable.bullet_blue_big; break;
                    case 2: res = R.drawable.bullet_green_big; break;
                    case 3: res = R.drawable.bullet_yellow_big; break;
                    case 4: res = R.drawable.bullet_cyan_big; break;
                }
            }
        }
        return res;
    }
}
