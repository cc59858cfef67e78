package org.ixretia.card.saml.authority;

import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectContent;

/**
 * Two overloads accept the subject either as a Subject or as a SubjectContent. Results are never
 * returned; they are written into the container, whose contract asks each call to finish with a
 * status message.
 */
public interface AuthenticationAuthority extends Authority {

    /**
     * Process authentication query.
     * Should be called after container.canContinue, but will again test all until
     * the authority is able to answer the query or without answer.
     *  
     * @param content Authentication subject.
     * @param container Container for the results.
     * @param code Information about asking SAML West peer(like RemoteUserCert).
     */
    void processAuthenticationQuery(SubjectContent content, StatementContainer container, String code);

    /**
     * Process authentication query.
     * Should be called after container.canContinue, but will again test all until
     * the authority is able to answer the query or without answer.
     *  
     * @param subject Authentication subject.
     * @param container Container for the results.
     * @param code Information about asking SAML West peer(like RemoteUserCert).
     */
    void processAuthenticationQuery(Subject subject, StatementContainer container, String code);
}
