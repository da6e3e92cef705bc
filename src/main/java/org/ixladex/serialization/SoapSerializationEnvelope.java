package org.ixladex.serialization;

// The envelope that a Marshal registers itself with.
public class SoapSerializationEnvelope {
}
