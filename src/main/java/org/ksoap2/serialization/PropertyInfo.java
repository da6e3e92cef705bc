package org.ksoap2.serialization;

// Stand-in for kSOAP 2's PropertyInfo, which no registry serves: it describes one property of a
// KvmSerializable; AttributeInfo extends it for xml attributes.
public class PropertyInfo {
}
