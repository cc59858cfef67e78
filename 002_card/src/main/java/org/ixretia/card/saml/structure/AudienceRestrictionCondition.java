/*
 * Holds a list of audience strings and writes them as a saml:AudienceRestrictionCondition element,
 * with one saml:Audience child for each non-null entry.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

public class AudienceRestrictionCondition {

   private String[] audiences = null;

   /**
    * Valid as soon as the array has one slot, even if every slot is null.
    */
   public boolean isValid() {
      if (this.audiences == null) {
         return false;
      }
      if (this.audiences.length == 0) {
         return false;
      }
      return true;
   }

   public String[] getAudiences() {
      return this.audiences;
   }

   public void setAudiences(String[] audiences) {
      this.audiences = audiences;
   }

   public void toXML(Writer out) throws IOException {
      out.write("<saml:AudienceRestrictionCondition>");
      if (this.audiences != null) {
         // Each slot gets an index comment; null slots produce only the comment.
         for (int i = 0; i < this.audiences.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.audiences[i] != null) {
               out.write("<saml:Audience>");
               out.write(this.audiences[i]);
               out.write("</saml:Audience>");
            }
         }
      }
      out.write("</saml:AudienceRestrictionCondition>");
   }
}
