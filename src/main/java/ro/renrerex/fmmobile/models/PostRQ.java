/*
 * Generic request sending a list of elements tagged with company and integration ids.
 */
package ro.renrerex.fmmobile.models;

import java.util.List;

public class PostRQ<T> extends Request {

    public String companie;
    public Integer companieId;
    public Integer integrareErpId;
    public List<T> elemente;
} // class
