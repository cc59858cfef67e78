package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;

import org.idoox.xml.TokenWriter;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;element name="StatusDetail" type="samlp:StatusDetailType" /&gt;
	&lt;complexType name="StatusDetailType"&gt;
	  &lt;sequence max ?</p>
		&lt;any##other processContents="lax" minOccurs="0" maxOccurs="unbounded" /&gt;
		&lt;!-- (1,1) elements from (0,unbounded) namespaces --&gt;
	  &lt;/sequence>
	&lt;/complexType&gt;
	</pre>
*/
public abstract class StatusDetailElement {
	/**
	 * Protected so that only subclasses, such as DOMStatusDetailElement, create instances; each
	 * subclass decides how its content is serialized.
	 */
	protected StatusDetailElement() {		
	}

	/** Writes object to specified dest
	  @param dest TokenWriter to write to
     * @exception IOException on IO exception
     * @exception IllegalStateException if object cannot be serialized
	*/
	public abstract void serialize(TokenWriter dest) throws IOException, IllegalStateException;
}
