package com.ibm.etools.service.locator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * ServiceLocatorManager is the single place for doing any J2EE
 * API lookups.  This design time pattern is to improve performance by 
 * wrapping those API calls in a cache.  This cache will improve performance 
 * by allowing the re-use of initial contexts and services (home interfaces, 
 * ConnectionFactory objects, etc).  InitialContexts are stored in a Map keyed 
 * on the provider URL and nameservice type.  Homes are stored in a map keyed on 
 * the fully qualified class name of the home interface.
 * 
 * The ServiceLocatorManager does not use the Singleton pattern.  The reason it 
 * is has been left as a set of static methods is because there is no state to
 * manage with regard to the manager.
 */
public class ServiceLocatorManager {

	private static Map INIT_CONTEXTS = Collections.synchronizedMap(new HashMap()); // holds cache of initial contexts
	private static Map HOMES = Collections.synchronizedMap(new HashMap()); // holds cache of home interfaces
	private static Map QCF = Collections.synchronizedMap(new HashMap()); // holds cache of queue connection factories
	private static Map QUEUE = Collections.synchronizedMap(new HashMap()); // holds cache of queues
	private static ServiceLocatorErrorHandler ERROR_HANDLER;

	/**
	 * Returns the current error handler, creating a default one that prints
	 * stack traces if none has been set.
	 *
	 * @return the ServiceLocatorErrorHandler in use
	 */
	public static ServiceLocatorErrorHandler getErrorHandler() {
		// Created lazily on first use; setErrorHandler(null) brings back this default on the next
		// call.
		if (ERROR_HANDLER == null) {
			ERROR_HANDLER = new ServiceLocatorErrorHandler() {
				public void handleInitialContextFailure(NamingException e, String providerURL, String nameserviceType) {
					e.printStackTrace();
				}

				public void handleLookupFailure(NamingException e, String referenceName) {
					e.printStackTrace();
				}
			};
		}
		return ERROR_HANDLER;
	}

	/**
	 * setErrorHandler sets the error handler to a user modifiable
	 * ServiceLocatorErrorHandler
	 *
	 * @param handler
	 *            User defined handler for identifying lookup errors.
	 */
	public static void setErrorHandler(ServiceLocatorErrorHandler handler) {
		// Passing null is allowed; getErrorHandler then creates the default handler again.
		ERROR_HANDLER = handler;
	}

	/**
	 * Gets a cached InitialContext object.  Does a logical lookup for 
	 * properties to set for a given environment.
	 * @return an InitialContext for the default environment.
	 */
	public static Context getInitialContext() {
		return getInitialContext(null, null);
	}

	/**
	 * Gets a cached InitialContext object.  Does a logical lookup for 
	 * properties to set for a given environment.
	 * 
	 * @param providerURL
	 *            URL of the place to for the InitialContext
	 * @param nameserviceType
	 *            nameservice type
	 * @return an InitialContext for the given environment.
	 */
	public static Context getInitialContext(String providerURL, String nameserviceType) {
		// The maps are synchronized, but concurrent first calls may each build a context, and the
		// last put wins.
		Context ctx = (Context) INIT_CONTEXTS.get(computeInitialContextKey(providerURL, nameserviceType));
		if (ctx == null) {
			Hashtable environment = setupEnvironmentHashtable(providerURL, nameserviceType);

			try {
				if (environment == null) {
					ctx = new InitialContext();
				} else {
					ctx = new InitialContext(environment);
				}
				INIT_CONTEXTS.put(computeInitialContextKey(providerURL, nameserviceType), ctx);
			} catch (NamingException e) {
				// On failure nothing is cached and null is returned, so lookups through this context
				// return null and the next call tries again.
				getErrorHandler().handleInitialContextFailure(e, providerURL, nameserviceType);
			}
		}
		return ctx;
	}

	/**
	 * Gets a re-usuable remote EJB Home interface for a given environment.
	 * @param ejbReferenceName ejb JNDI name to be looked up.
	 * @param homeClass Class file for casting/narrowing purposes.
	 * @return an EJBHome from the default environment.
	 */
	public static EJBHome getRemoteHome(
		String ejbReferenceName,
		Class homeClass) {
		return getRemoteHome(ejbReferenceName, homeClass, null, null);
	}

	/**
	 * Gets a re-usuable remote EJB Home interface for a given J2EE server.
	 * 
	 * @param ejbReferenceName
	 *            ejb JNDI name to be looked up.
	 * @param homeClass
	 *            Class file for casting/narrowing purposes.
	 * @param providerURL
	 *            URL of the place to for the InitialContext
	 * @param nameserviceType
	 *            nameservice type
	 * @return an EJBHome from the given environment.
	 */
	public static EJBHome getRemoteHome(
		String ejbReferenceName,
		Class homeClass,
		String providerURL,
		String nameserviceType) {
		// The cast holds only if the cached entry for homeClass came from a remote lookup; a class
		// cached as a local home would fail here with ClassCastException.
		return (EJBHome) getHome(ejbReferenceName, homeClass, providerURL, nameserviceType, true);
	}

	/**
	 * Gets a re-usuable local EJB Home interface for a given environment.
	 * 
	 * @param localEjbReferenceName
	 *            ejb JNDI name to be looked up.
	 * @param homeClass
	 *            Class file for casting/narrowing purposes.
	 * @return an EJBLocalHome from the default environment.
	 */
	public static EJBLocalHome getLocalHome(
		String localEjbReferenceName,
		Class homeClass) {
		return getLocalHome(localEjbReferenceName, homeClass, null, null);
	}

	/**
	 * Gets a re-usuable local EJB Home interface for a given environment.
	 * 
	 * @param localEjbReferenceName
	 *            ejb JNDI name to be looked up.
	 * @param homeClass
	 *            Class file for casting/narrowing purposes.
	 * @param providerURL
	 *            URL of the place to for the InitialContext
	 * @param nameserviceType
	 *            nameservice type
	 * @return an EJBLocalHome from the given environment.
	 */
	public static EJBLocalHome getLocalHome(
		String localEjbReferenceName,
		Class homeClass,
		String providerURL,
		String nameserviceType) {
		// The same cache serves local and remote homes, so this cast fails if the class was first
		// cached as a remote home.
		return (EJBLocalHome) getHome(localEjbReferenceName, homeClass, providerURL, nameserviceType, false);
	}

	private static Object getHome(
		String ejbReferenceName,
		Class homeClass,
		String providerURL,
		String nameserviceType,
		boolean isRemote) {
		Object home = null;
		String homeName = null;

		// Homes are cached by home interface class name alone, not by reference name or
		// environment, so the same home class looked up under another name or provider URL returns
		// the first cached home. With a null homeClass nothing is cached and every call does a
		// fresh lookup.
		if (homeClass != null) {
			homeName = homeClass.getName();
			home = HOMES.get(homeName);
		}

		if (home == null) {
			Context ctx = getInitialContext(providerURL, nameserviceType);
			if (isRemote) {
				home =
					lookupRemoteHome(ejbReferenceName, homeClass, ctx);
			} else {
				home =
					lookupLocalHome(ejbReferenceName, ctx);
			}

			// Failed lookups return null and are not cached, so a later call retries the lookup.
			if (home != null && homeName != null)
				HOMES.put(homeName, home);
		}

		return home;
	}

	/**
	 * Lookup EJB Local Home.
	 * 
	 * @param localEjbReferenceName
	 * @param ctx
	 * @return EJBLocalHome
	 */
	private static EJBLocalHome lookupLocalHome(
		String localEjbReferenceName,
		Context ctx) {
		// A null reference name yields null without touching JNDI.
		if (localEjbReferenceName != null)
			return (EJBLocalHome) lookupService(localEjbReferenceName, ctx);
		return null;
	}

	/**
	 * Derive the lookup name, do the lookup, and handle any errors using JNDI.
	 * @param referenceName JNDI name of generic object to be looked up 
	 * @param aContext Context to be used in lookup.
	 * @return looked up object, may be null if lookup fails
	 */
	private static Object lookupService(String referenceName, Context aContext) {
		Object result = null;
		// A null context means the initial context failed, which the error handler has already heard.
		if (aContext == null)
			return result;
		try {
			// Every name is resolved under java:comp/env/, so callers pass the reference name as
			// declared for the component, not a global JNDI name.
			StringBuffer lookupName = new StringBuffer("java:comp/env/").append(referenceName);
			result = aContext.lookup(lookupName.toString());
		} catch (NamingException e) {
			// The error handler only reports the failure; null is returned to the caller, who must
			// check for it.
			getErrorHandler().handleLookupFailure(e, referenceName);
		}
		return result;
	}

	/**
	 * Lookup QueueConnectionFactory.
	 * 
	 * @param connectionFactoryName
	 * @param providerURL
	 * @param nameserviceType
	 * @return QueueConnectionFactory
	 */
	public static QueueConnectionFactory lookupQueueConnectionFactory(
		String connectionFactoryName,
		String providerURL,
		String nameserviceType) {
		QueueConnectionFactory qcf = null;
		if (connectionFactoryName != null) {
			// A null name is never used as a cache key and is never looked up, so null is
			// returned, though an initial context is still obtained.
			qcf = (QueueConnectionFactory) QCF.get(connectionFactoryName);
		}
		if (qcf == null) {
			Context ctx = getInitialContext(providerURL, nameserviceType);
			if (connectionFactoryName != null) {
				qcf = (QueueConnectionFactory) lookupService(connectionFactoryName, ctx);
			}
			// Only a successful lookup is stored; a failure leaves the cache empty so the next
			// call retries.
			if (qcf != null)
				QCF.put(connectionFactoryName, qcf);
		}
		return qcf;
	}

	/**
	 * Lookup Queue.
	 * 
	 * @param queueName
	 * @param providerURL
	 * @param nameserviceType
	 * @return Queue
	 */
	public static Queue lookupQueue(
		String queueName,
		String providerURL,
		String nameserviceType) {
		Queue queue = null;
		if (queueName != null) {
			// Queues are cached by name alone, ignoring the provider URL and nameservice type, so
			// the first environment used for a name serves all later calls.
			queue = (Queue) QUEUE.get(queueName);
		}
		if (queue == null) {
			Context ctx = getInitialContext(providerURL, nameserviceType);
			if (queueName != null) {
				queue = (Queue) lookupService(queueName, ctx);
			}
			// As with connection factories, only non-null results are cached.
			if (queue != null)
				QUEUE.put(queueName, queue);
		}
		return queue;
	}

	/**
	 * Lookup QueueConnectionFactory.
	 * 
	 * @param connectionFactoryName
	 * @return QueueConnectionFactory
	 */
	public static QueueConnectionFactory lookupQueueConnectionFactory(
		String connectionFactoryName) {
		return lookupQueueConnectionFactory(connectionFactoryName, null, null);
	}

	/**
	 * Lookup Queue.
	 * @param queueName
	 * @return Queue
	 */
	public static Queue lookupQueue(String queueName) {
		return lookupQueue(queueName, null, null);
	}

	/**
	 * Lookup the EJB remote home interface.
	 * 
	 * @param ejbReferenceName
	 * @param homeClass
	 * @param context
	 * @return EJBHome
	 */
	private static EJBHome lookupRemoteHome(
		String ejbReferenceName,
		Class homeClass,
		Context context) {
		// Both the name and the class are required, since the class is the narrowing target.
		if (ejbReferenceName != null && homeClass != null) {
			Object obj = lookupService(ejbReferenceName, context);
			// Narrowing is needed for remote homes reached over RMI-IIOP; local homes are cast
			// directly. If the lookup failed, obj is null and narrow receives null.
			return (EJBHome) PortableRemoteObject.narrow(obj, homeClass);
		}
		return null;
	}

	/**
	 * Set up environment Hashtable using provider URL and Nameservice type.
	 * 
	 * @param providerURL
	 * @param nameserviceType
	 * @return Hashtable
	 */
	private static Hashtable setupEnvironmentHashtable(
		String providerURL,
		String nameserviceType) {
		Hashtable environment = null;
		// Both values are needed; with only one of them set, null is returned and the default
		// InitialContext is used, matching the "*" cache key.
		if (providerURL != null && nameserviceType != null) {
			environment = new Hashtable(2);
			environment.put(Context.PROVIDER_URL, providerURL);
			environment.put(Context.INITIAL_CONTEXT_FACTORY, nameserviceType);
		}
		return environment;
	}
	
	/**
	 * Sets the key for initial contexts based on nameserviceType and providerURL
	 * 
	 * @param providerURL
	 * @param nameserviceType
	 * @return Object
	 */
	private static Object computeInitialContextKey(String providerURL, String nameserviceType){

		Object key = null;

		if (providerURL != null && nameserviceType != null){
			key =  providerURL + "::" + nameserviceType; 
		}else{
			key = "*";	
		}
		
		return key;
	}

}
