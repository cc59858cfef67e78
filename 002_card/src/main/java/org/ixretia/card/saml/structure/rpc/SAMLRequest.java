package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;
import java.io.Writer;

import org.ixretia.card.saml.IDGenerator;
import org.ixretia.card.saml.SAMLConstants;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;element name="Request" type="samlp:RequestType" /&gt;
	&lt;complexType name="RequestType"&gt;
	  &lt;choice&gt;
		&lt;element ref="samlp:AssertionIDReference" maxOccurs="unbounded" /&gt;
		&lt;element ref="samlp:AssertionArtifact" maxOccurs="unbounded" /&gt;
		&lt;element ref="samlp:Query" /&gt;
		&lt;element ref="samlp:Query" /&gt;
		&lt;element ref="samlp:AttributeQuery" /&gt;
	  &lt;/choice&gt;
	  &lt;element ref="samlp:RespondWith" minOccurs="0" maxOccurs="unbounded" /&gt;
	  &lt;attribute name="RequestID" type="string" use="required" /&gt;
	  &lt;attribute ref="saml:MajorVersion" use="required" /&gt;
	  &lt;attribute ref="saml:MinorVersion" use="required" /&gt;
	&lt;/complexType&gt;
	</pre>
	Only AuthenticationQuery is used in implementation.
*/

public class SAMLRequest {
	/**
	 * getType always returns this value, since an authentication query is the only query this
	 * request carries.
	 */
	public static final int AUTHENTICATION = 3;

    private String requestID = null;
    private int majorVersion = 0;
    private int minorVersion = 0;
	private String[] respondWiths = null;
    private AuthenticationQuery authenticationQuery = null;

    /** creates request with generated ID and version 1.0
    */
	public SAMLRequest() {
		// Every request built this way gets a fresh ID and version 1.0.
		requestID = IDGenerator.nextId();
		majorVersion = 1;
		minorVersion = 0;
	}

	public SAMLRequest(String requestID, int majorVersion, int minorVersion) {
		this.requestID = requestID;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * Only the ID changes; version, RespondWith values and query stay as they were. Returns this
	 * so calls can be chained.
	 */
	public SAMLRequest regenerate() {
		requestID = IDGenerator.nextId();
		return this;	
	}

	public int getType() {
		return AUTHENTICATION;	
	}

	public String getRequestID() {
		return requestID;	
	}
	
	public int getMajorVersion() {
		return majorVersion;	
	}

	public int getMinorVersion() {
		return minorVersion;	
	}

	public void setRespondWiths(String[] respondWiths) {
		this.respondWiths = respondWiths;	
	}

	public String[] getRespondWiths() {		
		return respondWiths;	
	}
	
	public void setAuthenticationQuery(AuthenticationQuery authenticationQuery) {
		this.authenticationQuery = authenticationQuery;	
	}

	public AuthenticationQuery getAuthenticationQuery() {
		return authenticationQuery;	
	}

	public boolean isValid() {
		// A major version of 0 counts as unset, so a request built with 0 is never valid.
		if (requestID == null || majorVersion == 0) {
			return false;	
		}
		
		// A request without a query, or with an invalid one, is rejected.
		if (authenticationQuery == null || authenticationQuery.isValid() == false) {
			return false;	
		} else {
			return true;	
		}
	}

	public void toXML(Writer out) throws IOException {
		toXML(out, false);	
	}

    /** writes whole request as XML to specified Writer
      @param out Writer to write to
      @param writeSAMLNamespaces if true, default namespaces for saml and samlp are specified
     * @exception IOException on IO exception
    */
	public void toXML(Writer out, boolean writeSAMLNamespaces) throws IOException {
		// Writes the current state without calling isValid; requestID must not be null, because
		// escapeXml reads its length.
		out.write("<samlp:Request ");
		out.write("RequestID=\""); out.write(escapeXml(requestID)); out.write("\" ");
		out.write("MajorVersion=\""); out.write(String.valueOf(majorVersion)); out.write("\" ");
		out.write("MinorVersion=\""); out.write(String.valueOf(minorVersion)); out.write("\"");

		// Without the flag the saml and samlp prefixes are not declared here and must already be
		// declared by the enclosing document.
		if (writeSAMLNamespaces) {
			out.write(" xmlns:saml=\"");out.write(SAMLConstants.NAMESPACE_SAML);
			out.write("\" xmlns:samlp=\"");out.write(SAMLConstants.NAMESPACE_SAMLP);
			out.write("\"");
		}
		out.write(">");

		// Null entries are skipped; each remaining value is escaped as element text.
		if (respondWiths != null) {
			for (int i=0; i<respondWiths.length; i++) {
				if (respondWiths[i] != null) {
					out.write("<samlp:RespondWith>");
					out.write(escapeXml(respondWiths[i]));
					out.write("</samlp:RespondWith>");
				}	
			}	
		}
		
		if (authenticationQuery != null) {
			authenticationQuery.toXML(out);	
		}
			
		out.write("</samlp:Request>");
	}

	/**
	 * Escapes all five XML special characters, so the result fits both attribute values and text,
	 * e.g. a<"b" gives a&lt;&quot;b&quot;.
	 */
	private static String escapeXml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
