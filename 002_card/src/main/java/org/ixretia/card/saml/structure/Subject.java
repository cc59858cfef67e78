/*
 * Groups SubjectContent entries and writes them inside a saml:Subject element. The two-argument
 * constructor wraps a single name identifier and confirmation pair.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

public class Subject {

   private SubjectContent[] subjectContents = null;

   public Subject() {
   }

   public Subject(NameIdentifier nameIdentifier, SubjectConfirmation subjectConfirmation) {
      SubjectContent content = new SubjectContent(nameIdentifier, subjectConfirmation);
      SubjectContent[] contents = new SubjectContent[1];
      contents[0] = content;
      this.subjectContents = contents;
   }

   public void setSubjectContents(SubjectContent[] subjectContents) {
      this.subjectContents = subjectContents;
   }

   public SubjectContent[] getSubjectContents() {
      return this.subjectContents;
   }

   /**
    * Needs at least one non-null entry, and every non-null entry must be valid. {null, valid}
    * gives true, {null} alone gives false, and {valid, invalid} gives false.
    */
   public boolean isValid() {
      if (this.subjectContents == null) {
         return false;
      }
      if (this.subjectContents.length == 0) {
         return false;
      }
      boolean valid = false;
      for (int i = 0; i < this.subjectContents.length; i++) {
         if (this.subjectContents[i] == null) {
            continue;
         }
         if (! this.subjectContents[i].isValid()) {
            return false;
         }
         valid = true;
      }
      return valid;
   }

   public void toXML(Writer out) throws IOException {
      out.write("<saml:Subject>");
      if (this.subjectContents != null) {
         // Each entry slot is marked with an index comment. SubjectContent writes its parts
         // without a wrapper element of its own.
         for (int i = 0; i < this.subjectContents.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.subjectContents[i] != null) {
               this.subjectContents[i].toXML(out);
            }
         }
      }
      out.write("</saml:Subject>");
   }
}
