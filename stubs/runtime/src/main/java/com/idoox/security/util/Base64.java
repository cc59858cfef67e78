// Stand-in for the SOAP runtime's security Base64 encoder, handing on to java.util.Base64.
package com.idoox.security.util;

public final class Base64 {

    private Base64() {
    }

    /** Encodes the bytes; with lineBreaks the output is broken into MIME lines. */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return com.idoox.util.Base64.encode(data, lineBreaks);
    }
}
