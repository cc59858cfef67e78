// Stand-in for the SOAP runtime's enveloped signature verifier, handing on to javax.xml.crypto.dsig.
package org.idoox.xml.security;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import com.idoox.debug.Category;
import com.idoox.xml.Tokenizer2Writer;

import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SignatureVerifier {

    private static final Category LOG = Category.getCategory(SignatureVerifier.class.getName());

    /** Takes the key from the X.509 certificate in KeyInfo. */
    private static final KeySelector CERTIFICATE_KEY = new KeySelector() {
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object info : keyInfo.getContent()) {
                    if (info instanceof X509Data) {
                        for (Object data : ((X509Data) info).getContent()) {
                            if (data instanceof X509Certificate) {
                                PublicKey key = ((X509Certificate) data).getPublicKey();
                                return () -> key;
                            }
                        }
                    }
                }
            }
            throw new KeySelectorException("No X.509 certificate in KeyInfo");
        }
    };

    /**
     * Puts the signature back into the element as one document and checks it: true only when the
     * signature value and every reference digest check.
     */
    public boolean verify(Tokenizer signature, Tokenizer element) {
        try {
            StringWriter xml = new StringWriter();
            Tokenizer2Writer.copy(element, new TokenWriter(xml), signature);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
            Node signatureNode = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            DOMValidateContext context = new DOMValidateContext(CERTIFICATE_KEY, signatureNode);
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (Exception e) {
            LOG.error("The signature cannot be checked", e);
            return false;
        }
    }
}
