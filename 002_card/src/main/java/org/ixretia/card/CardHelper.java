package org.ixretia.card;

import com.idoox.util.Base64;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.idoox.transport.TransportMethod;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.Context;
import org.idoox.wasp.ProtocolHandler;
import org.idoox.wasp.ProtocolRepository;
import org.idoox.wasp.SoapFaultException;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xmlrpc.Fault;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.PartIterator;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.encoding.SAMLDeserializer;
import org.ixretia.card.saml.encoding.SAMLSerializer;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.rpc.AuthenticationQuery;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;

/**<br>
 * Class providing the main client functionality of card services<br>
 */
public final class CardHelper {

	/** Private modifier */
	private CardHelper() {}

	/**
	 * The method returns SHA1 digest of the string in the MessageDigest.getInstance("SHA1").digest(string.getBytes("UTF-8"));<br>
	 * <code>string.getBytes("UTF-8")</code> can throw unsupported encoding exception -> "string.getBytes()" is used.
	 * @param string the string whose digest is computed.
	 * @return SHA1 digest of the parameter <code>string</code>.
	 * @throws NoSuchAlgorithmException
	 */
	public static final byte[] toSHA1(String string) throws NoSuchAlgorithmException {
		if (string == null) {
            string = "";
        }
		byte[] input = null;
		try {
			input = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ue) {
			System.err.println("Wrong Java: " + ue);
			input = string.getBytes();
		}
		MessageDigest mi = MessageDigest.getInstance("SHA1");
		return mi.digest(input);
	}

	/**
	 * The methods returns base64 representation of the parameter.
	 * @param bytea array of bytes to be encoded.
	 * @return base64 representation of the array <code>bytea</code>. 
	 */
	public static final byte[] toBase64(byte[] bytea) {
		return Base64.encode(bytea, false);
	}
	/**
	 * The methods returns base64 representation of the parameter.<br> 
	 * String is converted to bytes at first: <code>string.getBytes("UTF-8");</code> -> "string.getBytes()" is used if unsupported encoding exception occurs.
	 *  
	 * @param string string to be encoded.
	 * @return base64 representation of the string <code>string</code>. 
	 */
	public static final byte[] toBase64(String string) {
		byte[] ret = null;
		try {
			ret = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ue) {
			System.err.println("Wrong Java: " + ue);
			ret = string.getBytes();
		}
		return Base64.encode(ret, false);
	}

	/**
	 * Creates a XML string representation of the {@link org.ixretia.card.saml.structure.rpc.SAMLRequest SAMLRequest}<br>
	 * Calls the version with the bolean parameter with <code>false</code>.
	 * @param request The request to be converted into XML.
	 * @return The request converted into a XML string. 
	 */
	public static String toXML(SAMLRequest request) {
		return toXML(request, false);
	}
    
	/**
	 * Creates a XML string representation of the {@link org.ixretia.card.saml.structure.rpc.SAMLRequest SAMLRequest}<br>
	 * @param request The request to be converted into XML.
	 * @param writeSAMLNamespaces Whether namespace definitions should be serialized inside the xml of the request.
	 * @return The request converted into a XML string. 
	 */
	public static String toXML(SAMLRequest request, boolean writeSAMLNamespaces) {
        String ret = "";
		try {
			StringWriter strWr = new StringWriter(2000);
			request.toXML(strWr, writeSAMLNamespaces);
            ret = strWr.getBuffer().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
	}

	/**
	 * Creates a XML string representation of the {@link org.ixretia.card.saml.structure.rpc.SAMLResponse SAMLResponse}<br>
	 * Calls the version with writeSAMLNamespaces parameter with <code>false</code>.
	 * @param response The response to be converted into XML.
	 * @return The response converted into a XML string. 
	 */
	public static String toXML(SAMLResponse response) {
		return toXML(response, false);
	}
	/**
	 * Creates a XML string representation of the {@link org.ixretia.card.saml.structure.rpc.SAMLResponse SAMLResponse}<br>
	 * @param response The response to be converted into XML.
	 * @param writeSAMLNamespaces Whether namespace definitions should be serialized inside the xml of the response.
	 * @return The response converted into XML string. 
	 */
	public static String toXML(SAMLResponse response, boolean writeSAMLNamespaces) {
        String ret = "";
		try {
			StringWriter strWr = new StringWriter(2000);
			response.toXML(strWr, writeSAMLNamespaces);
			ret = strWr.getBuffer().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
	}

	/**
	 * Chech whether status of the response is samlp:Success 
	 * @param response The responset to be checked.
	 * @return <code>true</code> if the status is "samlp:Success", <code>false</code> if the status is not "samlp:Success", or if the <code>response</code> or <code>response.getStatus()</code> or <code>response.getStatus().getStatusCode()</code> is <code>null</code> - catches NullPointerException  
	 */
	public static boolean isSuccessful(SAMLResponse response) {
		try {
			return response.getStatus().getStatusCode().getValue().equals(SAMLConstants.STATUS_CODE_Success);
		} catch (NullPointerException e) {
			return false;
		}
	}

	/** Array - content of the Confirmation method for password authentication */
	private static final String[] PLAIN_PASS_CONF_METHODS = {SAMLConstants.CONFIRM_METHOD_PASSWORD};

	/** 
	 * A helper method to authenticate a user to a CARD Service at the address <code>endpointURL</code> using the credentials <code>userName</code> and <code>password</code> with plain password confirmation procedure. 
	 * @param endpointURL The enpoint Uri of the CARD Service.
	 * @param userName Name - login of the user to be authenticated.
	 * @param password Password of the user to be authenticated.
	 * @return SAMLResponse of the authentication request. For the authentication suceeded the response contains the Authentication token. 
	 * @throws SoapFaultException
	 * @throws MalformedURLException
	 * @throws Exception
	 */
	public static SAMLResponse authenticate(String endpointURL, String userName, String password) throws SoapFaultException, MalformedURLException, Exception {
		// convert the password into base 64 encoding
		password = new String(toBase64(password));
		SAMLRequest request = new SAMLRequest();
		// request wants the authentication statement
		request.setRespondWiths(new String[] {SAMLConstants.RESPOND_WITH_AUTHENTICATION});
		AuthenticationQuery authenticationQuery = new AuthenticationQuery();
		Subject subject = new Subject();
		SubjectContent[] subjectContents = new SubjectContent[1];
		SubjectContent subjectContent = new SubjectContent();
		// no SecurityDomain is given
		NameIdentifier nameIdentifier = new NameIdentifier(userName, null);
		SubjectConfirmation subjectConfirmation = new SubjectConfirmation();
		// using "plain" password
		subjectConfirmation.setConfirmationMethods(PLAIN_PASS_CONF_METHODS);
		subjectConfirmation.setSubjectConfirmationData(password);
		
		subjectContent.setNameIdentifier(nameIdentifier);
		subjectContent.setSubjectConfirmation(subjectConfirmation);
		subjectContents[0] = subjectContent;
		subject.setSubjectContents(subjectContents);
		authenticationQuery.setSubject(subject);
		request.setAuthenticationQuery(authenticationQuery);
		
		return send(endpointURL, request, false);
	}
	
	/** Array - content of the Confirmation method for SHA1 password authentication */
	private static final String[] SHA1_PASS_CONF_METHODS = {SAMLConstants.CONFIRM_METHOD_PASSWORD_SHA1};

	/**
	 * The same as {@link #authenticate(String, String, String)}, the only difference is that the password is encoded in SHA1 scheme.
	 * @param endpointURL The enpoint Uri of the CARD Service.
	 * @param userName Name - login of the user to be authenticated.
	 * @param password Password of the user to be authenticated.
	 * @return SAMLResponse of the authentication request. For the authentication suceeded the response contains the Authentication token.
	 * @throws SoapFaultException
	 * @throws MalformedURLException
	 * @throws Exception
	 */
	public static SAMLResponse authenticateSHA1(String endpointURL, String userName, String password) throws SoapFaultException, MalformedURLException, Exception {
		// convert the password into the base64 of its SHA1 digest
		password = new String(toBase64(toSHA1(password)));
		SAMLRequest request = new SAMLRequest();
		// request wants the authentication statement
		request.setRespondWiths(new String[] {SAMLConstants.RESPOND_WITH_AUTHENTICATION});
		AuthenticationQuery authenticationQuery = new AuthenticationQuery();
		Subject subject = new Subject();
		SubjectContent[] subjectContents = new SubjectContent[1];
		SubjectContent subjectContent = new SubjectContent();
		// no SecurityDomain is given
		NameIdentifier nameIdentifier = new NameIdentifier(userName, null);
		SubjectConfirmation subjectConfirmation = new SubjectConfirmation();
		// using "SHA1" password
		subjectConfirmation.setConfirmationMethods(SHA1_PASS_CONF_METHODS);
		subjectConfirmation.setSubjectConfirmationData(password);
		
		subjectContent.setNameIdentifier(nameIdentifier);
		subjectContent.setSubjectConfirmation(subjectConfirmation);
		subjectContents[0] = subjectContent;
		subject.setSubjectContents(subjectContents);
		authenticationQuery.setSubject(subject);
		request.setAuthenticationQuery(authenticationQuery);

		return send(endpointURL, request, false);
	}

	/**
	 * Sends SAMLRequest to CARD Service running on host <code>endpointURL</code>.
	 * @param endpointURL The host where the CARD Service is running.
	 * @param request The request to be sent to the CARD Service, specified in the <code>endpointURL</code> parameter.
	 * @param writeStatusCode The flag signalling whether the status code of the HTTP response should be printed(<code>true</code>).
	 * @return The SAML Response received from the CARD Service. 
	 * @throws SoapFaultException If the CARD Service throws soapfault in response.
	 * @throws MalformedURLException If the url <code>endpointURL</code> is wrong.
	 * @throws Exception If any other problem occurs.
	 */
	public static SAMLResponse send(String endpointURL, SAMLRequest request, boolean writeStatusCode) throws SoapFaultException, MalformedURLException, Exception {
		Message message = null;
		ProtocolHandler protocol = null;
		try {
			Endpoint serverEndpoint = new Endpoint(endpointURL);
			ClientConnection connection = (ClientConnection)serverEndpoint.newConnection(TransportMethod.POST);
			connection.getOutputMessage().setContentType("text/xml");
			connection.getOutputMessage().setStringHeader("SOAPAction",SAMLConstants.SOAP_ACTION);
			
			protocol = (ProtocolHandler)((ProtocolRepository)Context.getInstance("org.idoox.wasp.ProtocolRepository")).getProtocolHandler("soap");	
			message = protocol.getMessage(connection);
			message.initOutput(false);
			MessagePart body = message.createBodyPart();
			TokenWriter writer = body.getContentTokenWriter();
			SAMLSerializer.serializeRequest(request, writer);
			writer.flush();
			message.send();
			connection.getOutputMessage().close();
			
			if (writeStatusCode) {
				int sc = connection.getInputMessage().getStatusCode();
				System.out.print("HTTP Response received - status code = " + sc);
				if (sc == 200) {
					System.out.println(" (OK)");
				} else {
					System.out.println();
				}
			}
			
			message.initInput();
			if (message.isFault()) {
				Fault fault = message.getFault();
				throw new SoapFaultException(fault);
			}
			PartIterator bodyParts = message.getBodyParts();
			if (bodyParts.hasNext()) {
				body = (MessagePart)bodyParts.next();
				Tokenizer tokenizer = body.getTokenizer();
				SAMLResponse response = SAMLDeserializer.deserializeResponse(tokenizer);
				return response;
			} else {
				return null;
			}
		} finally {
			if (message != null) {
                protocol.releaseMessage(message);
            }
		}
	}
}
