package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;
import java.io.Writer;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;element name="StatusCode" type="samlp:StatusCodeType" /&gt;
	&lt;complexType name="StatusCodeType"&gt;
	 &lt;sequence&gt;
		&lt;element ref="samlp:StatusCode" minOccurs="0" /&gt;
	  &lt;/sequence&gt;
	  &lt;attribute name="Value" type="QName" use="required" /&gt;
	&lt;/complexType&gt;
	</pre>
	Not thread safe.
*/
public class StatusCode {
	/**
	 * Protected so subclasses can set the fields directly; neither is validated on assignment.
	 */
	protected String value = null;
	protected String subStatusCode = null;

	public StatusCode() {	
	}

	public StatusCode(String value, String subStatusCode) {
		this.value = value;
		this.subStatusCode = subStatusCode;	
	}

	public void setValue(String value) {
		this.value = value;	
	}
	public String getValue() {
		return value;	
	}

	public void setSubStatusCode(String statusCode) {
		subStatusCode = statusCode;	
	}
	public String getSubStatusCode() {
		return subStatusCode;	
	}

	/** checks whether element is in valid state -
	  whether is all required like Value (other are options), 
	 * @return true if object is in valid state false otherwise
	 */
	public boolean isValid() {
		// Value is the only required part; a missing sub code does not make the code invalid.
		return (value != null);
	}

    /** writes status code as XML to specified Writer
      @param out Writer to write to
     * @exception IOException on IO exception
    */
	public void toXML(Writer out) throws IOException {
		// Always written as an empty element; a null Value omits the attribute instead of failing,
		// even though isValid would reject that state.
		out.write("<samlp:StatusCode");
		if (value != null) {
			out.write(" Value=\"");
			out.write(escapeXml(value));
			out.write("\"");
		}
		// The sub code is written as a SubStatusCode attribute on the same element.
		if (subStatusCode != null) {
			out.write(" SubStatusCode=\"");
			out.write(escapeXml(subStatusCode));
			out.write("\"");
		}
		out.write("/>");
	}

	/**
	 * Escapes all five special characters so values fit inside double-quoted attributes, e.g. a"b
	 * gives a&quot;b.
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
