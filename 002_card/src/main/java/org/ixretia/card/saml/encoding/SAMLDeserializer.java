/*
 * Turns a pull-style XML token stream into SAML request, response and assertion objects by
 * stepping through start, end and text events by hand. Each public parser has a callback-free form
 * that throws TokenizerException, and a callback form that reports most format errors through
 * signalizeError and returns null. The callback form also returns null whenever signalizeInfo
 * answers false. Response parsing copies each assertion into a DOM element, then parses it again
 * from a DOMTokenizer over that element, and keeps both. Helpers skip whole elements, read typed
 * attributes and parse subjects, and each leaves the stream on the closing tag it stopped at, so
 * the caller must step past it.
 */
package org.ixretia.card.saml.encoding;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.idoox.wasp.serialization.xsdbuiltin.DateTimeException;
import org.idoox.xml.Attribute;
import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.ixretia.card.saml.dsig.DOMTokenizer;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.AudienceRestrictionCondition;
import org.ixretia.card.saml.structure.AuthenticationStatement;
import org.ixretia.card.saml.structure.Conditions;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.TargetRestrictionCondition;
import org.ixretia.card.saml.structure.rpc.AuthenticationQuery;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.ixretia.card.saml.structure.rpc.Status;
import org.ixretia.card.saml.structure.rpc.StatusCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Tokenizer states used here: 2 = start element, 3 = end element, 4 = character content.
 */
public class SAMLDeserializer {

    /**
     * Initial capacities of the growable arrays used below. A full array grows to count*2+1, so
     * from 1 it goes 1, 3, 7, 15 and from 0 it goes 1, 3, 7. Before storing, each array is cut to
     * its exact count, so callers see no null tail slots.
     */
    private static final int RESPOND_WITH_INIT_LENGTH = 0;
    private static final int SUBJECT_CONTENT_INIT_LENGTH = 1;
    private static final int CONF_METHOD_INIT_LENGTH = 1;
    private static final int STATUS_MESSAGE_INIT_LENGTH = 1;
    private static final int ASSERTION_INIT_LENGTH = 1;
    private static final int AUDIENCE_INIT_LENGTH = 1;
    private static final int TARGET_INIT_LENGTH = 1;
    private static final int AUDIENCE_RESTRICT_INIT_LENGTH = 1;
    private static final int TARGET_RESTRICT_INIT_LENGTH = 1;
    private static final int AUTHENTICATION_INIT_LENGTH = 1;

    /**
     * All members are static, so no instance is needed, but the protected constructor still allows
     * subclasses.
     */
    protected SAMLDeserializer() {}

    /**
     * Callback-free form: every null return below is gated on a callback, so format errors surface
     * as TokenizerException and the result is never null.
     */
    public static SAMLRequest deserializeRequest(Tokenizer tokenizer) throws IOException, TokenizerException {
        return SAMLDeserializer.deserializeRequest(tokenizer, null);
    }

    /**
     * Parses a samlp:Request whose start tag is the current event. Only the event kind is checked
     * on entry, not the element name. It reads the attributes, then any RespondWith elements, then
     * any Signature elements (skipped), then a required AuthenticationQuery holding a Subject and
     * an optional ConfirmationMethod. Any other query element is rejected.
     */
    public static SAMLRequest deserializeRequest(Tokenizer tokenizer, ProcessingCallback callback) throws IOException, TokenizerException {
        boolean isCallback = callback != null;
        // One Token is reused as the scratch buffer for every readToken call in this method.
        Token token = new Token();

        // A leading text event is stepped over so that the start-tag check below sees the element
        // itself.
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }

        // first step into samlp:Request element - or possibly init document
        if (tokenizer.currentState() != 2) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "samlp:Request start element was expected");
                return null;
            } else {
                throw new TokenizerException("samlp:Request start element was expected");
            }
        }

        // now process attributes of samlp:Request tag
        tokenizer.readToken(token);
        // Both versions are parsed eagerly, so a missing or non-integer value throws
        // TokenizerException even when a callback is given, before the callback sees anything.
        String requestID = token.getAttributeValue(null, "RequestID");
        int majorVersion = getIntAttribute(token, "MajorVersion");
        int minorVersion = getIntAttribute(token, "MinorVersion");
        // With a callback, an absent or empty RequestID is rejected. Without one, a null RequestID
        // passes straight into the SAMLRequest.
        if (isCallback) {
            if ((requestID == null) || (requestID.length() == 0)) {
                callback.signalizeError(ProcessingCallback.ERR_ID_TYPE, "Invalid samlp:Request IDType");
                return null;
            }
            // The callback receives the raw attribute strings rather than the parsed ints, and a
            // false answer stops the parse with null.
            if (!callback.signalizeInfo(ProcessingCallback.INFO_REQUEST_ID, token.getAttributeValue(null, "RequestID"))) {
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_RPC_MAJOR_VER, token.getAttributeValue(null, "MajorVersion"))) {
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_RPC_MINOR_VER, token.getAttributeValue(null, "MinorVersion"))) {
                return null;
            }
        }
        // The request exists only after every attribute check and report has passed, so an early
        // return leaves nothing half built.
        SAMLRequest request = new SAMLRequest(requestID, majorVersion, minorVersion);

        // read next token
        tokenizer.next();

        // Skips text between the Request start tag and its first child, so that readToken below
        // reads an element event.
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }

        // we might find samlp:RespondWith next time
        String[] respondWiths = new String[RESPOND_WITH_INIT_LENGTH];
        int respondWithsCount = 0;
        tokenizer.readToken(token);
        // Each pass handles one RespondWith. Text content is stored, an immediately closed element
        // adds nothing, and a nested child element is rejected.
        while (token.getLocalName().equals("RespondWith")) {
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                // When full, the array grows to count*2+1 before the value is stored, e.g. 0 -> 1
                // -> 3.
                if (respondWithsCount == respondWiths.length) {
                    String[] helpRespondWiths = new String[(respondWithsCount * 2) + 1];
                    System.arraycopy(respondWiths, 0, helpRespondWiths, 0, respondWithsCount);
                    respondWiths = helpRespondWiths;
                }
                respondWiths[respondWithsCount] = tokenizer.readContent();
                respondWithsCount++;
                tokenizer.next(); // read End element
                // Steps past the RespondWith end tag to its next sibling.
                tokenizer.next();
            } else {
                // A RespondWith with no text goes straight to its end tag and contributes no
                // entry.
                if (tokenizer.currentState() == 3) {
                    tokenizer.next();
                } else {
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA,
                                "samlp:RespondWith invalid format, it cannot contain nested elements");
                        return null;
                    }
                    throw new TokenizerException("samlp:RespondWith invalid format");
                }
            }
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            tokenizer.readToken(token);
        } // end while
        // Trims unused slots so that the stored length equals the number of values, e.g. capacity
        // 3 holding 2 values becomes length 2. With no RespondWith, an empty array is stored.
        if (respondWiths.length != respondWithsCount) {
            String[] helpRespondWiths = new String[respondWithsCount];
            System.arraycopy(respondWiths, 0, helpRespondWiths, 0, respondWithsCount);
            respondWiths = helpRespondWiths;
        }
        // Set before the query is parsed; a later error still discards the whole request.
        request.setRespondWiths(respondWiths);

        // we might have ds:signature next
        while (token.getLocalName().equals("Signature")) {
            // consumeToken skips the whole Signature and stops on its end tag, which next() then
            // steps past. Signature content is not kept.
            consumeToken(token, tokenizer);
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            tokenizer.readToken(token);
        }

        // Whatever element follows the RespondWith and Signature runs must be AuthenticationQuery.
        String queryChoice = token.getLocalName();

        // now AuthenticationQuery should follow
        if (queryChoice.equals("AuthenticationQuery")) {
            // Steps past the AuthenticationQuery start tag. deserializeSubject skips one text
            // event itself and requires a Subject start tag.
            tokenizer.next();

            // read subject of AuthenticationQuery
            Subject subject;
            // A null subject means the callback has already reported an error or declined, so null
            // is passed on.
            if (isCallback) {
                subject = deserializeSubject(tokenizer, callback);
                if (subject == null) {
                    return null;
                }
            } else {
                subject = deserializeSubject(tokenizer);
            }

            AuthenticationQuery authenticationQuery = new AuthenticationQuery();
            authenticationQuery.setSubject(subject);
            // deserializeSubject leaves the stream on the Subject end tag, and this steps past it.
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            // the following saml:ConfirmationMethod is optional
            if (tokenizer.currentState() == 2) {
                tokenizer.readToken(token);
                String localName = token.getLocalName();
                if (!localName.equals("ConfirmationMethod")) {
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA,
                                "saml:ConfirmationMethod was expected, but '" + localName + "' was found");
                        return null;
                    }
                    throw new TokenizerException("saml:ConfirmationMethod was expected");
                }
                tokenizer.next();
                // An empty ConfirmationMethod has no text event, so the method stays unset while
                // the end-tag check below still passes.
                if (tokenizer.currentState() == 4) {
                    String content = tokenizer.readContent();
                    if (isCallback) {
                        if (!callback.signalizeInfo(ProcessingCallback.INFO_CONFIRM_METHOD, content)) return null;
                    }
                    authenticationQuery.setConfirmationMethod(content);
                    tokenizer.next();
                }
                // Any event other than the end tag here means the element held a child element.
                if (tokenizer.currentState() != 3) {
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA,
                                "saml:ConfirmationMethod invalid format, it cannot contain nested elements");
                        return null;
                    }
                    throw new TokenizerException("saml:ConfirmationMethod invalid format");
                }
                tokenizer.next(); // consume end element
            }
            request.setAuthenticationQuery(authenticationQuery);
            // Skips one text event, then steps one event past the closing tag the stream stands on
            // before returning.
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            tokenizer.next(); // consume end samlp:Request element
            return request;
        } else {
            // Any query other than AuthenticationQuery, including an end tag where the query
            // should be, ends the parse here.
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "only samlp:AuthenticationQuery is supported but '" + queryChoice + "' was found");
                return null;
            }
            throw new TokenizerException("samlp:AuthenticationQuery is missing");
        }
    }

    /**
     * Callback-free form: every null return below is gated on a callback, so errors throw
     * TokenizerException and the result is never null.
     */
    public static SAMLResponse deserializeResponse(Tokenizer tokenizer) throws IOException, TokenizerException {
        return SAMLDeserializer.deserializeResponse(tokenizer, null);
    }

    /**
     * Parses a samlp:Response from its start tag. It reads the attributes, then skips any
     * Signatures, then reads a required Status (StatusCode, then StatusMessages and an optional
     * StatusDetail), then zero or more Assertions up to the Response end tag. Each assertion is
     * kept both as an Assertion object and as a DOM Element.
     */
    public static SAMLResponse deserializeResponse(Tokenizer tokenizer, ProcessingCallback callback) throws IOException, TokenizerException {
        boolean isCallback = callback != null;
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }
        Token token = new Token();

        // first step into samlp:Response element - or possibly init document
        if (tokenizer.currentState() != 2) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "samlp:Response start element was expected");
                return null;
            } else {
                throw new TokenizerException("samlp:Response start element was expected");
            }
        }

        // now process attributes of samlp:Response tag
        tokenizer.readToken(token);
        String responseID = token.getAttributeValue(null, "ResponseID");
        String inResponseTo = token.getAttributeValue(null, "InResponseTo");
        // Versions throw TokenizerException when missing or non-integer, even with a callback.
        int majorVersion = getIntAttribute(token, "MajorVersion");
        int minorVersion = getIntAttribute(token, "MinorVersion");

        // With a callback both IDs must be non-empty. InResponseTo and both version strings are
        // reported, while ResponseID is only validated.
        if (isCallback) {
            if ((responseID == null) || (responseID.length() == 0)) {
                callback.signalizeError(ProcessingCallback.ERR_ID_TYPE, "Invalid samlp:Response/@ResponseID attribute '" + responseID + "'");
                return null;
            }
            if ((inResponseTo == null) || (inResponseTo.length() == 0)) {
                callback.signalizeError(ProcessingCallback.ERR_ID_TYPE, "Invalid samlp:Response/@InResponseTo attribute '" + inResponseTo + "'");
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_IN_RESPONSE_TO, inResponseTo)) {
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_RPC_MAJOR_VER, token.getAttributeValue(null, "MajorVersion"))) {
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_RPC_MINOR_VER, token.getAttributeValue(null, "MinorVersion"))) {
                return null;
            }
        }
        // SAMLResponse takes InResponseTo first and ResponseID second.
        SAMLResponse response = new SAMLResponse(inResponseTo, responseID, majorVersion, minorVersion);

        tokenizer.next();
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }

        // read following DS:SIGNATURE if any
        tokenizer.readToken(token);
        // Any number of leading Signature elements are skipped whole. After the loop, token holds
        // the first element that is not a Signature.
        while (token.getLocalName().equals("Signature")) {
            consumeToken(token, tokenizer);
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            tokenizer.readToken(token);
        }

        // status is required element here
        if (!token.getLocalName().equals("Status")) {
            // Status is required, so any other element here reports an error or throws.
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "samlp:Status start element was expected, but '" + token.getLocalName() + "' was found");
                return null;
            } else {
                throw new TokenizerException("samlp:Status start element was expected");
            }
        }

        // read status information now
        tokenizer.next();
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }

        tokenizer.readToken(token);
        // StatusCode must be the first child of Status.
        if (!token.getLocalName().equals("StatusCode")) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "samlp:StatusCode start element was expected, but '" + token.getLocalName() + "' was found");
                return null;
            } else {
                throw new TokenizerException("samlp:StatusCode start element was expected");
            }
        }

        // Value is required. An empty but present Value passes this check.
        String value = token.getAttributeValue(null, "Value");
        if (value == null) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_ID_TYPE, "samlp:StatusCode/@Value attribute is required");
                return null;
            } else {
                throw new TokenizerException("samlp:StatusCode/@Value attribute is required");
            }
        }
        // The callback can stop the parse on the status value before any Status object is built.
        if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_STATUS_CODE_VALUE, value)) {
            return null;
        }

        Status status = new Status();
        StatusCode statusCode = new StatusCode();
        statusCode.setValue(value);

        // SubStatusCode is read here as an attribute of StatusCode, and null is passed to
        // setSubStatusCode when it is absent.
        String subValue = token.getAttributeValue(null, "SubStatusCode");
        if (subValue != null) {
            if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_STATUS_CODE_SUB_STATUS_CODE, subValue)) {
                return null;
            }
        }

        statusCode.setSubStatusCode(subValue);
        status.setStatusCode(statusCode);
        // These two steps pass the StatusCode start and end tags, each followed by an optional
        // text event, so StatusCode is taken to have no child elements.
        tokenizer.next();
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }
        tokenizer.next();
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }

        // now read status messages
        String[] statusMessages = new String[STATUS_MESSAGE_INIT_LENGTH];
        int statusMessagesCount = 0;
        // Reads the children of Status until its end tag. StatusMessage may repeat, StatusDetail
        // is skipped whole and ends the loop, and anything else is rejected.
        while (tokenizer.currentState() != 3) {
            tokenizer.readToken(token);
            if (token.getLocalName().equals("StatusMessage")) {
                tokenizer.next();
                // Only a StatusMessage with text adds an entry. An empty one falls straight to the
                // end-tag check.
                if (tokenizer.currentState() == 4) {
                    if (statusMessagesCount == statusMessages.length) {
                        String[] helpStatusMessages = new String[(statusMessagesCount * 2) + 1];
                        System.arraycopy(statusMessages, 0, helpStatusMessages, 0, statusMessagesCount);
                        statusMessages = helpStatusMessages;
                    }
                    statusMessages[statusMessagesCount] = tokenizer.readContent();
                    statusMessagesCount++;
                    tokenizer.next();
                }
                // A child element inside StatusMessage leaves the stream on a start tag rather
                // than the end tag.
                if (tokenizer.currentState() != 3) {
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "samlp:StatusMessage cannot contain nested elements");
                        return null;
                    }
                    throw new TokenizerException("samlp:StatusMessage cannot contain nested elements");
                }
                tokenizer.next();
                if (tokenizer.currentState() == 4) {
                    tokenizer.next();
                }
            } else {
                if (token.getLocalName().equals("StatusDetail")) {
                    // StatusDetail content is skipped and not stored. The break leaves the stream
                    // on the Status end tag after one optional text event.
                    consumeToken(token, tokenizer);
                    tokenizer.next();
                    if (tokenizer.currentState() == 4) {
                        tokenizer.next();
                    }
                    break;
                } else {
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "samlp:StatusDetail is expected, but " + token.getLocalName() + "is present");
                        return null;
                    }
                    throw new TokenizerException("samlp:StatusDetail is expected, but " + token.getLocalName() + "is present");
                }
            }
        }
        // Trims to the count, e.g. 2 messages in capacity 3 become length 2, and zero messages
        // give an empty array.
        if (statusMessages.length != statusMessagesCount) {
            String[] helpStatusMessages = new String[statusMessagesCount];
            System.arraycopy(statusMessages, 0, helpStatusMessages, 0, statusMessagesCount);
            statusMessages = helpStatusMessages;
        }
        status.setStatusMessages(statusMessages);
        tokenizer.next(); // consume end samlp:Status
        response.setStatus(status);

        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }

        // A Response with no assertions returns here, and setAssertions and setDomAssertions are
        // never called.
        if (tokenizer.currentState() == 3) {
            // no assertions
            return response;
        }

        // Parallel arrays: domAssertions[i] is the DOM copy of assertions[i], or null when the DOM
        // copy failed.
        Assertion[] assertions = new Assertion[ASSERTION_INIT_LENGTH];
        Element[] domAssertions = new Element[ASSERTION_INIT_LENGTH];
        int assertionsCount = 0;
        // now read assertions
        while (true) {
            // On the Response end tag both arrays are trimmed to the count and attached. The
            // stream is left on that end tag.
            if (tokenizer.currentState() == 3) {
                if (assertions.length > 0) {
                    if (assertionsCount != assertions.length) {
                        Assertion[] helpAssertions = new Assertion[assertionsCount];
                        System.arraycopy(assertions, 0, helpAssertions, 0, assertionsCount);
                        assertions = helpAssertions;
                        Element[] helpDomAssertions = new Element[assertionsCount];
                        System.arraycopy(domAssertions, 0, helpDomAssertions, 0, assertionsCount);
                        domAssertions = helpDomAssertions;
                    }
                    response.setAssertions(assertions);
                    response.setDomAssertions(domAssertions);
                }
                return response;
            } else {
                tokenizer.readToken(token);
                if (token.getLocalName().equals("Assertion")) {
                    Element domAssert = null;
                    // Stays the live stream if the DOM copy below throws, so the object is then
                    // parsed directly from the stream.
                    Tokenizer domTokenizer = tokenizer;

                    try {
                        // The DOM copy reads the live stream up to the Assertion end tag. The
                        // DOMTokenizer then replays that element for the object parse.
                        domAssert = getDOMRepresentation(tokenizer, getDocument());
                        domTokenizer = new DOMTokenizer(domAssert);

                    } catch (Exception e) {
                        // A failed DOM copy is only printed. Parsing continues, with a null DOM
                        // entry for this assertion.
                        System.err.println("Unable to deserialize assertion to its DOM representation!");
                        e.printStackTrace();
                    }

                    // Steps domTokenizer forward until it stands on a start element, since
                    // deserializeAssertion requires one as its current state.
                    while (true) {
                        if (domTokenizer.currentState() == 2) {
                            Assertion assertion;
                            if (isCallback) {
                                assertion = deserializeAssertion(domTokenizer, callback);
                                // A null assertion means the callback has already reported an
                                // error or declined.
                                if (assertion == null) {
                                    return null;
                                }
                            } else {
                                assertion = deserializeAssertion(domTokenizer);
                            }

                            // Both parallel arrays grow together to count*2+1 so that their
                            // indexes stay aligned.
                            if (assertionsCount == assertions.length) {
                                Assertion[] helpAssertions = new Assertion[(assertionsCount * 2) + 1];
                                System.arraycopy(assertions, 0, helpAssertions, 0, assertionsCount);
                                assertions = helpAssertions;
                                Element[] helpDomAssertions = new Element[(assertionsCount * 2) + 1];
                                System.arraycopy(domAssertions, 0, helpDomAssertions, 0, assertionsCount);
                                domAssertions = helpDomAssertions;
                            }

                            assertions[assertionsCount] = assertion;
                            domAssertions[assertionsCount] = domAssert;
                            assertionsCount++;

                            // getDOMRepresentation, like a parse of the live stream itself, left
                            // the live stream on the Assertion end tag, so the stream steps past
                            // that tag.
                            tokenizer.next();
                            if (tokenizer.currentState() == 4) {
                                tokenizer.next();
                            }
                            break;
                        }
                        domTokenizer.next();
                    }
                } else {
                    // Only Assertion elements may follow Status.
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:Assertion was expected, but '" + token.getLocalName() + " was found");
                        return null;
                    } else {
                        throw new TokenizerException("saml:Assertion was expected");
                    }
                }
            }
        }
    }

    /**
     * Callback-free form: all null returns below need a callback, so this one never returns null.
     */
    public static Assertion deserializeAssertion(Tokenizer tokenizer) throws IOException, TokenizerException {
        return SAMLDeserializer.deserializeAssertion(tokenizer, null);
    }

    /**
     * Parses one saml:Assertion whose start tag is current. It reads the attributes, then optional
     * Conditions, then optional Advice (skipped), then AuthenticationStatements, and ends with
     * optional Signatures. It returns with the stream on the Assertion end tag, which the caller
     * steps past. Only the event kind is checked on entry, not the element name.
     */
    public static Assertion deserializeAssertion(Tokenizer tokenizer, ProcessingCallback callback) throws IOException, TokenizerException {
        boolean isCallback = callback != null;
        Token token = new Token();

        // first step into saml:Assertion element
        if (tokenizer.currentState() != 2) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:Assertion start element was expected");
                return null;
            }
            throw new TokenizerException("saml:Assertion start element was expected");
        }

        // now process attributes of saml:Assertion (MajorVersion, MinorVersion, AssertionID, Issuer, IssueInstant)
        tokenizer.readToken(token);
        String assertionID = token.getAttributeValue(null, "AssertionID");
        String issuer = token.getAttributeValue(null, "Issuer");

        // MajorVersion, MinorVersion and IssueInstant are required. Missing or malformed values
        // throw TokenizerException with or without a callback.
        int majorVersion = getIntAttribute(token, "MajorVersion");
        int minorVersion = getIntAttribute(token, "MinorVersion");
        // Issuer is reported twice, under INFO_ASSERTION_ISSUE_INSTANT and INFO_ASSERTION_ISSUER.
        // The first report comes before IssueInstant is parsed, so the callback can stop parsing
        // before an invalid IssueInstant throws.
        if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_ASSERTION_ISSUE_INSTANT, issuer)) {
            return null;
        }
        DateTime issueInstant = getDateTimeAttribute(token, "IssueInstant");
        if (isCallback) {
            // AssertionID is validated only when a callback is present.
            if ((assertionID == null) || (assertionID.length() == 0)) {
                callback.signalizeError(ProcessingCallback.ERR_ID_TYPE, "Invalid saml:Assertion assertionID attribute '" + assertionID + "'");
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_ASSERTION_ISSUER, issuer)) {
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_STRUCT_MAJOR_VER, token.getAttributeValue(null, "MajorVersion"))) {
                return null;
            }
            if (!callback.signalizeInfo(ProcessingCallback.INFO_STRUCT_MINOR_VER, token.getAttributeValue(null, "MinorVersion"))) {
                return null;
            }
        }
        Assertion assertion = new Assertion(issuer, assertionID, majorVersion, minorVersion);
        assertion.setIssueInstant(issueInstant);

        tokenizer.next();
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }
        // An Assertion with no children returns here, still on its end tag.
        if (tokenizer.currentState() == 3) {
            return assertion;
        }

        // The first child is read once. If it is not Conditions, the same token falls through to
        // the Advice check and then to the statement loop, which reads the current event again.
        tokenizer.readToken(token);
        if (token.getLocalName().equals("Conditions")) {
            // The callback receives the raw NotBefore string, which may be null, before it is
            // parsed. The parsed value is set only when the attribute is present.
            if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_NOT_BEFORE, token.getAttributeValue(null, "NotBefore"))) {
                return null;
            }
            DateTime time = getOptionalDateTimeAttribute(token, "NotBefore");
            Conditions conditions = new Conditions();
            if (time != null) {
                conditions.setNotBefore(time);
            }

            if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_NOT_ON_OR_AFTER, token.getAttributeValue(null, "NotOnOrAfter"))) {
                return null;
            }
            time = getOptionalDateTimeAttribute(token, "NotOnOrAfter");
            if (time != null) {
                conditions.setNotOnOrAfter(time);
            }
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            // Conditions children collect in two arrays, each starting at capacity 1. At the end
            // each array is trimmed, or left unset if nothing was read.
            AudienceRestrictionCondition[] audienceRestrictionConditions = new AudienceRestrictionCondition[AUDIENCE_RESTRICT_INIT_LENGTH];
            int arcCount = 0;
            TargetRestrictionCondition[] targetRestrictionConditions = new TargetRestrictionCondition[TARGET_RESTRICT_INIT_LENGTH];
            int trcCount = 0;
            // Reads Conditions children until its end tag. Only AudienceRestrictionCondition and
            // TargetRestrictionCondition are accepted.
            while (tokenizer.currentState() != 3) {
                tokenizer.readToken(token);
                if (token.getLocalName().equals("AudienceRestrictionCondition")) {
                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_START_AUDIENCE_RESTRICTION, "")) {
                        return null;
                    }
                    // read saml:AudienceRestrictionCondition
                    String[] audiences = null;
                    // audiences stays null until the first Audience, so null after the loop means
                    // the condition was empty.
                    int audiencesCount = 0;

                    tokenizer.next();
                    if (tokenizer.currentState() == 4) {
                        tokenizer.next();
                    }
                    while (tokenizer.currentState() != 3) {
                        tokenizer.readToken(token);
                        // Any child that is not Audience throws TokenizerException directly, even
                        // when a callback is present.
                        if (token.getLocalName().equals("Audience")) {
                            // need to read the audience
                            tokenizer.next();
                            if (audiences == null) {
                                audiences = new String[AUDIENCE_INIT_LENGTH];
                            }
                            if (audiences.length == audiencesCount) {
                                String[] helpAudiences = new String[(audiencesCount * 2) + 1];
                                System.arraycopy(audiences, 0, helpAudiences, 0, audiencesCount);
                                audiences = helpAudiences;
                            }
                            String audience;
                            // An Audience with no text is recorded as an empty string.
                            if (tokenizer.currentState() == 4) {
                                audience = tokenizer.readContent();
                                tokenizer.next();
                            } else {
                                audience = "";
                            }
                            // If the callback declines the parse stops; otherwise the audience is
                            // stored.
                            if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_AUDIENCE, audience)) {
                                return null;
                            } else {
                                audiences[audiencesCount] = audience;
                                audiencesCount++;
                            }
                            tokenizer.next(); // consume end element
                            if (tokenizer.currentState() == 4) {
                                tokenizer.next();
                            }
                        } else {
                            throw new TokenizerException("saml:AudienceRestrictionCondition must contain elements of type saml:Audience");
                        }
                    }
                    // An AudienceRestrictionCondition with no Audience child is rejected.
                    if (audiences == null) {
                        if (isCallback) {
                            callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:AudienceRestrictionCondition must contain at least one saml:Audience");
                            return null;
                        } else {
                            throw new TokenizerException("saml:AudienceRestrictionCondition must contain at least one saml:Audience");
                        }
                    }
                    // Steps past the AudienceRestrictionCondition end tag.
                    tokenizer.next();

                    if (audienceRestrictionConditions.length == arcCount) {
                        AudienceRestrictionCondition[] helpAudienceRestrictionConditions = new AudienceRestrictionCondition[(arcCount * 2) + 1];
                        System.arraycopy(audienceRestrictionConditions, 0, helpAudienceRestrictionConditions, 0, arcCount);
                        audienceRestrictionConditions = helpAudienceRestrictionConditions;
                    }

                    AudienceRestrictionCondition audienceRestrictionCondition = new AudienceRestrictionCondition();
                    // Trims the audiences, e.g. 2 values in capacity 3 become length 2.
                    if (audiences.length != audiencesCount) {
                        String[] helpAudiences = new String[audiencesCount];
                        System.arraycopy(audiences, 0, helpAudiences, 0, audiencesCount);
                        audiences = helpAudiences;
                    }
                    audienceRestrictionCondition.setAudiences(audiences);
                    audienceRestrictionConditions[arcCount] = audienceRestrictionCondition;
                    arcCount++;

                    if (tokenizer.currentState() == 4) {
                        tokenizer.next();
                    }
                    // Start and end signals with empty strings bracket the INFO_AUDIENCE reports
                    // for each Audience.
                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_END_AUDIENCE_RESTRICTION, "")) {
                        return null;
                    }
                } // end reading saml:AudienceRestrictionCondition
                else {
                    // Mirrors the audience branch, but uses Target children and the target info
                    // codes.
                    if (token.getLocalName().equals("TargetRestrictionCondition")) {
                        // read saml:TargetRestrictionCondition
                        if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_START_TARGET_RESTRICTION, "")) {
                            return null;
                        }

                        String[] targets = null;
                        int targetsCount = 0;
                        tokenizer.next();
                        if (tokenizer.currentState() == 4) {
                            tokenizer.next();
                        }
                        while (tokenizer.currentState() != 3) {
                            tokenizer.readToken(token);
                            if (token.getLocalName().equals("Target")) {
                                tokenizer.next();
                                if (targets == null) {
                                    targets = new String[TARGET_INIT_LENGTH];
                                }
                                if (targets.length == targetsCount) {
                                    String[] helpTargets = new String[(targetsCount * 2) + 1];
                                    System.arraycopy(targets, 0, helpTargets, 0, targetsCount);
                                    targets = helpTargets;
                                }
                                String target;
                                if (tokenizer.currentState() == 4) {
                                    target = tokenizer.readContent();
                                    tokenizer.next();
                                } else {
                                    // A Target with no text is recorded as an empty string.
                                    target = "";
                                }
                                if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_TARGET, target)) {
                                    return null;
                                }
                                targets[targetsCount] = target;
                                targetsCount++;
                                tokenizer.next();
                                if (tokenizer.currentState() == 4) {
                                    tokenizer.next();
                                }
                            } else {
                                // Throws directly, even when a callback is present.
                                throw new TokenizerException("saml:TargetRestrictionCondition must contain "
                                        + "elements of type saml:Target");
                            }
                        }
                        if (targets == null) {
                            if (isCallback) {
                                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:TargetRestrictionCondition must contain at least one saml:Target");
                                return null;
                            } else {
                                throw new TokenizerException("saml:TargetRestrictionCondition must contain at least one saml:Target");
                            }
                        }
                        tokenizer.next(); // consume end element of saml:TargetRestrictionCondition

                        // Grows to count*2+1 before the new condition is stored.
                        if (targetRestrictionConditions.length == trcCount) {
                            TargetRestrictionCondition[] helpTargetRestrictionConditions = new TargetRestrictionCondition[(trcCount * 2) + 1];
                            System.arraycopy(targetRestrictionConditions, 0, helpTargetRestrictionConditions, 0, trcCount);
                            targetRestrictionConditions = helpTargetRestrictionConditions;
                        }

                        TargetRestrictionCondition targetRestrictionCondition = new TargetRestrictionCondition();
                        if (targets.length != targetsCount) {
                            String[] helpTargets = new String[targetsCount];
                            System.arraycopy(targets, 0, helpTargets, 0, targetsCount);
                            targets = helpTargets;
                        }
                        targetRestrictionCondition.setTargets(targets);
                        targetRestrictionConditions[trcCount] = targetRestrictionCondition;
                        trcCount++;
                        if (tokenizer.currentState() == 4) {
                            tokenizer.next();
                        }
                        if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_END_TARGET_RESTRICTION, "")) {
                            return null;
                        }
                    } // end reading
                    else {
                        if (isCallback) {
                            callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "Unsupported saml:Condition '" + token.getLocalName() + "'");
                            return null;
                        } else {
                            throw new TokenizerException("Unsupported saml:Condition - " + token.getLocalName());
                        }
                    }
                }
            } // end while for Conditions present
            // Each condition array is attached only if at least one entry was read, so an empty
            // Conditions leaves both unset.
            if (arcCount > 0) {
                if (audienceRestrictionConditions.length != arcCount) {
                    AudienceRestrictionCondition[] helpAudienceRestrictionConditions = new AudienceRestrictionCondition[arcCount];
                    System.arraycopy(audienceRestrictionConditions, 0, helpAudienceRestrictionConditions, 0, arcCount);
                    audienceRestrictionConditions = helpAudienceRestrictionConditions;
                }
                conditions.setAudienceRestrictionConditions(audienceRestrictionConditions);
            }
            if (trcCount > 0) {
                if (targetRestrictionConditions.length != trcCount) {
                    TargetRestrictionCondition[] helpTargetRestrictionConditions = new TargetRestrictionCondition[trcCount];
                    System.arraycopy(targetRestrictionConditions, 0, helpTargetRestrictionConditions, 0, trcCount);
                    targetRestrictionConditions = helpTargetRestrictionConditions;
                }
                conditions.setTargetRestrictionConditions(targetRestrictionConditions);
            }
            // consume end saml:Conditions
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }

            assertion.setConditions(conditions);

            // An assertion whose last child is Conditions returns here, on its end tag.
            if (tokenizer.currentState() == 3) {
                return assertion;
            }

            tokenizer.readToken(token); // here should come saml:Advice
        }

        if (token.getLocalName().equals("Advice")) {
            // consume the saml:Advice element
            consumeToken(token, tokenizer);
            // consume end saml:Advice
            tokenizer.next();
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }
            // An assertion whose last child is Advice returns here, on its end tag.
            if (tokenizer.currentState() == 3) {
                return assertion;
            }
            tokenizer.readToken(token);
        }

        // In the statement section only AuthenticationStatement is accepted, and a Signature ends
        // the list.
        AuthenticationStatement[] authenticationStatements = new AuthenticationStatement[AUTHENTICATION_INIT_LENGTH];
        int authenticationStatementsCount = 0;
        // here should come statements - actually only saml:AuthenticationStatements are supported
        // we are waiting for start element tag of AuthenticationStatement
        String localName;
        // Each pass reads the current event again, so the token left by the Conditions or Advice
        // steps is read afresh here.
        while (tokenizer.currentState() != 3) {
            tokenizer.readToken(token);
            localName = token.getLocalName();
            if (localName.equals("AuthenticationStatement")) {
                AuthenticationStatement authenticationStatement = new AuthenticationStatement();
                // now process attributes of AuthenticationStatement
                String authenticationMethod = token.getAttributeValue(null, "AuthenticationMethod");
                // Both attributes are optional. The callback sees the raw strings, which may be
                // null, before AuthenticationInstant is parsed.
                if (isCallback) {
                    if (!callback.signalizeInfo(ProcessingCallback.INFO_AUTHENTICATION_METHOD, authenticationMethod)) {
                        return null;
                    }
                    if (!callback.signalizeInfo(ProcessingCallback.INFO_AUTHENTICATION_INSTANT, token.getAttributeValue(null, "AuthenticationInstant"))) {
                        return null;
                    }
                }
                // A malformed AuthenticationInstant throws TokenizerException even with a
                // callback. An absent one leaves the field unset.
                DateTime authenticationInstant = getOptionalDateTimeAttribute(token, "AuthenticationInstant");
                if (authenticationMethod != null) {
                    authenticationStatement.setAuthenticationMethod(authenticationMethod);
                }
                if (authenticationInstant != null) {
                    authenticationStatement.setAuthenticationInstant(authenticationInstant);
                }
                tokenizer.next();
                if (tokenizer.currentState() == 4) {
                    tokenizer.next();
                }
                // read saml:Subject
                Subject subject;
                if (isCallback) {
                    subject = deserializeSubject(tokenizer, callback);
                    // A null subject means the callback has already reported an error or declined.
                    if (subject == null) {
                        return null;
                    }
                } else {
                    subject = deserializeSubject(tokenizer);
                }
                authenticationStatement.setSubject(subject);
                tokenizer.next(); // read end of saml:subject or start element of assertion specific
                if (tokenizer.currentState() == 4) {
                    tokenizer.next();
                }
                // Optional trailing children: at most one AuthenticationLocality first, then any
                // number of AuthorityBinding. Both kinds are skipped whole and not stored.
                if (tokenizer.currentState() != 3) {
                    // here can be saml:AuthenticationLocality and saml:AuthorityBinding (0..)
                    tokenizer.readToken(token);
                    if (token.getLocalName().equals("AuthenticationLocality")) {
                        consumeToken(token, tokenizer);
                        tokenizer.next();
                        if (tokenizer.currentState() == 4) {
                            tokenizer.next();
                        }
                    }
                    while (tokenizer.currentState() != 3) {
                        tokenizer.readToken(token);
                        if (token.getLocalName().equals("AuthorityBinding")) {
                            consumeToken(token, tokenizer);
                            tokenizer.next();
                            if (tokenizer.currentState() == 4) {
                                tokenizer.next();
                            }
                        } else {
                            // This branch is reached for any other child, including a second
                            // AuthenticationLocality.
                            if (isCallback) {
                                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:AuthenticationLocality or saml:AuthorityBinding expected, but '" + token.getLocalName() + "' was found");
                                return null;
                            } else {
                                throw new TokenizerException("saml:AuthenticationLocality"
                                        + " or saml:AuthorityBinding expected, but " + token.getLocalName());
                            }
                        }  // end AuthorityBinding check
                    } // end while - authority bindings
                } // end if optional parts of AuthenticationStatement present
                // Grows to count*2+1, e.g. 1 -> 3 -> 7.
                if (authenticationStatementsCount == authenticationStatements.length) {
                    AuthenticationStatement[] helpAuthenticationStatements = new AuthenticationStatement[(authenticationStatementsCount * 2) + 1];
                    System.arraycopy(authenticationStatements, 0, helpAuthenticationStatements, 0, authenticationStatementsCount);
                    authenticationStatements = helpAuthenticationStatements;
                }
                authenticationStatements[authenticationStatementsCount] = authenticationStatement;
                authenticationStatementsCount++;
                // Skips text, steps past the AuthenticationStatement end tag, and skips text
                // again, so the loop test sees the next sibling or the Assertion end tag.
                if (tokenizer.currentState() == 4) {
                    tokenizer.next();
                }
                tokenizer.next();
                if (tokenizer.currentState() == 4) {
                    tokenizer.next();
                }
            } // end AuthenticationStatement
            else if (localName.equals("Signature")) {
                // Once a Signature appears, every remaining child must be a Signature. All of them
                // are skipped and the statement loop ends.
                while (tokenizer.currentState() != 3) {
                    tokenizer.readToken(token);
                    if (!token.getLocalName().equals("Signature")) {
                        if (isCallback) {
                            callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "Signature start tag expected, but '" + token.getLocalName() + "' was found");
                            return null;
                        }
                        throw new TokenizerException("Signature start tag expected, but " + token.getLocalName());
                    }
                    consumeToken(token, tokenizer);
                    tokenizer.next();
                    if (tokenizer.currentState() == 4) {
                        tokenizer.next();
                    }
                }
                break;
            } else {
                if (isCallback) {
                    callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "Only AuthenticationStatements are supported, but '" + localName + "' was found");
                    return null;
                }
                throw new TokenizerException("Only AuthenticationStatements are supported, but " + localName);
            }
        }
        // Statements are attached only when at least one was read, after trimming to the count.
        if (authenticationStatementsCount > 0) {
            if (authenticationStatementsCount != authenticationStatements.length) {
                AuthenticationStatement[] helpAuthenticationStatements = new AuthenticationStatement[authenticationStatementsCount];
                System.arraycopy(authenticationStatements, 0, helpAuthenticationStatements, 0, authenticationStatementsCount);
                authenticationStatements = helpAuthenticationStatements;
            }
            assertion.setAuthenticationStatements(authenticationStatements);
        }
        return assertion;
    }

    /**
     * Skips one whole element. Leading text events are dropped, the local name of the current
     * start tag is saved, and nested start and end tags with that same local name are counted. It
     * returns with the stream on the matching end tag; e.g. for Signature inside Signature the
     * count goes 1, 2, 1, 0 and stops on the outer end tag. token is overwritten and serves only
     * as scratch.
     */
    public static void consumeToken(Token token, Tokenizer tokenizer) throws IOException, TokenizerException {
        while (tokenizer.currentState() == 4) {
            tokenizer.next();
        }
        // An end tag here means there is no element to skip.
        if (tokenizer.currentState() == 3) {
            throw new TokenizerException("Cannot consume element");
        }
        tokenizer.readToken(token);
        String localName = token.getLocalName();
        tokenizer.next();
        // count tracks open elements with the saved local name, starting at 1 for the element just
        // entered. Other names and prefixes never change it.
        int count = 1;
        while (true) {
            if (tokenizer.currentState() == 2) {
                tokenizer.readToken(token);
                if (tokenizer.getLocalName().equals(localName)) {
                    count++;
                }
            }
            if (tokenizer.currentState() == 3) {
                tokenizer.readToken(token);
                if (tokenizer.getLocalName().equals(localName)) {
                    count--;
                }
                // The count is checked only on end events, so the return always leaves the stream
                // on an end tag.
                if (count == 0) {
                    return;
                }
            }
            // Text and any other event kinds are passed over.
            tokenizer.next();
        }
    }

    // -----------------------------------------------------------------------
    // HELP FUNCTIONS

    /**
     *
     * @param token
     * @param name
     * @return     int int value of requested attribute
     * @throws TokenizerException in case that required attribute is not present
     */
    private static int getIntAttribute(Token token, String name)
            throws TokenizerException {
        // Parses with Integer.parseInt, so "1" gives 1, while "1.0" or a value beyond int range
        // throws TokenizerException wrapping the NumberFormatException.
        try {
            String val = token.getAttributeValue(null, name);
            if (val == null) {
                throw new TokenizerException(token.getLocalName()
                    + "/@" + name + " attribute was not present");
            }
            return Integer.parseInt(val);
        } // it is not integer ... parsing error
        catch (NumberFormatException nfe) {
            throw new TokenizerException(token.getLocalName()
                    + "/@" + name + " attribute value is not integer", nfe);
        }
    }

    /**
     *
     * @param token
     * @param name
     * @return DateTime DateTime value of requested attribute
     * @throws TokenizerException  in any case that required attribute is not present or is not correctly formatted
     */
    private static DateTime getDateTimeAttribute(Token token, String name)
        throws TokenizerException {
        // Parses through the DateTime constructor. Its DateTimeException is wrapped again with the
        // element and attribute names in the message.
        try {
            String val = token.getAttributeValue(null, name);
            if (val == null) {
                throw new TokenizerException(token.getLocalName()
                    + "/@" + name + " attribute was not present");
            }
            return new DateTime(val);
        } catch (DateTimeException dte) {
            throw new TokenizerException(token.getLocalName()
                + "/@" + name + " attribute value is not of xsd:dateTime type", dte);
        }
    }

    /**
     * Returns null if requested attribute is not present.
     *
     * @param token
     * @param name
     * @return DateTime value of requested attribute or null
     * @throws TokenizerException in any case of non-dateTime type value
     */
    private static DateTime getOptionalDateTimeAttribute(Token token, String name)
        throws TokenizerException {
        // Unlike getDateTimeAttribute, absence yields null, but a malformed value that is present
        // still throws.
        try {
            String val = token.getAttributeValue(null, name);
            if (val == null) {
                return null;
            }
            return new DateTime(val);
        } catch (DateTimeException dte) {
            throw new TokenizerException(token.getLocalName()
                + "/@" + name + " attribute value is not of xsd:dateTime type", dte);
        }
    }

    /**
     * Throwing form, used when no callback is present.
     */
    private static Subject deserializeSubject(Tokenizer tokenizer) throws IOException, TokenizerException {
        return deserializeSubject(tokenizer, null);
    }

    /**
     * Parses a saml:Subject whose start tag is current, after skipping one text event. Children
     * are NameIdentifier and SubjectConfirmation in any order, grouped into SubjectContent pairs.
     * It returns with the stream on the Subject end tag, which the caller must step past.
     */
    private static Subject deserializeSubject(Tokenizer tokenizer, ProcessingCallback callback) throws IOException, TokenizerException {
        // read saml:Subject
        boolean isCallback = callback != null;
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }
        if (tokenizer.currentState() != 2) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:Subject start tag was expected");
                return null;
            } else {
                throw new TokenizerException("saml:Subject start tag was expected");
            }
        }
        Token token = new Token();
        tokenizer.readToken(token);
        if (!token.getLocalName().equals("Subject")) {
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:Subject start tag was expected");
                return null;
            } else {
                throw new TokenizerException("saml:Subject start tag was expected");
            }
        }
        // Steps past the Subject start tag and one text event.
        tokenizer.next();
        if (tokenizer.currentState() == 4) {
            tokenizer.next();
        }
        // A Subject must have at least one child element.
        if (tokenizer.currentState() != 2) { // saml:NameIdentifier or saml:SubjectConfirmation
            if (isCallback) {
                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:NameIdentifier or saml:SubjectConfirmation start tag was expected");
                return null;
            } else {
                throw new TokenizerException("saml:NameIdentifier or saml:SubjectConfirmation start tag was expected");
            }
        }
        Subject subject = new Subject();
        // A NameIdentifier waits here until its pairing is known. A following SubjectConfirmation
        // pairs with it, while a second NameIdentifier or the Subject end tag stores it alone.
        // E.g. NameIdentifier a, NameIdentifier b, SubjectConfirmation c gives [(a, null), (b,
        // c)], and c followed by a gives [(null, c), (a, null)].
        NameIdentifier lastNameIdentifier = null;
        SubjectConfirmation lastSubjectConfirmation = null;
        SubjectContent[] subjectContents = new SubjectContent[SUBJECT_CONTENT_INIT_LENGTH];
        int subjectContentsCount = 0;

        tokenizer.readToken(token);
        while (true) {
            String localName = token.getLocalName();
            // The identifier is built from the Name and SecurityDomain attributes. Any text inside
            // the element is stepped over and not stored.
            if (token.getLocalName().equals("NameIdentifier")) {
                if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_START_NAME_IDENTIFIER, "")) {
                    return null;
                } else {
                    // read the next subject content(s) and add them into the array first
                    NameIdentifier nameIdentifier = new NameIdentifier();
                    String name = token.getAttributeValue(null, "Name");
                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_NAME_IDENTIFIER_NAME, "")) {
                        return null;
                    }
                    String secDomain = token.getAttributeValue(null, "SecurityDomain");
                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_NAME_IDENTIFIER_SECURITY_DOMAIN, secDomain)) {
                        return null;
                    }
                    nameIdentifier.setName(name);
                    nameIdentifier.setSecurityDomain(secDomain);
                    // A NameIdentifier already waiting gets no SubjectConfirmation, so it is
                    // stored alone before the new one replaces it.
                    if (lastNameIdentifier != null) {
                        if (subjectContentsCount == subjectContents.length) {
                            SubjectContent[] helpSubjectContents = new SubjectContent[(subjectContentsCount * 2) + 1];
                            System.arraycopy(subjectContents, 0, helpSubjectContents, 0, subjectContentsCount);
                            subjectContents = helpSubjectContents;
                        }
                        subjectContents[subjectContentsCount] = new SubjectContent(lastNameIdentifier, null);
                        subjectContentsCount++;
                    }
                    // Steps past the NameIdentifier start tag and any text to reach its end tag.
                    // The next() further down moves past that end tag.
                    tokenizer.next();
                    lastNameIdentifier = nameIdentifier;
                    if (tokenizer.currentState() == 4) {
                        tokenizer.next();
                    }
                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_END_NAME_IDENTIFIER, "")) {
                        return null;
                    }
                    tokenizer.next();
                }
            } else {
                if (localName.equals("SubjectConfirmation")) {
                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_START_SUBJECT_CONFIRMATION, "")) {
                        return null;
                    }
                    SubjectConfirmation subjectConfirmation = new SubjectConfirmation();
                    tokenizer.next();
                    if (tokenizer.currentState() == 4) {
                        tokenizer.next();
                    }
                    // The first child of SubjectConfirmation must be a ConfirmationMethod start
                    // tag.
                    if (tokenizer.currentState() != 2) {
                        // here should come saml:ConfirmationMethod
                        if (isCallback) {
                            callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:ConfirmationMethod start tag was expected");
                            return null;
                        } else {
                            throw new TokenizerException("saml:ConfirmationMethod start tag was expected");
                        }
                    }
                    tokenizer.readToken(token);
                    if (!token.getLocalName().equals("ConfirmationMethod")) {
                        if (isCallback) {
                            callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:ConfirmationMethod start tag was expected");
                            return null;
                        } else {
                            throw new TokenizerException("saml:ConfirmationMethod start tag was expected");
                        }
                    } else {
                        // Capacity 1 to start, growing 1 -> 3 -> 7 and trimmed when the
                        // SubjectConfirmation closes.
                        String[] confirmationMethods = new String[CONF_METHOD_INIT_LENGTH];
                        int confirmationMethodsCount = 0;
                        // Each pass starts by stepping past a ConfirmationMethod start tag. The
                        // first comes from the tag read above, later ones from the continue below.
                        while (true) {
                            tokenizer.next();
                            if (tokenizer.currentState() == 4) {
                                if (confirmationMethodsCount == confirmationMethods.length) {
                                    String[] helpConfirmationMethods = new String[(confirmationMethodsCount * 2) + 1];
                                    System.arraycopy(confirmationMethods, 0, helpConfirmationMethods, 0, confirmationMethodsCount);
                                    confirmationMethods = helpConfirmationMethods;
                                }
                                String confMethod = tokenizer.readContent();
                                // A ConfirmationMethod needs non-empty text. An element closed at
                                // once is caught further down with the same message.
                                if ((confMethod == null) || (confMethod.length() == 0)) {
                                    if (isCallback) {
                                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:ConfirmationMethod cannot be empty");
                                        return null;
                                    } else {
                                        throw new TokenizerException("saml:ConfirmationMethod cannot be empty");
                                    }
                                }
                                confirmationMethods[confirmationMethodsCount] = confMethod;
                                confirmationMethodsCount++;
                                // Moves onto the ConfirmationMethod end tag before the method is
                                // reported.
                                tokenizer.next();
                                if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_CONFIRM_METHOD, confMethod)) {
                                    return null;
                                }
                                // Steps past that end tag and one text event to reach the next
                                // sibling or the SubjectConfirmation end tag.
                                tokenizer.next();
                                if (tokenizer.currentState() == 4) {
                                    tokenizer.next();
                                }
                                if (tokenizer.currentState() == 2) {
                                    tokenizer.readToken(token);
                                    // here another saml:ConfirmationMethod can come
                                    if (token.getLocalName().equals("ConfirmationMethod")) {
                                        // Loops back, and the next() at the top steps past this
                                        // ConfirmationMethod start tag.
                                        continue;
                                    }
                                    if (token.getLocalName().equals("SubjectConfirmationData")) {
                                        // set subject confirmation data if any
                                        tokenizer.next();
                                        if (tokenizer.currentState() == 4) {
                                            // Only the text of SubjectConfirmationData is kept, as
                                            // a string.
                                            subjectConfirmation.setSubjectConfirmationData(tokenizer.readContent());
                                            tokenizer.next();
                                        }
                                        tokenizer.next();
                                        if (tokenizer.currentState() == 4) {
                                            tokenizer.next();
                                        }
                                    }
                                    // Any start tag left after the methods and the optional
                                    // SubjectConfirmationData must be KeyInfo, which is skipped
                                    // whole and not stored.
                                    if (tokenizer.currentState() == 2) {
                                        // here should follow ds:KeyInfo
                                        tokenizer.readToken(token);
                                        if (!token.getLocalName().equals("KeyInfo")) {
                                            if (isCallback) {
                                                callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "ds:KeyInfo start tag was expected");
                                                return null;
                                            } else {
                                                throw new TokenizerException("ds:KeyInfo start tag was expected");
                                            }
                                        }
                                        consumeToken(token, tokenizer);
                                        tokenizer.next();
                                        if (tokenizer.currentState() == 4) {
                                            tokenizer.next();
                                        }
                                    }
                                }
                                // Only the SubjectConfirmation end tag may close the element. The
                                // methods are then trimmed and paired with any waiting
                                // NameIdentifier.
                                if (tokenizer.currentState() == 3) {
                                    tokenizer.readToken(token);
                                    if (!token.getLocalName().equals("SubjectConfirmation")) {
                                        if (isCallback) {
                                            callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:SubjectConfirmation end tag was expected, but '" + token.getLocalName() + "' was found");
                                            return null;
                                        } else {
                                            throw new TokenizerException("saml:SubjectConfirmation end tag was expected");
                                        }
                                    }
                                    if (confirmationMethods.length != confirmationMethodsCount) {
                                        String[] helpConfirmationMethods = new String[confirmationMethodsCount];
                                        System.arraycopy(confirmationMethods, 0, helpConfirmationMethods, 0, confirmationMethodsCount);
                                        confirmationMethods = helpConfirmationMethods;
                                    }
                                    subjectConfirmation.setConfirmationMethods(confirmationMethods);
                                    if (subjectContentsCount == subjectContents.length) {
                                        SubjectContent[] helpSubjectContents = new SubjectContent[(subjectContentsCount * 2) + 1];
                                        System.arraycopy(subjectContents, 0, helpSubjectContents, 0, subjectContentsCount);
                                        subjectContents = helpSubjectContents;
                                    }
                                    subjectContents[subjectContentsCount] = new SubjectContent(lastNameIdentifier, subjectConfirmation);
                                    subjectContentsCount++;
                                    // Clearing the waiting NameIdentifier stops it from also being
                                    // stored alone later.
                                    lastNameIdentifier = null;
                                    if (isCallback && !callback.signalizeInfo(ProcessingCallback.INFO_END_SUBJECT_CONFIRMATION, "")) {
                                        return null;
                                    }
                                    tokenizer.next(); // consume the end saml:SubjectConfirmation
                                    break;
                                } else {
                                    if (isCallback) {
                                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "Wrong format of saml:SubjectConfirmation element");
                                        return null;
                                    } else {
                                        throw new TokenizerException("Wrong format of saml:SubjectConfirmation element");
                                    }
                                }
                            } else if (tokenizer.currentState() == 3) {
                                // A ConfirmationMethod start tag followed at once by an end tag
                                // has no text.
                                if (isCallback) {
                                    callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:ConfirmationMethod cannot be empty");
                                    return null;
                                } else {
                                    throw new TokenizerException("saml:ConfirmationMethod cannot be empty");
                                }
                            } else {
                                // Any other event after a ConfirmationMethod start tag, such as a
                                // nested element, is rejected.
                                if (isCallback) {
                                    callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:ConfirmationMethod invalid format");
                                    return null;
                                } else {
                                    throw new TokenizerException("saml:ConfirmationMethod invalid format");
                                }
                            }
                        }
                    } // end saml:ConfirmationMethod is start element
                } // end saml:SubjectConfirmation
                else {
                    if (isCallback) {
                        callback.signalizeError(ProcessingCallback.ERR_SCHEMA, "saml:NameIdentifier or saml:SubjectConfirmation start tag was expected, but '" + localName + "' was found");
                        return null;
                    } else {
                        throw new TokenizerException("saml:NameIdentifier or saml:SubjectConfirmation start tag was expected");
                    }
                }
            }

            // After either kind of child the stream is just past that child's end tag. One text
            // event is skipped to reach the next child or the Subject end tag.
            if (tokenizer.currentState() == 4) {
                tokenizer.next();
            }

            // The Subject end tag finishes the parse: a waiting NameIdentifier is stored alone and
            // the array is trimmed. A wrong end tag throws even with a callback.
            if (tokenizer.currentState() == 3) {
                tokenizer.readToken(token);
                if (!token.getLocalName().equals("Subject")) {
                    throw new TokenizerException("saml:Subject end tag was expected");
                }
                if (lastNameIdentifier != null) {
                    if (subjectContentsCount == subjectContents.length) {
                        // Grows by one only, since at most one entry is left to add.
                        SubjectContent[] helpSubjectContents = new SubjectContent[subjectContentsCount + 1];
                        System.arraycopy(subjectContents, 0, helpSubjectContents, 0, subjectContentsCount);
                        subjectContents = helpSubjectContents;
                    }
                    subjectContents[subjectContentsCount] = new SubjectContent(lastNameIdentifier, null);
                    subjectContentsCount++;
                }
                if (subjectContents.length != subjectContentsCount) {
                    SubjectContent[] helpSubjectContents = new SubjectContent[subjectContentsCount];
                    System.arraycopy(subjectContents, 0, helpSubjectContents, 0, subjectContentsCount);
                    subjectContents = helpSubjectContents;
                }
                subject.setSubjectContents(subjectContents);
                return subject;
            } else if (tokenizer.currentState() == 2) {
                tokenizer.readToken(token); // here can come saml:SubjectConfirmation again
            }
        }
    }

    /**
     * Builds a fresh, empty, namespace-aware DOM Document that keeps comments. Each call creates a
     * new factory and builder.
     */
    private static Document getDocument() throws Exception {
        DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
        docBF.setNamespaceAware(true);
        docBF.setIgnoringComments(false);

        DocumentBuilder docB = docBF.newDocumentBuilder();
        Document doc = docB.newDocument();
        return doc;
    }

    /**
     * Creates its own Document. A builder setup failure becomes a TokenizerException that carries
     * only the message text.
     */
    public static Element getDOMRepresentation(Tokenizer tokenizer) throws TokenizerException {
        Document doc = null;
        try {
          doc = getDocument();
        } catch (Exception e) {
            throw new TokenizerException("Unable to get document for creating DOM nodes! "+e.getMessage());
        }
        return getDOMRepresentation(tokenizer, doc);
    }

    /**
     * Copies the element whose start tag is current into a DOM Element owned by doc. It returns
     * that element with the stream left on its end tag. The copy must start on a start element: if
     * it starts on a text event, the loop stops after one step and returns null.
     */
    public static Element getDOMRepresentation(Tokenizer tokenizer, Document doc) throws TokenizerException {
        try {
            Element ret = null;
            // depth counts open elements. The do-while runs until the root's end tag brings it
            // back to zero.
            int depth = 0;
            // stack of created nodes
            Stack nodeStack = new Stack();
            int tok = tokenizer.currentState();

            Token token = new Token();

            // Reused for each start tag to collect the prefixes that tag newly declares.
            DeclaredPrefixesStack newPrefixes = new DeclaredPrefixesStack();
            do {
                switch (tok) {
                    case 2: {
                        // automatically in namespaceaware mode
                        tokenizer.readToken(token);

                        // Elements are created by qualified name through createElement, not
                        // createElementNS. Namespaces are carried only by the xmlns attributes
                        // added below.
                        String qName = token.localName;
                        if (token.prefix != null) {
                            qName = token.prefix + ":" + qName;
                        }

                        Element el = doc.createElement(qName);

                        // The first element created becomes the returned root.
                        if (depth == 0) {
                            ret = el;
                        }

                        // declare the namespace prefixes newly declared on this element

                        newPrefixes.used = 0;

                        // Fills newPrefixes with this tag's declarations. Resetting used
                        // beforehand means only this tag's entries are read.
                        tokenizer.pushNewlyDeclaredPrefixes(newPrefixes);

                        for (int i = 0; i < newPrefixes.used; i++) {
                            String prefix = newPrefixes.prefixes[i];
                            // A null or empty prefix is the default namespace and is written as a
                            // plain xmlns attribute.
                            if ((prefix == null) || (prefix.length() == 0)) {
                                el.setAttribute("xmlns", newPrefixes.prefixValues[i]);
                            } else {
                                el.setAttribute("xmlns:" + prefix, newPrefixes.prefixValues[i]);
                            }
                        }

                        // set attributes of element
                        for (int i = 0; i < token.attEnd; i++) {
                            // The first attEnd entries of attArr are copied by qualified name and
                            // value.
                            Attribute ap = token.attArr[i];
                            el.setAttribute(ap.qName, ap.value);
                        }
                        nodeStack.push(el);
                        depth++;
                        break;
                    }
                    case 3: {
                        // On an end tag the finished element is attached to its parent. At depth 0
                        // it is the root and is returned without calling next(), so the stream
                        // stays on the root's end tag.
                        depth--;
                        Element el = (Element) nodeStack.pop();
                        if (depth > 0) {
                            ((Element) nodeStack.peek()).appendChild(el);
                        } else {
                            // top of the stack reached ... do not consume
                            return ret;
                        }
                        break;
                    }
                    case 4: {
                        // creates text
                        Text text = doc.createTextNode(tokenizer.readContent());

                        // append it to the current element
                        if (nodeStack.empty()) {
                            // Reached only when the copy starts on a text event. The node is
                            // pushed, the loop then ends at depth 0, and null is returned.
                            nodeStack.push(text);
                        } else {
                            ((Element) nodeStack.peek()).appendChild(text);
                        }
                        break;
                    }
                    // Other event kinds are ignored and not copied into the DOM.
                    default:
                        break;
                }
                // next() returns the new state, which drives the following switch.
                tok = tokenizer.next();
            }
            while (depth > 0);
            return ret;
        } catch (IOException e) {
            // I/O errors from the stream are wrapped, so callers deal with one exception type.
            throw new TokenizerException(e);
        }
    }

}
