package org.ixretia.card.saml;

/**<br>
 * <code>SAMLConstants</code> lists constants that are used when processing SAML<br>
 */
public final class SAMLConstants {
	
	/** SOAP Action for SAML protocol */
	public static final String SOAP_ACTION = "http://www.oasis-open.org/committees/security";

	/** Version of CARD service - major RPC version - {@value org.ixretia.card.saml.SAMLConstants#RPC_CURRENT_VERSION_MAJOR_STR} */
	public static final int RPC_CURRENT_VERSION_MAJOR = 1;
	
    /** Version of CARD service - minor RPC version - {@value org.ixretia.card.saml.SAMLConstants#RPC_CURRENT_VERSION_MINOR_STR} */
	public static final int RPC_CURRENT_VERSION_MINOR = 0;

    /** Version of CARD service - major SAML Structure version - {@value org.ixretia.card.saml.SAMLConstants#ASSERT_CURRENT_VERSION_MAJOR_STR} */
	public static final int ASSERT_CURRENT_VERSION_MAJOR = 1;

    /** Version of CARD service - minor SAML Structure version - {@value org.ixretia.card.saml.SAMLConstants#ASSERT_CURRENT_VERSION_MINOR_STR} */
	public static final int ASSERT_CURRENT_VERSION_MINOR = 0;

	/**
	 * This attribute indicates the major version of this request.
	 */
	public static final String RPC_CURRENT_VERSION_MAJOR_STR = "1";

	/**
	 * This attribute indicates the minor version of this request.
	 */
	public static final String RPC_CURRENT_VERSION_MINOR_STR = "0";

	/**
	 * This attribute indicates the major version supported.
	 */
	public static final String ASSERT_CURRENT_VERSION_MAJOR_STR = "1";

	/**
	 * Indicates the minor version supported.
	 */
	public static final String ASSERT_CURRENT_VERSION_MINOR_STR = "0";

	/**
	 * This attribute indicates the minor version of this response.
	 */
	public static final String ATTR_MinorVersion = "MinorVersion";

	/**
	 * This attribute indicates the major version of this response.
	 */
	public static final String ATTR_MajorVersion = "MajorVersion";

	/**
	 * This attribute indicates that the assertion must not be considered valid before the instant specified as the value of this attribute.
	 */
	public static final String ATTR_NotBefore = "NotBefore";

	/**
	 * This attribute indicates that the assertion must not be considered valid on or after the instant specified as the value of this attribute.
	 */
	public static final String ATTR_NotOnOrAfter = "NotOnOrAfter";

	/**
	 * XML namespace of SAML Assertions.
	 */
	public static final String NAMESPACE_SAML = "http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-assertion-25.xsd";

	/**
	 * XML namespace of SAML RPC
	 */
	public static final String NAMESPACE_SAMLP = "http://www.oasis-open.org/committees/security/docs/draft-sstc-schema-protocol-25.xsd";

	/**
	 * Prefix of SAML Assertion
	 */
	public static final String PREFIX_NAMESPACE_SAML = "saml";

	/**
	 * Prefix of SAML RPC
	 */
	public static final String PREFIX_NAMESPACE_SAMLP = "samlp";

	/**
	 * Request wants one of the SAML Statements
	 */
	public static final String RESPOND_WITH_STATEMENT = "Statement";
	/**
	 * Request wants just the SAML Statements
	 */
	public static final String RESPOND_WITH_MULTISTATEMENT = "MultipleStatement";
	/**
	 * Request wants the AuthenticationStatement.
	 */
	public static final String RESPOND_WITH_AUTHENTICATION = "AuthenticationStatement";
	/**
	 * Request wants the AuthorizationStatement.
	 */
	public static final String RESPOND_WITH_AUTHORIZATION = "AuthorizationDecisionStatement";
	/**
	 * Request wants the AttributeStatement.
	 */
	public static final String RESPOND_WITH_ATTRIBUTE = "AttributeStatement";
	
	/**
	 * Password sent in clear text is used for authentication (in to CARD)
	 */
	public static final String CONFIRM_METHOD_PASSWORD = "http://www.oasis-open.org/committies/security/docs/draft-sstc-core-25/password";
	/**
	 * SHA1 encoded password is used for authentication (in to CARD)
	 */
	public static final String CONFIRM_METHOD_PASSWORD_SHA1 = "http://www.oasis-open.org/committies/security/docs/draft-sstc-core-25/password-sha1";

	/**
	 * The request succeeded.
	 */
	public static final String STATUS_CODE_Success = "samlp:Success";

	/**
	 * The receiver could not process the request because the version was
	 * incorrect.
	 */
	public static final String STATUS_CODE_VersionMismatch = "samlp:VersionMismatch";

	/**
	 * The request could not be performed due to an error at the receiving end.
	 */
	public static final String STATUS_CODE_Reciever = "samlp:Receiver";

	/**
	 * The request could not be performed due to an error in the sender or in
	 * the request.
	 */
	public static final String STATUS_CODE_Sender = "samlp:Sender";

	/**
	 * The protocol version specified in the request is a major upgrade from the
	 * highest protocol version supported by the responder.
	 */
	public static final String SUB_STATUS_CODE_RequestVersionTooHigh = "RequestVersionTooHigh";

	/**
	 * The responder cannot respond to the particular request using the SAML
	 * version specified in the request because it is too low.
	 */
	public static final String SUB_STATUS_CODE_RequestVersionTooLow = "RequestVersionTooLow";

	/**
	 * The responder does not respond to any requests with the protocol version
	 * specified in the request.
	 */
	public static final String SUB_STATUS_CODE_RequestVersionDeprecated = "RequestVersionDeprecated";

	/**
	 * The response would contain more elements than the responder will return.
	 */
	public static final String SUB_STATUS_CODE_TooManyResponses = "TooManyResponses";
}
