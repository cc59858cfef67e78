package org.ixretia.card.saml.authority;

import org.ixretia.card.saml.structure.AuthenticationStatement;

/**
 * Statement Container used as return values of the Authorities. Please
 * end a variant of addStatusMessage in each call.
 * 
 *
 */
public interface StatementContainer {

    /**
     * Add an authentication statement.
     * @param statement Authentication statement to add.
     * @return Was the statement added(false -> not wanted)?
     */
    public boolean addAuthenticationStatement(AuthenticationStatement statement);

    /**
     * Add a status message.
     * @param msg the status message
     */
    public void addStatusMessage(String msg);

    /**
     * Sets the end status of this query to failed.
     * @param msg the failure message
     */
    public void setFailed(String msg);

    /**
     * The container is complete when there is at least one authentication
     * statement or a failing status.
     * @return true if the container is complete.
     */
    public boolean isComplete();

    /**
     * Specified of the container statements.
     * @return An array containing strings, all possible response types
     * should be handled.
     */
    public String[] getRespondWiths();

    /**
     * May the authority try to process the query.
     * @return false if the statement container is so complete, that the Authority shouldn't
     * process the query anymore (i.e. number of responses limit etc.)
     */
    public boolean canContinue();

    /**
     * Returns true, if the container is stopped in the querying process because of too many authentication
     * statements/responses.
     * @return true if the container should do no further processing because it is full
     */
    public boolean isTooManyResponses();
}
