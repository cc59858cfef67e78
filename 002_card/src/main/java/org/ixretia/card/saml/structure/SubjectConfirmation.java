/*
 * Holds confirmation method strings and optional confirmation data. They are written as
 * saml:ConfirmationMethod and saml:SubjectConfirmationData children of a saml:SubjectConfirmation
 * element.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

public class SubjectConfirmation {

   private String[] confirmationMethods = null;
   private String subjectConfirmationData = null;

   public void setConfirmationMethods(String[] confirmationMethods) {
      this.confirmationMethods = confirmationMethods;
   }

   public String[] getConfirmationMethods() {
      return this.confirmationMethods;
   }

   public void setSubjectConfirmationData(String subjectConfirmationData) {
      this.subjectConfirmationData = subjectConfirmationData;
   }

   public String getSubjectConfirmationData() {
      return this.subjectConfirmationData;
   }

   /**
    * Valid when at least one method string is non-null; the loop stops at the first one found. So
    * {null, "x"} is valid and {null, null} is not. The confirmation data is not checked.
    */
   public boolean isValid() {
      if (this.confirmationMethods == null) {
         return false;
      }
      if (this.confirmationMethods.length == 0) {
         return false;
      }
      boolean valid = false;
      for (int i=0; i<this.confirmationMethods.length; i++) {
         if (this.confirmationMethods[i] == null) {
            continue;
         }
         valid = true;
         break;
      }
      return valid;
   }

   public void toXML(Writer out) throws IOException {
      out.write("<saml:SubjectConfirmation>");
      if (this.confirmationMethods != null) {
         // Null method slots keep their index comment but get no element. The data element follows
         // all the methods and is left out when the data is null.
         for (int i=0; i<this.confirmationMethods.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.confirmationMethods[i] != null) {
               out.write("<saml:ConfirmationMethod>");
               out.write(this.confirmationMethods[i]);
               out.write("</saml:ConfirmationMethod>");
            }
         }
      }
      if (this.subjectConfirmationData != null) {
         out.write("<saml:SubjectConfirmationData>");
         out.write(this.subjectConfirmationData);
         out.write("</saml:SubjectConfirmationData>");
      }
      out.write("</saml:SubjectConfirmation>");
   }
}
