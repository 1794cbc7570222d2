/*
 * Runs a unit of work over and over on its own thread. Runs are spaced either by a fixed interval
 * after each run or aligned to multiples of the interval on the wall clock. startAsync runs the
 * subclass's doStart inside a UI task, retrying while autostart is set, then builds the work task
 * and launches the inner Worker loop. That loop calls execute, sleeps, and obeys the pause and
 * stop flags. Callers steer the loop only through volatile flags plus wake, which interrupts the
 * sleeping thread. Failed runs raise an error counter that can end the loop and trigger
 * onErrorEscalation.
 */
package de.selnenia.ewms.core.worker;

import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractWorker {

	/**
	 * Held by execute for a whole run; wake interrupts only when it can take this lock, so a
	 * running work task is never interrupted by wake.
	 */
	private final ReentrantLock executionLock = new ReentrantLock();

	private final String id;

	private final String name;

	private final long executionInterval;
	private final Instant creationTimestamp;

	private volatile boolean pendingStop = false;

	private volatile boolean pendingPause = false;

	/**
	 * Built anew by createWorkTask on each successful start; terminate clears it, after which wake
	 * does nothing.
	 */
	private Callable<Void> workTask;

	private volatile Thread workerThread;

	/**
	 * When true, runs land on wall-clock multiples of executionInterval instead of being spaced by
	 * it.
	 */
	private final boolean rasterizedExecution;

	private volatile boolean autostart = false;

	/**
	 * Non-null while a start is pending and cleared by the task's result callback; while set,
	 * further startAsync calls return null at once.
	 */
	private volatile CallableTask<WorkerState> startingTask;

	private volatile WorkerState state = WorkerState.New;
	private volatile ExecutionResult lastExecutionResult = ExecutionResult.None;
	/**
	 * Epoch milliseconds, 0 until the worker loop first schedules a run.
	 */
	private volatile long lastExecution = 0l;
	/**
	 * Nanoseconds spent in the last work task call, not counting canDoWork.
	 */
	private volatile long lastExecutionDuration = 0l;
	private volatile long nextExecution = 0l;
	private volatile long executionCounter = 0l;

	private volatile Duration totalUtilization = Duration.ZERO;

	/**
	 * Zero or below turns escalation off; see isErrorEscalation.
	 */
	private volatile int errorEscalationThreshold = 0;

	private volatile int errorIncrement = 1;

	/**
	 * Subtracted after each successful run but never below zero; the default 0 keeps the count
	 * until the next start resets it.
	 */
	private volatile int errorDecrement = 0;

	private volatile int errorCount = 0;

	public AbstractWorker(String id, String name, long executionInterval, boolean rasterizedExecution) {
		super();

		this.id = id;
		this.name = name;
		this.executionInterval = executionInterval;
		this.rasterizedExecution = rasterizedExecution;
		this.creationTimestamp = Instant.now();
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final long getExecutionInterval() {
		return executionInterval;
	}

	public final boolean isAutostart() {
		return autostart;
	}

	public final void setAutostart(boolean autostart) {
		this.autostart = autostart;

		WorkerState state = getState();
		// Switching autostart on also starts a worker that is new or stopped; switching it off
		// only ends the retry loop of a start in progress.
		if (autostart && (state == WorkerState.New || state == WorkerState.Stopped)) {
			startAsync();
		}
	}

	public int getErrorEscalationThreshold() {
		return errorEscalationThreshold;
	}

	public void setErrorEscalationThreshold(int errorEscalationThreshold) {
		this.errorEscalationThreshold = errorEscalationThreshold;
	}

	public int getErrorIncrement() {
		return errorIncrement;
	}

	public void setErrorIncrement(int errorInctement) {
		this.errorIncrement = errorInctement;
	}

	public int getErrorDecrement() {
		return errorDecrement;
	}

	public void setErrorDecrement(int errorDecrement) {
		this.errorDecrement = errorDecrement;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public final WorkerState getState() {
		return state;
	}

	private void setState(WorkerState state) {
		this.state = state;
	}

	public ExecutionResult getLastExecutionResult() {
		return lastExecutionResult;
	}

	public long getLastExecution() {
		return lastExecution;
	}

	public long getLastExecutionDuration() {
		return lastExecutionDuration;
	}

	public long getNextExecution() {
		return nextExecution;
	}

	private void setNextExecution(long nextExecution) {
		this.nextExecution = nextExecution;
	}

	public long getExecutionCounter() {
		return executionCounter;
	}

	public Duration getTotalAge() {
		return Duration.between(creationTimestamp, Instant.now());
	}

	public Duration getTotalUtilization() {
		return totalUtilization;
	}

	protected void onErrorEscalation() {

	}

	/**
	 * Example: threshold 3, increment 1 and decrement 0 escalate on the third failed run.
	 */
	private boolean isErrorEscalation() {
		if (errorEscalationThreshold > 0 && errorCount >= errorEscalationThreshold) {
			return true;
		}
		return false;
	}

	protected void setExecutionResult(ExecutionResult executionResult) {
		this.lastExecutionResult = executionResult;
	}

	/**
	 * Returns null and changes nothing while an earlier start is still pending.
	 */
	public final Future<WorkerState> startAsync() {
		if (startingTask != null) {
			return null;
		}

		startingTask = new CallableTask<WorkerState>() {

			{
				updateTitle(String.format("Start '%s' task", name));
			}

			@Override
			public WorkerState call() throws Exception {
				boolean result = doStart();

				/*
				 * A failed start is stopped again before the next attempt.
				 */
				while (!result && isAutostart() && !pendingStop) {
					doStop();

					updateMessage("Cannot start task. Restart in 10 seconds.");
					// pendingStop ends these retries only after the current 10 s sleep, because
					// wake interrupts the worker thread, not this one.
					Thread.sleep(10000l);

					result = doStart();
				}

				if (result) {
					workTask = createWorkTask();
					workerThread = new Thread(new Worker(), getName());
					setState(WorkerState.Running);
					workerThread.start();
				} else {
					setState(WorkerState.Stopped);
				}

				return AbstractWorker.this.getState();
			}
		};

		// Repeats because stopSync returns as soon as the state reads Stopped, which the old loop
		// sets shortly before it clears workerThread.
		while (workerThread != null) {
			stopSync();
		}

		// Cleared only after the old loop is gone, so the new run starts with no errors and no
		// pending flags.
		errorCount = 0;
		pendingStop = false;
		pendingPause = false;

		setState(WorkerState.Starting);
		setExecutionResult(ExecutionResult.None);
		setNextExecution(0);

		TaskUtils.ConsumableFuture<WorkerState> consumableFuture = TaskUtils.executeUITask(startingTask);
		// When the start task finishes it is taken off the view and startingTask is cleared, which
		// allows the next startAsync.
		consumableFuture.consumeResult((oldState, newState) -> {
			TaskUtils.removeTaskFromView(startingTask);
			startingTask = null;
		});

		return consumableFuture.getFuture();
	}

	/**
	 * Starten des {@link AbstractWorker} synchron ausführen
	 * 
	 * @return state {@link WorkerState} Status nach dem Start
	 */
	public final WorkerState startSync() {
		try {
			Future<WorkerState> future = startAsync();
			// A null future means a start is already pending, so the current state is returned
			// without waiting.
			if (future == null) {
				return getState();
			}
			return future.get();
		} catch (InterruptedException | ExecutionException e) {
			// An interrupted or failed wait also just reports the current state.
			return getState();
		}
	}

	public final void pause() {
		this.pendingPause = true;
		this.pendingStop = false;

		// Cuts the current interval sleep short so the loop enters Paused without waiting for the
		// next slot.
		wake();
	}

	public final void resume() {
		this.pendingPause = false;

		// Interrupts the 10 s pause sleep so the loop resumes at once instead of up to 10 s later.
		wake();
	}

	public final void stopAsync() {

		// A never-started worker has no loop to stop, and stopSync relies on this to return at
		// once.
		if (state == WorkerState.New) {
			return;
		}

		this.pendingStop = true;
		this.pendingPause = false;

		wake();
	}

	public final void wake() {
		// read once: the worker thread clears the field when it ends, which may be right after the check
		Thread thread = workerThread;
		// tryLock fails while execute holds the lock, so a wake during a run is dropped; the loop
		// reads the flags again after the run.
		if (workTask != null && thread != null && executionLock.tryLock()) {
			try {
				thread.interrupt();
			} finally {
				executionLock.unlock();
			}
		}
	}

	public final void stopSync() {
		stopAsync();

		// Polls every 100 ms; Interrupted and New also count as settled.
		while (state != WorkerState.Stopped && state != WorkerState.Interrupted && state != WorkerState.New) {
			try {
				Thread.sleep(100);
			} catch (Exception exc) {
			}
		}
	}

	public final void terminate() {
		stopSync();
		this.workTask = null;
	}

	public final Future<WorkerState> restartAsync() throws InterruptedException {
		// A new worker has no loop, so it goes straight to startAsync.
		if (state != WorkerState.New) {
			stopSync();
		}

		return startAsync();
	}

	protected abstract boolean doStart();

	protected abstract boolean canDoWork();

	protected abstract Callable<Void> createWorkTask();

	protected abstract void doStop();

	protected final void error(String errorMessage, int escalationPriority) {

		// escalationPriority is added as given, so one call can pass the threshold; the loop
		// checks it only after execute returns.
		this.errorCount += escalationPriority;

		onError(errorMessage, errorCount, this.errorEscalationThreshold);
	}

	protected void onError(String errorMessage, int errorCount, int errorThreshold) {

	}

	@Override
	public String toString() {
		return name;
	}

	public void execute() {

		executionLock.lock();
		try {

			/*
			 * Clear thread status a thread was notified several times while its on pause. It appears that wake while on
			 * pause and after its was resumed raise an error when calling sleep or for example Future.get().
			 */
			Thread.interrupted();

			long startTs = System.nanoTime();

			// When canDoWork refuses, the result is NoWork, and neither the counter nor the error
			// count changes.
			if (canDoWork()) {
				long executionStartTs = System.nanoTime();
				try {

					this.workTask.call();
					// Example: count 3 with decrement 1 gives 2; count 0 stays 0.
					this.errorCount = Math.max(0, errorCount - errorDecrement);
					setExecutionResult(ExecutionResult.Success);
				} catch (Exception exc) {
					exc.printStackTrace();
					error(exc.getMessage(), errorIncrement);
					setExecutionResult(ExecutionResult.Error);
				} finally {
					// Inside finally so failed runs are also timed and counted.
					this.lastExecutionDuration = System.nanoTime() - executionStartTs;
					this.executionCounter++;
				}
			} else {
				setExecutionResult(ExecutionResult.NoWork);
			}

			// Utilization also covers the time spent in canDoWork, unlike lastExecutionDuration.
			long durationNano = System.nanoTime() - startTs;
			this.totalUtilization = this.totalUtilization.plusNanos(durationNano);
		} finally {
			executionLock.unlock();
		}
	}

	private class Worker implements Runnable {

		@Override
		public void run() {
			try {
				if (rasterizedExecution) {
					// Wait for first execution slot

					long now = java.time.Instant.now().toEpochMilli();

					// Example: now 12,345 ms and interval 5,000 give offset 2,345, a first slot at
					// 15,000 and a sleep of 2,655 ms; executionInterval must be positive, since it
					// is the divisor.
					long offset = now % executionInterval;
					long nextExecutionTs = now - offset + executionInterval;
					setNextExecution(nextExecutionTs);

					if (nextExecutionTs - now > 0) {
						sleep(nextExecutionTs - now);
					}
				} else {
					// Non-rasterized workers run their first pass at once.
					setNextExecution(java.time.Instant.now().toEpochMilli());
				}

				// Every sleep here swallows interrupts, so wake only shortens a wait and the flags
				// decide what happens next.
				while (!pendingStop) {

					if (pendingPause) {
						setState(WorkerState.Paused);

						while (pendingPause) {
							sleep(10000);
						}

						// stopAsync clears pendingPause, so leaving the pause loop may mean a stop
						// was asked for.
						if (pendingStop) {
							break;
						}

						setState(WorkerState.Running);
					}

					// Records the planned slot time, not the moment execute actually starts.
					lastExecution = nextExecution;
					execute();

					if (isErrorEscalation()) {
						break;
					}

					long sleepMs;
					long nextExecutionTs;
					long now = java.time.Instant.now().toEpochMilli();

					if (rasterizedExecution) {
						long offset = now % executionInterval;
						// Example: now 16,200 gives offset 1,200, a sleep of 3,800 and a next slot
						// at 20,000, so a run that overruns its slot skips to the following one.
						sleepMs = executionInterval - offset;

						nextExecutionTs = now - offset + executionInterval;
						setNextExecution(nextExecutionTs);
					} else {
						// Fixed delay counted from the end of each run, so the start times drift
						// by each run's length.
						sleepMs = executionInterval;

						nextExecutionTs = now + sleepMs;
						setNextExecution(nextExecutionTs);
					}

					if (sleepMs > 0) {
						sleep(sleepMs);
					}
				}

				pendingStop = false;
				pendingPause = false;

				doStop();

				synchronized (workTask) {
					setState(WorkerState.Stopped);
				}

				if (isErrorEscalation()) {
					// Runs on a new thread, so a handler that calls startAsync does not spin on
					// workerThread, which is cleared only in the finally below.
					new Thread(() -> onErrorEscalation()).start();
				}

			} finally {
				// Cleared however the loop ends; startAsync waits for this before starting a new
				// loop.
				workerThread = null;
			}
		}

		private void sleep(long millis) {
			try {
				// Clamped to at least 1 ms because Thread.sleep throws on negative values; an
				// interrupt just ends the wait early.
				Thread.sleep(Math.max(1, millis));
			} catch (InterruptedException exc) {
			}
		}
	}

}
