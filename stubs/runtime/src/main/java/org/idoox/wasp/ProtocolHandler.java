// Stand-in for the SOAP runtime's SOAP protocol handler.
package org.idoox.wasp;

import org.idoox.transport.client.ClientConnection;
import org.idoox.xmlrpc.Message;

public class ProtocolHandler {

    public Message getMessage(ClientConnection connection) {
        return new Message(connection);
    }

    public void releaseMessage(Message message) {
    }
}
