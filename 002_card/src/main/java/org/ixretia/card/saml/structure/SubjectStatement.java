package org.ixretia.card.saml.structure;

/**
 * A statement about a subject. It is valid when the subject is set and valid.
 */
public abstract class SubjectStatement extends Statement {

   private Subject subject = null;

   protected SubjectStatement() {
   }

   public Subject getSubject() {
      return this.subject;
   }

   public void setSubject(Subject subject) {
      this.subject = subject;
   }

   public boolean isValid() {
      if (this.subject == null) {
         return false;
      }
      return this.subject.isValid();
   }
}
