package com.google.zxing.client.result;

/**
 * The project's own copy of zxing core's enum (it takes the place of the jar's): the jar's
 * constants in the jar's order, plus NUMBER for a scanned number (NumberParsedResult).
 */
public enum ParsedResultType {
    ADDRESSBOOK,
    EMAIL_ADDRESS,
    PRODUCT,
    URI,
    TEXT,
    GEO,
    TEL,
    SMS,
    CALENDAR,
    WIFI,
    ISBN,
    VIN,
    NUMBER
}
