package ro.renrerex.fmmobile.models;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.renrerex.fmmobile.Utils;

public class SarciniRS extends Response {
    public List<Sarcina> results = new ArrayList<>();

    public boolean hasResults() {
        return (results!=null && results.size()>0);
    }

    /**
     * True as soon as one element has both a positive route number and a positive position in
     * route.
     */
    public boolean isRouted() {
        boolean result = false;
        if (hasResults()) {
            for (Sarcina sarcina : results) {
                if (sarcina.nrRuta != null && sarcina.nrRuta > 0 ) {
                    if (sarcina.ordineInRuta != null && sarcina.ordineInRuta > 0) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public int getPosition(long punctDeAtinsID) {
        int result = -1;
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).punctDeAtinsID == punctDeAtinsID) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public int getPositionByCodAWB(String codAWB) {
        int result = -1;
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                // Matching ignores case. A null argument never matches.
                if (results.get(i).codAWB != null && results.get(i).codAWB.equalsIgnoreCase(codAWB)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public int getFirstPositionByPOIID(int poiID) {
        int result = -1;
        if (hasResults()) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).idPOI == poiID) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public Sarcina getItemByID(long punctDeAtinsID) {
        Sarcina result = null;
        int pos = getPosition(punctDeAtinsID);
        if (pos >= 0) {
            result = results.get(pos);
        }
        return result;
    }

    /**
     * Only a negative position yields null. A position past the end goes straight to List.get.
     */
    public Sarcina getItem(int pos) {
        Sarcina result = null;
        if (pos >= 0) {
            result = results.get(pos);
        }
        return result;
    }

    public Sarcina getItemByCodAWB(String codAWB) {
        Sarcina result = null;
        int pos = getPositionByCodAWB(codAWB);
        if (pos >= 0) {
            result = results.get(pos);
        }
        return result;
    }

    public Sarcina getFirstItemByPOIID(int poiID) {
        Sarcina result = null;
        int pos = getFirstPositionByPOIID(poiID);
        if (pos >= 0) {
            result = results.get(pos);
        }
        return result;
    }

    public int getReroutingVisibility() {
        int result = View.INVISIBLE;
        if (hasResults()) {
            // The first element's flag decides the visibility for the whole list.
            result = results.get(0).getReroutingVisibility();
        }
        return result;
    }

    public List<Comanda> getComenziRutaActula(int vehiculID, String nrInmatriculare) {
        List<Comanda> lista = new ArrayList<>();
        if (hasResults()) {
            boolean plecat = false; // pentru a nu pune punctul de depozit care figureaza primul punct din ruta
            for(Sarcina punct : results) {
                // The first depot (tipPOIID 1) marks the departure and is skipped. Points before
                // it are not skipped. A second depot ends the list.
                if (!plecat && punct.tipPOIID == 1) {
                    plecat = true;
                    continue; // sa nu adaugam aceste punct in lita de comenzi
                } else if (plecat && punct.tipPOIID == 1) {
                    break; // a ajuns la depozit pe final
                }
                Comanda c = new Comanda();
                c.comandaId = punct.getComandaId();
                // Without an AWB code, the point id in text form stands in as the ERP command id.
                c.comandaIdERP = Utils.isNullOrEmpty(punct.codAWB)? "" + punct.punctDeAtinsID : punct.codAWB;
                c.dataComanda = punct.dataSosireProgramata;
                c.dataLivrare = punct.dataPlecareProgramata;
                c.clientId = punct.clientId;
                c.clientIdERP = "" + punct.idPOI;
                c.punctInteresId = punct.idPOI;
                c.client = punct.denumirePOI;
                c.latitudine = punct.latitudine;
                c.longitudine = punct.longitudine;
                c.observatii = punct.observatii;
                c.adresa = punct.adresaClient;
                c.punctDeAtinsId = punct.punctDeAtinsID;
                c.codStatusLivrare = "" + punct.statusPunctDeAtinsID;
                c.tipPOIID = punct.tipPOIID;
                c.vehiculId = vehiculID;
                c.nrInmatriculare = nrInmatriculare;
                c.vehiculIdErp = punct.vehiculIdErp;
                c.oraMin = punct.oraMin;
                c.oraMax = punct.oraMax;

                // Only tasks with no status or with the open status become commands. Closed ones
                // still count for the depot and destination stops.
                if (punct.statusSarcinaID != null) {
                    if (punct.statusSarcinaID == Status.STATUS_SARCINA_DESCHISA) {
                        lista.add(c);
                    }
                } else {
                    lista.add(c);
                }

                // The destination itself is still added if its task is open. For example, types 1,
                // 2, 2, 4, 2 add the two 2s and the 4, then stop.
                if (punct.tipPOIID == 4) break; // dupa destinatie nu se mai adauga comenzi
            }
        }
        return lista;
    }

    public List<Sarcina> getResultsGrouped() {
        List<Sarcina> result = new ArrayList<>(); // lista finala
        Map<String, Sarcina> mapGroup = new LinkedHashMap<String, Sarcina>(); // lista mapata in functie de rute + oprire in ruta, pentru a pastra ordinea de afisare oricum
        boolean isRouted = isRouted();
        if (hasResults()) {
            String groupKey = ""; // in mod normal, se face grupare dupa ruta + oprire in ruta
            int order = 0;
            for (Sarcina sarcina : results) {
                if (isRouted) {
                    // in cazul asta, ori exista ordineOprire si ordine in ruta, ori avem un punct fara ordine
                    if (sarcina.ordineOprire != null && sarcina.ordineOprire > 0) {
                        // cheie de clasificare
                        groupKey = "" + sarcina.nrRuta + "_" + sarcina.ordineOprire + "_" + sarcina.clientId;
                    } else if ( sarcina.clientId != null && sarcina.clientId > 0) {
                        // in cazul asta, este un client fara ordineOprire
                        groupKey = "0_" + sarcina.clientId; // grupam in functie de clientId
                    } else {
                        // este un punct care nu are clientId
                        groupKey = "-1_" + sarcina.idPOI; // grupam in functie de punctul POI
                    }
                } else {
                    // cheie facila, pentru a nu inventa nimic, daca nu sunt pozitii in ruta
                    groupKey = "" + sarcina.clientId;
                }
                // The counter advances for every element, merged ones included. Unrouted clients
                // A, A, B therefore get order 1 for A and 3 for B, not 2.
                order++;
                if (!mapGroup.containsKey(groupKey)) {
                    // este prima punct cu aceasta proprietate, pe care o adaugam
                    Sarcina punct = sarcina.getClone();

                    // rutele nu sunt calculate. asa ca atunci, ordinea in mod normal este cea data de dispecer, singurul criteriu de ordonare disponibil
                    if (!isRouted) {
                        punct.setOrder(order);
                    }

                    punct.comenzi = new ArrayList<>();
                    // Every element of a group becomes one Comanda in the group's list, including
                    // the first. A group with three elements therefore gets comenzi.size() == 3,
                    // and the title icon shows a range.
                    Comanda o = new Comanda(sarcina.tipPOIID, sarcina.comandaId, sarcina.codAWB, sarcina.clientId, sarcina.denumirePOI, sarcina.idPOI, sarcina.latitudine, sarcina.longitudine, sarcina.adresaClient);
                    punct.comenzi.add(o);
                    mapGroup.put(groupKey, punct); // in mapa noastra tinem punctele grupate in functie de pozitia oprire in ruta, client, pentru a le afisa cu un singur marker
                } else {
                    // exista deja un punct cu aceeasi cheie de grupare
                    Sarcina punctCurent = mapGroup.get(groupKey);
                    if (punctCurent != null) {
                        Comanda o = new Comanda(sarcina.tipPOIID, sarcina.comandaId, sarcina.codAWB, sarcina.clientId, sarcina.denumirePOI, sarcina.idPOI, sarcina.latitudine, sarcina.longitudine, sarcina.adresaClient);
                        punctCurent.comenzi.add(o); // adaugam o noua comanda in lista
                    }
                }
            }
            // LinkedHashMap keeps the groups in the order their keys were first met in results.
            result.addAll(mapGroup.values());
        }

        // determinam pentru fiecare punct de atins daca mai exista comezi pe acelasi punct de livrare, pe aceeasi ruta. daca exista mai multe comenzi pe acelasi punct de livrare, dar pe rute diferite nu ne intereseaza
        for (Sarcina punctDeAtins : result) {
            if(punctDeAtins.getClientId() > 0) {
                boolean gasit = false;
                for (Sarcina punctSecund : results) {
                    // verificam daca sunt comenzi secundare la aceeasi destinatie, pe aceeasi ruta
                    if (punctSecund.getComandaId() != punctDeAtins.getComandaId() && punctSecund.getClientId() == punctDeAtins.getClientId() && punctSecund.getNrRuta() == punctDeAtins.getNrRuta()) {
                        gasit = true;
                        break;
                    }
                }
                if(gasit) {
                    punctDeAtins.hasRelatives = true;
                }
            }
        }
        return result;
    }

    public List<Sarcina> getResultsSorted(final boolean descending) {
        List<Sarcina> listaSortata = new ArrayList<>();
        if (hasResults()) {
            listaSortata.addAll(results);
            // Collections.sort is stable, so elements with equal dataOrdonare keep their order
            // from results.
            Collections.sort(listaSortata, new Comparator<Sarcina>(){
                @Override
                public int compare(Sarcina p1, Sarcina p2) {
                    if (descending) {
                        return p1.dataOrdonare.compareTo(p2.dataOrdonare) * -1;
                    } else {
                        return p1.dataOrdonare.compareTo(p2.dataOrdonare);
                    }
                }
            });
        }
        // determinam pentru fiecare punct de atins daca mai exista comezi pe acelasi punct de livrare, pe aceeasi ruta. daca exista mai multe comenzi pe acelasi punct de livrare, dar pe rute diferite nu ne intereseaza
        for (Sarcina punctDeAtins : listaSortata) {
            if(punctDeAtins.getClientId() > 0) {
                boolean gasit = false;
                for (Sarcina punctSecund : listaSortata) {
                    // verificam daca sunt comenzi secundare la aceeasi destinatie, pe aceeasi ruta
                    if (punctSecund.getComandaId() != punctDeAtins.getComandaId() && punctSecund.getClientId() == punctDeAtins.getClientId() && punctSecund.getNrRuta() == punctDeAtins.getNrRuta()) {
                        gasit = true;
                        break;
                    }
                }
                if(gasit) {
                    punctDeAtins.hasRelatives = true;
                }
            }
        }
        return listaSortata;
    }

    /**
     * Counts elements with a positive comandaId, not distinct commands.
     */
    public int getNumberComenzi() {
        int nrComenzi = 0;
        if (hasResults()) {
            for(Sarcina s : results) {
                if (s.getComandaId() > 0) {
                    nrComenzi++;
                }
            }
        }
        return nrComenzi;
    }

    public static SarciniRS deserialize(String strResponse) {
        // The format has no time zone, so Gson reads the dates in the device's default time zone.
        // Malformed JSON throws from fromJson.
        String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss";
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(strDateFormat);
        Gson gson = gsonBuilder.create();
        return gson.fromJson(strResponse, SarciniRS.class);
    }
}
