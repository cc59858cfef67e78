/*
 * Checks SAMLDeserializer on hand-written SAML XML read through a StreamTokenizer, for requests,
 * responses and assertions, in two modes. Without a callback most bad input throws
 * TokenizerException, while a missing RequestID just leaves the ID null. With a
 * ProcessingCallback, errors and progress are reported as codes, and a bad document or a callback
 * answer of false makes the method return null. The Recorder keeps those codes in order so tests
 * can pin them. Other tests cover reading back what SAMLSerializer writes, the elements a response
 * skips, and the DOM copies kept of assertions.
 */
package org.ixretia.card.saml.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.idoox.xml.StreamTokenizer;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.AuthenticationStatement;
import org.ixretia.card.saml.structure.Conditions;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.rpc.AuthenticationQuery;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.junit.Test;
import org.w3c.dom.Element;

public class SAMLDeserializerTest {

    /**
     * Pasted into each root so the saml, samlp and ds prefixes resolve in every document below.
     */
    static final String NS = " xmlns:saml='" + SAMLConstants.NAMESPACE_SAML + "' xmlns:samlp='"
        + SAMLConstants.NAMESPACE_SAMLP + "' xmlns:ds='http://www.w3.org/2000/09/xmldsig#'";
    /**
     * One subject with a name identifier followed by a confirmation, shared by the request and
     * several assertions.
     */
    static final String SUBJECT = "<saml:Subject><saml:NameIdentifier Name='test'/><saml:SubjectConfirmation>"
        + "<saml:ConfirmationMethod>m</saml:ConfirmationMethod><saml:SubjectConfirmationData>d</saml:SubjectConfirmationData>"
        + "</saml:SubjectConfirmation></saml:Subject>";
    static final String REQUEST = "<samlp:Request" + NS + " RequestID='r1' MajorVersion='1' MinorVersion='0'>"
        + "<samlp:RespondWith>AuthenticationStatement</samlp:RespondWith><samlp:AuthenticationQuery>" + SUBJECT
        + "</samlp:AuthenticationQuery></samlp:Request>";

    /** Records what the deserializer reports, and answers false to the info code stopAt. */
    static class Recorder implements ProcessingCallback {
        final List<Integer> infos = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * The info code at which signalizeInfo answers false; tests pass 0 when no stop is wanted,
         * since none of the recorded info codes is 0.
         */
        final int stopAt;

        Recorder(int stopAt) {
            this.stopAt = stopAt;
        }

        public void signalizeError(int errCode, String errMessage) {
            errors.add(errCode);
        }

        public boolean signalizeInfo(int infoCode, String infoMessage) {
            infos.add(infoCode);
            // Answering false asks the deserializer to stop; the stopping case shows it then
            // returns null right after recording that code.
            return infoCode != stopAt;
        }
    }

    /**
     * Wraps the given children in an assertion root with ID, issuer, issue instant and version 1.0
     * set, and reads it without a callback.
     */
    static Assertion assertion(String children) throws Exception {
        return SAMLDeserializer.deserializeAssertion(tokenize("<saml:Assertion" + NS
            + " AssertionID='a1' Issuer='CARD' IssueInstant='2026-01-01T00:00:00Z' MajorVersion='1' MinorVersion='0'>"
            + children + "</saml:Assertion>"));
    }

    /**
     * Passes only if reading without a callback throws TokenizerException.
     */
    static void assertRefused(String xml) throws Exception {
        try {
            SAMLDeserializer.deserializeAssertion(tokenize(xml));
            fail("read " + xml);
        } catch (TokenizerException expected) {
        }
    }

    static Tokenizer tokenize(String xml) throws Exception {
        return new StreamTokenizer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void requestWrittenBySerializerReadsBack() throws Exception {
        // The no-argument request supplies its own ID and version, which the read request must
        // repeat.
        SAMLRequest request = new SAMLRequest();
        request.setRespondWiths(new String[] {SAMLConstants.RESPOND_WITH_AUTHENTICATION});
        SubjectConfirmation confirmation = new SubjectConfirmation();
        confirmation.setConfirmationMethods(new String[] {SAMLConstants.CONFIRM_METHOD_PASSWORD});
        confirmation.setSubjectConfirmationData("cGFzc3dvcmQ=");
        AuthenticationQuery query = new AuthenticationQuery();
        query.setSubject(new Subject(new NameIdentifier("test", null), confirmation));
        request.setAuthenticationQuery(query);

        StringWriter xml = new StringWriter();
        // The serializer writes into a string that is then parsed again, so any mismatch between
        // writer and reader shows in the field checks below.
        SAMLSerializer.serializeRequest(request, new TokenWriter(xml));
        SAMLRequest read = SAMLDeserializer.deserializeRequest(tokenize(xml.toString()));

        assertEquals(request.getRequestID(), read.getRequestID());
        assertEquals(1, read.getMajorVersion());
        assertEquals(0, read.getMinorVersion());
        assertArrayEquals(new String[] {"AuthenticationStatement"}, read.getRespondWiths());
        SubjectContent content = read.getAuthenticationQuery().getSubject().getSubjectContents()[0];
        assertEquals("test", content.getNameIdentifier().getName());
        assertArrayEquals(new String[] {SAMLConstants.CONFIRM_METHOD_PASSWORD},
            content.getSubjectConfirmation().getConfirmationMethods());
        assertEquals("cGFzc3dvcmQ=", content.getSubjectConfirmation().getSubjectConfirmationData());
    }

    @Test
    public void requestWithCallbackReportsInfosInOrderAndStopsOnFalse() throws Exception {
        Recorder all = new Recorder(0);
        assertNotNull(SAMLDeserializer.deserializeRequest(tokenize(REQUEST), all));
        // With no stop, a valid request gives these ten info codes in exactly this order and no
        // errors.
        assertEquals(Arrays.asList(126, 100, 101, 120, 124, 125, 121, 122, 104, 123), all.infos);
        assertEquals(Arrays.asList(), all.errors);

        Recorder stopping = new Recorder(100);
        // Answering false at 100, the second code, stops reading: the result is null and nothing
        // after 100 is reported.
        assertNull(SAMLDeserializer.deserializeRequest(tokenize(REQUEST), stopping));
        assertEquals(Arrays.asList(126, 100), stopping.infos);
    }

    @Test
    public void requestErrorsGoToCallbackOrThrow() throws Exception {
        String noId = REQUEST.replace(" RequestID='r1'", "");
        // Without a callback, a missing RequestID is not an error: the request is read and its ID
        // is null.
        assertNull(SAMLDeserializer.deserializeRequest(tokenize(noId)).getRequestID());
        Recorder recorder = new Recorder(0);
        assertNull(SAMLDeserializer.deserializeRequest(tokenize(noId), recorder));
        // With a callback, the same gap is reported as error 2 and the result is null.
        assertEquals(Arrays.asList(2), recorder.errors);

        // replace swaps both the start and the end tag, so the request holds a well-formed
        // AttributeQuery instead of an AuthenticationQuery.
        String otherQuery = REQUEST.replace("AuthenticationQuery", "AttributeQuery");
        recorder = new Recorder(0);
        assertNull(SAMLDeserializer.deserializeRequest(tokenize(otherQuery), recorder));
        // It is reported as error 1 with a callback and thrown without one.
        assertEquals(Arrays.asList(1), recorder.errors);
        try {
            SAMLDeserializer.deserializeRequest(tokenize(otherQuery));
            fail("read a request without AuthenticationQuery");
        } catch (TokenizerException expected) {
        }
    }

    @Test
    public void versionThatIsNotANumberIsRefusedEvenWithCallback() throws Exception {
        try {
            // A version that does not parse as an integer throws even when a callback is given, so
            // this failure does not go through the callback.
            SAMLDeserializer.deserializeRequest(tokenize(REQUEST.replace("MajorVersion='1'", "MajorVersion='1.1'")),
                new Recorder(0));
            fail("read a version 1.1");
        } catch (TokenizerException expected) {
        }
    }

    @Test
    public void dateThatIsNotXsdDateTimeIsRefused() throws Exception {
        // Date values must hold both date and time: a word is refused as IssueInstant, and so is a
        // NotBefore with a date but no time.
        assertRefused("<saml:Assertion" + NS
            + " AssertionID='a1' Issuer='CARD' IssueInstant='yesterday' MajorVersion='1' MinorVersion='0'/>");
        assertRefused("<saml:Assertion" + NS + " AssertionID='a1' Issuer='CARD' IssueInstant='2026-01-01T00:00:00Z'"
            + " MajorVersion='1' MinorVersion='0'><saml:Conditions NotBefore='2026-01-01'/></saml:Assertion>");
    }

    @Test
    public void audienceAndTargetRestrictions() throws Exception {
        // Two audience restrictions with a target restriction between them, and one empty Audience
        // element.
        Conditions conditions = assertion("<saml:Conditions NotOnOrAfter='2026-01-01T01:00:00Z'>"
            + "<saml:AudienceRestrictionCondition><saml:Audience>one</saml:Audience><saml:Audience/>"
            + "</saml:AudienceRestrictionCondition><saml:TargetRestrictionCondition><saml:Target>t</saml:Target>"
            + "</saml:TargetRestrictionCondition><saml:AudienceRestrictionCondition><saml:Audience>two</saml:Audience>"
            + "</saml:AudienceRestrictionCondition></saml:Conditions>").getConditions();
        // A missing NotBefore stays null, and NotOnOrAfter prints back exactly as written.
        assertNull(conditions.getNotBefore());
        assertEquals("2026-01-01T01:00:00Z", conditions.getNotOnOrAfter().toString());
        assertEquals(2, conditions.getAudienceRestrictionConditions().length);
        // Audience restrictions stay separate and in document order, and an empty Audience is kept
        // as an empty string rather than dropped.
        assertArrayEquals(new String[] {"one", ""}, conditions.getAudienceRestrictionConditions()[0].getAudiences());
        assertArrayEquals(new String[] {"two"}, conditions.getAudienceRestrictionConditions()[1].getAudiences());
        assertArrayEquals(new String[] {"t"}, conditions.getTargetRestrictionConditions()[0].getTargets());

        try {
            // An audience restriction without any Audience is refused.
            assertion("<saml:Conditions><saml:AudienceRestrictionCondition/></saml:Conditions>");
            fail("read an audience restriction without audience");
        } catch (TokenizerException expected) {
        }
        Recorder recorder = new Recorder(0);
        // This assertion has no Issuer and an empty target restriction; with a callback, one
        // error, code 1, is reported and the result is null.
        assertNull(SAMLDeserializer.deserializeAssertion(tokenize("<saml:Assertion" + NS + " AssertionID='a1' "
            + "IssueInstant='2026-01-01T00:00:00Z' MajorVersion='1' MinorVersion='0'><saml:Conditions>"
            + "<saml:TargetRestrictionCondition/></saml:Conditions></saml:Assertion>"), recorder));
        assertEquals(Arrays.asList(1), recorder.errors);
        // The infos recorded up to that point are pinned in order.
        assertEquals(Arrays.asList(109, 108, 102, 103, 110, 111, 114), recorder.infos);
    }

    @Test
    public void subjectPairsEachConfirmationWithTheNameIdentifierBeforeIt() throws Exception {
        String confirmation = "<saml:SubjectConfirmation><saml:ConfirmationMethod>m</saml:ConfirmationMethod>"
            + "</saml:SubjectConfirmation>";
        SubjectContent[] contents = assertion("<saml:AuthenticationStatement><saml:Subject>"
            + "<saml:NameIdentifier Name='a'/><saml:NameIdentifier Name='b' SecurityDomain='d'/>" + confirmation
            + "</saml:Subject></saml:AuthenticationStatement>")
            .getAuthenticationStatements()[0].getSubject().getSubjectContents();
        // A confirmation pairs with the name identifier just before it, and an identifier followed
        // by another identifier stands alone: a, b, confirmation gives [a] and [b with
        // confirmation].
        assertEquals(2, contents.length);
        assertEquals("a", contents[0].getNameIdentifier().getName());
        assertNull(contents[0].getSubjectConfirmation());
        assertEquals("b", contents[1].getNameIdentifier().getName());
        assertEquals("d", contents[1].getNameIdentifier().getSecurityDomain());
        assertArrayEquals(new String[] {"m"}, contents[1].getSubjectConfirmation().getConfirmationMethods());

        // Name a, then two confirmations: the first pairs with a, and the second has no identifier
        // before it, so it forms a content with a null identifier.
        contents = assertion("<saml:AuthenticationStatement><saml:Subject><saml:NameIdentifier Name='a'/>"
            + confirmation + confirmation + "</saml:Subject></saml:AuthenticationStatement>")
            .getAuthenticationStatements()[0].getSubject().getSubjectContents();
        assertEquals(2, contents.length);
        assertNotNull(contents[0].getSubjectConfirmation());
        assertNull(contents[1].getNameIdentifier());
        assertNotNull(contents[1].getSubjectConfirmation());
    }

    @Test
    public void responseSkipsSignatureStatusDetailAdviceLocalityAndAuthorityBinding() throws Exception {
        // A signature holding a nested signature, a status with a sub-status code and three
        // messages (one empty), and a status detail holding an unprefixed element of the same
        // local name. The assertion adds nested advice, a locality, two authority bindings and a
        // trailing signature.
        String xml = "<samlp:Response" + NS + " ResponseID='s1' InResponseTo='r1' MajorVersion='1' MinorVersion='0'>"
            + "<ds:Signature><ds:Signature/></ds:Signature><samlp:Status><samlp:StatusCode Value='samlp:Success'"
            + " SubStatusCode='TooManyResponses'/><samlp:StatusMessage>first</samlp:StatusMessage><samlp:StatusMessage/>"
            + "<samlp:StatusMessage>second</samlp:StatusMessage><samlp:StatusDetail><x><StatusDetail/></x>"
            + "</samlp:StatusDetail></samlp:Status><saml:Assertion AssertionID='a1' Issuer='CARD'"
            + " IssueInstant='2026-01-01T00:00:00Z' MajorVersion='1' MinorVersion='0'><saml:Advice><saml:Advice/>"
            + "</saml:Advice><saml:AuthenticationStatement AuthenticationMethod='m'>" + SUBJECT
            + "<saml:AuthenticationLocality IPAddress='127.0.0.1'/><saml:AuthorityBinding/><saml:AuthorityBinding/>"
            + "</saml:AuthenticationStatement><ds:Signature><ds:SignedInfo/></ds:Signature></saml:Assertion>"
            + "</samlp:Response>";
        Recorder recorder = new Recorder(0);
        SAMLResponse response = SAMLDeserializer.deserializeResponse(tokenize(xml), recorder);
        // Only the first five info codes are pinned.
        assertEquals(Arrays.asList(105, 100, 101, 106, 107), recorder.infos.subList(0, 5));
        assertEquals("r1", response.getInResponseTo());
        assertEquals("TooManyResponses", response.getStatus().getStatusCode().getSubStatusCode());
        // The empty status message is dropped, unlike an empty Audience, which is kept.
        assertArrayEquals(new String[] {"first", "second"}, response.getStatus().getStatusMessages());
        assertEquals(1, response.getAssertions().length);
        AuthenticationStatement statement = response.getAssertions()[0].getAuthenticationStatements()[0];
        assertEquals("m", statement.getAuthenticationMethod());
        assertEquals("test", statement.getSubject().getSubjectContents()[0].getNameIdentifier().getName());
        // The DOM copy of the assertion keeps, as its last child, the signature that the parsed
        // statement data does not include.
        Element dom = response.getDomAssertions()[0];
        assertEquals("saml:Assertion", dom.getNodeName());
        assertEquals("ds:Signature", dom.getLastChild().getNodeName());

        recorder = new Recorder(0);
        // A missing InResponseTo is reported as error 2 with a callback, as a missing RequestID is
        // for requests.
        assertNull(SAMLDeserializer.deserializeResponse(tokenize(xml.replace("InResponseTo='r1' ", "")), recorder));
        assertEquals(Arrays.asList(2), recorder.errors);
        try {
            // The replace hits only the empty StatusMessage and turns it into an unknown
            // samlp:Other element, which is refused.
            SAMLDeserializer.deserializeResponse(tokenize(xml.replace("samlp:StatusMessage/", "samlp:Other/")));
            fail("read a status with an unknown element");
        } catch (TokenizerException expected) {
        }
    }

    @Test
    public void indentedResponseWithTwoAssertions() throws Exception {
        // Newlines and indentation between elements must be skipped as whitespace.
        String assertion = "\n  <saml:Assertion AssertionID='a1' Issuer='CARD' IssueInstant='2026-01-01T00:00:00Z'"
            + " MajorVersion='1' MinorVersion='0'>\n    <saml:AuthenticationStatement>\n      " + SUBJECT
            + "\n    </saml:AuthenticationStatement>\n  </saml:Assertion>";
        SAMLResponse response = SAMLDeserializer.deserializeResponse(tokenize("<samlp:Response" + NS
            + " ResponseID='s1' InResponseTo='r1' MajorVersion='1' MinorVersion='0'>\n  <samlp:Status>"
            + "<samlp:StatusCode Value='samlp:Success'/></samlp:Status>" + assertion + assertion + "\n</samlp:Response>"));
        assertEquals(2, response.getAssertions().length);
        // Each parsed assertion has its own DOM copy, so both arrays hold one entry per assertion.
        assertEquals(2, response.getDomAssertions().length);
        assertEquals("test", response.getAssertions()[1].getAuthenticationStatements()[0].getSubject()
            .getSubjectContents()[0].getNameIdentifier().getName());
        assertNotNull(response.getDomAssertions()[1]);
    }

    @Test
    public void consumeTokenSkipsNestedElementsOfOneName() throws Exception {
        Tokenizer tokenizer = tokenize("<x><a><a>t</a><b/><a/></a><c/></x>");
        tokenizer.next();
        SAMLDeserializer.consumeToken(new Token(), tokenizer);
        // consumeToken leaves the tokenizer on an end tag, and the next start tag is c. The outer
        // a was skipped as one element, including its nested a of the same name and the later
        // empty a.
        assertEquals(3, tokenizer.currentState());
        assertEquals(2, tokenizer.next());
        assertEquals("c", tokenizer.getLocalName());
    }

    @Test
    public void domRepresentationWithAndWithoutPrefixes() throws Exception {
        Tokenizer tokenizer = tokenize("<p:e xmlns:p='urn:p' p:k='v'><p:f>t</p:f></p:e>");
        // Called on a fresh tokenizer, it returns the root element and leaves the tokenizer on an
        // end tag, state 3.
        Element element = SAMLDeserializer.getDOMRepresentation(tokenizer);
        assertEquals(3, tokenizer.currentState());
        assertEquals("p:e", element.getNodeName());
        // Prefixed names stay qualified, and the namespace declaration is copied as an ordinary
        // xmlns:p attribute.
        assertEquals("urn:p", element.getAttribute("xmlns:p"));
        assertEquals("v", element.getAttribute("p:k"));
        assertEquals("p:f", element.getFirstChild().getNodeName());
        assertEquals("t", element.getFirstChild().getTextContent());

        // Without prefixes the names stay bare, and the default declaration is copied as an xmlns
        // attribute.
        element = SAMLDeserializer.getDOMRepresentation(tokenize("<e xmlns='urn:d' k='v'><f/></e>"));
        assertEquals("e", element.getNodeName());
        assertEquals("urn:d", element.getAttribute("xmlns"));
        assertEquals("v", element.getAttribute("k"));
        assertEquals("f", element.getFirstChild().getNodeName());
    }
}
