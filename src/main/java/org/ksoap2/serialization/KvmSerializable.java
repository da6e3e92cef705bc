/*
 * Exposes an object's properties by position: their count, their values, their descriptions, and
 * setting each one.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    public Object getProperty(int index);

    public int getPropertyCount();

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    public void setProperty(int index, Object value);
}
