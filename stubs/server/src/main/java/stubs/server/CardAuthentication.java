// Stand-in for the CARD sign-in server's token service at /waspcard/authentication/: tokens are random,
// remembered while the server runs, and verify only while remembered.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.ixretia.card.AuthenticationIface;

public class CardAuthentication implements AuthenticationIface {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public int verifyAuthenticationToken(byte[] authnToken) {
        return tokens.contains(new String(authnToken, StandardCharsets.US_ASCII)) ? VER_SUCCESS : VER_FAILURE;
    }

    public byte[] generateAuthenticationToken(String userName, String userPass) {
        byte[] random = new byte[20];
        RANDOM.nextBytes(random);
        String token = Base64.getEncoder().encodeToString(random);
        tokens.add(token);
        return token.getBytes(StandardCharsets.US_ASCII);
    }
}
