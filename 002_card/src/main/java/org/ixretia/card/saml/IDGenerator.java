package org.ixretia.card.saml;

import com.idoox.security.util.Base64;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
   This class implements a random string generator for use in SAML
   identifier attributes.
 */
public class IDGenerator {

    private static IDGenerator singleton = null;
    
    static {
        singleton = null;
        try {
            singleton = new IDGenerator();
        } catch (GeneralSecurityException e) {
            e.printStackTrace(System.err);
        }
    }
    
    public static IDGenerator getSingleton() {
        return singleton;
    }

    public static String nextId() {
        return singleton.next();
    }

    private SecureRandom random = null;

    /**
      Constructs the generator.
     
      @throws NoSuchAlgorithmException if the platform does not provide the SHA1PRNG algorithm.
      @throws NoSuchProviderException
     */
    public IDGenerator() throws NoSuchAlgorithmException, 
                                NoSuchProviderException {
        random = SecureRandom.getInstance("SHA1PRNG");
    }

    public String next() {
        byte[] bytes;
        bytes = new byte[20];
        random.nextBytes(bytes);
        return new String(Base64.encode(bytes, false));
    }


}
