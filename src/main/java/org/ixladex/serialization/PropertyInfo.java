package org.ixladex.serialization;

// Describes one property of a KvmSerializable; AttributeInfo extends it for xml attributes.
public class PropertyInfo {
}
