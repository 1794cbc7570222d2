package de.selnenia.ewms.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.server.Server;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tools > Restart Server and Shut Down Server, confirmed, as an administrator: the server accepts
 * the request and hands it to its restart service, which queues it for the server process's main
 * loop (that loop stops the server and starts a new process, or ends it). The server of the tests
 * runs in the test JVM without that loop, so the request is taken from the queue here and the
 * shared server goes on running.
 */
class ServerRestartTest {

	/**
	 * Server's static END_REQUESTS queue, reached by reflection. The tests take from it what the
	 * server's main loop would otherwise take: Boolean.TRUE asks for a restart, Boolean.FALSE for
	 * a shutdown.
	 */
	private static BlockingQueue<?> endRequests;

	@BeforeAll
	static void logIn() throws Exception {
		ClientFixture.application();
		Field field = Server.class.getDeclaredField("END_REQUESTS"); //$NON-NLS-1$
		field.setAccessible(true);
		endRequests = (BlockingQueue<?>) field.get(null);
	}

	@Test
	void restart() throws Exception {
		ClientFixture.mainMenu("Tools", "Restart Server"); //$NON-NLS-1$ //$NON-NLS-2$
		ClientFixture.answer("reastart server", ButtonType.OK); //$NON-NLS-1$
		// Waits at most 30 seconds, and a null from poll fails the check. Taking the request
		// leaves the queue empty for the other test.
		assertEquals(Boolean.TRUE, endRequests.poll(30, TimeUnit.SECONDS));
		// After confirming, no dialog is left open.
		assertNull(ClientFixture.fx(() -> ClientFixture.dialog(null)));
	}

	@Test
	void shutDown() throws Exception {
		ClientFixture.mainMenu("Tools", "Shut Down Server"); //$NON-NLS-1$ //$NON-NLS-2$
		ClientFixture.answer("shutdown server", ButtonType.OK); //$NON-NLS-1$
		assertEquals(Boolean.FALSE, endRequests.poll(30, TimeUnit.SECONDS));
		assertNull(ClientFixture.fx(() -> ClientFixture.dialog(null)));
	}
}
