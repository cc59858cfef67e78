// Stand-in for the SOAP runtime's holder of namespace declarations: prefixes[i] is bound to prefixValues[i].
package org.idoox.xml;

public class DeclaredPrefixesStack {
    public int used;
    public String[] prefixes = new String[4];
    public String[] prefixValues = new String[4];

    /** Makes room for count more declarations after the used ones. */
    public void enlarge(int count) {
        if (used + count > prefixes.length) {
            int size = Math.max(used + count, prefixes.length * 2);
            prefixes = java.util.Arrays.copyOf(prefixes, size);
            prefixValues = java.util.Arrays.copyOf(prefixValues, size);
        }
    }
}
