// Stand-in for the SOAP runtime's protocol repository: SOAP is the one protocol.
package org.idoox.wasp;

public class ProtocolRepository {

    public ProtocolHandler getProtocolHandler(String name) {
        return new ProtocolHandler();
    }
}
