// Stand-in for the PIM API (JSR 75): an open PIM list.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int field, int element);

    String getAttributeLabel(int attribute);

    void close() throws PIMException;
}
