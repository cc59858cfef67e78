// Stand-in for the SOAP runtime's XML tokenizer. States: 1 end of document, 2 start tag, 3 end tag, 4 content.
package org.idoox.xml;

import java.io.IOException;

public interface Tokenizer {

    /** Moves to the next token and returns its state. */
    byte next() throws TokenizerException, IOException;

    byte currentState();

    /** Reads the current start or end tag. */
    void readToken(Token dst) throws TokenizerException, IOException;

    /** The text of the current content token. */
    String readContent() throws TokenizerException;

    /** The local name of the current start or end tag. */
    String getLocalName() throws TokenizerException;

    /** Adds the declarations written on the current start tag to prefixes and returns their number. */
    int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes);
}
