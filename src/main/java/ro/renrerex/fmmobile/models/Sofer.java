/*
 * Plain driver record whose toString joins nume and prenume with one space and trims the ends, so
 * an empty prenume gives just the nume.
 */
package ro.renrerex.fmmobile.models;

public class Sofer {
    public Integer soferId;

    public String soferIdERP;

    public String departament;

    public String telefon;

    public String email;

    public String adresa;

    public String cnp;

    public String codRFID;

    public String nume;

    public String prenume;

    public Boolean sters;

    public String toString()
    {
        String output = nume + " " + prenume;

        output = output.trim();

        return output;
    }
}
