/*
 * Passes SAML profiles between the header processor and service code by storing them in the call
 * context, which is cast to a HashMap and keyed by two private objects. The processor stores the
 * incoming profile through setIn and reads the outgoing one through getOut, both on
 * CallContext.getInstance(). Service code uses getIn and setOut with a context it passes in. Each
 * getter returns a shared empty profile when nothing is stored.
 */
package org.ixretia.card.saml.encoding.header;

import java.util.HashMap;

import org.idoox.webservice.CallContext;

public class CurrentProfile {

   /**
    * Plain Object keys compare by identity, so no other entry in the context map can match them.
    */
   private static final Object IN_PROFILE_IDENTIFIER = new Object();
   private static final Object OUT_PROFILE_IDENTIFIER = new Object();
   private static final InputSAMLProfile IN_EMPTY_SAML_PROFILE = new
      InputSAMLProfile();
   private static final OutputSAMLProfile OUT_EMPTY_SAML_PROFILE = new
      OutputSAMLProfile();

   public static InputSAMLProfile getIn(CallContext context) {
	   InputSAMLProfile profile = (InputSAMLProfile)((HashMap)context).get(IN_PROFILE_IDENTIFIER);
      if (profile == null) {
         return IN_EMPTY_SAML_PROFILE;
      }
      return profile;
   }

   public static void setOut(OutputSAMLProfile profile, CallContext context) {
      // A null profile removes the entry, so a later getOut falls back to the empty profile.
      if (profile == null) {
        ((HashMap)context).remove(OUT_PROFILE_IDENTIFIER);
      } else {
    	  ((HashMap)context).put(OUT_PROFILE_IDENTIFIER, profile);
      }
   }

   static OutputSAMLProfile getOut() {
	   CallContext context = CallContext.getInstance();
      OutputSAMLProfile profile = (OutputSAMLProfile)((HashMap)context).get(OUT_PROFILE_IDENTIFIER);
      if (profile == null) {
         return OUT_EMPTY_SAML_PROFILE;
      }
      return profile;
   }

   static void setIn(InputSAMLProfile profile) {
	   CallContext context = CallContext.getInstance();
      if (profile == null) {
          ((HashMap)context).remove(IN_PROFILE_IDENTIFIER);
      } else {
          ((HashMap)context).put(IN_PROFILE_IDENTIFIER, profile);
      }
   }

}
