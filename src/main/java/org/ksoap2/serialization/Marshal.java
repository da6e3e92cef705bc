/*
 * Converts instances of one type to and from XML, reading them with a pull parser and writing them
 * with a serializer; register attaches this converter to a given SoapSerializationEnvelope.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal {

    Object readInstance(XmlPullParser parser, String namespace, String name,
			PropertyInfo expectedType) throws IOException,
			XmlPullParserException;

	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	/**
	 * Registers this marshal with the given envelope.
	 *
	 * @param cm
	 */
	void register(SoapSerializationEnvelope cm);
}
