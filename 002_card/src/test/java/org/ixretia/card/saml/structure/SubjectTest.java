/*
 * Checks the validity rules of Subject, SubjectContent and SubjectConfirmation, and the XML that
 * Subject.toXML writes. A subject needs at least one non-null content, and every non-null content
 * must be valid. A content needs a name identifier or a confirmation, and a confirmation that is
 * present must be valid. A confirmation needs at least one non-null method. The helpers are also
 * used by other tests in these packages.
 */
package org.ixretia.card.saml.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class SubjectTest {

    /**
     * Varargs let callers pass no methods, which gives an empty array, or a single null, which
     * gives an array holding null.
     */
    static SubjectConfirmation confirmation(String... methods) {
        SubjectConfirmation confirmation = new SubjectConfirmation();
        confirmation.setConfirmationMethods(methods);
        return confirmation;
    }

    static SubjectContent valid() {
        return new SubjectContent(new NameIdentifier(), confirmation("m"));
    }

    @Test
    public void subjectNeedsOneContentAndAllContentsValid() {
        Subject subject = new Subject();
        assertFalse(subject.isValid());
        subject.setSubjectContents(new SubjectContent[0]);
        assertFalse(subject.isValid());
        subject.setSubjectContents(new SubjectContent[] {null, null});
        assertFalse(subject.isValid());
        // Null entries are skipped, so one valid content is enough.
        subject.setSubjectContents(new SubjectContent[] {null, valid()});
        assertTrue(subject.isValid());
        // A present but invalid confirmation fails even beside a name identifier.
        subject.setSubjectContents(new SubjectContent[] {valid(), new SubjectContent(new NameIdentifier(), confirmation())});
        assertFalse(subject.isValid());
        assertFalse(new SubjectContent().isValid());
        assertTrue(new SubjectContent(new NameIdentifier(), null).isValid());
        assertTrue(new SubjectContent(null, confirmation("m")).isValid());
        assertFalse(new SubjectContent(null, confirmation()).isValid());
    }

    @Test
    public void confirmationNeedsOneMethod() {
        assertFalse(new SubjectConfirmation().isValid());
        assertFalse(confirmation().isValid());
        assertFalse(confirmation((String) null).isValid());
        assertTrue(confirmation(null, "m").isValid());
    }

    @Test
    public void subjectToXML() throws Exception {
        SubjectConfirmation confirmation = confirmation(null, "m");
        confirmation.setSubjectConfirmationData("d");
        Subject subject = new Subject();
        subject.setSubjectContents(new SubjectContent[] {null,
            new SubjectContent(new NameIdentifier("n", "s"), confirmation)});
        StringWriter out = new StringWriter();
        subject.toXML(out);
        // Null entries in both arrays leave only their index comments. The name identifier is
        // written as an empty element with its name and security domain as attributes.
        assertEquals("<saml:Subject><!-- 0 --><!-- 1 --><saml:NameIdentifier Name=\"n\" SecurityDomain=\"s\"/>"
            + "<saml:SubjectConfirmation><!-- 0 --><!-- 1 --><saml:ConfirmationMethod>m</saml:ConfirmationMethod>"
            + "<saml:SubjectConfirmationData>d</saml:SubjectConfirmationData></saml:SubjectConfirmation></saml:Subject>",
            out.toString());
    }
}
