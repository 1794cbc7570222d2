/*
 * Checks the background-worker REST endpoints as an admin client. It lists the worker groups and
 * the workers of the "default" group, then pauses and resumes one writer worker and polls after
 * each request until the reported state follows. Pausing an unknown id must yield an ExpectedError
 * result, not a success.
 */
package de.selnenia.ewms.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.server.RestServerFixture;

import java.util.Arrays;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.junit.jupiter.api.Test;

/**
 * The server's workers listed by group, and one paused and resumed.
 */
class WorkersRestTest {

	/**
	 * Id of the worker that is paused and resumed; the test first asserts that it appears in the
	 * default group's listing.
	 */
	private static final String WRITER = "de.selnenia.ewms.server.valueswriter.global";

	@Test
	void workerIsPausedAndResumed() throws Exception {
		WebTarget rest = RestServerFixture.admin();
		BackgroundWorkerGroup[] groups = rest.path("background_worker/get_background_worker_groups").request().get(BackgroundWorkerGroup[].class);
		assertTrue(Arrays.stream(groups).anyMatch(g -> g.getId().equals("default")));
		BackgroundWorkerDescriptor[] workers = rest.path("background_worker/get_background_workers/group_id=default").request()
				.get(BackgroundWorkerDescriptor[].class);
		assertTrue(Arrays.stream(workers).anyMatch(w -> w.getId().equals(WRITER)));

		// A Success result only means the request was accepted; awaitState then checks that the
		// worker's reported state actually changed.
		assertEquals(ResultType.Success, rest.path("background_worker/background_worker/pause/id=" + WRITER).request().get(OperationResult.class).getType());
		awaitState(rest, WorkerState.Paused);
		assertEquals(ResultType.Success, rest.path("background_worker/background_worker/resume/id=" + WRITER).request().get(OperationResult.class).getType());
		awaitState(rest, WorkerState.Running);
		assertEquals(ResultType.ExpectedError, rest.path("background_worker/background_worker/pause/id=unknown").request().get(OperationResult.class).getType());
	}

	/**
	 * Polls every 100 ms for about 10 s. The do-loop always queries at least once, and the final
	 * assertion reports the last state it saw once the deadline passes.
	 */
	private static void awaitState(WebTarget rest, WorkerState state) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		WorkerState current;
		do {
			Thread.sleep(100);
			// Posts a one-element JSON array of ids and takes the first descriptor, so the
			// response must contain the requested worker.
			current = rest.path("background_worker/get_background_workers").request().post(Entity.json(new String[] { WRITER }))
					.readEntity(BackgroundWorkerDescriptor[].class)[0].getState();
		} while (current != state && System.currentTimeMillis() < deadline);
		assertEquals(state, current);
	}
}
