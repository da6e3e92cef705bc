package org.ksoap2.serialization;

// simple class to handle forward references
// during multi ref resolution

class FwdRef {
    /**
     * List node; next links further pending references awaiting resolution.
     */
    Object obj;
    int index;
    FwdRef next;
}
