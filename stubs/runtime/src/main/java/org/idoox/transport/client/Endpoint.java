// Stand-in for the SOAP runtime's HTTP endpoint.
package org.idoox.transport.client;

import java.net.MalformedURLException;
import java.net.URL;

import org.idoox.transport.TransportMethod;

public class Endpoint {

    private final URL url;

    public Endpoint(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public ClientConnection newConnection(TransportMethod method) {
        return new ClientConnection(url, method);
    }
}
