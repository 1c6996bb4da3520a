/*
 * Carries a login reply: a list of companies, one company, a vehicle and a token.
 */
package ro.renrerex.fmmobile.models;

import java.util.List;

public class LoginRS extends Response {
    public List<Companie> companii;
    public Companie companie;
    public Vehicul vehicul;
    public Token token;
}
