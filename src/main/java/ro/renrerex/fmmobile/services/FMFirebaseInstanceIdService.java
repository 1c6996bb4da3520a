/*
 * Empty class with no members and no superclass beyond Object.
 */
package ro.renrerex.fmmobile.services;

public class FMFirebaseInstanceIdService {
}
