package org.ixretia.card;

/**
 * The interface used by the mockup user's authenticator.
 */

public interface AuthenticationIface {
    public static final int VER_SUCCESS = 0;
    public static final int VER_FAILURE = 1;

    /**
     * Verifies whether an authentication token generated previously
     * by {@link #generateAuthenticationToken(String, String)} is valid.
     * @param authnToken the authentication token to be verified
     * @return {@link #VER_FAILURE} or {@link #VER_SUCCESS}.
     */
    int verifyAuthenticationToken(byte[] authnToken);

    /**
     * Generates a valid authentication token for the given login and password.
     * This method assumes that that login and password were accepted previously.
     * @param userName The login to be used to generate the token.
     * @param userPass The password to be used to generate the token.
     * @return an authentication token to be used in the verifyAuthenticationToken()
     */
    byte[] generateAuthenticationToken(String userName, String userPass);
}
