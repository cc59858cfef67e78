/*
 * Moves SAML assertions between message headers and the per-call profiles kept by CurrentProfile.
 * On input it turns every header named Assertion into a DOM element and stores the collected
 * profile for the call. On output it reads the profile that service code set and adds each
 * assertion element back to the message as a header. Fault messages are rejected in both
 * directions.
 */
package org.ixretia.card.saml.encoding.header;

import com.idoox.debug.Category;

import org.idoox.xml.Tokenizer;
import org.idoox.xmlrpc.Constants;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.header.HeaderProcessingException;
import org.idoox.xmlrpc.header.HeaderProcessor;
import org.ixretia.card.saml.dsig.DOMTokenizer;
import org.ixretia.card.saml.encoding.SAMLDeserializer;
import org.w3c.dom.Element;

public class SAMLProfileProcessor implements HeaderProcessor {

   private static final Category debug = Category.getCategory(SAMLProfileProcessor.class.getName());

   public SAMLProfileProcessor() {
   }

   public void processInput(Message message) throws HeaderProcessingException {
      InputSAMLProfile profile = new InputSAMLProfile();
      for (int i = 0; i < message.getHeaderCount(); i++) {
         MessagePart part = message.getHeaderAsPart(i);
         String localName = (String)part.getPartProperty( Constants.NAME_PROPERTY);
         // Headers are matched on their local name only; all other headers are skipped.
         if (localName.equals("Assertion")) {
            try {
            	Tokenizer assertHeader = part.getTokenizer();
            	// advance to the first start tag (tokenizer state 2)
            	while (assertHeader.currentState() != 2) assertHeader.next();
               Element domRepresentation = SAMLDeserializer.getDOMRepresentation(part.getTokenizer());
               profile.addDOMAssertion(domRepresentation);
            } catch (Exception e) {
               debug.error("Unable to read Assertion!", e);
               throw new HeaderProcessingException("Unable to read Assertion! "+e.getMessage());
            }
         }
      }
      // A message without assertions puts no profile into the context.
      if (profile.getAssertionCount() > 0) {
         CurrentProfile.setIn(profile);
      }
   }

   public void processOutput(Message message) throws HeaderProcessingException {
	   OutputSAMLProfile profile = CurrentProfile.getOut();
	   for (int i = 0; i < profile.getAssertionCount(); i++) {
		   Element elem = profile.getDOMAssertion(i);
		   // endsWith lets a prefixed name such as saml:Assertion match; elements with other names
		   // are skipped without error.
		   if (elem.getNodeName().endsWith("Assertion")) {
			   try {
				   message.addHeader(new DOMTokenizer(elem));
				   
			   } catch (Exception e) {
				   debug.error("Unable to write assertion (assert. num: "+i+") !", e);
				   throw new HeaderProcessingException("Unable to write SAML assertion! Detail: "+ e.getMessage());
			   }
		   }
	   }
   }

   public void processInputFault(Message message) throws HeaderProcessingException {
      throw new HeaderProcessingException("processInputFault: Faults are not supported by SAMLProfileProcessor");
   }

   public void processOutputFault(Message message) throws HeaderProcessingException {
      throw new HeaderProcessingException("processOutputFault: Faults are not supported by SAMLProfileProcessor");
   }

}
