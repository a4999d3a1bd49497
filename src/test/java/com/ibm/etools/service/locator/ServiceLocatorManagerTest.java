/*
 * Tests a static locator's caching of InitialContexts, EJB homes and JMS objects. The namespace is
 * set up once before all tests, and each test binds its objects through the example's bind helper.
 * Cache tests bind a name, look it up, rebind it to a different object and expect the first object
 * again. Error tests install a RecordingErrorHandler before the failing call and read what it last
 * heard.
 */
package com.ibm.etools.service.locator;

import static com.ibm.etools.service.locator.ServiceLocatorExample.NAMESERVICE_TYPE;
import static com.ibm.etools.service.locator.ServiceLocatorExample.bind;
import static com.ibm.etools.service.locator.ServiceLocatorExample.newHome;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.function.Supplier;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.etools.service.locator.ServiceLocatorExample.ExampleHome;
import com.ibm.etools.service.locator.ServiceLocatorExample.ExampleLocalHome;
import com.ibm.etools.service.locator.ServiceLocatorExample.RecordingErrorHandler;

/**
 * Runs each job of the ServiceLocatorManager against Tomcat's naming.  The
 * manager's caches are static, so every test uses its own names, and the
 * home classes one test each.
 */
class ServiceLocatorManagerTest {

	@BeforeAll
	static void startNamingService() throws NamingException {
		// The system properties it sets make every later InitialContext, the manager's default one
		// included, use Tomcat's java: namespace, and the subcontexts it creates are where bind
		// puts the ejb and jms names.
		ServiceLocatorExample.startNamingService();
	}

	/**
	 * Binds first and looks it up, then rebinds the name to second and checks
	 * that the lookup still serves the same object, from the cache.  Tomcat's
	 * naming serves a Referenceable object as a new copy of it.
	 * 
	 * @return what the lookup served
	 */
	private static Object lookupThenCached(String referenceName, Object first, Object second, Supplier lookup)
		throws NamingException {
		bind(referenceName, first);
		Object served = lookup.get();
		// The rebind must come after the first lookup, so that only a cache can make the second
		// lookup give back the first object.
		bind(referenceName, second);
		assertSame(served, lookup.get());
		return served;
	}

	@Test
	void defaultInitialContextIsCached() {
		Context ctx = ServiceLocatorManager.getInitialContext();
		assertNotNull(ctx);
		// Getting the same instance on the second call shows the default context is cached rather
		// than created again.
		assertSame(ctx, ServiceLocatorManager.getInitialContext());
		// With only one of the two values the default environment is used.
		assertSame(ctx, ServiceLocatorManager.getInitialContext("java:comp", null));
	}

	@Test
	void initialContextIsCachedPerProviderURLAndNameserviceType() {
		Context ctx = ServiceLocatorManager.getInitialContext("java:comp", NAMESERVICE_TYPE);
		assertNotNull(ctx);
		assertSame(ctx, ServiceLocatorManager.getInitialContext("java:comp", NAMESERVICE_TYPE));
		// Same nameservice type but another provider URL gives another context, so the cache key
		// depends on both values.
		assertNotSame(ctx, ServiceLocatorManager.getInitialContext("java:comp/env", NAMESERVICE_TYPE));
		assertNotSame(ctx, ServiceLocatorManager.getInitialContext());
	}

	@Test
	void initialContextFailureReachesTheHandler() {
		RecordingErrorHandler handler = new RecordingErrorHandler();
		ServiceLocatorManager.setErrorHandler(handler);
		// Loading a factory class that does not exist fails, so creating the InitialContext throws
		// NamingException and the manager returns null.
		assertNull(ServiceLocatorManager.getInitialContext("java:comp", "no.such.ContextFactory"));
		// Matches RecordingErrorHandler's format, showing the provider URL and nameservice type
		// reached the handler unchanged.
		assertEquals("initial context failure for java:comp no.such.ContextFactory", handler.heard);
	}

	@Test
	void remoteHomeIsNarrowedAndCachedByHomeClass() throws NamingException {
		Object home = newHome(ExampleHome.class);
		assertSame(home, lookupThenCached("ejb/RemoteTest", home, newHome(ExampleHome.class),
			() -> ServiceLocatorManager.getRemoteHome("ejb/RemoteTest", ExampleHome.class)));
		// The cache is keyed on the home class alone, whatever the reference name.
		assertSame(home, ServiceLocatorManager.getRemoteHome("ejb/Unbound", ExampleHome.class));
	}

	@Test
	void localHomeIsLookedUpAndCached() throws NamingException {
		Object home = newHome(ExampleLocalHome.class);
		assertSame(home, lookupThenCached("ejb/LocalTest", home, newHome(ExampleLocalHome.class),
			() -> ServiceLocatorManager.getLocalHome("ejb/LocalTest", ExampleLocalHome.class)));
	}

	@Test
	void queueConnectionFactoryIsLookedUpAndCached() throws NamingException {
		ActiveMQConnectionFactory qcf = (ActiveMQConnectionFactory) lookupThenCached("jms/TestQCF",
			new ActiveMQConnectionFactory("vm://first"), new ActiveMQConnectionFactory("vm://second"),
			() -> ServiceLocatorManager.lookupQueueConnectionFactory("jms/TestQCF"));
		assertEquals("vm://first", qcf.getBrokerURL());
	}

	@Test
	void queueIsLookedUpAndCached() throws NamingException {
		// ActiveMQQueue equality compares the queue name, so equality with test.first shows the
		// second binding was never looked up.
		assertEquals(new ActiveMQQueue("test.first"), lookupThenCached("jms/TestQueue", new ActiveMQQueue("test.first"),
			new ActiveMQQueue("test.second"), () -> ServiceLocatorManager.lookupQueue("jms/TestQueue")));
	}

	@Test
	void concurrentQueueLookupsLoseNoCacheEntry() throws Exception {
		final int names = 10000, threads = 4;
		for (int i = 0; i < names; i++)
			bind("jms/Concurrent" + i, new ActiveMQQueue("test.first" + i));
		Thread[] lookups = new Thread[threads];
		for (int t = 0; t < threads; t++) {
			final int first = t;
			lookups[t] = new Thread(() -> {
				// Thread t takes names t, t+4, t+8 and so on, e.g. thread 1 takes 1, 5, 9, so each
				// of the 10000 names is looked up by one thread, 2500 per thread.
				for (int i = first; i < names; i += threads)
					ServiceLocatorManager.lookupQueue("jms/Concurrent" + i);
			});
			lookups[t].start();
		}
		// Joining every thread ensures all cache writes are finished before the checks start.
		for (Thread lookup : lookups)
			lookup.join();
		for (int i = 0; i < names; i++) {
			bind("jms/Concurrent" + i, new ActiveMQQueue("test.second" + i));
			// A cache entry lost to concurrent writes would force a fresh lookup and return
			// test.second, failing this assert.
			assertEquals(new ActiveMQQueue("test.first" + i), ServiceLocatorManager.lookupQueue("jms/Concurrent" + i));
		}
	}

	@Test
	void errorHandlerHearsLookupFailureAndNothingIsCached() throws NamingException {
		RecordingErrorHandler handler = new RecordingErrorHandler();
		ServiceLocatorManager.setErrorHandler(handler);
		// Nothing is bound under this name yet, so the lookup fails and returns null.
		assertNull(ServiceLocatorManager.lookupQueue("jms/NotYetBound"));
		assertEquals("lookup failure for jms/NotYetBound", handler.heard);
		bind("jms/NotYetBound", new ActiveMQQueue("test.later"));
		// Getting the later binding shows the earlier failure left no entry in the cache.
		assertEquals(new ActiveMQQueue("test.later"), ServiceLocatorManager.lookupQueue("jms/NotYetBound"));
	}
}
