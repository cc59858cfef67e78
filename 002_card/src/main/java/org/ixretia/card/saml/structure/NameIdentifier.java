/*
 * Holds a name and its security domain and writes them as attributes of an empty
 * saml:NameIdentifier element.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

public class NameIdentifier {

   private String name = null;
   private String securityDomain = null;

   public NameIdentifier() {
   }

   public NameIdentifier(String name, String securityDomain) {
      this.name = name;
      this.securityDomain = securityDomain;
   }

   /**
    * Always true, so a SubjectContent with only a NameIdentifier passes validation whatever the
    * name and domain hold, including null.
    */
   public boolean isValid() {
      return true;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getSecurityDomain() {
      return this.securityDomain;
   }

   public void setSecurityDomain(String securityDomain) {
      this.securityDomain = securityDomain;
   }

   /**
    * Null fields are left out, so a default-constructed identifier writes <saml:NameIdentifier/>.
    */
   public void toXML(Writer out) throws IOException {
      out.write("<saml:NameIdentifier");
      if (this.name != null) {
         out.write(" Name=\"");
         out.write(this.name);
         out.write("\"");
      }
      if (this.securityDomain != null) {
         out.write(" SecurityDomain=\"");
         out.write(this.securityDomain);
         out.write("\"");
      }
      out.write("/>");
   }
}
