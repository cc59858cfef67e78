// Stand-in for the SOAP runtime's data passed between signature transforms.
package org.idoox.xml.security;

public class ReferencedData {
}
