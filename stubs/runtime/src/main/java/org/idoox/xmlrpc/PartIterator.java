// Stand-in for the SOAP runtime's iterator over message parts.
package org.idoox.xmlrpc;

import java.util.Iterator;

public class PartIterator {

    private final Iterator<MessagePart> parts;

    PartIterator(Iterator<MessagePart> parts) {
        this.parts = parts;
    }

    public boolean hasNext() {
        return parts.hasNext();
    }

    public Object next() {
        return parts.next();
    }
}
