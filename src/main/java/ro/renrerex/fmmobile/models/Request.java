/*
 * Empty subclass of Message that request types such as PostRQ extend.
 */
package ro.renrerex.fmmobile.models;

public class Request extends Message {
} // Request
