/*
 * Models the validity window and restriction conditions of an assertion and writes them as a
 * saml:Conditions element. The time bounds become optional attributes. Audience and target
 * restrictions are kept in arrays that grow by one on each add, or are replaced whole through the
 * setters. Assertion.toXML calls toXML here, and isValid checks only the restriction entries.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;

public class Conditions {

   /**
    * Either bound may be null; its attribute is then left out, and nothing else checks it.
    */
   private DateTime notBefore = null;
   private DateTime notOnOrAfter = null;

   private TargetRestrictionCondition[] targetRestrictionConditions = null;
   private AudienceRestrictionCondition[] audienceRestrictionConditions = null;

   public DateTime getNotBefore() {
      return this.notBefore;
   }

   public void setNotBefore(DateTime notBefore) {
      this.notBefore = notBefore;
   }

   public DateTime getNotOnOrAfter() {
      return this.notOnOrAfter;
   }

   public void setNotOnOrAfter(DateTime notOnOrAfter) {
      this.notOnOrAfter = notOnOrAfter;
   }

   public TargetRestrictionCondition[] getTargetRestrictionConditions() {
      return this.targetRestrictionConditions;
   }

   public void setTargetRestrictionConditions(TargetRestrictionCondition[]  targetRestrictionConditions) {
      this.targetRestrictionConditions = targetRestrictionConditions;
   }

    /**
     * Allocates a new array one longer on every call and copies the old entries, so adding three
     * conditions creates arrays of length 1, 2 and 3. A null argument is stored as a null entry,
     * which isValid and toXML skip.
     */
    public void addTargetRestrictionCondition(TargetRestrictionCondition targetRestrictionCondition) {
        if (targetRestrictionConditions == null) {
            targetRestrictionConditions = new TargetRestrictionCondition[1];
            targetRestrictionConditions[0] = targetRestrictionCondition;
        } else {
            TargetRestrictionCondition[] newObj = new TargetRestrictionCondition[targetRestrictionConditions.length + 1];
            System.arraycopy(targetRestrictionConditions, 0, newObj, 0, targetRestrictionConditions.length);
            newObj[targetRestrictionConditions.length] = targetRestrictionCondition;
            targetRestrictionConditions = newObj;
        }
    }

    /**
     * Grows the audience array the same way as addTargetRestrictionCondition. An array passed
     * earlier to the setter is replaced by a longer copy, not changed in place.
     */
    public void addAudienceRestrictionCondition(AudienceRestrictionCondition audienceRestrictionCondition) {
        if (audienceRestrictionConditions == null) {
            audienceRestrictionConditions = new AudienceRestrictionCondition[1];
            audienceRestrictionConditions[0] = audienceRestrictionCondition;
        } else {
            AudienceRestrictionCondition[] newObj = new AudienceRestrictionCondition[audienceRestrictionConditions.length + 1];
            System.arraycopy(audienceRestrictionConditions, 0, newObj, 0, audienceRestrictionConditions.length);
            newObj[audienceRestrictionConditions.length] = audienceRestrictionCondition;
            audienceRestrictionConditions = newObj;
        }
    }

   public AudienceRestrictionCondition[] getAudienceRestrictionConditions() {
      return this.audienceRestrictionConditions;
   }

   public void setAudienceRestrictionConditions(AudienceRestrictionCondition[] audienceRestrictionConditions) {
      this.audienceRestrictionConditions = audienceRestrictionConditions;
   }

   /**
    * Returns false as soon as one non-null restriction is invalid, meaning its list is null or
    * empty. Null entries and missing arrays pass. The time bounds are not compared, so a NotBefore
    * later than NotOnOrAfter still counts as valid.
    */
   public boolean isValid() {
      if (this.targetRestrictionConditions != null) {
         for (int i=0; i<this.targetRestrictionConditions.length; i++) {
            if (this.targetRestrictionConditions[i] == null) {
               continue;
            }
            if (! this.targetRestrictionConditions[i].isValid()) {
               return false;
            }
         }
      }
      if (this.audienceRestrictionConditions != null) {
         for (int i=0; i<this.audienceRestrictionConditions.length; i++) {
            if (this.audienceRestrictionConditions[i] == null) {
               continue;
            }
            if (! this.audienceRestrictionConditions[i].isValid()) {
               return false;
            }
         }
      }
      return true;
   }

   public void toXML(Writer out) throws IOException {
      out.write("<saml:Conditions");
      if (this.notBefore != null) {
         out.write(" NotBefore=\"");
         out.write(this.notBefore.toString());
         out.write("\"");
      }
      if (this.notOnOrAfter != null) {
         out.write(" NotOnOrAfter=\"");
         out.write(this.notOnOrAfter.toString());
         out.write("\"");
      }
      out.write(">");
      // Audience conditions are always written before target conditions, each preceded by an index
      // comment. With one audience and one target, the body is <!-- 0 --> and the audience, then
      // <!-- 0 --> and the target.
      if (this.audienceRestrictionConditions != null) {
         for (int i=0; i<this.audienceRestrictionConditions.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.audienceRestrictionConditions[i] != null) {
               this.audienceRestrictionConditions[i].toXML(out);
            }
         }
      }
      if (this.targetRestrictionConditions != null) {
         for (int i=0; i<this.targetRestrictionConditions.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.targetRestrictionConditions[i] != null) {
               this.targetRestrictionConditions[i].toXML(out);
            }
         }
      }
      out.write("</saml:Conditions>");
   }
}
