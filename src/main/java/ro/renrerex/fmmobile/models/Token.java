/*
 * Plain holder for an access token, its token type and an expires_in count.
 */
package ro.renrerex.fmmobile.models;

public class Token {
    public String access_token;
    public String token_type;
    public long expires_in;
}
