// Stand-in for the SOAP runtime's SOAP 1.1 message: header parts and body parts, written to and read from
// the connection it was made for (or any stream).
package org.idoox.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import com.idoox.xml.Tokenizer2Writer;

import org.idoox.transport.client.ClientConnection;
import org.idoox.xml.StreamTokenizer;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;

public class Message {

    public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final ClientConnection connection;
    private final List<MessagePart> headers = new ArrayList<>();
    private final List<MessagePart> body = new ArrayList<>();

    /** A message sent and received over connection; null for one that is only written and read. */
    public Message(ClientConnection connection) {
        this.connection = connection;
    }

    public void initOutput(boolean unused) {
        headers.clear();
        body.clear();
    }

    public MessagePart createBodyPart() {
        MessagePart part = new MessagePart("");
        body.add(part);
        return part;
    }

    /** Adds a header part with a copy of the element at (or after) the tokenizer's position. */
    public void addHeader(Tokenizer tokenizer) throws TokenizerException, IOException {
        while (tokenizer.currentState() != 2) {
            tokenizer.next();
        }
        StringWriter xml = new StringWriter();
        Tokenizer2Writer.copy(tokenizer, new TokenWriter(xml));
        headers.add(new MessagePart(xml.toString()));
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public MessagePart getHeaderAsPart(int index) {
        return headers.get(index);
    }

    public PartIterator getBodyParts() {
        return new PartIterator(body.iterator());
    }

    /** Writes the message into the connection's output; closing that output posts it. */
    public void send() throws IOException {
        write(connection.getOutputMessage().getWriter());
    }

    /** Reads the message from the connection's answer. */
    public void initInput() throws IOException, TokenizerException {
        read(connection.getInputMessage().getInputStream());
    }

    public boolean isFault() {
        return !body.isEmpty() && "Fault".equals(body.get(0).getPartProperty(Constants.NAME_PROPERTY))
            && SOAP_NAMESPACE.equals(body.get(0).getPartProperty(Constants.NAMESPACE_PROPERTY));
    }

    public Fault getFault() throws TokenizerException, IOException {
        Tokenizer tokenizer = body.get(0).getTokenizer();
        String text = null;
        String name = null;
        for (byte state = tokenizer.currentState(); state != 1; state = tokenizer.next()) {
            if (state == 2) {
                name = tokenizer.getLocalName();
            } else if (state == 4 && "faultstring".equals(name)) {
                text = tokenizer.readContent();
            }
        }
        return new Fault(text);
    }

    /** Makes this message a server fault with the text. */
    public void setFault(String text) throws IOException {
        initOutput(false);
        TokenWriter writer = createBodyPart().getContentTokenWriter();
        writer.enter(SOAP_NAMESPACE, "Fault");
        writer.setPrefixForNamespace("soap", SOAP_NAMESPACE);
        writer.enter(null, "faultcode");
        writer.writeContent("soap:Server");
        writer.leave();
        writer.enter(null, "faultstring");
        writer.writeContent(String.valueOf(text));
        writer.leave();
        writer.leave();
    }

    public void write(Writer out) throws IOException {
        out.write("<soap:Envelope xmlns:soap=\"" + SOAP_NAMESPACE + "\">");
        if (!headers.isEmpty()) {
            out.write("<soap:Header>");
            for (MessagePart part : headers) {
                out.write(part.toString());
            }
            out.write("</soap:Header>");
        }
        out.write("<soap:Body>");
        for (MessagePart part : body) {
            out.write(part.toString());
        }
        out.write("</soap:Body></soap:Envelope>");
        out.flush();
    }

    public void read(InputStream in) throws IOException, TokenizerException {
        initOutput(false);
        Tokenizer tokenizer = new StreamTokenizer(in);
        Token token = new Token();
        List<MessagePart> parts = body;
        while (tokenizer.next() != 1) {
            if (tokenizer.currentState() != 2) {
                continue;
            }
            tokenizer.readToken(token);
            if (SOAP_NAMESPACE.equals(token.uri) && "Header".equals(token.localName)) {
                parts = headers;
            } else if (SOAP_NAMESPACE.equals(token.uri) && "Body".equals(token.localName)) {
                parts = body;
            } else {
                StringWriter xml = new StringWriter();
                Tokenizer2Writer.copy(tokenizer, new TokenWriter(xml));
                parts.add(new MessagePart(xml.toString()));
            }
        }
    }
}
