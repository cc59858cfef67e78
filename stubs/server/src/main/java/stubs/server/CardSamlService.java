// Stand-in for the CARD sign-in server's SAML service at /waspcard/samlrpc/: checks the password of the
// request's subject against users.properties and answers with one signed assertion carrying a token, or
// with a samlp:Sender status. The key pair is in card.p12, made once with keytool.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.idoox.xml.TokenWriter;
import org.idoox.xmlrpc.MessagePart;
import org.ixretia.card.CardHelper;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.dsig.DOMTokenizer;
import org.ixretia.card.saml.encoding.AssertionSerializer;
import org.ixretia.card.saml.encoding.SAMLDeserializer;
import org.ixretia.card.saml.encoding.SAMLSerializer;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.AuthenticationStatement;
import org.ixretia.card.saml.structure.Conditions;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.ixretia.card.saml.structure.rpc.Status;
import org.ixretia.card.saml.structure.rpc.StatusCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CardSamlService implements AssertionSerializer {

    static final String ISSUER = "CARD";
    static final long LIFETIME_SECONDS = 600;
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final CardAuthentication authentication;
    private final Properties users = new Properties();
    private final PrivateKey key;
    private final X509Certificate certificate;

    CardSamlService(CardAuthentication authentication) throws Exception {
        this.authentication = authentication;
        try (InputStream in = CardSamlService.class.getResourceAsStream("/users.properties")) {
            users.load(in);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = CardSamlService.class.getResourceAsStream("/card.p12")) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        key = (PrivateKey) store.getKey("card", KEYSTORE_PASSWORD);
        certificate = (X509Certificate) store.getCertificate("card");
    }

    /** Reads the SAML request in body and writes the SAML response. */
    void answer(MessagePart body, TokenWriter writer) throws Exception {
        SAMLRequest request = SAMLDeserializer.deserializeRequest(body.getTokenizer());
        SubjectContent content = request.getAuthenticationQuery().getSubject().getSubjectContents()[0];
        String name = content.getNameIdentifier().getName();
        String method = content.getSubjectConfirmation().getConfirmationMethods()[0];
        String password = name == null ? null : users.getProperty(name);
        String expected = null;
        if (password != null && SAMLConstants.CONFIRM_METHOD_PASSWORD.equals(method)) {
            expected = new String(CardHelper.toBase64(password), StandardCharsets.US_ASCII);
        } else if (password != null && SAMLConstants.CONFIRM_METHOD_PASSWORD_SHA1.equals(method)) {
            expected = new String(CardHelper.toBase64(CardHelper.toSHA1(password)), StandardCharsets.US_ASCII);
        }

        SAMLResponse response = new SAMLResponse(request.getRequestID());
        Status status = new Status();
        response.setStatus(status);
        if (expected == null || !expected.equals(content.getSubjectConfirmation().getSubjectConfirmationData())) {
            status.setStatusCode(new StatusCode(SAMLConstants.STATUS_CODE_Sender, null));
            status.setStatusMessages(new String[] {"Unknown user or wrong password."});
        } else {
            status.setStatusCode(new StatusCode(SAMLConstants.STATUS_CODE_Success, null));
            Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            Assertion assertion = new Assertion(ISSUER);
            assertion.setIssueInstant(new DateTime(now.toString()));
            Conditions conditions = new Conditions();
            conditions.setNotBefore(new DateTime(now.toString()));
            conditions.setNotOnOrAfter(new DateTime(now.plusSeconds(LIFETIME_SECONDS).toString()));
            assertion.setConditions(conditions);
            SubjectConfirmation token = new SubjectConfirmation();
            token.setConfirmationMethods(new String[] {method});
            token.setSubjectConfirmationData(new String(
                authentication.generateAuthenticationToken(name, password), StandardCharsets.US_ASCII));
            AuthenticationStatement statement = new AuthenticationStatement();
            statement.setAuthenticationMethod(method);
            statement.setAuthenticationInstant(new DateTime(now.toString()));
            statement.setSubject(new Subject(content.getNameIdentifier(), token));
            assertion.setAuthenticationStatements(new AuthenticationStatement[] {statement});
            response.setAssertions(new Assertion[] {assertion});
        }
        SAMLSerializer.serializeResponse(response, writer, this);
    }

    /** Writes the assertion with an enveloped signature over it. */
    public void serializeAssertion(Assertion assertion, TokenWriter writer) throws IOException {
        StringWriter alone = new StringWriter();
        SAMLSerializer.serializeAssertion(assertion, new TokenWriter(alone));
        Element signature;
        try {
            DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
            builders.setNamespaceAware(true);
            Document document = builders.newDocumentBuilder().parse(new InputSource(new StringReader(alone.toString())));
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
            DOMSignContext context = new DOMSignContext(key, document.getDocumentElement());
            context.setDefaultNamespacePrefix("ds");
            factory.newXMLSignature(signedInfo,
                keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(certificate))))).sign(context);
            signature = (Element) document.getDocumentElement().getLastChild();
        } catch (Exception e) {
            throw new IllegalStateException("The assertion cannot be signed: " + e.getMessage(), e);
        }
        SAMLSerializer.serializeAssertion(assertion, writer, new DOMTokenizer(signature));
    }
}
