package org.ixretia.card.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.idoox.wasp.Context;
import org.idoox.wasp.serialization.xsdbuiltin.DateTime;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.idoox.xml.TokenizerFactory;
import org.ixretia.card.saml.encoding.ProcessingCallback;
import org.ixretia.card.saml.encoding.SAMLDeserializer;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.Conditions;

/**<br>
 * Class implementing constant checks of SAML of CARD services<br>
 */
public final class SAMLUtils {

	/** Private modifier */
	private SAMLUtils() {}

	/**
	 * Mapping of samlp:StatusCode/@Value to its description.
	 */
	private static Map STATUS_CODES = new HashMap(15);
	/**
	 * Mapping of samlp:StatusCode/samlp:StatusCode/@Value to its description.
	 */
	private static Map SUB_STATUS_CODES = new HashMap(15);
	/**
	 * Mapping of RequestedRespondWiths to its description.
	 */
	private static Map RESPOND_WITHS = new HashMap(5);

	/* ========== Inicialisation of STATUS_CODES ========= */
	static {
		String value = SAMLConstants.STATUS_CODE_Success;
		STATUS_CODES.put(value, "The request succeeded.");
		value = SAMLConstants.STATUS_CODE_VersionMismatch;
		STATUS_CODES.put(value, "The receiver could not process the request because the version was incorrect.");
		value = SAMLConstants.STATUS_CODE_Reciever;
		STATUS_CODES.put(value, "The request could not be performed due to an error at the receiving end.");
		value = SAMLConstants.STATUS_CODE_Sender;
		STATUS_CODES.put(value, "The request could not be performed due to an error in the sender or in the request.");
	}

	/* ========= Inicialization of SUB_STATUS_CODES ======= */
	static {
		String value = SAMLConstants.SUB_STATUS_CODE_RequestVersionTooHigh;
		SUB_STATUS_CODES.put(value, "The protocol version specified in the request is a major upgrade from the highest protocol version supported by the responder.");
		value = SAMLConstants.SUB_STATUS_CODE_RequestVersionTooLow;
		SUB_STATUS_CODES.put(value, "The responder cannot respond to the particular request using the SAML version specified in the request because it is too low.");
		value = SAMLConstants.SUB_STATUS_CODE_RequestVersionDeprecated;
		SUB_STATUS_CODES.put(value, "The responder does not respond to any requests with the protocol version specified in the request.");
		value = SAMLConstants.SUB_STATUS_CODE_TooManyResponses;
		SUB_STATUS_CODES.put(value, "The response would contain more elements than the responder will return.");
	}

	/* ============= Inication of RESPOND_WITHS =========== */
	static {
		String value = SAMLConstants.RESPOND_WITH_AUTHENTICATION;
		RESPOND_WITHS.put(value, "An assertion carrying an authentication statement is acceptable to the requestor");
	}
	/** 
	 * Contains descriptions for ProcessingMessageType.
	 * The first element (no.0) is 'Internal error: Unknown type of processing instruction'
	 */
	private final static String[] ER_OR_INFO_DESC = {
		"Internal error: Unknown type of processing instruction ",//0
		"Message is not valid according to its xml schema. ",
		"Required attribute of type saml:IDType is missing or it is empty. ",
		"Wrong SAML RPC major version. ",
		"Wrong SAML RPC minor version. ",
		"Wrong SAML Structure major version. ",
		"Wrong SAML Structure minor version. ",
		"Wrong saml:ConfirmationMethod (can be a part of samlp:Request or contained inside saml:SubjectConfirmation. ",
		"Wrong samlp:InResponseTo. ",
		"Wrong samlp:StatusCode/@Value. ",
		"Wrong samlp:StatusCode/@SubStatusCode. ",
		"Wrong saml:Assertion/@Issuer. ",
		"Wrong saml:Assertion/@IssueInstant. ",
		"Wrong saml:Condition/@NotBefore, the assertion is not supposed to be valid. ",
		"Wrong saml:Condition/@NotOnOrAfter, the assertion is not supposed to be valid. ",
		"It cannot process the start tag of saml:Condition/AudienceRestrictionCondition. ",
		"It cannot process the start tag of saml:Condition/AudienceRestrictionCondition. ",
		"It cannot process the start tag of saml:Condition/TargetRestrictionCondition. ",
		"It cannot process the start tag of saml:Condition/TargetRestrictionCondition. ",
		"Wrong saml:AudienceRestrictionCondition/Audience. ",
		"Wrong saml:TargetRestrictionCondition/Target. ",
		"Wrong saml:AuthenticationStatement/@AuthenticationMethod. ",
		"Wrong saml:AuthenticationStatement/@AuthenticationInstant. ",
		"It cannot process the start tag of saml:Suject/NameIdentifier. ",
		"It cannot process the start tag of saml:Suject/NameIdentifier. ",
		"It cannot process the start tag of saml:Suject/SubjectConfirmation. ",
		"It cannot process the start tag of saml:Suject/SubjectConfirmation. ",
		"Wrong saml:Suject/saml:NameIndetifier/@Name. ",
		"Wrong saml:Suject/saml:NameIndetifier/@SecurityDomain. ",
		"Wrong saml:Request/saml:RequestID. ",
		""
	};

	/**
	 * Checks wheter the <code>Value</code> is defined in SAML specification.
	 *  
	 * @param value Value of {@link org.ixretia.card.saml.structure.rpc.StatusCode#getValue StatusCode#getValue()}
	 * @return <code>true</code> if <code>Value</code> is one of:
	 * <ul><li>"samlp:Success"</li><li>"samlp:VersionMismatch"</li><li>"samlp:Receiver"</li><li>"samlp:Sender"</li></ul>
	 * <code>false</code> otherwise.
	 */
	public static boolean isStatusCodeValueSupported(String value) {
		if (value == null) {
            return false;
        }
		return STATUS_CODES.containsKey(value);
	}

	/**
	 * Checks wheter the <code>SubStatusCode</code> is defined in SAML specification.
	 * @param value Value of {@link org.ixretia.card.saml.structure.rpc.StatusCode#getSubStatusCode StatusCode#getSubStatusCode()}
	 * @return <code>true</code> if <code>SubStatusCode</code> is <code>null</code> or one of:
	 * <ul><li>"RequestVersionTooHigh"</li><li>"RequestVersionTooLow"</li><li>"RequestVersionDeprecated"</li><li>"TooManyResponses"</li></ul>
	 * <code>false</code> otherwise.
	 */
	public static boolean isSubStatusCodeValueSupported(String value) {
		if (value == null) {
            return true;
        }
		return SUB_STATUS_CODES.containsKey(value);
	}

	/**
	 * Checks wheter the <code>RequestedRespondWith</code> is supported.
	 * @param value a value of {@link org.ixretia.card.saml.structure.rpc.SAMLRequest#getRespondWiths SAMLRequest#getRespondWiths}
	 * @return <code>true</code> if <code>RequestedRespondWith</code> is supported by the implementation ({@link #RESPOND_WITHS}),
	 * which is only <i>AuthenticationStatement</i>; <code>false</code> otherwise.
	 */
	public static boolean isRespondWithValueSupported(String value) {
		if (value == null) {
            return false;
        }
		return RESPOND_WITHS.containsKey(value);
	}

	/**
	 * Retrieves the description of the <code>Value</code>. 
	 * @param value Value of {@link org.ixretia.card.saml.structure.rpc.StatusCode#getValue StatusCode#getValue()}.
	 * @return a {@link String} containing the description to the <code>Value</code> or <code>null</code> if SAML specification doesn't contain such <code>Value</code>
	 */
	public static String getStatusCodeValueDesc(String value) {
		Object ret = STATUS_CODES.get(value);
		if (ret == null) {
            return null;
        }
		return ret.toString();
	}

	/**
	 * Retrieves the description of the <code>SubStatusCode</code>.
	 * @param value
	 * @return a {@link String} containing the description to the <code>Value</code> or <code>null</code> if SAML specification doesn't contain such <code>SubStatusCode</code>.
	 */
	public static String getSubStatusCodeValueDesc(String value) {
		Object ret = SUB_STATUS_CODES.get(value);
		if (ret == null) {
            return null;
        }
		return ret.toString();
	}

	/**
	 * Retrieves the description of the <code>RequestedRespondWith</code>.
	 * @param value
	 * @return a {@link String} containing the description to the <code>RequestedRespondWith</code> or <code>null</code> if SAML specification doesn't contain such <code>RequestedRespondWith</code>.
	 */
	public static String getRespondWithValueDesc(String value) {
		Object ret = RESPOND_WITHS.get(value);
		if (ret == null) {
            return null;
        }
		return ret.toString();
	}

	/**
	 * This method determines wheter the parameter is valid ip-address
	 * <pre>
	 * ipAddress ::= num . num . num . num</pre>
	 * @param ipAddress ip-address to be verified
	 * @return <code>false</code> if <code>ipAddress</code> is not a valid ip-address,<code>true</code> other wise.
	 */
	// this method works as a finite automaton
	public static boolean isIPAddress(String ipAddress) {
		if (ipAddress == null) {
            return false;
        }
		if (ipAddress.length() > 15) {
            return false; // 4 numbers of 3 digits and 3 dots
        }
		int state = 0;
		int tmp = 0;
		int digit = 0;
		for (int i = 0; i < ipAddress.length(); i++) {
			char ch = ipAddress.charAt(i);
			if (ch == '.') {
				if ((state & 1) == 0) {
                    return false;
                }
				if (state == 7) {
                    return false;
                }
				state++;
				tmp = 0;
				digit = 0;
			} else {
				if (!(ch - '0' >= 0 && ch - '0' <= 9)) {
                    return false;
                }
				if (digit == 3) {
                    return false;
                }
				if ((state & 1) == 0) {
                    state++;
                }
				tmp *= 10;
				tmp += ch - '0';
				if (tmp > 255) {
                    return false;
                }
				digit++;
			}
		}
		if (state != 7) {
            return false;
        }
		return true;

	}

	/**
	 * Creates a {@link StringBuffer} containing the description of internal errors.
	 * @param type type of the internal error.
	 * @return {@link StringBuffer} 
	 */
	public static StringBuffer getProcessingMessageDesc(int type) {
		StringBuffer retval = new StringBuffer(200);
		if (type >= ProcessingCallback.FIRST_ERR && type <= ProcessingCallback.LAST_ERR) {
			retval.append(ER_OR_INFO_DESC[type]);
		} else if (type >= ProcessingCallback.FIRST_INFO && type <= ProcessingCallback.LAST_INFO) {
			// info types follow the entries of the error types
			// + 1 for "Unknown type"
			retval.append(ER_OR_INFO_DESC[type - ProcessingCallback.FIRST_INFO + ProcessingCallback.LAST_ERR + 1]);
		} else {
			retval.append(ER_OR_INFO_DESC[0]).append(" (").append(type).append("). ");
		}
		return retval;
	}

	/**
	 * Checks if SAML Assertion is in valiidy time
	 * @param assertion
	 * @return <code>true</code> if the assertion is valid
	 */
	public static boolean isInValidityTime(Assertion assertion) {
		if (assertion == null) {
            return false;
        }
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			Date actualTime = new Date();
			DateTime ts = conditions.getNotBefore();
			if (ts != null) {
				if (actualTime.compareTo(ts.toJavaUtilDate()) < 0) {
                    return false;
                }
			}
			ts = conditions.getNotOnOrAfter();
			if (ts != null) {
				if (actualTime.compareTo(ts.toJavaUtilDate()) >= 0) {
                    return false;
                }
			}
		}
		return true;
	}

	/**
	 * This method returns a java Assertion from an array of its bytes.
	 *  
	 * @param byteaAssertion Bytes of the assertion, to obtain an Assertion from.
	 * @return Assertion from <code>byteaAssertion</code>
	 * @throws TokenizerException If the bytes are not valid Tokenizer input.
	 * @throws IOException If an IO error occurs.
	 */
	Assertion getJavaAssertion(byte[] byteaAssertion) throws TokenizerException, IOException {
		TokenizerFactory tf = (TokenizerFactory)Context.getInstance("org.idoox.xml.TokenizerFactory");
		Tokenizer tokenizer = tf.getTokenizer(new ByteArrayInputStream(byteaAssertion));
		// skip tokens until the tokenizer reaches state 2
		while (tokenizer.currentState() != 2) {
			tokenizer.next();
		}
		try {
			return SAMLDeserializer.deserializeAssertion(tokenizer);
		} finally {
			tf.releaseTokenizer(tokenizer);
		}
	}
}
