package de.selnenia.ewms.server.jni.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.TestServer;
import de.selnenia.ewms.server.cache.JavaVarValuesCacheFactory;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCacheFactory;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

/**
 * The native cache factory is registered, but its library is not in the tree: a server whose
 * server.cfg selects the Java cache starts without creating it.
 */
class NativeVarValuesCacheFactoryTest {

	@Test
	void serverStartsOnTheJavaCacheBesideTheRegisteredNativeFactory() throws Exception {
		// The ServiceLoader finds the native factory, so the start below shows that registration
		// alone does not create it.
		assertTrue(ServiceLoader.load(IVarValuesCacheFactory.class).stream().anyMatch(p -> p.type() == NativeVarValuesCacheFactory.class));
		try {
			TestServer.start();
			assertEquals(JavaVarValuesCacheFactory.ID, Server.getVarValuesCacheFactory().getId());
		} finally {
			// Stopping in finally keeps a failed start from leaving a server running for later
			// tests.
			TestServer.stop();
		}
	}
}
