/*
 * Checked exception for authority setup failures that keeps an optional cause in its own field,
 * reads it back through getNestedException and appends it to toString.
 */
package org.ixretia.card.saml.authority;

public class ConfigurationException extends Exception {

    private Throwable throwable = null;

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String msg) {
        super(msg);
    }

    public ConfigurationException(String msg, Throwable throwable) {
        super(msg);
        this.throwable = throwable;
    }

    public String toString() {
        if (throwable != null) {
            // The leading empty string makes this string concatenation, so a null message prints
            // as "null".
            return "" + getMessage() + " (child exception: " + throwable + " )";
        }
        return getMessage();
    }

    public Throwable getNestedException() {
        return throwable;
    }
}
