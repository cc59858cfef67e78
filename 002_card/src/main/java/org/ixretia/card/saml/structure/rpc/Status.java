/*
 * Holds the status code, optional messages and optional detail of a response. It judges validity
 * only through the status code and writes a Status element containing the code followed by the
 * escaped messages.
 */
package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;
import java.io.Writer;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;element name="Status" type="samlp:StatusType" /&gt;
	&lt;complexType name="StatusType"&gt;
	  &lt;sequence&gt;
		&lt;element ref="samlp:StatusCode" /&gt;
		&lt;element ref="samlp:StatusMessage" minOccurs="0" /&gt;
		&lt;element ref="samlp:StatusDetail" minOccurs="0" /&gt;
	  &lt;/sequence&gt;
	&lt;/complexType&gt;
	</pre>
*/

public class Status {
	private StatusCode statusCode = null;
	private String[] statusMessages = null;
	private StatusDetail statusDetail = null;
	
	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;	
	}

	public StatusCode getStatusCode() {
		return statusCode;	
	}

	public void setStatusMessages(String[] statusMessages) {
		this.statusMessages = statusMessages;
	}

	public String[] getStatusMessages() {
		return statusMessages;		
	}

	public void setStatusDetail(StatusDetail statusDetail) {
		this.statusDetail = statusDetail;	
	}

	public StatusDetail getStatusDetail() {
		return statusDetail;	
	}

	/**
	 * Messages and detail play no part in validity; for example, a code without a Value makes the
	 * whole status invalid.
	 */
	public boolean isValid() {
		if (statusCode == null || statusCode.isValid() == false) {
			return false;
		} else {
			return true;	
		}
	}

	public void toXML(Writer out) throws IOException {
		out.write("<samlp:Status>");
		
		// toXML does not call isValid, so a status with no code still writes an empty Status
		// element.
		if (statusCode != null) {
			statusCode.toXML(out);
		}
		
		if (statusMessages != null) {
			for (int i=0; i<statusMessages.length; i++) {
				// A marker comment is written for every index, including null entries. For
				// example, {"a", null} gives <!-- 0 --> with message a, then <!-- 1 --> with no
				// message.
				out.write("<!-- "); out.write(String.valueOf(i)); out.write(" -->");
				if ( statusMessages[i] != null) {
					out.write("<samlp:StatusMessage>");
					out.write(escapeXml(statusMessages[i]));
					out.write("</samlp:StatusMessage>");
				}	
			}
		}
		out.write("</samlp:Status>");
	}

	/**
	 * Message text is escaped, e.g. x>y gives x&gt;y.
	 */
	private static String escapeXml(String s) {
		// Null entries are skipped before this point, so s is never null here. The buffer starts
		// at the input length and grows whenever an entity expands a character.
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
