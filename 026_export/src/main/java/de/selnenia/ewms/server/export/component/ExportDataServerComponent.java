/*
 * Builds and runs export schedules for the export profiles stored in the database. On start, each
 * active profile gets a writer looked up by the profile's writer id, the values view it names, and
 * a tracker. The tracker is registered on that view as an invalidation listener and is also held
 * by the schedule, which runs as a worker in the export group. On stop, every schedule is detached
 * and stopped, and the map is cleared. A post-commit handler performs stop then start whenever
 * export profiles change, and all methods that touch the map are synchronized.
 */
package de.selnenia.ewms.server.export.component;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.export.ExportDataSchedule;
import de.selnenia.ewms.server.export.ExportDataWriters;
import de.selnenia.ewms.server.export.IExportDataWriter;
import de.selnenia.ewms.server.export.VarValuesInvalidatedTracker;
import de.selnenia.ewms.server.model.IServerComponent;
import de.selnenia.ewms.server.model.ServerComponentInfo;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

/**
 * Runs one export schedule per active export profile, fed by a tracker of the values invalidated
 * in the profile's values view; rebuilt when export profiles are committed.
 */
@Component
public class ExportDataServerComponent implements IServerComponent {

	/**
	 * Name of the worker group that start adds schedules to and stop removes them from.
	 */
	public static final String WORKER_GROUP_ID = "export";

	/**
	 * Filled only by start and emptied only by stop, so it holds no entry for an inactive profile
	 * or one that failed to set up.
	 */
	private final Map<ExportDataProfile, ExportDataSchedule> schedules = new HashMap<>();

	@Log
	@Inject
	private Logger logger;

	@Inject
	private EntityManagerFactory entityManagerFactory;

	public ExportDataServerComponent() {
		// Runs after each commit that touches ExportDataProfile. Any non-empty change discards
		// every schedule and rebuilds all of them from the database, not only the changed ones.
		TransactionChangeset.addPostCommitEventHandler(ExportDataProfile.class, (changes, properties) -> {
			if (!changes.isEmpty()) {
				stop();
				start();
			}
		});
	}

	@Override
	public ServerComponentInfo getInfo() {
		return new ServerComponentInfo("com.eos.server.export", "1.0.0");
	}

	@PostConstruct
	public void init() {
		Server.createWorkerGroup(WORKER_GROUP_ID, "Export");
	}

	@Override
	public synchronized boolean start() {
		final EntityManager em = entityManagerFactory.createEntityManager();
		try {
			// Each call reads all profiles afresh, so start after stop reflects the committed
			// state.
			for (ExportDataProfile profile : em.createQuery("SELECT o FROM ExportDataProfile o", ExportDataProfile.class).getResultList()) {
				if (!profile.isActive()) {
					continue;
				}
				// Errors are caught per profile, so a missing writer or view for one profile is
				// logged and the other profiles still start.
				try {
					// the selected instances are loaded before the entity manager closes
					profile.getVariableInstances().size();

					IExportDataWriter<?> writer = ExportDataWriters.get(profile.getDataWriterId());
					if (writer == null) {
						throw new Exception(String.format("Data writer with id %s not found", profile.getDataWriterId()));
					}
					RasterizedValues view = Server.getRawValuesViews().getValuesView(profile.getDataSourceValuesViewType(), profile.getDataSourceValuesViewIndex());
					if (view == null) {
						throw new Exception(String.format("Values view %s %s not found", profile.getDataSourceValuesViewType(), profile.getDataSourceValuesViewIndex()));
					}
					// The same tracker goes to the schedule and to the view, and stop later uses
					// schedule.getInvalidationTracker() to remove it from the view.
					VarValuesInvalidatedTracker tracker = new VarValuesInvalidatedTracker(profile);
					ExportDataSchedule schedule = new ExportDataSchedule(view, profile, writer, tracker);
					// The listener is added before the schedule starts, so invalidations from the
					// moment of starting are tracked.
					view.addOnVarValuesInvalidatedListener(tracker);
					schedules.put(profile, schedule);
					Server.addWorker(WORKER_GROUP_ID, schedule);
					schedule.startAsync();
				} catch (Exception exc) {
					logger.error(String.format("Cannot create export schedule '%s'", profile.getLocalName()), exc);
				}
			}
		} finally {
			// The profiles are detached once this closes, which is why their instance collection
			// is loaded inside the try.
			em.close();
		}
		return true;
	}

	@Override
	public synchronized void stop() {
		for (ExportDataSchedule schedule : schedules.values()) {
			ExportDataProfile profile = schedule.getExportJob();
			// The view is looked up again from the profile's type and index and may be gone now,
			// hence the null check.
			RasterizedValues view = Server.getRawValuesViews().getValuesView(profile.getDataSourceValuesViewType(), profile.getDataSourceValuesViewIndex());
			if (view != null) {
				view.removeOnVarValuesInvalidatedListener(schedule.getInvalidationTracker());
			}
			// The schedule leaves the worker group first and is then stopped synchronously, so no
			// schedule is still running when the map is cleared.
			Server.removeWorker(WORKER_GROUP_ID, schedule);
			schedule.stopSync();
		}
		schedules.clear();
	}

	/**
	 * The schedule of the profile (by id); null if the profile is not active.
	 */
	public synchronized ExportDataSchedule getSchedule(ExportDataProfile profile) {
		return schedules.get(profile);
	}
}
