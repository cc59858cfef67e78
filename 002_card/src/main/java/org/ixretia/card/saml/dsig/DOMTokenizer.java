package org.ixretia.card.saml.dsig;

import com.idoox.debug.Category;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.QName;

import org.idoox.xml.Attribute;
import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This tokenizer allows us serialize DOM element to a byte array
 * as an org.idoox.xml.Tokenizer.
 * 
 */
public class DOMTokenizer implements Tokenizer {
    /**
     * Serializes a DOM subtree as a token stream. A namespace scope stack restores prefix bindings
     * on each end tag.
     */
    private static Category dbg = Category.getCategory(DOMTokenizer.class.getName());
    private static final int NSR_INITIAL_SIZE = 8;
    private static final int NSR_INCREMENT = 8;
    private static final int STACK_INITIAL_SIZE = 8;
    private static final int STACK_INCREMENT = 4;
    private static final int NEW_NS_INITIAL_SIZE = 2;

    /**
     * DOM element to be processed.
     */
    private Element currentElement;

    /**
     * Current element local name.
     */
    private String localName;

    /**
     * Current element prefix.
     */
    private String prefix;

    /**
     * Current element namespace URI.
     */
    private String uri;

    /**
     * Position of the current child node in current element child nodes.
     */
    private int currentNode = -1;

    /**
     * Stack of current node position, the whole tree.
     */
    private int[] nodeStack;

    /**
     * Stack of indexes to localNamespaces and overwrittenNamespaces.
     * <p>
     * On level i, you can find the start of prefixes to remove on array
     * position 2 x i, the start of overwritten prefixes to restore on array
     * position 2 x i + 1.
     */
    private int[] nsPosStack;

    /**
     * Depth of current viewed element.
     */
    private int depth = 0;

    /**
     * Current token.
     */
    private byte state;

    /**
     * Map between visible prefixes and namespaces from scope.
     */
    private HashMap prefixMap = new HashMap(5, 0.75f);

    /**
     * List of prefixes and namespaces to remove from prefixMap on element end.
     */
    private String[] localNamespaces;

    /**
     * Position where next prefix & namespace pair is used in localNamespaces.
     */
    private int localNamespacesPos;

    /**
     * List of prefixes and namespaces to add to prefixMap on element end.
     * (Its the old bindings for namespaces we overwrote).
     */
    private String[] overwrittenNamespaces;

    /**
     * Position where next prefix & namespace pair is used in
     *  overwrittenNamespaces array.
     */
    private int overwrittenNamespacesPos = 0;

    /**
     * Is the end of document.
     */
    private boolean reportedEndOfDocument;

    /**
     * Number of used entries in newlyDefinedNs.
     */
    private int newlyDefinedNsCount = 0;

    /**
     * Array of newly defined prefixes with their namespaces.
     * Even index in this array contains newly defined prefix,
     * the odd one its namespace.
     */
    private String[] newlyDefinedNs;

    /**
     * @param element
     */
    public DOMTokenizer(Element element) {
        dbg.debug("DOMTokenizer(" + element + ")");
        if (element == null) {
            throw new IllegalArgumentException("Element cannot be null");
        }
        if (element.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException("Element node was expected");
        }

        currentElement = element;
        // normalize() merges adjacent text nodes and drops empty ones, so each content token holds
        // one whole text run.
        currentElement.normalize();

        // start tag
        state = 2;
        localNamespaces = new String[2 * 8];
        overwrittenNamespaces = new String[2 * 8];
        nodeStack = new int[STACK_INITIAL_SIZE];
        nsPosStack = new int[NSR_INITIAL_SIZE];
        newlyDefinedNs = new String[NEW_NS_INITIAL_SIZE * 2];

        //inspect defined namespaces for elements
        Node e = currentElement;
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node att = attrs.item(i);
            String name = att.getNodeName();
            if (name.startsWith("xmlns:")) {
                String prefix = name.substring(name.indexOf(":") + 1);
                String uri = att.getNodeValue();
                dbg.debug("Adding " + prefix + " -> " + uri);
                addCurrentNS(prefix, uri);
                //we are changing scope, so just add it
                if (!prefixMap.containsKey(prefix)) {
                    prefixMap.put(prefix, uri);
                    if (localNamespacesPos >= localNamespaces.length) {
                        localNamespaces = resizeStringArray(
                            localNamespaces, localNamespaces.length + 2 * 8);
                    }
                    localNamespaces[localNamespacesPos++] = prefix;
                    localNamespaces[localNamespacesPos++] = uri;
                }
            } else if ("xmlns".equals(name)
                && !prefixMap.containsKey("")) {
                String uri = att.getNodeValue();
                dbg.debug("Adding default namespace " + uri);
                addCurrentNS("", uri);
                prefixMap.put("", uri);
                if (localNamespacesPos >= localNamespaces.length) {
                    localNamespaces = resizeStringArray(
                        localNamespaces, localNamespaces.length + 2 * 8);
                }
                localNamespaces[localNamespacesPos++] = "";
                localNamespaces[localNamespacesPos++] = uri;
            }
        }

        // This is called after the declarations are read so the root's own prefix resolves against
        // them.
        setElementName(currentElement.getNodeName());
    }

    /**
     * Get local name for current element.
     * Only in START_TAG and END_TAG state.
     * @return local name
     * @throws TokenizerException If not in proper state.
     */
    public String getLocalName() throws TokenizerException {
        dbg.debug("getLocalName()");
        if (!(state == 2 || state == 3)) {
            throw new TokenizerException("No current element");
        }
        return localName;
    }

    /**
     * Get namespace for current element.
     * Only in START_TAG and END_TAG state.
     * @return namespace
     * @throws TokenizerException If not in proper state.
     */
    public String getNamespace() throws TokenizerException {
        dbg.debug("getNamespace()");
        if (!(state == 2 || state == 3)) {
            throw new TokenizerException("No current element");
        }
        return uri;
    }

    /**
     * Returns the namespace the specific prefix is declared in or <code>null</code>.
     * If default namespace is needed, use empty string ("") as prefix.
     * @param prefix of namespace, "" for default
     * @return namespace or <code>null</code>
     */
    public String getNamespaceForPrefix(String prefix) {
        // A null prefix is treated as the default namespace, which is stored under "".
        dbg.debug("getNamespaceForPrefix(" + prefix + ")");
        if (prefix == null) {
            prefix = "";
        }
        return (String) prefixMap.get(prefix);
    }

    /**
     * Parse attributes names or element names to QName objects
     * @param qName whole name with prefix
     * @return new QName object, if name is not null or empty string.
     * Otherwise returns <code>null</code>.
     */
    public QName parseQName(String qName) {
        dbg.debug("parseQName(" + qName + ")");
        // For example, "ds:Sig" with ds bound gives QName(uri of ds, "Sig"). An unbound prefix
        // throws a RuntimeException. An unprefixed name takes the default namespace, which may be
        // null.
        if (qName == null || "".equals(qName)) {
            return null;
        }

        QName retval;
        int pos = qName.indexOf(":");
        if (pos != -1) {
            String prefix = qName.substring(0, pos);
            String localName = qName.substring(pos + 1, qName.length());
            String uri = (String) prefixMap.get(prefix);
            if (uri == null) {
                throw new RuntimeException("Unknown prefix " + prefix);
            }
            retval = new QName(uri, localName);
        } else {
            String uri = (String) prefixMap.get("");
            retval = new QName(uri, qName);
        }
        return retval;
    }

    /* (non-Javadoc)
     * @see org.idoox.xml.Tokenizer#next()
     */
    public byte next() throws TokenizerException, IOException {
        dbg.debug("next()");
        // After the end-of-document token has been returned once, any further call fails.
        if (reportedEndOfDocument) {
            throw new TokenizerException("Already at the end of document");
        }

        // depth becomes -1 only after the root's END_TAG has been returned. The next call yields
        // end of document.
        if (depth == -1) {
            // end of document
            state = 1;
            reportedEndOfDocument = true;
            return state;
        }

        // currentNode starts at -1, so the first call visits child 0. A root with no children
        // yields its END_TAG at once.
        currentNode++;
        if (currentNode == currentElement.getChildNodes().getLength()) {
            // end tag
            state = 3;
            //revert the element name before ascending
            setElementName(currentElement.getNodeName());

            depth--;
            if (depth == -1) {
                return state;
            }
            // The parent is read back and resumed from the child position saved on the way down.
            currentElement = (Element) currentElement.getParentNode();
            currentNode = nodeStack[depth];
            //reverting namespace of current element
            for (int i = nsPosStack[2 * depth]; i < localNamespacesPos; i++) {
                dbg.debug("Removing " + localNamespaces[i]);
                prefixMap.remove(localNamespaces[i]);
            }
            localNamespacesPos = nsPosStack[2 * depth];

            for (int i = nsPosStack[2 * depth + 1]; i < overwrittenNamespacesPos; i += 2) {
                dbg.debug("Adding " + overwrittenNamespaces[i] + ":" + overwrittenNamespaces[i + 1]);
                prefixMap.put(overwrittenNamespaces[i], overwrittenNamespaces[i + 1]);
            }
            overwrittenNamespacesPos = nsPosStack[2 * depth + 1];
        } else {
            Node n = currentElement.getChildNodes().item(currentNode);
            switch (n.getNodeType()) {
                case Node.CDATA_SECTION_NODE :
                case Node.TEXT_NODE :
                    // content
                    state = 4;
                    break;
                case Node.ELEMENT_NODE :
                    // Newly declared prefixes then describe only this start tag. Text and end-tag
                    // tokens keep the last start tag's list.
                    clearCurrentNS();
                    // start tag
                    state = 2;
                    Element e = (Element) n;
                    //expanding existing tree for 1 element
                    if (depth == nodeStack.length) {
                        nodeStack = resizeIntArray(nodeStack, nodeStack.length + STACK_INCREMENT);
                    }
                    //expanding existing ns move tree for 1 element
                    if (2 * depth == nsPosStack.length) {
                        nsPosStack = resizeIntArray(nsPosStack, nsPosStack.length + STACK_INCREMENT * 2);
                    }
                    // The resume position and both namespace array positions are saved, and the
                    // end-tag branch restores them.
                    nodeStack[depth] = currentNode;
                    nsPosStack[2 * depth] = localNamespacesPos;
                    nsPosStack[2 * depth + 1] = overwrittenNamespacesPos;

                    currentNode = -1;
                    currentElement = e;
                    //inspect defined namespaces for e
                    NamedNodeMap attrs = e.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Node att = attrs.item(i);
                        String name = att.getNodeName();
                        if (name.startsWith("xmlns:")) {
                            String prefix = name.substring(name.indexOf(":") + 1);
                            //collect as newly defined namespace
                            String uri = att.getNodeValue();
                            dbg.debug("Adding " + prefix + " -> " + uri);
                            addCurrentNS(prefix, uri);

                            // The previous binding is saved before being replaced so the end tag
                            // can put it back.
                            if (prefixMap.containsKey(prefix)) {
                                if (overwrittenNamespacesPos >= overwrittenNamespaces.length) {
                                    overwrittenNamespaces = resizeStringArray(
                                        overwrittenNamespaces,
                                            overwrittenNamespaces.length + 2 * 8);
                                }
                                overwrittenNamespaces[overwrittenNamespacesPos++] = prefix;
                                overwrittenNamespaces[overwrittenNamespacesPos++] = (String) prefixMap.get(prefix);
                            }
                            prefixMap.put(prefix, uri);
                            if (localNamespacesPos >= localNamespaces.length) {
                                localNamespaces = resizeStringArray(
                                    localNamespaces, localNamespaces.length + 2 * 8);
                            }
                            // Every declaration is recorded, new or overriding, so the end tag
                            // removes it before any restore.
                            localNamespaces[localNamespacesPos++] = prefix;
                            localNamespaces[localNamespacesPos++] = uri;

                        } else if ("xmlns".equals(name)) {
                            // is there default namespace ?
                            addCurrentNS("", att.getNodeValue());
                            if (prefixMap.containsKey("")) {
                                if (overwrittenNamespacesPos >= overwrittenNamespaces.length) {
                                    overwrittenNamespaces = resizeStringArray(
                                        overwrittenNamespaces,
                                            overwrittenNamespaces.length + 2 * 8);
                                }
                                overwrittenNamespaces[overwrittenNamespacesPos++] = "";
                                overwrittenNamespaces[overwrittenNamespacesPos++] = (String) prefixMap.get("");
                            }

                            String uri = att.getNodeValue();
                            dbg.debug("Adding default namespace " + uri);
                            prefixMap.put("", uri);
                            if (localNamespacesPos >= localNamespaces.length) {
                                localNamespaces = resizeStringArray(
                                    localNamespaces, localNamespaces.length + 2 * 8);
                            }
                            //add anyway
                            localNamespaces[localNamespacesPos++] = "";
                            localNamespaces[localNamespacesPos++] = uri;
                        }
                    }
                    // The name is resolved after the element's declarations so its own prefix or
                    // default namespace applies.
                    setElementName(e.getNodeName());
                    depth++;
                    break;
                default :
                    dbg.debug("Ignoring node " + n.getNodeType());
                    // Comments, processing instructions and other nodes produce no token. The
                    // recursive call advances and sets state, which is then returned.
                    next();
                    break;
            }
        }
        return state;
    }

    /* (non-Javadoc)
     * @see org.idoox.xml.Tokenizer#currentState()
     */
    public byte currentState() {
        return state;
    }

    /**
     * Returns character content of an element in String.
     * The returned String may have length 0.
     **/
    public String readContent() throws TokenizerException {
        dbg.debug("readContent()");
        if (state != 4) {
            throw new TokenizerException("No content available");
        }
        // The value is the node value of the current text or CDATA child and may have length 0.
        return currentElement.getChildNodes().item(currentNode).getNodeValue();
    }

    /* (non-Javadoc)
     * @see org.idoox.xml.Tokenizer#readToken(org.idoox.xml.Token)
     */
    public void readToken(Token dst) throws TokenizerException, IOException {
        // Attribute data is produced only for START_TAG. END_TAG carries just the element name.
        if (state == 2) {
            //we should return only what is under the scope of current depth
            dst.prefix = prefix;
            dst.localName = localName;
            dst.uri = uri;
            dst.type = 2;
            NamedNodeMap attrs = currentElement.getAttributes();
            int count = attrs.getLength();
            // Space is reserved for every DOM attribute, including namespace declarations that
            // fillAttr skips.
            dst.ensureCapacity(count);

            int realCount = 0;
            for (int i = 0; i < count; i++) {
                boolean added = fillAttr(dst.attArr[realCount], (Attr) attrs.item(i));
                if (added) {
                    realCount++;
                }
            }
            //realCount could be smaller then count
            dst.attEnd = realCount;
        } else if (state == 3) {
            dst.prefix = prefix;
            dst.localName = localName;
            dst.uri = uri;
            dst.type = 3;
        } else {
            throw new TokenizerException("No token available");
        }
    }

    /**
     * Fill attribute containers.
     * @param dst Attribute string holders to make.
     * @param src DOM attribute.
     * @return false if the attribute is a namespace definition and was skipped
     */
    private boolean fillAttr(Attribute dst, Attr src) {
        String name = src.getName();
        //if the name is a namespace definition, just skip it
        if (name.length() >= 5
            && name.startsWith("xmlns")
                && (name.length() == 5 || name.charAt(5) == ':')) {
            return false;
        }

        dst.qName = name;
        dst.value = src.getValue();
        int collonPos = name.indexOf(":");
        if (collonPos != -1) {
            dst.localName = name.substring(collonPos + 1);
            String prefix = name.substring(0, collonPos);
            // The uri is null if the prefix is not bound in the current scope.
            dst.uri = (String) prefixMap.get(prefix);
            dst.prefix = prefix;
        } else {
            // an attribute without prefix is in no namespace, whatever the default namespace
            dst.uri = null;
            dst.prefix = null;
            dst.localName = name;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see org.idoox.xml.Tokenizer#whitespaceContent()
     */
    public boolean whitespaceContent() throws TokenizerException {
        dbg.debug("whitespaceContent()");
        if (state != 4) {
            throw new TokenizerException("No content available");
        }
        char[] content = currentElement.getChildNodes().item(
            currentNode).getNodeValue().toCharArray();
        // Only space, tab, CR and LF count. Empty content returns true.
        for (int i = 0; i < content.length; i++) {
            if (!isS(content[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get map of prefixes and namespaces in current scope.
     * You can remove prefixes from the map. But it will always
     * contain only set of map, for which this tokenizer programmer
     * is responsible for. (In DOM case, adding objects to map
     * will have no effect on serialization.) The default namespace
     * is visible under the empty string ("") prefix.
     * @return copy of current scope.
     */
    public Map getCurrentPrefixMap() {
        dbg.debug("getCurrentPrefixMap()");
        //we should do better then cloning this map
        return (Map) prefixMap.clone();
    }

    /**
     * Pushes newly declared prefixes to given declared prefixes holder.
     * This method is used by transformations (e.g. making subtree), when
     * they loose some prefixes mapping. So, they just we to move
     * newly defined prefixes into their own holder(that does not have remove
     * option).
     * @param prefixes holder for newly added prefixes
     * @return count of new added prefixes
     * @see org.idoox.xml.DeclaredPrefixesStack
     */
    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        dbg.debug("pushNewlyDeclaredPrefixes(" + prefixes + ")");
        if (prefixes == null) {
            return 0;
        }

        // No holder, or no declarations on the last start tag, gives 0 without touching the
        // holder.
        if (newlyDefinedNsCount == 0) {
            return 0;
        }

        // Entries are stored as prefix/namespace pairs, so the count is half the entries. Writing
        // starts at prefixes.used, which then advances by that count.
        int count = newlyDefinedNsCount / 2;
        prefixes.enlarge(count);
        int used = prefixes.used;
        for (int i = 0; i < newlyDefinedNsCount;) {
            prefixes.prefixes[used] = newlyDefinedNs[i++];
            prefixes.prefixValues[used] = newlyDefinedNs[i++];
            used++;
        }
        prefixes.used = used;
        return count;
    }

    /**
     * @see org.idoox.xml.Tokenizer#getDOMRepresentation(org.w3c.dom.Document)
     */
    public Element getDOMRepresentation(Document doc)
        throws TokenizerException {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * White space rules.
     * White space rules for XML are manifold and differs from attribute
     * to attribute.
     * @param ch        to be classified
     * @return isS      true if stops XML white space
     **/
    private boolean isS(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';
    }

    /**
     * Resize arrays.
     * @param array that should be resised
     * @param newSize of resuting array
     * @return resized array
     */
    private String[] resizeStringArray(String[] array, int newSize) {
        String[] newArr = new String[newSize];
        int oldSize = array.length;
        // Copies min(old, new) entries. The remaining slots stay null, or 0 for the int version.
        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }
        return newArr;
    }

    /**
     * Resize arrays.
     * @param array that should be resised
     * @param newSize of resuting array
     * @return resized array
     */
    private int[] resizeIntArray(int[] array, int newSize) {
        int[] newArr = new int[newSize];
        int oldSize = array.length;
        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }
        return newArr;
    }

    private void setElementName(String name) {
        // A null or empty name leaves the previous name fields in place.
        if (name == null || "".equals(name)) {
            return;
        }
        int collonPos = name.indexOf(":");
        if (collonPos != -1) {
            localName = name.substring(collonPos + 1);
            prefix = name.substring(0, collonPos);
            uri = (String) prefixMap.get(prefix);
        } else {
            //is there proper default namespace?
            localName = name;
            prefix = null;
            uri = (String) prefixMap.get("");
        }
    }

    private void addCurrentNS(String prefix, String ns) {
        // Doubles when full. The array starts at 4, so the sequence is 4, then 8, then 16. The
        // count always stays even.
        if (newlyDefinedNs.length == newlyDefinedNsCount) {
            //expand
            newlyDefinedNs = resizeStringArray(newlyDefinedNs, 2 * newlyDefinedNsCount);
        }
        newlyDefinedNs[newlyDefinedNsCount++] = prefix;
        newlyDefinedNs[newlyDefinedNsCount++] = ns;
    }

    private void clearCurrentNS() {
        newlyDefinedNsCount = 0;
    }

}
