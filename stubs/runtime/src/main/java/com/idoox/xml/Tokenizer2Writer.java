// Stand-in for the SOAP runtime's token copier.
package com.idoox.xml;

import java.io.IOException;

import org.idoox.xml.Attribute;
import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;

public final class Tokenizer2Writer {

    private Tokenizer2Writer() {
    }

    /** Copies the element at the tokenizer's start tag, declarations and attributes included; stops at its end tag. */
    public static void copy(Tokenizer source, TokenWriter dest) throws TokenizerException, IOException {
        copy(source, dest, null);
    }

    /** As copy, with the element at lastChild's start tag copied in as the last child of the copied element. */
    public static void copy(Tokenizer source, TokenWriter dest, Tokenizer lastChild) throws TokenizerException, IOException {
        Token token = new Token();
        DeclaredPrefixesStack prefixes = new DeclaredPrefixesStack();
        int depth = 0;
        for (byte state = source.currentState(); ; state = source.next()) {
            switch (state) {
                case 2:
                    source.readToken(token);
                    dest.enter(token.uri, token.localName);
                    prefixes.used = 0;
                    source.pushNewlyDeclaredPrefixes(prefixes);
                    for (int i = 0; i < prefixes.used; i++) {
                        dest.setPrefixForNamespace(prefixes.prefixes[i], prefixes.prefixValues[i]);
                    }
                    for (int i = 0; i < token.attEnd; i++) {
                        Attribute att = token.attArr[i];
                        dest.writeAttribute(att.uri, att.localName, att.value);
                    }
                    depth++;
                    break;
                case 3:
                    if (--depth == 0) {
                        if (lastChild != null) {
                            copy(lastChild, dest);
                        }
                        dest.leave();
                        return;
                    }
                    dest.leave();
                    break;
                case 4:
                    if (depth > 0) {
                        dest.writeContent(source.readContent());
                    }
                    break;
                default:
                    throw new TokenizerException("The element ended before its end tag");
            }
        }
    }
}
