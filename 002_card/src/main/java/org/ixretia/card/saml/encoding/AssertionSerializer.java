package org.ixretia.card.saml.encoding;

import java.io.IOException;

import org.idoox.xml.TokenWriter;
import org.ixretia.card.saml.structure.Assertion;

/**
 * Interface to be used as an abstraction of assertion serializer.
 * It can be implemented in such a way so it generate signature over assertion.
 */
public interface AssertionSerializer {

	/**
	* Method for assertion serialization.
	* @param assertion to be serialized
	* @param writer for writing to
	*/
	 public void serializeAssertion(Assertion assertion, TokenWriter writer) throws IOException,
			IllegalStateException;

} // interface AssertionSerializer
