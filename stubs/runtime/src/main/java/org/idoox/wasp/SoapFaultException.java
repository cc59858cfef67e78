// Stand-in for the SOAP runtime's exception for a SOAP fault answer; its message is the fault string.
package org.idoox.wasp;

import org.idoox.xmlrpc.Fault;

public class SoapFaultException extends RuntimeException {

    public SoapFaultException(Fault fault) {
        super(fault.getFaultString());
    }
}
