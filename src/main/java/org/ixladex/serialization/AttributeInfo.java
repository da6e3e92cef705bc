package org.ixladex.serialization;

// The AttributeInfo object represents an xml attribute.
public class AttributeInfo extends PropertyInfo {

}
