package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;
import java.io.Writer;

import org.ixretia.card.saml.IDGenerator;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.structure.Assertion;
import org.w3c.dom.Element;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;element name="Response" type="samlp:ResponseType" /&gt;
	&lt;complexType name="ResponseType"&gt;
	  &lt;sequence&gt;
		&lt;element ref="samlp:Status" /&gt;
		&lt;element ref="saml:Assertion" minOccurs="0" maxOccurs="unbounded" /&gt;
	  &lt;/sequence&gt;
	  &lt;attribute name="ResponseID" type="string" use="required" /&gt;
	  &lt;attribute name="InResponseTo" type="string" use="required" /&gt;
	  &lt;attribute ref="saml:MajorVersion" use="required" /&gt;
	  &lt;attribute ref="saml:MinorVersion" use="required" /&gt;
	&lt;/complexType&gt;
	</pre>
*/
public class SAMLResponse {
    private String responseID = null;
    private int majorVersion = 0;
    private int minorVersion = 0;
	private String inResponseTo = null;
	private Status status = null;
    private Assertion[] assertions;
	/** Assertions set in DOM */
    private Element[] domAssertions;

    /** constructor that creates response to specified request
      automatically generates ID for response, version is 1.0
	  @param inResponseTo ID of request this response answers
     */
	public SAMLResponse(String inResponseTo) {
		// The response ID is always generated and the version is always 1.0; only the request ID
		// comes from the caller.
		this.inResponseTo = inResponseTo;
		responseID = IDGenerator.nextId();
		majorVersion = 1;
		minorVersion = 0;

	}

    /** constructor that creates response with specified values
	  @param inResponseTo ID of request this response answers
      @param responseID ID of response
      @param majorVersion major version
      @param minorVersion minor version
     */
	public SAMLResponse(String inResponseTo, String responseID, int majorVersion, int minorVersion) {
		// Values are stored as given; isValid rejects a null ID or a major version of 0.
		this.inResponseTo = inResponseTo;
		this.responseID = responseID;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public String getInResponseTo() {
		return inResponseTo;	
	}

	public String getResponseID() {
		return responseID;	
	}

	public int getMajorVersion() {
		return majorVersion;	
	}

	public int getMinorVersion() {
		return minorVersion;	
	}
	
	public void setStatus(Status status) {
		this.status = status;	
	}

	public Status getStatus() {
		return status;	
	}

    /** sets assertions in wrapped format
       @param assertions enters content of Assertion element
     */
    public void setAssertions(Assertion[] assertions) {
        this.assertions = assertions;
    }

	/** returns assertions
	  @return enters content of Assertion element
     */
    public Assertion[] getAssertions() {
        return assertions;
    }

    /** sets assertions in DOM format
       @param domAssertions enters content of Assertion element
     */
    public void setDomAssertions(Element[] domAssertions) {
        this.domAssertions = domAssertions;
    }

	/** returns assertions in DOM format
	  @return enters content of Assertion element
     */
    public Element[] getDomAssertions() {
        return domAssertions;
    }

    /** checks whether element is in valid state -
      whether InResponseTo, ResponseID, major version and a valid Status are filled
      and all non-null assertions are valid
     * @return true if object is in valid state false otherwise
     */
    public boolean isValid() {
        // Status must be present and valid, and a major version of 0 counts as unset.
        if (inResponseTo == null || majorVersion == 0 || responseID == null || status == null || status.isValid() == false) {
            return false;
       
        } else if (assertions == null) {
            // No assertions is allowed, since the schema permits zero Assertion elements.
            return true;
        } else {
			// Null slots are skipped; only non-null assertions must be valid. domAssertions are
			// not checked here.
			for (int i=0; i<assertions.length; i++) {
				if (assertions[i] != null && assertions[i].isValid() == false) {
					return false;	
				}	
			}
			return true;	
		}
    }
    /** writes whole response as XML to specified Writer
      @param out Writer to write to
     * @exception IOException on IO exception
    */
    public void toXML(Writer out) throws IOException {
        toXML(out, false);
    }
    /** writes whole response as XML to specified Writer
      @param out Writer to write to
      @param writeSAMLNamespaces if true, default namespaces for saml and samlp are specified
     * @exception IOException on IO exception
    */
    public void toXML(Writer out, boolean writeSAMLNamespaces) throws IOException {
        // Writes the current state without calling isValid; responseID and inResponseTo must not
        // be null, because escapeXml reads their length.
        out.write("<samlp:Response ");
        out.write("ResponseID=\""); out.write(escapeXml(responseID)); out.write("\" ");
		out.write("InResponseTo=\""); out.write(escapeXml(inResponseTo)); out.write("\" ");
        out.write("MajorVersion=\""); out.write(String.valueOf(majorVersion)); out.write("\" ");
        out.write("MinorVersion=\""); out.write(String.valueOf(minorVersion)); out.write("\"");
        // Without the flag the saml and samlp prefixes must already be declared by the enclosing
        // document.
        if (writeSAMLNamespaces) {
            out.write(" xmlns:saml=\"");   out.write(SAMLConstants.NAMESPACE_SAML);
            out.write("\" xmlns:samlp=\""); out.write(SAMLConstants.NAMESPACE_SAMLP);
            out.write("\"");
        }
        out.write(">");

		// Status goes out before any assertion, matching the sequence order in the schema.
		if (status != null) {
			status.toXML(out);	
		}
		
        // Only the wrapped Assertion objects are written here; the DOM assertions are not written
        // by this method.
        if (assertions != null) {

			for (int i=0; i<assertions.length; i++) {
				// An index comment goes out for every slot, null or not, so three slots with the
				// middle one null give <!-- 0 -->A<!-- 1 --><!-- 2 -->C.
				out.write("<!-- "); out.write( String.valueOf(i) ); out.write(" -->");
				if (assertions[i] != null) {
            		assertions[i].toXML(out);
				}
       		}
        }
        out.write("</samlp:Response>");
    }

    /**
     * Same escaping as in SAMLRequest, e.g. a&b gives a&amp;b.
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
