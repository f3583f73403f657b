// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (not served by any registry): the
// name and type of one property of a KvmSerializable.
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;

    public String name;
    public Object type;
}
