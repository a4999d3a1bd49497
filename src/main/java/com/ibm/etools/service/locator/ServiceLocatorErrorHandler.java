package com.ibm.etools.service.locator;

import javax.naming.NamingException;

/**
 * ServiceLocatorErrorHandler hears every naming failure of the
 * ServiceLocatorManager.  The manager returns null after telling the handler,
 * so the handler only reports the failure.  A user defined handler replaces
 * the default one, which prints stack traces, through
 * ServiceLocatorManager.setErrorHandler.
 */
public interface ServiceLocatorErrorHandler {

	/**
	 * Called when an InitialContext cannot be created.
	 * 
	 * @param e
	 *            the exception thrown while creating the InitialContext
	 * @param providerURL
	 *            URL of the place to for the InitialContext, null for the
	 *            default environment
	 * @param nameserviceType
	 *            nameservice type, null for the default environment
	 */
	public void handleInitialContextFailure(NamingException e, String providerURL, String nameserviceType);

	/**
	 * Called when a JNDI lookup fails.
	 * 
	 * @param e
	 *            the exception thrown by the lookup
	 * @param referenceName
	 *            the reference name as the caller gave it, without the
	 *            java:comp/env/ prefix
	 */
	public void handleLookupFailure(NamingException e, String referenceName);
}
