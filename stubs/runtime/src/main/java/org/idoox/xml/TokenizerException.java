// Stand-in for the SOAP runtime's tokenizer exception.
package org.idoox.xml;

public class TokenizerException extends Exception {

    public TokenizerException(String message) {
        super(message);
    }

    public TokenizerException(String message, Throwable cause) {
        super(message, cause);
    }

    public TokenizerException(Throwable cause) {
        super(cause);
    }
}
