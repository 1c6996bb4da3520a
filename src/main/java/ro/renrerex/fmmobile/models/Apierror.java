/*
 * Carries an error returned by the API as a code, a text and a trace.
 */
package ro.renrerex.fmmobile.models;

public class Apierror {
    public String code;
    public String text;
    public String trace;
}
