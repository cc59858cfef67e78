/*
 * A subject statement recording how and when authentication happened. toXML writes the method and
 * instant as optional attributes, then the subject inherited from SubjectStatement.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;

public class AuthenticationStatement extends SubjectStatement {

   private String authenticationMethod = null;
   private DateTime authenticationInstant = null;

   /**
    * Returns the AUTHENTICATION_TYPE field inherited through Statement, which is 3 + 4 = 7.
    */
   public int getType() {
      return this.AUTHENTICATION_TYPE;
   }

   public DateTime getAuthenticationInstant() {
      return this.authenticationInstant;
   }

   public void setAuthenticationInstant(DateTime authenticationInstant) {
      this.authenticationInstant = authenticationInstant;
   }

   public String getAuthenticationMethod() {
      return this.authenticationMethod;
   }

   public void setAuthenticationMethod(String authenticationMethod) {
      this.authenticationMethod = authenticationMethod;
   }

   /**
    * Adds no checks of its own: the method and instant may be null, and the result is whatever
    * SubjectStatement.isValid gives.
    */
   public boolean isValid() {
      if (!super.isValid()) {
         return false;
      }
      return true;
   }

   public void toXML(Writer out) throws IOException {
      out.write("<saml:AuthenticationStatement");
      // Each attribute is left out when its field is null, so a statement with no fields set
      // writes just the start and end tags.
      if (this.authenticationMethod != null) {
         out.write(" AuthenticationMethod=\"");
         out.write(this.authenticationMethod);
         out.write("\"");
      }
      if (this.authenticationInstant != null) {
         out.write(" AuthenticationInstant=\"");
         out.write(this.authenticationInstant.toString());
         out.write("\"");
      }
      out.write(">");
      if (this.getSubject() != null) {
         this.getSubject().toXML(out);
      }
      out.write("</saml:AuthenticationStatement>");
   }
}
