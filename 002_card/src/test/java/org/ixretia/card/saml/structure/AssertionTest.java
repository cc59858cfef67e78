/*
 * Checks the validity rules of Assertion, AuthenticationStatement and Conditions, and the exact
 * XML that Assertion.toXML writes. An assertion fails without an ID, with a major version of 0,
 * without an issuer or without an issue instant. A statement needs a valid subject. Conditions are
 * valid when empty, but a restriction added to them without a values array, or with an empty
 * targets array, makes them fail. In the written XML each array entry is preceded by a comment
 * with its index, and a null entry leaves only that comment.
 */
package org.ixretia.card.saml.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.junit.Test;

public class AssertionTest {

    @Test
    public void assertionNeedsIdMajorVersionIssuerAndInstant() throws Exception {
        // The one-argument constructor fills in the ID and version, so only the issue instant is
        // missing here.
        Assertion assertion = new Assertion("CARD");
        assertFalse(assertion.isValid());
        assertion.setIssueInstant(new DateTime("2026-01-01T00:00:00Z"));
        assertTrue(assertion.isValid());
        assertion.setIssuer(null);
        assertFalse(assertion.isValid());
        DateTime instant = new DateTime("2026-01-01T00:00:00Z");
        // With the same instant, a null ID makes the assertion invalid, and so does a major
        // version of 0 below.
        Assertion read = new Assertion("CARD", null, 1, 0);
        read.setIssueInstant(instant);
        assertFalse(read.isValid());
        read = new Assertion("CARD", "a1", 0, 0);
        read.setIssueInstant(instant);
        assertFalse(read.isValid());
    }

    @Test
    public void authenticationStatementNeedsValidSubject() {
        AuthenticationStatement statement = new AuthenticationStatement();
        assertEquals(7, statement.getType());
        assertFalse(statement.isValid());
        // A subject without contents fails, so the statement fails too.
        statement.setSubject(new Subject());
        assertFalse(statement.isValid());
        statement.setSubject(new Subject(new NameIdentifier(), SubjectTest.confirmation("m")));
        assertTrue(statement.isValid());
    }

    @Test
    public void conditionsNeedValidRestrictions() {
        Conditions conditions = new Conditions();
        assertTrue(conditions.isValid());
        // The null is still stored, giving two entries. The empty audience restriction makes the
        // conditions invalid until it gets an audiences array, and one whose only entry is null is
        // enough.
        conditions.addAudienceRestrictionCondition(null);
        AudienceRestrictionCondition audience = new AudienceRestrictionCondition();
        conditions.addAudienceRestrictionCondition(audience);
        assertEquals(2, conditions.getAudienceRestrictionConditions().length);
        assertFalse(conditions.isValid());
        audience.setAudiences(new String[] {null});
        assertTrue(conditions.isValid());
        TargetRestrictionCondition target = new TargetRestrictionCondition();
        // An empty targets array does not pass, unlike the null-entry audiences array above.
        target.setTargets(new String[0]);
        conditions.addTargetRestrictionCondition(target);
        assertFalse(conditions.isValid());
    }

    @Test
    public void assertionToXML() throws Exception {
        Assertion assertion = new Assertion("CARD", "a1", 1, 0);
        assertion.setIssueInstant(new DateTime("2026-01-01T00:00:00Z"));
        Conditions conditions = new Conditions();
        conditions.setNotBefore(new DateTime("2026-01-01T00:00:00Z"));
        TargetRestrictionCondition target = new TargetRestrictionCondition();
        target.setTargets(new String[] {"t"});
        conditions.addTargetRestrictionCondition(target);
        AudienceRestrictionCondition audience = new AudienceRestrictionCondition();
        audience.setAudiences(new String[] {"u"});
        conditions.addAudienceRestrictionCondition(audience);
        assertion.setConditions(conditions);
        AuthenticationStatement statement = new AuthenticationStatement();
        statement.setAuthenticationMethod("m");
        assertion.setAuthenticationStatements(new AuthenticationStatement[] {null, statement});
        StringWriter out = new StringWriter();
        assertion.toXML(out);
        // Audience restrictions are written before target restrictions, although they were added
        // in the opposite order. The statement with no subject writes only its method attribute.
        assertEquals("<saml:Assertion AssertionID=\"a1\" Issuer=\"CARD\" IssueInstant=\"2026-01-01T00:00:00Z\" "
            + "MajorVersion=\"1\" MinorVersion=\"0\"><saml:Conditions NotBefore=\"2026-01-01T00:00:00Z\"><!-- 0 -->"
            + "<saml:AudienceRestrictionCondition><!-- 0 --><saml:Audience>u</saml:Audience>"
            + "</saml:AudienceRestrictionCondition><!-- 0 --><saml:TargetRestrictionCondition><!-- 0 -->"
            + "<saml:Target>t</saml:Target></saml:TargetRestrictionCondition></saml:Conditions><!-- 0 --><!-- 1 -->"
            + "<saml:AuthenticationStatement AuthenticationMethod=\"m\"></saml:AuthenticationStatement></saml:Assertion>",
            out.toString());
    }
}
