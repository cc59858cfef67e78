// Stand-in for the SOAP runtime's call context: the values of one call, current per thread.
package org.idoox.webservice;

import java.util.HashMap;

public class CallContext extends HashMap {

    private static final ThreadLocal<CallContext> CURRENT = ThreadLocal.withInitial(CallContext::new);

    /** The calling thread's current context. */
    public static CallContext getInstance() {
        return CURRENT.get();
    }

    /** Makes context the calling thread's current one and returns the one it replaces. */
    public static CallContext setInstance(CallContext context) {
        CallContext previous = CURRENT.get();
        CURRENT.set(context);
        return previous;
    }
}
