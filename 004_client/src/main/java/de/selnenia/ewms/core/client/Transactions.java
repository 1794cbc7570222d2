package de.selnenia.ewms.core.client;

import de.selnenia.ewms.core.client.bundle.Activator;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import org.eclipse.fx.core.log.Logger;

/**
 * Static helpers that map the transaction lifecycle onto GET requests under "transaction/".
 * Commits throw on failure; rollback and close return the result unchecked.
 */
public class Transactions {

	private static final String TRANSACTION_PREFIX = "transaction";

	private static final Logger logger =
			Activator.getLoggerFactory().createLogger(Transactions.class.getName());

	/**
	 * Target of the begin response; only its id is read.
	 */
	private static final class TransactionIdHolder {
		private int id;
	}

	/**
	 * Opens a new database transaction and returns it.
	 * @return the begun transaction
	 */
	public static Transaction begin() {

		final TransactionIdHolder idHolder = Client.getWebTarget()
				.path(String.format("%s/begin", TRANSACTION_PREFIX))
				.request()
				.get(TransactionIdHolder.class);
		// Captures the server-issued id and sends the same request as close(Transaction), but with
		// the raw id. Its OperationResult is discarded.
		Runnable closeTrxCallback = () -> Client.getWebTarget()
				.path(String.format("%s/close/trx=%s", TRANSACTION_PREFIX, idHolder.id))
				.request()
				.get(OperationResult.class);
		return new Transaction(idHolder.id, closeTrxCallback);
	}

	/**
	 * Synchronously commit changes made to the given transaction.
	 * @param trx the {@link Transaction} to commit
	 * @throws DAOOperationException
	 */
	public static void commitSync(Transaction trx) throws DAOOperationException {

		// The transaction is put into the path through its toString().
		final OperationResult result = Client.getWebTarget()
				.path(String.format("%s/commit_sync/trx=%s", TRANSACTION_PREFIX, trx))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Asynchronously commit changes made to the given transaction.
	 * @param trx the {@link Transaction} to commit
	 * @throws DAOOperationException
	 */
	public static void commitAsync(Transaction trx) throws DAOOperationException {

		final OperationResult result = Client.getWebTarget()
				.path(String.format("%s/commit_async/trx=%s", TRANSACTION_PREFIX, trx))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Abort changes made to the given transaction.
	 * @param trx the {@link Transaction} to rollback
	 */
	public static OperationResult rollback(Transaction trx) {

		return Client.getWebTarget()
				.path(String.format("%s/rollback/trx=%s", TRANSACTION_PREFIX, trx))
				.request()
				.get(OperationResult.class);
	}

	/**
	 * Close the given transaction.
	 * @param trx the {@link Transaction} to close
	 */
	public static OperationResult close(Transaction trx) {

		return Client.getWebTarget()
				.path(String.format("%s/close/trx=%s", TRANSACTION_PREFIX, trx))
				.request()
				.get(OperationResult.class);
	}
}
