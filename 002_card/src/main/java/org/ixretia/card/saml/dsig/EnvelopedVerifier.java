package org.ixretia.card.saml.dsig;

import com.idoox.debug.Category;

import org.idoox.xml.Tokenizer;
import org.idoox.xml.security.SignatureFactory;
import org.idoox.xml.security.SignatureVerifier;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *	A class for verifying enveloped digital signatures. Its purpose is to make
 *	verifying enveloped digital signatures simpler for the users of this library.<br><br>
 *
 *	Static methods of this class serve for verifying of elements formed by
 *	enveloped digital signatures and for the enveloped signatures
 *	of these elements.<br><br>
 *
 *  To simplify the usage of the enveloped signature library, this class
 *  registers the enveloped transform by itself when it is loaded.
 *
 */
public final class EnvelopedVerifier {

	/**
	 *	Instance of Category for logging.
	 */
	private static volatile Category debug = Category
			.getCategory(EnvelopedVerifier.class.getName());

	/** Namespace of XML digital signature namespace **/
	public static final String XML_DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * Class cannot be initiated.
	 */
	private EnvelopedVerifier() {
	}


	/*
	 * This method in the static block ensures registering transforms service
	 *  initializes during loading this class.
	 */
	static {
		/*
		 * During loading this class registers enveloped transforms service.
		 */
		EnvelopedTransform.registerTransform();
	}

	/**
	 *	Verifies the element using its first enveloped signature. Tokenizers
	 * are created directly from the DOM of the signature and of the element.<br><br>
	 *
	 *	<b>NOTE:</b> The element has to be direct parent of the enveloped signature.
	 * The first enveloped signature found among its children is verified.
	 * At any other cases use one of remaining methods which verify element formed
	 * by enveloped signatures.
	 *
	 *	@param element the element formed by one enveloped signature, which will be verified
	 *	@throws IllegalArgumentException in case that element is null
	 *	@throws NullPointerException if the element has no enveloped digital
	 *	signature as a direct child
	 * 	@return boolean value whether the signature is OK
	 */
	public static final boolean verifyElement(Element element) throws IllegalArgumentException,
				   NullPointerException  {
		
		if (element == null) {
			throw new IllegalArgumentException("The given element is null!");
		}
		else {	
			// gets first enveloped signature
			Element signature = getEnvelopedSignature(element, 1);
			if (signature == null) throw new NullPointerException("There is no "+
						"enveloped signature as a direct child of the given element!");
			else return verifyElement(element, signature);
		}
	}

	/**
	 *	For verification of element implemented by digital signature enveloped.
	 * Tokenizers are created directly from the DOM of the signature and of the element.<br><br>
	 *
	 *	Recommended using: EnvelopedVerifier.verifyElement(<b>reference to element</b>);<br>
	 *	or<br>
	 *	SignatureVerifier.verify(<b>Tokenizer represented signature</b>, <b>Tokenizer
	 *		represented element with the enveloped signature</b>);<br>
	 *
	 *	@param element the element formed by one enveloped signature, which will be verified
	 *	@param signature the enveloped signature, a direct child of the element
	 *	@throws IllegalArgumentException in case that an argument is null or
	 * the argument "signature" is not a direct child of element
	 *	@throws IllegalStateException if the DOM cannot be manipulated
	 * 	@return boolean value whether the signature is OK
	 */
	public static final boolean verifyElement(Element element, Element signature)
			throws IllegalArgumentException {

		
		if (element == null) {
			throw new IllegalArgumentException("The given element is null!");
		}
		else if (signature == null) {
			throw new IllegalArgumentException("The given signature is null!");
		}
		else if (signature.getParentNode() != element) {
			throw new IllegalArgumentException("The given signature must be " +
				"direct successor of the element!");
		}
		else {
			
			// the signature is removed temporarily and inserted back afterwards
			Node nextNode=signature.getNextSibling();
			boolean removed=false;
			try {
				signature=(Element)element.removeChild(signature);
				
				// copy the namespace declarations of the element onto the detached signature
				NamedNodeMap attrs = element.getAttributes();
				for (int i = 0; i < attrs.getLength();i++) {
					Node att = attrs.item(i);
					String name = att.getNodeName();
					if (name.startsWith("xmlns:")) {
						String attrVal = signature.getAttribute(name);
						if ((attrVal==null) || (attrVal.length()==0)) signature.setAttribute(name, att.getNodeValue());
					} else if ("xmlns".equals(name)) {
						String attrVal = signature.getAttribute(name);
						if ((attrVal==null) || (attrVal.length()==0)) signature.setAttribute(name, att.getNodeValue());
					}
				}
				
				removed=true;
				
				Tokenizer sigTokenizer=new DOMTokenizer(signature);
				Tokenizer elemTokenizer=new DOMTokenizer(element);
				
				SignatureVerifier sigVer=SignatureFactory.getInstance().getSignatureVerifier();
				return sigVer.verify(sigTokenizer, elemTokenizer);

			} catch(DOMException e) {
				throw new IllegalStateException(e.getMessage());
			} finally {
				if (removed) {
					try {
						element.insertBefore(signature, nextNode);
					} catch(Exception e) {
						debug.error("Wrong DOM implementation or usage of the verifyElement method", e);
						throw new IllegalArgumentException(e.getMessage());
					}
				}
			}
		}  // if else
	} // verifyElement

	/**
	 *	Returns count of enveloped signatures, formed in parent element.
	 * 	@param element The element in which we will search all enveloped signatures
	 * 	@return count of enveloped signatures, other signatures will be omitted
	 */
	public static final int getCountOfSignatures(Element element) {
		if (element == null) {
			return 0;
		}
		else {
			NodeList sigs = element.getChildNodes();
			Node elem;
			String nodeName;
			int ret = 0;
			for(int i=0; i<sigs.getLength(); i++) {
				elem = sigs.item(i);
				if (elem.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = elem.getNodeName();
					if (nodeName.endsWith("Signature")) {
						// one more occur signature
						ret++;
					}
				}
			}
		 	return ret;
		}
  }

	/**
	 *	Gets reference to enveloped signature, which is directly child of the element.
	 *	@param element Element which is is formed by one or more enveloped signature
	 *	@param dsigNumber number of digital signature, one means the first digital
	 * signature in the element
	 *	@return a reference to the given enveloped signature from parent's collection of child
	 * nodes or null in case of wrong parameters
	 */
	public static final Element getEnvelopedSignature(Element element,
								 	int dsigNumber) {
		
		if (element == null) {
			return null;
		}
		if (dsigNumber < 1 ) {
			return null;
		}
		
		NodeList sigs = element.getChildNodes();
		Node elem;
		String nodeName;
		int ret = 0;
		for(int i=0; i<sigs.getLength(); i++) {
			elem = sigs.item(i);
			if (elem.getNodeType() == Node.ELEMENT_NODE) {
				nodeName = elem.getNodeName();
				if (nodeName.endsWith("Signature")) {
					// one more occur signature
					ret++;
					// is one of the searched signature ?
					if (ret == dsigNumber) {
						// OK our searching finished
						return (Element)elem;
					}
				}
			}
		}
	/* We have iterated all the children nodes of the father and didn't find the searched 
		signature*/
		return null;
	}
  
  /**
	 *	Checks whether the given signature contains x509 certificate or not.
	 *	@param signature the signature on which is performed this action
	 *	@return whether the signature contains X.509 certificate or not
	 */
	public static final boolean containsX509Certificate(Element signature) {
		/* We search for KeyInfo element. */
		Element elem = containsElement(signature, XML_DSIG_NAMESPACE, "KeyInfo");
		if (elem==null) {
			return false;
		} else {
			elem = containsElement(elem, XML_DSIG_NAMESPACE, "X509Data");
			if (elem==null) {
				return false;
			} else {
				elem = containsElement(elem, XML_DSIG_NAMESPACE, "X509Certificate");
				if (elem==null) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
  
  private static Element containsElement(Element element, String uri, 
  							String localName) {
  	if (element == null) return null;
		NodeList nl = element.getChildNodes();
		Node elem;
		String nodeName;
		
		for(int i=0; i<nl.getLength(); i++) {
			elem = nl.item(i);
			nodeName=elem.getNodeName();
			if (elem.getNodeType() == Node.ELEMENT_NODE) {
				if (nodeName.endsWith(localName)) {
					// this element has right local name
					return (Element)elem; // the namespace uri is not checked
					}
			}
		}
		return null;
	}

}
