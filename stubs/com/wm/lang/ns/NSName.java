// Stand-in for the integration server's NSName: a service name "folder.sub:service".
package com.wm.lang.ns;

public class NSName {
    private final String ifc;
    private final String node;

    private NSName(String ifc, String node) {
        this.ifc = ifc;
        this.node = node;
    }

    /**
     * Parses "interface:node". Without a colon the part after the last dot is the node. Null gives
     * null.
     */
    public static NSName create(String fullName) {
        if (fullName == null) {
            return null;
        }
        String s = fullName.trim();
        int i = s.lastIndexOf(':');
        if (i < 0) {
            i = s.lastIndexOf('.');
        }
        if (i < 0) {
            return new NSName("", s);
        }
        return new NSName(s.substring(0, i), s.substring(i + 1));
    }

    public String getInterfaceName() {
        return ifc;
    }

    public String getNodeName() {
        return node;
    }

    public String getFullName() {
        return ifc.isEmpty() ? node : ifc + ":" + node;
    }

    public String toString() {
        return getFullName();
    }

    public boolean equals(Object o) {
        return o instanceof NSName && ((NSName) o).getFullName().equals(getFullName());
    }

    public int hashCode() {
        return getFullName().hashCode();
    }
}
