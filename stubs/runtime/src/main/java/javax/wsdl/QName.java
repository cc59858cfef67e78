// Stand-in for the SOAP runtime's javax.wsdl.QName: a qualified name, as javax.xml.namespace.QName.
package javax.wsdl;

public class QName extends javax.xml.namespace.QName {

    public QName(String namespaceURI, String localPart) {
        super(namespaceURI, localPart);
    }
}
