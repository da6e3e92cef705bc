package org.ksoap2.serialization;

// The AttributeInfo object represents an xml attribute.
public class AttributeInfo extends PropertyInfo {

}
