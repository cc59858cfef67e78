/*
 * Writes SAML request, response and assertion structures as nested XML elements through a
 * TokenWriter, pairing each enter with a leave so that elements close in the reverse of the order
 * they were opened. A response nests Status, StatusCode, messages and details, then its
 * assertions, which go to a caller-supplied AssertionSerializer when one is given or else to this
 * class's own serializeAssertion. The private serializeSubject helper is shared by authentication
 * queries and authentication statements. Optional parts that are null are skipped, and null
 * entries in arrays are skipped.
 */
package org.ixretia.card.saml.encoding;

import com.idoox.xml.Tokenizer2Writer;

import java.io.IOException;

import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.AudienceRestrictionCondition;
import org.ixretia.card.saml.structure.AuthenticationStatement;
import org.ixretia.card.saml.structure.Conditions;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.TargetRestrictionCondition;
import org.ixretia.card.saml.structure.rpc.AuthenticationQuery;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.ixretia.card.saml.structure.rpc.Status;
import org.ixretia.card.saml.structure.rpc.StatusCode;
import org.ixretia.card.saml.structure.rpc.StatusDetail;
import org.ixretia.card.saml.structure.rpc.StatusDetailElement;

/** SAML XML elements serializer **/
public class SAMLSerializer {
	/**
	 * All methods are static; the protected constructor stops instances being created outside the
	 * package or subclasses.
	 */
	protected SAMLSerializer() {
	}

	/**
	 * Declares the saml and samlp prefixes on the Request element itself, so nested elements in
	 * either namespace can use those prefixes. The attributes come before any child element, then
	 * the RespondWith children, then the optional AuthenticationQuery.
	 */
	public static void serializeRequest(SAMLRequest request, TokenWriter writer) throws IOException,
			IllegalStateException {
		String[] respondWiths = null;
		writer.enter(SAMLConstants.NAMESPACE_SAMLP, 
			"Request");
		writer.setPrefixForNamespace(SAMLConstants.PREFIX_NAMESPACE_SAML, 
			SAMLConstants.NAMESPACE_SAML);
		writer.setPrefixForNamespace(SAMLConstants.PREFIX_NAMESPACE_SAMLP, 
			SAMLConstants.NAMESPACE_SAMLP);
		
		writer.writeAttribute(null, "RequestID", request.getRequestID());
		writer.writeAttribute(null, "MajorVersion", String.valueOf(request.getMajorVersion()));
		writer.writeAttribute(null, "MinorVersion", String.valueOf(request.getMinorVersion()));

		// respond withs
		respondWiths = request.getRespondWiths();
		// Entries that are null or empty are dropped. For example, {"a", null, ""} yields exactly
		// one RespondWith element, containing "a".
		if (respondWiths != null) {
			for (int i = 0; i < respondWiths.length; i++) {
				if (respondWiths[i] != null) {
					if (respondWiths[i].length() > 0) {
						writer.enter(SAMLConstants.NAMESPACE_SAMLP,
								"RespondWith");
						writer.writeContent(respondWiths[i]);
						writer.leave();
					} // if
				} // if
			} // for
		} // if

		// authentication query
		AuthenticationQuery authQuery = request.getAuthenticationQuery();
		// With no query the Request holds only its attributes and RespondWith elements. Inside the
		// query the Subject, if any, comes before ConfirmationMethod, and ConfirmationMethod uses
		// the saml namespace, not samlp.
		if (authQuery != null) {
			writer.enter(SAMLConstants.NAMESPACE_SAMLP,
					"AuthenticationQuery");

			// serialize subject
			serializeSubject(authQuery.getSubject(), writer);

			if (authQuery.getConfirmationMethod() != null) {
				writer.enter(SAMLConstants.NAMESPACE_SAML,
						"ConfirmationMethod");
				writer.writeContent(authQuery.getConfirmationMethod());
				writer.leave();
			} // if
			writer.leave();
		} // if
		// Closes Request; the query's own leave above has already closed AuthenticationQuery.
		writer.leave();

	} // serializeRequest

	/**
	 * Writes the Response element and its Status, then every non-null assertion. When
	 * assertionSerializer is null, the plain serializeAssertion without a signature is used. The
	 * status and its status code must be non-null, because they are dereferenced without checks.
	 */
	public static void serializeResponse(SAMLResponse response, TokenWriter writer, AssertionSerializer assertionSerializer)
			throws IOException, IllegalStateException

	{
		String[] respondWiths = null;
		writer.enter(SAMLConstants.NAMESPACE_SAMLP, 
			"Response");
		writer.setPrefixForNamespace(SAMLConstants.PREFIX_NAMESPACE_SAML, 
			SAMLConstants.NAMESPACE_SAML);
		writer.setPrefixForNamespace(SAMLConstants.PREFIX_NAMESPACE_SAMLP, 
			SAMLConstants.NAMESPACE_SAMLP);
		
		// InResponseTo is passed to the writer as returned, with no null check, unlike the
		// optional attributes further down.
		writer.writeAttribute(null, "ResponseID", response.getResponseID());
		writer.writeAttribute(null, "InResponseTo", response.getInResponseTo());
		writer.writeAttribute(null, "MajorVersion", String.valueOf(response.getMajorVersion()));
		writer.writeAttribute(null, "MinorVersion", String.valueOf(response.getMinorVersion()));

		// status
		Status status = response.getStatus();
		// A Status element is always written, and it always contains one StatusCode.
		writer.enter(SAMLConstants.NAMESPACE_SAMLP, 
			"Status");

		StatusCode statusCode = status.getStatusCode();
		writer.enter(SAMLConstants.NAMESPACE_SAMLP,
				"StatusCode");
		writer.writeAttribute(null, "Value", statusCode.getValue());
		// SubStatusCode is written as an attribute of StatusCode only when present, not as a
		// nested element.
		if (statusCode.getSubStatusCode() != null) {
			writer.writeAttribute(null, "SubStatusCode", statusCode.getSubStatusCode());
		} // if
		writer.leave();

		String[] statusMessages = status.getStatusMessages();
		if (statusMessages != null) {
			for (int i = 0; i < statusMessages.length; i++) {
				if (statusMessages[i] != null) {
					writer.enter(SAMLConstants.NAMESPACE_SAMLP,
							"StatusMessage");
					writer.writeContent(statusMessages[i]);
					writer.leave();
				} // if
			} // for
		} // if

		// StatusDetail is optional; each detail element writes itself into the writer while
		// StatusDetail is open. The array it returns is iterated without a null check.
		StatusDetail statusDetail = status.getStatusDetail();
		if (statusDetail != null) {
			writer.enter(SAMLConstants.NAMESPACE_SAMLP, 
				"StatusDetail");

			StatusDetailElement[] statusDetailElements = statusDetail.getStatusDetailElements();
			for (int i = 0; i < statusDetailElements.length; i++) {
				if (statusDetailElements[i] != null) {
					statusDetailElements[i].serialize(writer);
				} // if
			} // for

			writer.leave();
		} // if
		// Closes Status before the assertions are written, so the assertions become siblings of
		// Status inside Response.
		writer.leave();

		// assertions
		Assertion[] assertions = response.getAssertions();
		// Each assertion is written while Response is still open. A supplied assertionSerializer
		// takes over writing the whole Assertion element, for example to add a signature.
		if (assertions != null) {
			for (int i = 0; i < assertions.length; i++) {
				if (assertions[i] != null) {
					// signature over one assertion
					if (assertionSerializer != null)
						assertionSerializer.serializeAssertion(assertions[i], writer);
					else
						SAMLSerializer.serializeAssertion(assertions[i], writer);
				} // if
			} // for
		} // if
		// Closes Response, the element opened at the start of this method.
		writer.leave(); // response

	} // serializeResponse

	public static void serializeAssertion(Assertion assertion, TokenWriter writer) throws IOException,
			IllegalStateException

	{
		// A null signature tokenizer means no signature is copied into the assertion.
		serializeAssertion(assertion, writer, null);
	} // serializeAssertion(1 param)

	/**
	 * Writes Assertion with its version, ID, issuer and issue instant attributes, then Conditions,
	 * then the authentication statements, then the signature tokens last. IssueInstant must be
	 * non-null because toString is called on it directly.
	 */
	public static void serializeAssertion(Assertion assertion, TokenWriter writer, Tokenizer signature)
			throws IOException, IllegalStateException

	{
		writer.enter(SAMLConstants.NAMESPACE_SAML, 
			"Assertion");
		// proper namespace mapping
		writer.setPrefixForNamespace(SAMLConstants.PREFIX_NAMESPACE_SAML, 
			SAMLConstants.NAMESPACE_SAML);
		writer.writeAttribute(null, "MajorVersion", String.valueOf(assertion.getMajorVersion()));
		writer.writeAttribute(null, "MinorVersion", String.valueOf(assertion.getMinorVersion()));
		writer.writeAttribute(null, "AssertionID", assertion.getAssertionID());
		writer.writeAttribute(null, "Issuer", assertion.getIssuer());
		writer.writeAttribute(null, "IssueInstant", assertion.getIssueInstant().toString());
		// Conditions is omitted entirely when null. NotBefore and NotOnOrAfter are attributes,
		// each written only when set.
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			writer.enter(SAMLConstants.NAMESPACE_SAML,
					"Conditions");
			if (conditions.getNotBefore() != null) {
				writer.writeAttribute(null, "NotBefore", conditions.getNotBefore().toString());
			} // if
			if (conditions.getNotOnOrAfter() != null) {
				writer.writeAttribute(null, "NotOnOrAfter", conditions.getNotOnOrAfter().toString());
			} // if

			AudienceRestrictionCondition[] audienceRestrictionConditions = conditions
					.getAudienceRestrictionConditions();
			// Each non-null restriction becomes its own element holding one Audience child per
			// non-null audience string. With two conditions of {"x"} and {"y", null}, two
			// AudienceRestrictionCondition elements are written, each with one Audience.
			if (audienceRestrictionConditions != null) {
				for (int i = 0; i < audienceRestrictionConditions.length; i++) {
					if (audienceRestrictionConditions[i] != null) {
						writer.enter(SAMLConstants.NAMESPACE_SAML,
								"AudienceRestrictionCondition");

						String[] audiences = audienceRestrictionConditions[i].getAudiences();
						if (audiences != null) {
							for (int j = 0; j < audiences.length; j++) {
								if (audiences[j] != null) {
									writer.enter(SAMLConstants.NAMESPACE_SAML,
											"Audience");
									writer.writeContent(audiences[j]);
									writer.leave();
								} // if
							} // for
						} // if

						writer.leave();

					} // if
				} // for
			} // if

			TargetRestrictionCondition[] targetRestrictionConditions = conditions
					.getTargetRestrictionConditions();
			// Mirrors the audience loop: one TargetRestrictionCondition per non-null entry, each
			// containing a Target child for every non-null target string.
			if (targetRestrictionConditions != null) {
				for (int i = 0; i < targetRestrictionConditions.length; i++) {
					if (targetRestrictionConditions[i] != null) {
						writer.enter(SAMLConstants.NAMESPACE_SAML,
								"TargetRestrictionCondition");

						String[] targets = targetRestrictionConditions[i].getTargets();
						if (targets != null) {
							for (int j = 0; j < targets.length; j++) {
								if (targets[j] != null) {
									writer.enter(SAMLConstants.NAMESPACE_SAML,
											"Target");
									writer.writeContent(targets[j]);
									writer.leave();
								} // if
							} // for
						} // if

						writer.leave();
					} // if
				} // for
			} // if

			// Closes Conditions after both kinds of restriction, so restrictions never appear
			// outside it.
			writer.leave();
		} // if
		AuthenticationStatement[] authenticationStatements = assertion.getAuthenticationStatements();
		// Each statement writes its optional method and instant attributes before its Subject
		// child, then closes.
		if (authenticationStatements != null) {
			for (int i = 0; i < authenticationStatements.length; i++) {
				if (authenticationStatements[i] != null) {
					writer.enter(SAMLConstants.NAMESPACE_SAML,
							"AuthenticationStatement");
					if (authenticationStatements[i].getAuthenticationMethod() != null) {
						writer.writeAttribute(null, "AuthenticationMethod",
								authenticationStatements[i].getAuthenticationMethod());
					} // if
					if (authenticationStatements[i].getAuthenticationInstant() != null) {
						writer.writeAttribute(null, "AuthenticationInstant", authenticationStatements[i]
								.getAuthenticationInstant().toString());
					} // if
					serializeSubject(authenticationStatements[i].getSubject(), writer);
					writer.leave();
				} // if
			} // for
		} // if
		// The signature tokens are copied as the last child of Assertion, after all statements and
		// before the closing leave. A TokenizerException is rethrown as IllegalStateException with
		// its message appended.
		if (signature != null) {
			try {
				Tokenizer2Writer.copy(signature, writer);
			} catch (TokenizerException e) {
				throw new IllegalStateException("The signature cannot be serialized successfully! "
						+ e.getMessage());
			} // catch

		} // if
		writer.leave(); // assertion
	} // serializeAssertion

	/**
	 * A null subject writes nothing at all, not even an empty Subject element.
	 */
	private static void serializeSubject(Subject subject, TokenWriter writer) throws IOException,
			IllegalStateException {
		if (subject == null)
			return;

		writer.enter(SAMLConstants.NAMESPACE_SAML, "Subject");

		SubjectContent[] subConts = subject.getSubjectContents();
		if (subConts != null) {
			for (int i = 0; i < subConts.length; i++) {
				if (subConts[i] != null) {
					NameIdentifier nameId = subConts[i].getNameIdentifier();
					SubjectConfirmation subConf = subConts[i].getSubjectConfirmation();

					// NameIdentifier is written as an element with only SecurityDomain and Name
					// attributes, each optional, and no text content.
					if (nameId != null) {
						writer.enter(SAMLConstants.NAMESPACE_SAML,
								"NameIdentifier");
						if (nameId.getSecurityDomain() != null) {
							writer.writeAttribute(null, "SecurityDomain", nameId.getSecurityDomain());
						} // if
						if (nameId.getName() != null) {
							writer.writeAttribute(null, "Name", nameId.getName());
						} // if
						writer.leave();
					} // if

					// Within one subject content, NameIdentifier is written before
					// SubjectConfirmation, which holds one ConfirmationMethod per non-null method
					// string.
					if (subConf != null) {
						writer.enter(SAMLConstants.NAMESPACE_SAML,
								"SubjectConfirmation");

						// confirmation method
						String[] confirmationMethods = subConf.getConfirmationMethods();
						if (confirmationMethods != null) {
							for (int j = 0; j < confirmationMethods.length; j++) {
								if (confirmationMethods[j] != null) {
									writer.enter(SAMLConstants.NAMESPACE_SAML,
											"ConfirmationMethod");
									writer.writeContent(confirmationMethods[j]);
									writer.leave();
								} // if
							} // for
						} // if

						// The confirmation data string is written as the text content of a single
						// SubjectConfirmationData element.
						if (subConf.getSubjectConfirmationData() != null) {
							// we should have only one confirmation data
							writer.enter(SAMLConstants.NAMESPACE_SAML,
									"SubjectConfirmationData");
							writer.writeContent(subConf.getSubjectConfirmationData());
							writer.leave();
						} // if
						writer.leave();

					} // if
				} // if
			} // for
		} // if
		// Closes Subject after every subject content has been written.
		writer.leave();
	} // serializeSubject

} // class SAMLSerializer
