package org.ixretia.card.saml.authority;

/**
 * Common contract for authorities. getConfirmationMethods must not return null. initAuthority
 * throws ConfigurationException when configuration values are missing, isInitialized reports
 * whether it succeeded, and destroyAuthority releases what the authority allocated.
 */
public interface Authority {

    /**
     * Return supported confirmation methods.
     * @return An array containing specific authority supported confirmation
     * methods. May not be null.
     */
    public String[] getConfirmationMethods();

    /**
     * Checks whether the authority can process such a query. Queries include
     * Authentication, SubjectQuery and AttributeQuery specified by the query.
     * 
     * @param uri The Query specifier
     * @param code The Security Domain
     * @return true if the authority can process this query.
     */
    public boolean canProcessQuery(String uri, String code);

    /**
     * Initializes the authority. Expects all configuration values to be
     * set, otherwise an exception will be thrown.
     * 
     * @throws ConfigurationException Thrown if something went wrong during
     * the authority's initialization.
     */
    public void initAuthority() throws ConfigurationException;

    /**
     * Returns whether or not an authority has been initialized.
     * 
     * @return True if the authority has been initialized.
     */
    public boolean isInitialized();

    /**
     * Called when the authority should be destroyed.
     * Should release all necessary resources allocated by the authority
     * allready.
     */
    public void destroyAuthority();

    /**
     * The name of the authority.
     * 
     * @return The name of the authority.
     */
    public String getName();
}
