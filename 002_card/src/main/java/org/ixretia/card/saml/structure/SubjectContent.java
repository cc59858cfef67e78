/*
 * Pairs an optional NameIdentifier with an optional SubjectConfirmation. Both are written, name
 * identifier first, directly into the enclosing saml:Subject with no wrapper element.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

public class SubjectContent {

   private NameIdentifier nameIdentifier = null;
   private SubjectConfirmation subjectConfirmation = null;

   public SubjectContent() {
   }

   public SubjectContent(NameIdentifier nameIdentifier, SubjectConfirmation subjectConfirmation) {
      this.nameIdentifier = nameIdentifier;
      this.subjectConfirmation = subjectConfirmation;
   }

   public void setNameIdentifier(NameIdentifier nameIdentifier) {
      this.nameIdentifier = nameIdentifier;
   }

   public NameIdentifier getNameIdentifier() {
      return this.nameIdentifier;
   }

   public void setSubjectConfirmation(SubjectConfirmation subjectConfirmation) {
     this.subjectConfirmation = subjectConfirmation;
   }

   public SubjectConfirmation getSubjectConfirmation() {
      return this.subjectConfirmation;
   }

   public boolean isValid() {
      // Returns false only when both parts are absent. Otherwise the parts present are asked to validate.
      if (this.nameIdentifier == null && this.subjectConfirmation == null) {
         return false;
      }
      // A name identifier with a confirmation that has no methods is invalid, because the
      // confirmation's own check fails. A name identifier alone is valid, because
      // NameIdentifier.isValid is always true.
      return (this.nameIdentifier == null || this.nameIdentifier.isValid())
         && (this.subjectConfirmation == null || this.subjectConfirmation.isValid());
   }

   /**
    * Writes nothing when both parts are null; isValid reports that case as invalid.
    */
   public void toXML(Writer out) throws IOException {
      if (this.nameIdentifier != null) {
         this.nameIdentifier.toXML(out);
      }
      if (this.subjectConfirmation != null) {
         this.subjectConfirmation.toXML(out);
      }
   }

}
