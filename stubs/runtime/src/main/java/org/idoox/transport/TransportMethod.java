// Stand-in for the SOAP runtime's HTTP methods.
package org.idoox.transport;

public enum TransportMethod {
    POST
}
