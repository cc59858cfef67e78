package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;
import java.io.Writer;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;element name="AuthenticationQuery" substitutionGroup="samlp:Query" type="samlp:AuthenticationQueryType" /&gt;
	&lt;complexType name="AuthenticationQueryType" &gt;
	  &lt;complexContent&gt;
		&lt;extension base="samlp:SubjectQueryAbstractType"&gt;
		  &lt;attribute name="AuthenticationMethod" type="anyURI" use="optional" /&gt;
		&lt;/extension&gt;
	  &lt;/complexContent&gt;
	&lt;/complexType&gt;
	</pre>
*/
public class AuthenticationQuery extends SubjectQuery {
	private String confirmationMethod = null;
	
	public void setConfirmationMethod(String confirmationMethod) {
		this.confirmationMethod = confirmationMethod;		
	}

	public String getConfirmationMethod() {
		return confirmationMethod;	
	}
	
	/**
	 * Adds no checks of its own, so validity depends only on the subject set in SubjectQuery.
	 */
	public boolean isValid() {
		return super.isValid();	
	}

	/**
	 * The element is written with no attributes; the subject from SubjectQuery goes between the
	 * tags, and nothing goes there when the subject is null.
	 */
	public void toXML(Writer out) throws IOException {
		out.write("<samlp:AuthenticationQuery>");
		super.toXML(out);
		out.write("</samlp:AuthenticationQuery>");
	}
}
