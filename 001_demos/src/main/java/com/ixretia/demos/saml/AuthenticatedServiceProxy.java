/*
 * Client-side view of the authenticated service's two remote methods, used as the type of the
 * looked-up proxy.
 */
package com.ixretia.demos.saml;

public interface AuthenticatedServiceProxy {

    public String getAuthInfo();
    public boolean verifySAMLProfile();
}
