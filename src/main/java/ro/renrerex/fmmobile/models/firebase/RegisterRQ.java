/*
 * Request subclass carrying a VehiculToken together with companieId and companie values.
 */
package ro.renrerex.fmmobile.models.firebase;

import ro.renrerex.fmmobile.models.Request;

public class RegisterRQ extends Request {
    public VehiculToken vehicul_token;
    public Integer companieId;
    public String companie;
}
