/*
 * Wraps a DOM Element so it can be used as a StatusDetailElement, and serializes it by walking a
 * DOMTokenizer over the element and replaying each event into a TokenWriter. A start event opens
 * an element and carries over its namespace declarations and attributes. An end event closes it,
 * and content is written as text. Any TokenizerException, including those the loop throws for an
 * unexpected state, reaches the caller as an IllegalStateException.
 */
package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;

import org.idoox.xml.Attribute;
import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.ixretia.card.saml.dsig.DOMTokenizer;
import org.w3c.dom.Element;

/** User enters DOM document as StatusDetailElement
*/
public class DOMStatusDetailElement extends StatusDetailElement {
    // ---------------- variables ----------------

    private Element element = null;

	/** returns wrapped DOM element */
	public Element getElement() {
		return element;	
	}

	public void setElement(Element element) {
		this.element = element;	
	}

    /** writes wrapped DOM element to specified TokenWriter
       simply converts DOM document thus timing can be bad
      @param dest TokenWriter to write to
     * @exception IOException on IO exception
     * @exception IllegalStateException if the element cannot be tokenized
    */
	public void serialize(TokenWriter dest) throws IOException, IllegalStateException {
		// A missing element is not an error; nothing is written.
		if (element == null) {
			return;	
		}

		Tokenizer source = new DOMTokenizer(element);
		try {
			Token token = new Token();
			// The state is checked once before the loop, so a tokenizer that starts anywhere other
			// than a start token or content is rejected.
			byte state = source.currentState();
			// 2 = start token, 4 = content
	        if (state != 2 && state != 4) {
    	        throw new TokenizerException("Source must be in START_TOKEN or CONTENT state");
        	}

	        // One stack is reused for every start token.
	        DeclaredPrefixesStack pStack = new DeclaredPrefixesStack();
			// 1 = end of document
			while (state != 1) {
				switch (state) {
            		case 2:
						source.readToken(token);
			            dest.enter(token.uri, token.localName);

						// Resetting the count before each push means only the current element's
						// newly declared prefixes are passed on, not those of its ancestors.
						pStack.used = 0;
                		source.pushNewlyDeclaredPrefixes(pStack);
                		for (int i=0; i<pStack.used; i++) {
                    		dest.setPrefixForNamespace(pStack.prefixes[i], pStack.prefixValues[i]);
                		}

                		// Namespace declarations are turned into prefix mappings instead of plain
                		// attributes: xmlns:p maps prefix p, a bare xmlns sets the default prefix
                		// "", and every other attribute is written as is.
                		for (int i=0; i < token.getAttributeCount(); i++) {
                			Attribute attr =  token.attArr[i];
                			if ("xmlns".equals(attr.prefix)) {
                				dest.setPrefixForNamespace(attr.localName, attr.value);
                			} else if ("xmlns".equals(attr.qName)) {
                				dest.setPrefixForNamespace("", attr.value);
                			} else {
                    			dest.writeAttribute(attr.uri, attr.localName, attr.value);
                			}
                		}
                		break;
            		// State 3 calls leave, which pairs with the enter of the matching start token.
            		case 3:
                		dest.leave();
                		break;
                	case 4:
                    	dest.writeContent(source.readContent());
                    	break;
                    default:
                    	throw new TokenizerException("Invalid tokenizer state returned !");
            	}
            	// The loop advances only after the current state is handled, and it stops when
            	// next returns 1.
            	state = source.next();
			}
		} catch (TokenizerException e) {
        	// The tokenizer's message is appended so the cause of the failure is kept.
        	throw new IllegalStateException("DOMStatusDetail element cannot be serialized successfully! " + e.getMessage());
    	}
	}
}
