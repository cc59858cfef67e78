// Stand-in for the SOAP runtime's token writer. A start tag is written only when its first child, content
// or end comes, so that declarations made after enter() still land on it; each setPrefixForNamespace
// declares the prefix on the current element, and a namespace with no prefix bound gets a made-up one.
package org.idoox.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TokenWriter {

    private final Writer out;
    /** Declarations of each open element, the innermost first. */
    private final Deque<Map<String, String>> scopes = new ArrayDeque<>();
    /** Written names of the open elements, the innermost first. */
    private final Deque<String> names = new ArrayDeque<>();
    private String pendingUri;
    private String pendingName;
    private List<String[]> pendingAttributes;
    private int madeUp;

    public TokenWriter(Writer out) {
        this.out = out;
    }

    public void enter(String uri, String localName) throws IOException {
        writeStartTag(false);
        pendingUri = uri;
        pendingName = localName;
        pendingAttributes = new ArrayList<>();
        scopes.push(new LinkedHashMap<>());
    }

    public void setPrefixForNamespace(String prefix, String uri) {
        scopes.peek().put(prefix == null ? "" : prefix, uri);
    }

    public void writeAttribute(String uri, String localName, String value) {
        if (value != null) {
            pendingAttributes.add(new String[] {uri, localName, value});
        }
    }

    public void writeContent(String content) throws IOException {
        writeStartTag(false);
        out.write(escape(content, false));
    }

    public void leave() throws IOException {
        if (pendingName != null) {
            writeStartTag(true);
        } else {
            out.write("</" + names.peek() + ">");
        }
        names.pop();
        scopes.pop();
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void writeStartTag(boolean empty) throws IOException {
        if (pendingName == null) {
            return;
        }
        Map<String, String> declarations = scopes.peek();
        String name = qualify(pendingUri, pendingName, true);
        StringBuilder attributes = new StringBuilder();
        for (String[] att : pendingAttributes) {
            attributes.append(' ').append(qualify(att[0], att[1], false))
                .append("=\"").append(escape(att[2], true)).append('"');
        }
        StringBuilder tag = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> declaration : declarations.entrySet()) {
            tag.append(declaration.getKey().length() == 0 ? " xmlns" : " xmlns:" + declaration.getKey())
                .append("=\"").append(escape(declaration.getValue(), true)).append('"');
        }
        out.write(tag.append(attributes).append(empty ? "/>" : ">").toString());
        names.push(name);
        pendingName = null;
    }

    /** The written name for uri and localName, declaring a prefix on the current element where none is bound. */
    private String qualify(String uri, String localName, boolean element) {
        if (uri == null || uri.length() == 0) {
            String defaultUri = lookup("");
            if (element && defaultUri != null && defaultUri.length() > 0) {
                scopes.peek().put("", "");
            }
            return localName;
        }
        for (Map<String, String> scope : scopes) {
            for (Map.Entry<String, String> declaration : scope.entrySet()) {
                String prefix = declaration.getKey();
                if (uri.equals(declaration.getValue()) && (element || prefix.length() > 0) && uri.equals(lookup(prefix))) {
                    return prefix.length() == 0 ? localName : prefix + ":" + localName;
                }
            }
        }
        String prefix;
        do {
            prefix = "ns" + madeUp++;
        } while (lookup(prefix) != null);
        scopes.peek().put(prefix, uri);
        return prefix + ":" + localName;
    }

    private String lookup(String prefix) {
        for (Map<String, String> scope : scopes) {
            if (scope.containsKey(prefix)) {
                return scope.get(prefix);
            }
        }
        return null;
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#13;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
