package org.ixretia.card.saml.structure.rpc;

import java.io.IOException;
import java.io.Writer;

import org.ixretia.card.saml.structure.Subject;

/** <br> http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd
	<pre>
	&lt;complexType name="SubjectQueryAbstractType" abstract="true"&gt;
	   &lt;complexContent&gt;
		&lt;extension base="samlp:RequestAbstractType"&gt;
		  &lt;sequence&gt;
			&lt;element ref="saml:Subject" /&gt;
		  &lt;/sequence&gt;
		&lt;/extension&gt;
	  &lt;/complexContent&gt;
	&lt;/complexType&gt;
	</pre>
	@see Subject
*/
public abstract class SubjectQuery {
	protected Subject subject;

	/**
	 * Protected so that only subclasses such as AuthenticationQuery are created.
	 */
	protected SubjectQuery() {
	}

	/** sets subject */
	public void setSubject(Subject subject) {
		this.subject = subject;	
	}

	/** returns subject */
	public Subject getSubject() {
		return this.subject;					
	}

	/** checks whether query is ok, ie. subject is set and valid.
	  @return false | true
	  @see Subject
	  */
	public boolean isValid() {
		// A query without a subject is never valid; otherwise the subject decides.
		if (subject == null) {
			return false;	
		} else {
			return subject.isValid();
		}
	}

	public void toXML(Writer out) throws IOException {
		// A null subject writes nothing, so a subclass then emits an empty query element.
		if (subject != null) {
			subject.toXML(out);	
		}
	}
}
