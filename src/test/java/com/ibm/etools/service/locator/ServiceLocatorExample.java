package com.ibm.etools.service.locator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * An example of how a J2EE component calls the ServiceLocatorManager.  It
 * first does the application server's part, which the tests share: Tomcat's
 * naming serves as the JNDI namespace, and under java:comp/env/ it binds a
 * remote and a local EJB home (proxies standing in for the home objects that
 * a container would make), an ActiveMQ queue connection factory and an
 * ActiveMQ queue.  Then it runs every job of the manager and prints what
 * comes back.
 */
public class ServiceLocatorExample {

	/** Tomcat's factory for the java: namespace, also used as nameservice type. */
	public static final String NAMESERVICE_TYPE = "org.apache.naming.java.javaURLContextFactory";

	/** The remote home interface of the example's EJB. */
	public interface ExampleHome extends EJBHome {
	}

	/** The local home interface of the example's EJB. */
	public interface ExampleLocalHome extends EJBLocalHome {
	}

	/** An error handler of the component's own, that keeps what it last heard. */
	public static class RecordingErrorHandler implements ServiceLocatorErrorHandler {
		/**
		 * Holds only the most recent failure; null until one is reported.
		 */
		public String heard;

		public void handleInitialContextFailure(NamingException e, String providerURL, String nameserviceType) {
			heard = "initial context failure for " + providerURL + " " + nameserviceType;
		}

		public void handleLookupFailure(NamingException e, String referenceName) {
			heard = "lookup failure for " + referenceName;
		}
	}

	/** Sets up Tomcat's naming as the default JNDI namespace, with java:comp/env/ejb and java:comp/env/jms. */
	public static void startNamingService() throws NamingException {
		// Set as system properties so that every new InitialContext() made without an environment
		// uses Tomcat's naming.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NAMESERVICE_TYPE);
		// With this prefix, names that start with "java:" resolve through
		// org.apache.naming.java.javaURLContextFactory.
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		Context ctx = new InitialContext();
		// Each level must exist before the one below it is created. Running this a second time
		// fails, because the names are already bound.
		ctx.createSubcontext("java:comp");
		ctx.createSubcontext("java:comp/env");
		ctx.createSubcontext("java:comp/env/ejb");
		ctx.createSubcontext("java:comp/env/jms");
	}

	/** Binds obj under java:comp/env/referenceName, replacing what was bound there. */
	public static void bind(String referenceName, Object obj) throws NamingException {
		// Uses rebind rather than bind, so a test can replace what a name points to and see
		// whether the cache still serves the old object.
		new InitialContext().rebind("java:comp/env/" + referenceName, obj);
	}

	/** Makes the home object that a container would make; it supports toString alone. */
	public static Object newHome(final Class homeClass) {
		// Calls to equals and hashCode also throw, so the proxy cannot be used as a hash key.
		return Proxy.newProxyInstance(homeClass.getClassLoader(), new Class[] { homeClass }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("toString"))
					return "home object for " + homeClass.getName();
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	public static void main(String[] args) throws Exception {
		startNamingService();
		// Everything is bound before the first lookup. A lookup of an unbound name returns null.
		bind("ejb/Example", newHome(ExampleHome.class));
		bind("ejb/ExampleLocal", newHome(ExampleLocalHome.class));
		bind("jms/ExampleQCF", new ActiveMQConnectionFactory());
		bind("jms/ExampleQueue", new ActiveMQQueue("example.queue"));

		System.out.println("default initial context: " + ServiceLocatorManager.getInitialContext());
		System.out.println("initial context for java:comp/env: "
			+ ServiceLocatorManager.getInitialContext("java:comp/env", NAMESERVICE_TYPE));
		System.out.println("remote home: " + ServiceLocatorManager.getRemoteHome("ejb/Example", ExampleHome.class));
		System.out.println("local home: " + ServiceLocatorManager.getLocalHome("ejb/ExampleLocal", ExampleLocalHome.class));
		System.out.println("queue connection factory: " + ServiceLocatorManager.lookupQueueConnectionFactory("jms/ExampleQCF"));
		Queue queue = ServiceLocatorManager.lookupQueue("jms/ExampleQueue");
		System.out.println("queue: " + queue.getQueueName());

		RecordingErrorHandler handler = new RecordingErrorHandler();
		// Replaces the default handler, which would print a stack trace, for all later calls.
		ServiceLocatorManager.setErrorHandler(handler);
		// This name is never bound, so the handler hears the failure and missing is null.
		Object missing = ServiceLocatorManager.lookupQueue("jms/Missing");
		System.out.println("error handler heard: " + handler.heard + "; the lookup returned " + missing);
	}
}
