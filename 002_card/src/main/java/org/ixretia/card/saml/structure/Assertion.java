/*
 * Models a SAML assertion with its identifier, version, issuer, issue time, optional conditions
 * and authentication statements, and writes it as a saml:Assertion element. Callers build it
 * through a constructor and setters, check isValid, then call toXML. toXML delegates to Conditions
 * and to each AuthenticationStatement to write the nested elements.
 */
package org.ixretia.card.saml.structure;

import java.io.IOException;
import java.io.Writer;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.ixretia.card.saml.IDGenerator;

public class Assertion {

   private String assertionID = null;
   private int majorVersion = 0;
   private int minorVersion = 0;
   private String issuer = null;
   private DateTime issueInstant = null;
   private Conditions conditions = null;
   private AuthenticationStatement[] authenticationStatements = null;

    /**
     * Generates a fresh ID through IDGenerator and fixes the version at 1.0. The issue instant
     * stays null, so isValid returns false until setIssueInstant is called.
     */
    public Assertion(String issuer) {
        this.issuer = issuer;
        assertionID = IDGenerator.nextId();
        majorVersion = 1;
        minorVersion = 0;
    }

   /**
    * Takes the ID and version as given without generating anything; a majorVersion of 0 makes
    * isValid fail.
    */
   public Assertion(String issuer, String assertionID, int majorVersion, int minorVersion) {
      this.issuer = issuer;
      this.assertionID = assertionID;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
   }

   public String getAssertionID() {
      return this.assertionID;
   }

   public int getMajorVersion() {
      return this.majorVersion;
   }

   public int getMinorVersion() {
      return this.minorVersion;
   }

   public void setIssueInstant(DateTime issueInstant) {
      this.issueInstant = issueInstant;
   }

   public DateTime getIssueInstant() {
      return this.issueInstant;
   }

   public String getIssuer() {
      return this.issuer;
   }

   public void setIssuer(String issuer) {
      this.issuer = issuer;
   }

   public Conditions getConditions() {
      return this.conditions;
   }

   public void setConditions(Conditions conditions) {
      this.conditions = conditions;
   }

   public AuthenticationStatement[] getAuthenticationStatements() {
      return this.authenticationStatements;
   }

   public void setAuthenticationStatements(AuthenticationStatement[] authenticationStatements) {
      this.authenticationStatements = authenticationStatements;
   }

   /**
    * Checks only the header fields. Conditions and statements are not validated here; a full check
    * also needs their own isValid methods.
    */
   public boolean isValid() {
      if (this.assertionID == null) {
         return false;
      }
      if (this.majorVersion == 0) {
         return false;
      }
      if (this.issuer == null) {
         return false;
      }
      if (this.issueInstant == null) {
         return false;
      }
      return true;
   }

   /**
    * Relies on assertionID, issuer and issueInstant being set, which isValid confirms.
    */
   public void toXML(Writer out) throws IOException {
      out.write("<saml:Assertion ");
      out.write("AssertionID=\"");
      out.write(this.assertionID);
      out.write("\" ");
      out.write("Issuer=\"");
      out.write(this.issuer);
      out.write("\" ");
      out.write("IssueInstant=\"");
      out.write(this.issueInstant.toString());
      out.write("\" ");
      out.write("MajorVersion=\"");
      out.write(String.valueOf(this.majorVersion));
      out.write("\" ");
      out.write("MinorVersion=\"");
      out.write(String.valueOf(this.minorVersion));
      out.write("\">");
      if (this.conditions != null) {
         this.conditions.toXML(out);
      }
      if (this.authenticationStatements != null) {
         // Each statement slot is preceded by an XML comment holding its index, even when the slot
         // is null. Two statements with the second null give <!-- 0 --> and the first statement,
         // then <!-- 1 --> alone.
         for (int i = 0; i < this.authenticationStatements.length; i++) {
            out.write("<!-- ");
            out.write(String.valueOf(i));
            out.write(" -->");
            if (this.authenticationStatements[i] != null) {
               this.authenticationStatements[i].toXML(out);
            }
         }
      }
      out.write("</saml:Assertion>");
   }
}
