// Stand-in for the SOAP server host: serves the deployments of a server.xml (XML properties: a path, then
// the service class and its server header processors) and the CARD sign-in stand-in, over HTTP on port
// 6060. Each request gets a fresh current CallContext and the processInput of each processor; then the
// service method is found by name and number of arguments. An exception answers with a fault.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.idoox.webservice.CallContext;
import org.idoox.webservice.client.WebServiceLookup;
import org.idoox.xml.TokenWriter;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.header.HeaderProcessor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SoapServer implements HttpHandler {

    public static final int PORT = 6060;

    private final Map<String, Object> services = new HashMap<>();
    private final Map<String, List<HeaderProcessor>> processors = new HashMap<>();

    /** Starts the server with the deployments of the server.xml named by the first argument. */
    public static void main(String[] args) throws Exception {
        SoapServer server = new SoapServer();
        CardAuthentication authentication = new CardAuthentication();
        server.deploy("/waspcard/authentication/", authentication, new ArrayList<>());
        server.deploy("/waspcard/samlrpc/", new CardSamlService(authentication), new ArrayList<>());
        Properties deployments = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "config/server.xml")) {
            deployments.loadFromXML(in);
        }
        for (String path : deployments.stringPropertyNames()) {
            String[] names = deployments.getProperty(path).trim().split("\\s+");
            List<HeaderProcessor> headerProcessors = new ArrayList<>();
            for (int i = 1; i < names.length; i++) {
                headerProcessors.add((HeaderProcessor) WebServiceLookup.newInstance(names[i]));
            }
            server.deploy(path, WebServiceLookup.newInstance(names[0]), headerProcessors);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", server);
        http.start();
        System.out.println("Serving on http://localhost:" + PORT + " " + server.services.keySet());
    }

    private void deploy(String path, Object service, List<HeaderProcessor> headerProcessors) {
        services.put(path, service);
        processors.put(path, headerProcessors);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object service = services.get(path);
        if (service == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Message response = new Message(null);
        int status = 200;
        CallContext previous = CallContext.setInstance(new CallContext());
        try {
            Message request = new Message(null);
            request.read(exchange.getRequestBody());
            for (HeaderProcessor processor : processors.get(path)) {
                processor.processInput(request);
            }
            MessagePart body = (MessagePart) request.getBodyParts().next();
            if (service instanceof CardSamlService) {
                ((CardSamlService) service).answer(body, response.createBodyPart().getContentTokenWriter());
            } else {
                call(service, body, response);
            }
        } catch (Exception e) {
            status = 500;
            response.setFault(e.getMessage());
        } finally {
            CallContext.setInstance(previous);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        response.write(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private static void call(Object service, MessagePart body, Message response) throws Exception {
        Element call = WebServiceLookup.parse(body);
        List<Element> arguments = new ArrayList<>();
        for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                arguments.add((Element) child);
            }
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(call.getLocalName()) && method.getParameterCount() == arguments.size()) {
                Object[] values = new Object[arguments.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = WebServiceLookup.readValue(arguments.get(i), method.getParameterTypes()[i]);
                }
                Object result;
                try {
                    result = method.invoke(service, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                TokenWriter writer = response.createBodyPart().getContentTokenWriter();
                writer.enter(null, method.getName() + "Response");
                WebServiceLookup.writeValue(writer, "return", result);
                writer.leave();
                return;
            }
        }
        throw new NoSuchMethodException("No method " + call.getLocalName() + " with " + arguments.size() + " arguments");
    }
}
