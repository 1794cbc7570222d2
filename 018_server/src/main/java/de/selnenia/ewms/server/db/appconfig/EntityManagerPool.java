/*
 * Pools open JPA entity managers, one per transaction id, each with a begun transaction and tagged
 * with the user who opened it. createTransaction first evicts timed-out sessions and waits while
 * the pool is full. It then registers a new session and returns its id. The other methods look a
 * session up by id and hand it only to the same user. A read-write lock guards the
 * insertion-ordered session map, whose order lets expiry scan from the oldest entry. If opening a
 * session fails, every session is closed and the factory is rebuilt before one retry.
 */
package de.selnenia.ewms.server.db.appconfig;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.persistence.EntityManager;

import org.eclipse.fx.core.log.Logger;

public class EntityManagerPool {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(EntityManagerPool.class.getName());
	
	
	@SuppressWarnings("unused")
	private static class SessionData {

		private final EntityManager em;
		private final User user;
		private final Instant created;

		public SessionData(EntityManager em, User user) {
			super();
			this.em = em;
			this.user = user;
			this.created = Instant.now();
		}

	}

	private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private static Lock readLock = readWriteLock.readLock();
	private static Lock writeLock = readWriteLock.writeLock();

	private static final LinkedHashMap<Integer, SessionData> SESSIONS = new LinkedHashMap<>();
	/**
	 * Counter for transaction ids, advanced only through nextTransactionId while the write lock is
	 * held.
	 */
	private static int lastTransactionId = 0;
	/**
	 * Times are in milliseconds: 60 000 (one minute) when the pool is full and 600 000 (ten
	 * minutes) otherwise. The pool holds at most 25 sessions.
	 */
	private static long SESSION_TIMEOUT_ON_POOL_OVERFLOW = 60 * 1000;
	private static long SESSION_TIMEOUT = 10 * 60 * 1000;
	private static int MAX_ACTIVE_SESSIONS = Math.max(1, 25);
	
	public static Transaction createTransaction(User user) {

		if (user == null) {
			throw new IllegalArgumentException("User cannot be null");
		}

		writeLock.lock();
		EntityManager em = null;
		try {

			// Closes sessions of any user that are older than ten minutes before capacity is
			// checked.
			removeOldSessions(SESSION_TIMEOUT, null);
			while (EntityManagerPool.SESSIONS.size() >= MAX_ACTIVE_SESSIONS) {
				// When full, this user's sessions older than 1 minute are evicted, and general
				// expiry runs again.
				removeOldSessions(SESSION_TIMEOUT_ON_POOL_OVERFLOW, user);
				removeOldSessions(SESSION_TIMEOUT, null);
				if (EntityManagerPool.SESSIONS.size() >= MAX_ACTIVE_SESSIONS) {
					// Releases the write lock while sleeping so that close and closeAll on other
					// threads can free slots. The loop then checks the size again.
					writeLock.unlock();
					try {
						Thread.sleep(200);
					} finally {
						writeLock.lock();
					}
				}
			}

			em = Server.getEntityManagerFactory().createEntityManager();
			// The transaction is begun before the session is registered, so a pooled entity
			// manager starts with an active transaction.
			em.getTransaction().begin();
			Transaction trx = new Transaction(nextTransactionId());
			EntityManagerPool.SESSIONS.put(trx.getId(), new SessionData(em, user));
			return trx;

		} catch (Exception exc) {

			// This entity manager was never put into SESSIONS, so it is rolled back and closed
			// here.
			if (em != null) {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
				em.close();
			}

			logger.error("Error occured during creating transaction", exc);
			logger.warning("All sessions will be closed due of unexpected exception");

			// Each session is closed in its own try, so one failure does not stop the rest.
			for (Integer trx : SESSIONS.keySet()) {
				final SessionData sessionData = SESSIONS.get(trx);
				try {

					if (sessionData.em.getTransaction().isActive()) {
						sessionData.em.getTransaction().rollback();
					}
					sessionData.em.close();

				} catch (Exception closeExc) {
					logger.error("Unexpected error closing session", closeExc);
				}
			}
			SESSIONS.clear();

			logger.info("Trying to recreate session factory");
			try {
				if (Server.getEntityManagerFactory() != null) {
					Server.getEntityManagerFactory().close();
				}
			} catch (Exception closeSessionFactoryExc) {
				logger.error("Error closing session factory", closeSessionFactoryExc);
			}

			try {
				
				Server.initEntityManagerFactory();
				
				logger.info("Secondy try to create session");
				em = null;
				try {
					em = Server.getEntityManagerFactory().createEntityManager();
					em.getTransaction().begin();
					Transaction trx = new Transaction(nextTransactionId());
					EntityManagerPool.SESSIONS.put(trx.getId(), new SessionData(em, user));
	
					logger.info("Session created!");
					return trx;
				} catch (Exception e) {
					if (em != null) {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
						em.close();
					}
					logger.error("Error during second try", e);
				}


			} catch (Exception reopenException) {
				logger.error("Error closing session factory", reopenException);
			}
			
			// Returns null when the rebuild or the retry fails, and the finally block still
			// releases the lock.
			return null;

		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Wraps the new id in a Transaction whose callback closes the session for the same user.
	 */
	public static Transaction createServersideTransaction(User user) throws Exception {
		final Transaction trx = createTransaction(user);
		final int transactionId = trx.getId();
		return new Transaction(transactionId, () -> close(transactionId, user));
	}
	
	/**
	 * Closes sessions older than timeout milliseconds, limited to one user unless user is null,
	 * and returns their ids. With a timeout of 60 000, a session created 61 s ago is closed, while
	 * one created 59 s ago ends the scan. Removal waits until after the loop because changing the
	 * key set during iteration would throw ConcurrentModificationException.
	 */
	private static Collection<Integer> removeOldSessions(long timeout, User user) {

		Collection<Integer> closedTrxs = new LinkedList<Integer>(); // Also collection of closed transactions
		// Stops at the first session that is not expired; expired sessions of other users are
		// passed over, so this user's expired sessions behind them are still found.
		for (Integer integer : SESSIONS.keySet()) {
			int oldestTrx = integer;
			final SessionData sessionData = SESSIONS.get(oldestTrx);

			final boolean timeoutReached = Instant.now().toEpochMilli() - sessionData.created.toEpochMilli() > timeout;
			final boolean matchingUser = user == null || sessionData.user.equals(user);

			if (timeoutReached && matchingUser) {

				logger.error(
						String.format("Close old session for transaction %d(%s), user '%s' and timeout of %ds", oldestTrx,
								sessionData.created, sessionData.user, (timeout / 1000)));
				if (sessionData.em.getTransaction().isActive()) {
					sessionData.em.getTransaction().rollback();
				}
				sessionData.em.close();
				closedTrxs.add(oldestTrx);

			} else if (!timeoutReached) {
				break;
			}
		}

		for (Integer integer : closedTrxs) {
			int trx = integer;
			SESSIONS.remove(trx);
		}

		return closedTrxs;
	}

	/**
	 * Wraps back to 1 once the int overflows past Integer.MAX_VALUE to a negative value, so ids
	 * stay positive.
	 */
	private static int nextTransactionId() {
		lastTransactionId++;
		if (lastTransactionId < 0) {
			lastTransactionId = 1;
		}
		return lastTransactionId;
	}

	public static EntityManager getEntityManager(Transaction trx, User user) {
		return getEntityManager(trx.getId(), user);
	}

	/**
	 * Returns null both for an unknown id and for a session owned by another user.
	 */
	public static EntityManager getEntityManager(int trxId, User user) {
		readLock.lock();
		try {
			SessionData sessionData = EntityManagerPool.SESSIONS.get(trxId);
			return sessionData == null || !sessionData.user.equals(user) ? null : sessionData.em;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Committing leaves the session in the pool, so close must still be called to release it.
	 */
	public static void commit(int trxId, User user) {
		EntityManager em = getEntityManager(trxId, user);
		if (em == null) {
			throw new IllegalArgumentException(String.format("Transaction with id %d not found", trxId));
		}
		em.getTransaction().commit();
	}

	public static void rollback(int trxId, User user) {
		EntityManager em = getEntityManager(trxId, user);
		if (em == null) {
			throw new IllegalArgumentException(String.format("Transaction with id %d not found", trxId));
		}
		em.getTransaction().rollback();
	}

	public static void close(Transaction trx, User user) {
		close(trx.getId(), user);
	}

	/**
	 * Checks ownership under the read lock before taking the write lock. A failed rollback is only
	 * logged, and the entity manager is still closed and removed.
	 */
	public static void close(int trxId, User user) {

		EntityManager session = getEntityManager(trxId, user);
		if (session == null) {
			throw new IllegalArgumentException(String.format("Transaction with id %d not found", trxId));
		}

		writeLock.lock();
		try {

			if (session.getTransaction().isActive()) {
				try {
					session.getTransaction().rollback();
				} catch (Exception exc) {
					logger.errorf("Error during rollback of transaction for user %s", exc, user);
				}
			}
			session.close();

			SESSIONS.remove(trxId);

		} finally {
			writeLock.unlock();
		}

	}
	
	/**
	 * Closes every session of the user regardless of age. Rollback errors are ignored and close
	 * errors are only logged. Matching ids are removed after the loop so the map is not changed
	 * while it is iterated.
	 */
	public static void closeAll(User user) {
		writeLock.lock();
		try {

			Set<Integer> closedTransactions = new HashSet<>();
			for (Map.Entry<Integer, SessionData> entry : SESSIONS.entrySet()) {
				final SessionData sessionData = entry.getValue();
				if (sessionData.user.equals(user)) {
					
					// Close session
					if (sessionData.em.getTransaction().isActive()) {
						try {
							sessionData.em.getTransaction().rollback();
						} catch (Exception exc) {
							
						}
					}
					try {
						sessionData.em.close();
						
						logger.infof("Close dead transaction %d for %s", entry.getKey(), entry.getValue().user);
					} catch (Exception exc) {
						logger.errorf("Error closing EntityManager for user %s", user);
					}
					
					closedTransactions.add(entry.getKey());
				}
			}

			// Remove refs
			closedTransactions.forEach(trx -> SESSIONS.remove(trx));

		} finally {
			writeLock.unlock();
		}
	}
	
}
