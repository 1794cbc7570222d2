/*
 * Keeps a registry of schedule jobs and runs active schedules on a two-thread scheduled executor.
 * start loads every schedule from the database and plans each active one as a single delayed task,
 * which runs the job and then plans the following run, so a schedule is a chain of one-shot tasks.
 * RUNNING and the executor are shared state guarded by the class lock. A post-commit handler
 * restarts each committed schedule by ending its chain and starting it again from the database.
 */
package de.selnenia.ewms.server.schedules;

import de.selnenia.ewms.core.schedules.JobDescriptor;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.ScheduleJobDefinition;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ui.thread.NamedThreadFactory;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.log.Logger;

/**
 * The schedule jobs the server offers, and the active schedules that run them: a schedule runs its
 * job at the end of each of its execution intervals from its begin up to its end. A committed
 * schedule is started again with what was committed.
 */
public class Jobs {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(Jobs.class.getName());

	/**
	 * Keeps insertion order, so getDescriptors lists service jobs before the two built-ins; a
	 * later put with an existing id replaces the earlier job.
	 */
	private static final Map<String, ScheduleJobDefinition> JOBS = new LinkedHashMap<>();

	/** The started schedules by id, each with its next run. */
	private static final Map<Integer, RunningSchedule> RUNNING = new HashMap<>();

	/**
	 * Null before start and after stop; restart uses this to ignore commits while schedules are
	 * not running.
	 */
	private static ScheduledExecutorService executor;

	static {
		for (ScheduleJobDefinition job : ServiceUtils.getServiceList(ScheduleJobDefinition.class)) {
			JOBS.put(job.getJobId(), job);
		}
		// these two are no declarative-services components
		for (ScheduleJobDefinition job : List.of(new ValuesDBBackupJob(), new DeleteUnusedDBDataJob())) {
			JOBS.put(job.getJobId(), job);
		}
		// A deleted or now inactive schedule is only stopped, because restart starts nothing for a
		// missing schedule and startSchedule skips an inactive one.
		TransactionChangeset.addPostCommitEventHandler(Schedule.class, (changes, properties) -> {
			for (Modification<Schedule> change : changes) {
				Schedule schedule = change.getObject();
				restart(schedule.getId());
			}
		});
	}

	public static Collection<? extends JobDescriptor> getDescriptors() {
		return Collections.unmodifiableCollection(JOBS.values());
	}

	/**
	 * Runs the job of the schedule now, in the calling thread.
	 */
	public static void executeSync(int scheduleId) throws Exception {
		Schedule schedule = loadSchedule(scheduleId);
		if (schedule == null) {
			throw new IllegalArgumentException(String.format("Schedule %d not found", scheduleId));
		}
		// Unlike planned runs, the run time passed is the current instant, and errors reach the
		// caller instead of the log.
		getJob(schedule).run(schedule, Instant.now());
	}

	/**
	 * Starts every active schedule.
	 */
	public static synchronized void start() {
		executor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("schedules-"));
		EntityManager em = Server.getEntityManagerFactory().createEntityManager();
		try {
			for (Schedule schedule : em.createQuery("SELECT s FROM Schedule s", Schedule.class).getResultList()) {
				startSchedule(schedule);
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Stops every started schedule.
	 */
	public static synchronized void stop() {
		// The keys are copied first because stopSchedule removes from RUNNING, which would break
		// iteration over the live key set.
		for (Integer scheduleId : RUNNING.keySet().toArray(new Integer[0])) {
			stopSchedule(scheduleId);
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private static synchronized void restart(int scheduleId) {
		if (executor == null) {
			return;
		}
		stopSchedule(scheduleId);
		Schedule schedule = loadSchedule(scheduleId);
		if (schedule != null) {
			startSchedule(schedule);
		}
	}

	private static Schedule loadSchedule(int scheduleId) {
		EntityManager em = Server.getEntityManagerFactory().createEntityManager();
		try {
			return em.find(Schedule.class, scheduleId);
		} finally {
			em.close();
		}
	}

	private static ScheduleJobDefinition getJob(Schedule schedule) {
		ScheduleJobDefinition job = JOBS.get(schedule.getJobId());
		if (job == null) {
			throw new IllegalArgumentException(String.format("Job %s of schedule '%s' not found", schedule.getJobId(), schedule.getName()));
		}
		return job;
	}

	private static void startSchedule(Schedule schedule) {
		if (!schedule.isActive()) {
			return;
		}
		ScheduleJobDefinition job = JOBS.get(schedule.getJobId());
		if (job == null) {
			logger.warning(String.format("Job %s of schedule '%s' not found", schedule.getJobId(), schedule.getName()));
			return;
		}
		try {
			job.start(schedule);
		} catch (Exception e) {
			logger.error(String.format("Error starting schedule '%s'", schedule.getName()), e);
			return;
		}
		RunningSchedule running = new RunningSchedule(schedule, job);
		RUNNING.put(schedule.getId(), running);
		Instant begin = schedule.getJobBegin().atZone(ZoneId.systemDefault()).toInstant();
		Instant now = Instant.now();
		// Planning from now when begin has passed means intervals missed before startup are not
		// run afterwards.
		scheduleNext(running, now.isAfter(begin) ? now : begin);
	}

	private static void stopSchedule(int scheduleId) {
		RunningSchedule running = RUNNING.remove(scheduleId);
		if (running == null) {
			return;
		}
		if (running.next != null) {
			// false lets a run already in progress complete; its own scheduleNext call then finds
			// the entry gone and plans nothing.
			running.next.cancel(false);
		}
		try {
			running.job.stop(running.schedule);
		} catch (Exception e) {
			logger.error(String.format("Error stopping schedule '%s'", running.schedule.getName()), e);
		}
	}

	/**
	 * Plans the run at the end of the execution interval that follows {@code after}, unless that
	 * lies past the schedule's end.
	 */
	private static synchronized void scheduleNext(RunningSchedule running, Instant after) {
		// Ends the chain of a schedule that was stopped or replaced by restart, since RUNNING then
		// holds a different entry or none.
		if (RUNNING.get(running.schedule.getId()) != running) {
			return;
		}
		// The extra nanosecond moves past after itself, so a run time that already lies on an
		// interval end is not planned again; with after at 10:00:05.000 the lookup uses
		// 10:00:05.000000001.
		Instant executionTime = running.schedule.getExecutionInterval().getRasterEnd(after.plusNanos(1));
		// A null end lets the schedule run without limit; like the begin, the end is a local
		// date-time read in the system zone.
		if (running.schedule.getJobEnd() != null
				&& executionTime.isAfter(running.schedule.getJobEnd().atZone(ZoneId.systemDefault()).toInstant())) {
			return;
		}
		// Clamped to zero, so a time that has already passed, for example after a slow run, runs
		// at once.
		long delay = Math.max(0, executionTime.toEpochMilli() - System.currentTimeMillis());
		running.next = executor.schedule(() -> {
			try {
				running.job.run(running.schedule, executionTime);
			} catch (Exception e) {
				logger.error(String.format("Error running schedule '%s'", running.schedule.getName()), e);
			}
			// Planned again even after a failure, so one failing run does not end the schedule.
			scheduleNext(running, executionTime);
		}, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * One started schedule: the entity as loaded at start, its job, and the future of its next
	 * planned run, which is replaced after each run.
	 */
	private static class RunningSchedule {
		private final Schedule schedule;
		private final ScheduleJobDefinition job;
		private volatile ScheduledFuture<?> next;

		RunningSchedule(Schedule schedule, ScheduleJobDefinition job) {
			this.schedule = schedule;
			this.job = job;
		}
	}
}
