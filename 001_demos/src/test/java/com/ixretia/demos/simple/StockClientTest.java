/*
 * Runs the simple stock client against the shared demo server and checks what the token header
 * processor does with its credentials. The test user gets two quotes, and the second request
 * reuses the cached token. A wrong password or an unknown user gets a fault, and a proxy used
 * directly works once name and password are put into its call context.
 */
package com.ixretia.demos.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.demos.DemoServer;

import java.util.Arrays;
import java.util.HashMap;

import org.idoox.wasp.SoapFaultException;
import org.idoox.webservice.client.WebServiceHelper;
import org.idoox.webservice.client.WebServiceLookup;
import org.junit.BeforeClass;
import org.junit.Test;

public class StockClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DemoServer.start();
    }

    @Test
    public void quotesForTestUserAndTokenCachedOnSecondCall() throws Exception {
        String printed = DemoServer.printed(() -> StockClient.main(new String[] {"test", "password"}));
        assertTrue(printed, printed.contains("SUNW 10.0"));
        assertTrue(printed, printed.contains("BEAS 11.0"));
        // The cached-token message must come after the validation message and before the second
        // quote, which shows the second request reused the token instead of signing in again.
        int cached = printed.indexOf("Cached token found.");
        assertTrue(printed, cached > printed.indexOf("Validating auth token") && cached < printed.indexOf("BEAS 11.0"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        assertAuthenticationFails("test", "wrong");
    }

    @Test
    public void otherUserFails() throws Exception {
        assertAuthenticationFails("guest", "guest");
    }

    private static void assertAuthenticationFails(String name, String password) throws Exception {
        try {
            DemoServer.printed(() -> StockClient.main(new String[] {name, password}));
            fail("the quotes were given to " + name);
        } catch (SoapFaultException e) {
            assertEquals("Authentication failed.", e.getMessage());
        }
    }

    @Test
    public void availableStocksThroughProxy() throws Exception {
        StockProxy proxy = (StockProxy) new WebServiceLookup().lookup("http://localhost:6060/SimpleSSO/", StockProxy.class);
        HashMap context = WebServiceHelper.getCallContext(proxy);
        // ClientAuthenticator reads these two keys from this same context on the proxy's first
        // call and caches the token there.
        context.put(ClientAuthenticator.USERNAME, "test");
        context.put(ClientAuthenticator.PASSWORD, "password");
        assertEquals(Arrays.asList("SUNW", "MSFT", "BEAS"), proxy.getAvailableStocks());
    }
}
