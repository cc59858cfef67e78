// Stand-in for the SOAP runtime's service lookup: a dynamic proxy that calls a service over SOAP 1.1.
// The body is the method's element with one child per argument, the answer's "return" element is turned
// back into the method's type, and a fault becomes a SoapFaultException.
package org.idoox.webservice.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.transport.TransportMethod;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.SoapFaultException;
import org.idoox.webservice.CallContext;
import org.idoox.xml.TokenWriter;
import org.idoox.xmlrpc.Fault;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.header.HeaderProcessingException;
import org.idoox.xmlrpc.header.HeaderProcessor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WebServiceLookup {

    /**
     * A proxy for the service at url. Its client header processors are the class names listed for url in
     * the XML properties file named by the system property wasp.config.include.
     */
    public Object lookup(String url, Class serviceInterface) throws IOException {
        List<HeaderProcessor> processors = new ArrayList<>();
        String config = System.getProperty("wasp.config.include");
        if (config != null && new File(config).isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(config)) {
                properties.loadFromXML(in);
            }
            String names = properties.getProperty(url, "").trim();
            for (String name : names.isEmpty() ? new String[0] : names.split("\\s+")) {
                processors.add((HeaderProcessor) newInstance(name));
            }
        }
        return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] {serviceInterface},
            new Call(url, processors));
    }

    static final class Call implements InvocationHandler {
        final CallContext context = new CallContext();
        private final String url;
        private final List<HeaderProcessor> processors;

        Call(String url, List<HeaderProcessor> processors) {
            this.url = url;
            this.processors = processors;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            CallContext previous = CallContext.setInstance(context);
            try {
                ClientConnection connection = new Endpoint(url).newConnection(TransportMethod.POST);
                connection.getOutputMessage().setContentType("text/xml; charset=utf-8");
                Message message = new Message(connection);
                TokenWriter writer = message.createBodyPart().getContentTokenWriter();
                writer.enter(null, method.getName());
                for (int i = 0; args != null && i < args.length; i++) {
                    writeValue(writer, "arg" + i, args[i]);
                }
                writer.leave();
                for (HeaderProcessor processor : processors) {
                    processor.processOutput(message);
                }
                message.send();
                connection.getOutputMessage().close();
                message.initInput();
                if (message.isFault()) {
                    throw new SoapFaultException(message.getFault());
                }
                MessagePart answer = (MessagePart) message.getBodyParts().next();
                Element result = (Element) parse(answer).getElementsByTagName("return").item(0);
                return readValue(result, method.getReturnType());
            } catch (HeaderProcessingException e) {
                throw new SoapFaultException(new Fault(e.getMessage()));
            } finally {
                CallContext.setInstance(previous);
            }
        }
    }

    /** Writes value as the element name: a list as one "item" child per entry, bytes as base64. */
    public static void writeValue(TokenWriter writer, String name, Object value) throws IOException {
        writer.enter(null, name);
        if (value instanceof List) {
            for (Object item : (List) value) {
                writeValue(writer, "item", item);
            }
        } else if (value instanceof byte[]) {
            writer.writeContent(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value != null) {
            writer.writeContent(String.valueOf(value));
        }
        writer.leave();
    }

    /** Reads an element that writeValue wrote as the type. */
    public static Object readValue(Element element, Class type) {
        String text = element.getTextContent();
        if (type == String.class) {
            return text;
        } else if (type == double.class) {
            return Double.valueOf(text);
        } else if (type == int.class) {
            return Integer.valueOf(text);
        } else if (type == boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == byte[].class) {
            return Base64.getDecoder().decode(text);
        } else if (type == LinkedList.class) {
            LinkedList list = new LinkedList();
            for (Node item = element.getFirstChild(); item != null; item = item.getNextSibling()) {
                list.add(item.getTextContent());
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported type " + type.getName());
    }

    /** The part's element as DOM. */
    public static Element parse(MessagePart part) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(part.toString())))
            .getDocumentElement();
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make " + className, e);
        }
    }
}
