/*
 * Exposes the transaction lifecycle over REST: begin, commit, rollback, close and close-all, each
 * keyed by the integer id of a transaction that is bound to the calling user. Begin runs on a
 * small fixed thread pool and answers a suspended response. Every other endpoint runs on the
 * request thread and turns exceptions into an OperationResult instead of letting them propagate.
 * Commit always goes through TransactionChangeset.prepareCommit, then EntityManagerPool.commit,
 * then a post-commit step. Rollback calls EntityManagerPool.rollback and then
 * TransactionChangeset.doPostRollback. The static variants take an explicit User so they can be
 * invoked without a request instance.
 */
package de.selnenia.ewms.server.http.rest.transaction;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.server.calculated.CircleDependencyTreeException;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ui.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

/**
 * REST service for operations upon transactions.
 */
@Secured
@Path("transaction")
public class TransactionRestService extends AuthenticatedRestService {

    /**
     * Assigned in the static block below, after the factory from Activator is available, rather
     * than inline.
     */
    private static final Logger logger;

    /**
     * Clamped to at least 1, and the begin pool below uses half of it with a floor of 1: 8
     * processors give 4 threads, while 1 processor gives 1 / 2 = 0, which is raised to 1.
     */
    private static final int CORES_COUNT = Math.max(Runtime.getRuntime().availableProcessors(), 1);

    /**
     * Background threads for creating transactions, so the server thread which handles
     * the REST request is not blocked.
     */
    private static final ExecutorService BEGIN_TRANSACTION_EXECUTOR =
        Executors.newFixedThreadPool(Math.max(CORES_COUNT / 2, 1), new NamedThreadFactory("transaction-begin-thread-"));

    static {
        logger = Activator.getLoggerFactory().createLogger(TransactionRestService.class.getName());
    }

    @GET
    @Path("/begin")
    @Produces(MediaType.APPLICATION_JSON)
    public void beginTransaction(final @Suspended AsyncResponse asyncResponse) {
        // The user is read here on the request thread, so the lambda works with that captured
        // value rather than calling getUser from a pool thread.
        final User user = this.getUser();

        // The method returns at once. The client receives the Transaction as JSON only when a pool
        // thread calls resume, so a full pool delays the reply without blocking the server thread.
        BEGIN_TRANSACTION_EXECUTOR.execute(() -> {
            // If createTransaction throws, the exception is passed to resume so the suspended
            // response is still answered.
            try {
                Transaction trx = EntityManagerPool.createTransaction(user);
                asyncResponse.resume(trx);
            } catch (final Exception exc) {
                logger.error("Error creating transaction", exc);
                asyncResponse.resume(exc);
            }
        });
    }

    @GET
    @Path("/commit_sync/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult commitTransactionSync(
            final @PathParam("trx") int trxId) {
        // Uses the user of the current request; the static overload below does the work.
        return commitTransactionSync(trxId, getUser());
    }

    /**
     * The inner try classifies failures of prepareCommit. A CircleDependencyTreeException becomes
     * an ExpectedError carrying both its message and its internal message. Any other exception
     * becomes an UnexprectedDbError, with the cause's message added only when a cause exists. In
     * both cases EntityManagerPool.commit is never reached. The outer catch handles failures of
     * the commit and post-commit steps and prefixes the message with "Error commiting transaction:
     * ".
     */
    public static OperationResult commitTransactionSync(final int trxId, final User user) {
        try {
            try {
                TransactionChangeset.prepareCommit(trxId, user); // may throw exceptions
            } catch (final CircleDependencyTreeException exc) {
                return new OperationResult(ResultType.ExpectedError, exc.getMessage(), exc.getInternalMessage());
            } catch (final Exception exc) {
                logger.error("Unexpected DB Error at transaction commit", exc);

                // error at prepare commit time
                if (exc.getCause() == null) {
                    return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
                } else {
                    return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage(), exc.getCause().getMessage());
                }
            }

            EntityManagerPool.commit(trxId, user);
            // Runs only after the database commit has returned. If this step throws, the outer
            // catch reports an error even though the commit itself already went through.
            TransactionChangeset.doPostCommitSync(trxId);
            return OperationResult.SUCCESS;
        } catch(final Exception exc) {
            logger.error("Unexpected DB Error at transaction commit", exc);
            if (exc.getCause() != null) {
                return new OperationResult(ResultType.UnexprectedDbError,
                        String.format("Error commiting transaction: %s", exc.getMessage()), exc.getCause().getMessage());
            } else {
                return new OperationResult(ResultType.UnexprectedDbError,
                        String.format("Error commiting transaction: %s", exc.getMessage()));
            }
        }
    }

    /**
     * Follows the same order and error mapping as commitTransactionSync, but ends with
     * doPostCommitAsync instead of the synchronous post-commit step. It also calls getUser
     * separately for prepare and for commit.
     */
    @GET
    @Path("/commit_async/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult commitTransactionAsync(
            final @PathParam("trx") int trxId) {
        try {
            try {
                TransactionChangeset.prepareCommit(trxId, getUser()); // may throw exceptions
            } catch (final CircleDependencyTreeException exc) {
                return new OperationResult(ResultType.ExpectedError, exc.getMessage(), exc.getInternalMessage());
            } catch (final Exception exc) {
                logger.error("Unexpected DB Error at transaction commit", exc);

                // error at prepare commit time
                if (exc.getCause() == null) {
                    return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
                } else {
                    return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage(), exc.getCause().getMessage());
                }
            }

            EntityManagerPool.commit(trxId, getUser());
            TransactionChangeset.doPostCommitAsync(trxId);
            return OperationResult.SUCCESS;
        } catch(final Exception exc) {
            logger.error("Unexpected DB Error at transaction commit", exc);
            if (exc.getCause() != null) {
                return new OperationResult(ResultType.UnexprectedDbError,
                        String.format("Error commiting transaction: %s", exc.getMessage()), exc.getCause().getMessage());
            } else {
                return new OperationResult(ResultType.UnexprectedDbError,
                        String.format("Error commiting transaction: %s", exc.getMessage()));
            }
        }
    }

    @GET
    @Path("/rollback/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult rollbackTransaction(
            final @PathParam("trx") int trxId) {
        try {
            // doPostRollback is reached only if the pool rollback returns normally. The error
            // detail uses exc.toString(), which holds the exception class name as well as its
            // message.
            EntityManagerPool.rollback(trxId, getUser());
            TransactionChangeset.doPostRollback(trxId);
            return OperationResult.SUCCESS;
        } catch(final Exception exc) {
            logger.error("Unexpected DB Error at transaction rollback", exc);
            return new OperationResult(ResultType.UnexprectedDbError,
                    String.format("Error aborting transaction '%s'", trxId), exc.toString());
        }
    }

    @GET
    @Path("/close/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult closeTransaction(
            final @PathParam("trx") int trxId
            ) {
        return closeTransaction(trxId, this.getUser());
    }

    /**
     * Only releases the transaction in EntityManagerPool; unlike commit and rollback, no
     * TransactionChangeset step follows.
     */
    public static OperationResult closeTransaction(
            final int trxId,
            final User user
            ) {
        try {
            EntityManagerPool.close(trxId, user);
            return OperationResult.SUCCESS;
        } catch (final Exception exc) {
            logger.error("Error closing transaction", exc);
            return new OperationResult(ResultType.UnexprectedDbError,
                    String.format("Error closing transaction '%s'", trxId), exc.toString());
        }
    }

    @GET
    @Path("/close_all")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult closeAllTransactions() {
        return closeAllTransactions(this.getUser());
    }

    /**
     * On failure, the message formats the user with %s, which means its toString() value appears
     * in the result.
     */
    public static OperationResult closeAllTransactions(final User user) {
        try {
            EntityManagerPool.closeAll(user);
            return OperationResult.SUCCESS;
        } catch (final Exception exc) {
            logger.error("Error closing transaction", exc);
            return new OperationResult(ResultType.UnexprectedDbError,
                    String.format("Error closing all transactions for '%s'", user), exc.toString());
        }
    }
}
