package de.selnenia.ewms.core.client.schedules;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.schedules.JobDescriptor;
import de.selnenia.ewms.core.schedules.Schedule;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client-side access to schedules and to the jobs the scheduling service can run.
 */
public class ScheduleDAO {

	private final static String PREFIX = "schedules/schedule";

	/**
	 * Get a schedule by id
	 * 
	 * @param trx The active transaction
	 * @param id The id of the schedule
	 * @return The schedule if it was found and null otherwise
	 */
	public static Schedule get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id)).request().get(Schedule.class);
	}

	/**
	 * Get all schedules
	 * 
	 * @param trx The active transaction
	 * @return An array of schedules
	 */
	public static Schedule[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx)).request().get(Schedule[].class);
	}

	/**
	 * Get all job descriptors that can be managed by the scheduling service
	 * 
	 * @return An array of job descriptors
	 */
	public static JobDescriptor[] getJobDescriptors() {
		return Client.getWebTarget()
				.path(String.format("%s/get_job_descriptors", PREFIX)).request().get(JobDescriptor[].class);
	}

	/**
	 * Let a schedule get executed and wait synchronously
	 * 
	 * @param schedule The schedule
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void executeSync(Schedule schedule) throws DAOOperationException {
		// No transaction is sent; the call blocks until the server answers with the result of the
		// run.
		String url = String.format("%s/execute_sync/id=%d", PREFIX, schedule.getId());
		OperationResult result = Client.getWebTarget().path(url).request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Save or update a schedule
	 * 
	 * @param trx The active transaction
	 * @param schedule The schedule
	 * @return The id that was assigned to the schedule if it was saved, or is already saved
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static int saveOrUpdate(Transaction trx, Schedule schedule) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(schedule));

		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		} else {
			// Narrowed to int; ids beyond the int range would wrap.
			return (int) result.getObjectId();
		}
	}

	/**
	 * Delete a schedule
	 * 
	 * @param trx The active transaction
	 * @param id The id of the schedule
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id)).request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

}
