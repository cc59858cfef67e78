// Stand-in for the SOAP runtime's header processor: clients run processOutput before a call is sent,
// servers run processInput before the service is called.
package org.idoox.xmlrpc.header;

import org.idoox.xmlrpc.Message;

public interface HeaderProcessor {

    void processInput(Message message) throws HeaderProcessingException;

    void processOutput(Message message) throws HeaderProcessingException;

    void processInputFault(Message message) throws HeaderProcessingException;

    void processOutputFault(Message message) throws HeaderProcessingException;
}
