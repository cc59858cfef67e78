// Stand-in for the SOAP runtime's HTTP client connection, over java.net.HttpURLConnection: the output
// message is sent when it is closed, and the answer (a fault's HTTP 500 too) becomes the input message.
package org.idoox.transport.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.idoox.transport.TransportMethod;

public class ClientConnection {

    private final URL url;
    private final TransportMethod method;
    private final OutputMessage output = new OutputMessage();
    private InputMessage input;

    ClientConnection(URL url, TransportMethod method) {
        this.url = url;
        this.method = method;
    }

    public OutputMessage getOutputMessage() {
        return output;
    }

    /** The answer, there once the output message is closed. */
    public InputMessage getInputMessage() {
        return input;
    }

    public class OutputMessage {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final Map<String, String> headers = new LinkedHashMap<>();

        public void setContentType(String contentType) {
            headers.put("Content-Type", contentType);
        }

        public void setStringHeader(String name, String value) {
            headers.put(name, value);
        }

        public Writer getWriter() {
            return new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        }

        /** Sends the request and reads the answer. */
        public void close() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method.name());
            connection.setDoOutput(true);
            headers.forEach(connection::setRequestProperty);
            try (OutputStream out = connection.getOutputStream()) {
                bytes.writeTo(out);
            }
            int status = connection.getResponseCode();
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                input = new InputMessage(status, in == null ? new byte[0] : in.readAllBytes());
            }
        }
    }

    public static class InputMessage {
        private final int statusCode;
        private final byte[] body;

        InputMessage(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
        }
    }
}
