// Stand-in for the SOAP runtime's client helper.
package org.idoox.webservice.client;

import java.lang.reflect.Proxy;

import org.idoox.webservice.CallContext;

public final class WebServiceHelper {

    private WebServiceHelper() {
    }

    /** The call context of a proxy that WebServiceLookup made. */
    public static CallContext getCallContext(Object proxy) {
        return ((WebServiceLookup.Call) Proxy.getInvocationHandler(proxy)).context;
    }
}
