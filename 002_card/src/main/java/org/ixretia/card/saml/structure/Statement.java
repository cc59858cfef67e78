/*
 * Abstract base for statements; each subclass reports its kind through getType, using these
 * instance constants.
 */
package org.ixretia.card.saml.structure;

public abstract class Statement {

   public int STATEMENT_TYPE = 1;
   public int SUBJECT_STATEMENT_TYPE = 3;
   public int AUTHENTICATION_TYPE = SUBJECT_STATEMENT_TYPE + 4;

   abstract public int getType();

   protected Statement() {
   }

}
