/*
 * Server-side methods that inspect the SAML assertions that arrived with the current call, taken
 * from the call context's input profile. getAuthInfo builds a text report: for each assertion it
 * counts the enveloped signatures and checks one of them, then deserializes the assertion and
 * prints its validity interval, issuer, issue instant and first authentication statement.
 * verifySAMLProfile applies the same two stages, signature and then content, as a pass/fail check.
 * Both methods return early when no assertion arrived.
 */
package com.ixretia.demos.saml;

import org.idoox.webservice.CallContext;
import org.ixretia.card.saml.SAMLUtils;
import org.ixretia.card.saml.dsig.DOMTokenizer;
import org.ixretia.card.saml.dsig.EnvelopedVerifier;
import org.ixretia.card.saml.encoding.SAMLDeserializer;
import org.ixretia.card.saml.encoding.header.CurrentProfile;
import org.ixretia.card.saml.encoding.header.InputSAMLProfile;
import org.ixretia.card.saml.structure.Assertion;
import org.ixretia.card.saml.structure.AuthenticationStatement;
import org.ixretia.card.saml.structure.Conditions;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.w3c.dom.Element;

public class AuthenticatedService {

    /**
     * Each assertion gets two independent try blocks, so a signature error is written into the
     * text and the content part still runs; no exception escapes, each becomes an "Exception
     * received" line.
     */
    public String getAuthInfo() {
        InputSAMLProfile in = CurrentProfile.getIn(CallContext.getInstance());
        if (in.getAssertionCount() == 0) {
            return "No profile assertion received!";
        }
        // 1000 is only the initial capacity; the buffer grows as lines are appended.
        StringBuffer output = new StringBuffer(1000);
        int assertionCount =  in.getAssertionCount() ;
        output.append("Assertions Received: "+ assertionCount);
        output.append('\n');

        // The index is zero-based in the output, so the first assertion prints as "Assertion no
        // 0".
        for (int i = 0; i < assertionCount; i++) {
            Element assertionEl = in.getDOMAssertion(i);

            try {
                output.append("Assertion no "+i+" :");
                output.append("\n\t");
                int cnt = EnvelopedVerifier.getCountOfSignatures(assertionEl);
                output.append("signatures: ").append(cnt);
                output.append("\n\t");
                if (cnt > 0) {
                    // Only the signature at index 1 is examined, however many were counted.
                    Element sig = EnvelopedVerifier.getEnvelopedSignature(assertionEl, 1);
                    output.append("X509Certificate present: "); 
                    output.append(EnvelopedVerifier.containsX509Certificate(sig));
                    output.append("\n\t");
                    output.append("Signature verified: "); 
                    // Verifies the assertion element against the signature element fetched just
                    // above.
                    output.append(EnvelopedVerifier.verifyElement(assertionEl, sig));
                    output.append("\n\t");
                }
            }
            catch( Exception e) {
                output.append("Exception received: "+e.getMessage());
                e.printStackTrace();
            }
            try {
                // Deserialization runs separately from the signature checks, so a parse failure
                // here leaves the signature lines already written in place.
                Assertion assertion = SAMLDeserializer.deserializeAssertion(new DOMTokenizer(assertionEl));
                output.append("Validy interval: ");
                Conditions cond = assertion.getConditions();
                if (cond != null) {
                    // The interval prints as <notBefore,notOnOrAfter), e.g. "<T1,T2)"; a missing
                    // Conditions element prints "unspecified" instead.
                    output.append("<");
                    output.append(cond.getNotBefore().toString());
                    output.append(",");
                    output.append(cond.getNotOnOrAfter().toString());
                    output.append(")");
                }
                else output.append("unspecified");
                output.append("\n\t");
                output.append("Issued by: "+assertion.getIssuer());
                output.append("\n\t");
                output.append("Issue Instant Time: "+assertion.getIssueInstant());
                output.append("\n\t");
                AuthenticationStatement[] authStatements = assertion.getAuthenticationStatements();
                // A null array and an empty array both count as no authentication statement.
                boolean hasAuthentication = authStatements != null && authStatements.length > 0;
                output.append("Contains authentication statement: "+hasAuthentication);
                if (hasAuthentication)
                {
                    output.append("\n\t ");
                    // Only the first authentication statement is reported, even when several are
                    // present.
                    output.append("authentication method: "+authStatements[0].getAuthenticationMethod());
                    output.append("\n\t ");
                    output.append("subject:");
                    Subject subj = authStatements[0].getSubject();
                    // Only the first subject content is read; the name block is skipped when the
                    // subject, its contents array or that content's name identifier is null.
                    if (subj != null && subj.getSubjectContents() != null && subj.getSubjectContents()[0].getNameIdentifier() != null) {
                        NameIdentifier ni = subj.getSubjectContents()[0].getNameIdentifier();
                        output.append("\n\t  ");
                        output.append("name: "+ni.getName());
                        output.append("\n\t  ");
                        output.append("security domain: "+ni.getSecurityDomain());
                    }
                }
                output.append("\n");
            }
            catch( Exception e) {
                output.append("Exception received: "+e.getMessage());
                e.printStackTrace();
            }
        }
        return output.toString();
    }
    
    /**
     * Stops at the first assertion that fails, so later ones are not examined; any exception from
     * either stage also counts as failure.
     */
    public boolean verifySAMLProfile() {
        InputSAMLProfile in = CurrentProfile.getIn(CallContext.getInstance());
        if (in.getAssertionCount() == 0) {
            return false;
        }
        int assertionCount =  in.getAssertionCount() ;
        System.out.println("Count of received Assertions :"+ assertionCount);

        // every assertion must pass for a positive result
        for (int i = 0; i < assertionCount; i++) {
            System.out.println("Verification of assertion no :"+ i);
            Element assertionEl = in.getDOMAssertion(i);

            try {
                // Uses the one-argument verifyElement, whereas getAuthInfo passes the signature
                // element it picked.
                if (!EnvelopedVerifier.verifyElement(assertionEl)) {
                    return false;
                }
            }
            catch( Exception e) {
                e.printStackTrace();
                return false;
            }

            try {
                Assertion assertion = SAMLDeserializer.deserializeAssertion(new DOMTokenizer(assertionEl));
                // The validity-time check runs only after the signature check passed, so each
                // assertion has to pass both.
                if (!SAMLUtils.isInValidityTime(assertion)) {
                    return false;
                }
            }
            catch( Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Reached only when every assertion passed both the signature and the validity checks.
        return true;
    }
}
