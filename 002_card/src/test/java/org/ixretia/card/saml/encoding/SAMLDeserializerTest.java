package org.ixretia.card.saml.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.idoox.xml.StreamTokenizer;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.rpc.AuthenticationQuery;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.junit.Test;

public class SAMLDeserializerTest {

    static Tokenizer tokenize(String xml) throws Exception {
        return new StreamTokenizer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void requestWrittenBySerializerReadsBack() throws Exception {
        SAMLRequest request = new SAMLRequest();
        request.setRespondWiths(new String[] {SAMLConstants.RESPOND_WITH_AUTHENTICATION});
        SubjectConfirmation confirmation = new SubjectConfirmation();
        confirmation.setConfirmationMethods(new String[] {SAMLConstants.CONFIRM_METHOD_PASSWORD});
        confirmation.setSubjectConfirmationData("cGFzc3dvcmQ=");
        AuthenticationQuery query = new AuthenticationQuery();
        query.setSubject(new Subject(new NameIdentifier("test", null), confirmation));
        request.setAuthenticationQuery(query);

        StringWriter xml = new StringWriter();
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
}
