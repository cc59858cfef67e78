/*
 * Holds target strings and writes them as saml:Target children of a
 * saml:TargetRestrictionCondition element.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

public class TargetRestrictionCondition {

   private String[] targets = null;

   public TargetRestrictionCondition() {
   }

   public String[] getTargets() {
      return this.targets;
   }

   public void setTargets(String[] targets) {
      this.targets = targets;
   }

   /**
    * A non-empty array passes even when all its slots are null, so Conditions.isValid accepts such
    * a condition.
    */
   public boolean isValid() {
      if (this.targets == null) {
         return false;
      }
      if (this.targets.length == 0) {
         return false;
      }
      return true;
   }

   public void toXML(Writer out) throws IOException {
      out.write("<saml:TargetRestrictionCondition>");
      if (this.targets != null) {
         // Every slot gets an index comment, so {"a", null} writes <!-- 0 --> and the target a,
         // then <!-- 1 --> alone.
         for (int i=0; i<this.targets.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.targets[i] != null) {
               out.write("<saml:Target>");
               out.write(this.targets[i]);
               out.write("</saml:Target>");
            }
         }
      }
      out.write("</saml:TargetRestrictionCondition>");
   }
}
