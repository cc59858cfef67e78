package org.ixretia.card.saml.structure.rpc;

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

public class StatusDetail {
	/**
	 * The setter keeps the caller's array by reference, so later changes to it show up here.
	 */
	private StatusDetailElement[] statusDetailElements;

	/** returns contetn of StatusDetail element
	<b>Note</b> Value has to wrapped in StatusDetailElement, not in DOM format*/
	public StatusDetailElement[] getStatusDetailElements() {
		// Returns the stored array itself, or null when none was set.
		return statusDetailElements;	
	}

	/** sets contetn of StatusDetail element
	<b>Note</b> Value has to wrapped in StatusDetailElement, not in DOM format*/
	public void setStatusDetailElements(StatusDetailElement[] statusDetailElements) {
		this.statusDetailElements = statusDetailElements;
	}
	
}
