// Stand-in for the SOAP runtime's tokenizer factory: stream tokenizers over StAX.
package org.idoox.xml;

import java.io.InputStream;

public class TokenizerFactory {

    /** A tokenizer standing on the document's first start tag. */
    public Tokenizer getTokenizer(InputStream in) throws TokenizerException {
        return new StreamTokenizer(in);
    }

    public void releaseTokenizer(Tokenizer tokenizer) {
    }
}
