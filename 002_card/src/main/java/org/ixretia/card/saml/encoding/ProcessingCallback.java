package org.ixretia.card.saml.encoding;

/**
 * A callback interface for signalling information or errors during
 * processing by serializer or parser.
 *
 */
public interface ProcessingCallback {
	/** value of no info **/
	public final static int NO_INFO=0;
	/** value of no error **/
	public final static int NO_ERR=0;
	
	/** First error code **/
	public final static int FIRST_ERR=1;
	
	/** Error while parsing information **/
	public final static int ERR_SCHEMA=FIRST_ERR;

	
	public final static int ERR_ID_TYPE=ERR_SCHEMA+1;
	
	public final static int LAST_ERR=ERR_ID_TYPE;
	
	/** First info code **/
	public final static int FIRST_INFO=100;
	
	/** Major and minor version of SAML RPC protocol **/
	public final static int INFO_RPC_MAJOR_VER=FIRST_INFO;
	
	public final static int INFO_RPC_MINOR_VER=INFO_RPC_MAJOR_VER+1;
	
	/** Information about structure versions of assertion and response **/
	public final static int INFO_STRUCT_MAJOR_VER=INFO_RPC_MINOR_VER+1;
	
	public final static int INFO_STRUCT_MINOR_VER=INFO_STRUCT_MAJOR_VER+1;
	
	/** Confirmation method information **/
	public final static int INFO_CONFIRM_METHOD=INFO_STRUCT_MINOR_VER+1;
	
	/** In response to attribute contained in SAMLResponse **/
	public final static int INFO_IN_RESPONSE_TO=INFO_CONFIRM_METHOD+1;

	/** Status code value of SAML response **/
	public final static int INFO_STATUS_CODE_VALUE=INFO_IN_RESPONSE_TO+1;
	
	/** SAML response sub status code **/
	public final static int INFO_STATUS_CODE_SUB_STATUS_CODE=INFO_STATUS_CODE_VALUE+1;

	/** Information about assertion **/
	public final static int INFO_ASSERTION_ISSUER=INFO_STATUS_CODE_SUB_STATUS_CODE+1;
	
	public final static int INFO_ASSERTION_ISSUE_INSTANT=INFO_ASSERTION_ISSUER+1;
	
	/** Condition informations **/
	public final static int INFO_NOT_BEFORE=INFO_ASSERTION_ISSUE_INSTANT+1;
	
	public final static int INFO_NOT_ON_OR_AFTER=INFO_NOT_BEFORE+1;
	
	public final static int INFO_START_AUDIENCE_RESTRICTION=INFO_NOT_ON_OR_AFTER+1;
	
	public final static int INFO_END_AUDIENCE_RESTRICTION=INFO_START_AUDIENCE_RESTRICTION+1;
	
	public final static int INFO_START_TARGET_RESTRICTION=INFO_END_AUDIENCE_RESTRICTION+1;
	
	public final static int INFO_END_TARGET_RESTRICTION=INFO_START_TARGET_RESTRICTION+1;
	
	public final static int INFO_AUDIENCE=INFO_END_TARGET_RESTRICTION+1;
	
	public final static int INFO_TARGET=INFO_AUDIENCE+1;
	
	public final static int INFO_AUTHENTICATION_METHOD=INFO_TARGET+1;
	
	public final static int INFO_AUTHENTICATION_INSTANT=INFO_AUTHENTICATION_METHOD+1;
	
	public final static int INFO_START_NAME_IDENTIFIER=INFO_AUTHENTICATION_INSTANT+1;
	
	public final static int INFO_END_NAME_IDENTIFIER=INFO_START_NAME_IDENTIFIER+1;
	
	public final static int INFO_START_SUBJECT_CONFIRMATION=INFO_END_NAME_IDENTIFIER+1;
	
	public final static int INFO_END_SUBJECT_CONFIRMATION=INFO_START_SUBJECT_CONFIRMATION+1;
	
	public final static int INFO_NAME_IDENTIFIER_NAME=INFO_END_SUBJECT_CONFIRMATION+1;
	
	public final static int INFO_NAME_IDENTIFIER_SECURITY_DOMAIN=INFO_NAME_IDENTIFIER_NAME+1;
	
	public final static int INFO_REQUEST_ID=INFO_NAME_IDENTIFIER_SECURITY_DOMAIN+1;
	
	/** Last info code **/
	public final static int LAST_INFO=INFO_REQUEST_ID;

	/** Signals an error **/
	void signalizeError(int errCode, String errMessage);
	
	/** Return value - continue or stop processing the structure **/
	boolean signalizeInfo(int infoCode, String infoMessage);
	
} // interface ProcessingCallback
