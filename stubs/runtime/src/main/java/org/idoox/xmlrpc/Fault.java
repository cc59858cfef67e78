// Stand-in for the SOAP runtime's SOAP 1.1 fault.
package org.idoox.xmlrpc;

public class Fault {

    private final String faultString;

    public Fault(String faultString) {
        this.faultString = faultString;
    }

    public String getFaultString() {
        return faultString;
    }
}
