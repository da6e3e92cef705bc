package org.ksoap2.serialization;

// Stand-in for kSOAP 2's SoapSerializationEnvelope, which no registry serves: the envelope that a
// Marshal registers itself with.
public class SoapSerializationEnvelope {
}
