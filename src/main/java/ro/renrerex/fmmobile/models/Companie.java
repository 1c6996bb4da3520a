/*
 * Holds the company's id, name, a system unit setting and a logo URL.
 */
package ro.renrerex.fmmobile.models;

public class Companie {
    public int id;
    public String descriere;
    public Integer umSistem;
    public String logoURL;
}
