// Stand-in for the SOAP runtime's Base64 encoder, handing on to java.util.Base64.
package com.idoox.util;

public final class Base64 {

    private Base64() {
    }

    /** Encodes the bytes; with lineBreaks the output is broken into MIME lines. */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }
}
