/*
 * Generic base for the REST services that load, list, save and delete JPA entities of one class
 * `T`. Each operation takes an `EntityManager` from `EntityManagerPool`, keyed by the caller's
 * transaction number and the authenticated user. Errors do not reach the caller. Reads log the
 * error and return null, and writes return an `OperationResult` marked `UnexprectedDbError`.
 * Subclasses supply the entity class, a typed empty array and `getId`, and `saveOrUpdateGeneric`
 * uses `getId` to choose between persist and merge.
 */
package de.selnenia.ewms.server.http.rest.model;

import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.eclipse.fx.core.log.Logger;

@SuppressWarnings("unchecked")
public abstract class AbstractRestService<T extends Comparable<Object>> extends AuthenticatedRestService {

    private static Logger logger = Activator.getLoggerFactory().createLogger(AbstractRestService.class.getName());

    protected static final String ACCESS_FORBIDDEN_ERROR_TEXT = "Current user have not enough rights to perform this operation";
    @SuppressWarnings({ "rawtypes" })
    private static final Comparator<Object> COMPATATOR = (o1, o2) -> {
        if (o1 instanceof Comparable && o2 instanceof Comparable) {
            return ((Comparable) o1).compareTo(o2);
        } else if (o1 instanceof Comparable) {
            return -1;
        } else if (o2 instanceof Comparable) {
            return 1;
        }
        return o1.toString().compareTo(o2.toString());
    };

    protected final Class<T> clazz;
    /**
     * Passed to `List.toArray` so the returned array has the runtime element type `T[]` rather
     * than `Object[]`. This makes the cast at the end of `getAllGeneric` valid.
     */
    protected final T[] emptyArray;

    public AbstractRestService(Class<T> clazz, T[] emptyArray) {
        this.clazz = clazz;
        this.emptyArray = emptyArray;
    }

    /**
     * Looks up one entity by primary key through `EntityManager.find`. It returns null when no row
     * matches, and also when any exception is thrown, after logging it.
     */
    protected T getGeneric(int trx, Serializable id) {
        try {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            return em.find(clazz, id);
        } catch (Exception exc) {
            logger.error(String.format("Error at 'get %s'", clazz.getSimpleName()), exc);
            return null;
        }
    }

    /**
     * Selects every row of `clazz` with an unfiltered criteria query and returns the rows as a
     * `T[]` sorted by `COMPATATOR`. It returns null if the query fails.
     */
    protected T[] getAllGeneric(int trx) {
        try {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            List<T> values = new LinkedList<>();
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<T> query = cb.createQuery(clazz);
            query.from(clazz);
            values.addAll(em.createQuery(query).getResultList());
            Comparable[] array = values.toArray(emptyArray);
            Arrays.sort(array, COMPATATOR);
            return (T[]) array;
        } catch (Exception exc) {
            logger.error(String.format("Error at 'get all %s'", clazz.getSimpleName()), exc);
            return null;
        }
    }

    @SuppressWarnings("rawtypes")
    protected OperationResult saveOrUpdateGeneric(int trx, T object) {
        try {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            Serializable id = getId(object);
            // `getId` must return a separate value. If it returned the entity itself, the null and
            // `instanceof` checks below would be testing the entity, not its key.
            if (id == object) {
                throw new IllegalArgumentException("Id cannot be equal object. You must return copy of serialized object, not an object itself!");
            }
            if (id == null) {
                em.persist(object);
            } else {
                // The branch depends on the key type. An `Integer` key always goes to `merge`
                // without a lookup. Any other key type is looked up first. For example, id 5 is
                // merged directly, while a `String` key with no stored row is persisted.
                if ((id instanceof Integer) || em.find(clazz, id) != null) {
                    object = em.merge(object);
                } else {
                    em.persist(object);
                }
            }
            // The key is read again after saving because `merge` returns the managed copy, and
            // `persist` may have assigned a generated key.
            Serializable newId = getId(object);
            if (newId == null) {
                return OperationResult.SUCCESS;
            }
            return new OperationResult(newId, ResultType.Success);
        } catch (Exception exc) {
            // The key is included in the error result when one is known, so the caller can tell
            // which object failed.
            Serializable id = getId(object);
            if (id == null) {
                return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot save %s object", clazz.getSimpleName()), exc.toString());
            }
            return new OperationResult(id, ResultType.UnexprectedDbError, String.format("Cannot save %s object with id=%s", clazz.getSimpleName(), id.toString()), exc.toString());
        }
    }

    /**
     * Loads the entity by key and removes it. A success result echoes the requested id, and any
     * failure becomes `UnexprectedDbError` with the exception text.
     */
    protected OperationResult deleteGeneric(int trx, Serializable id) {
        try {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            T persistedObject = em.find(clazz, id);
            em.remove(persistedObject);
            if (id == null) {
                return OperationResult.SUCCESS;
            }
            return new OperationResult(id, ResultType.Success);
        } catch (Exception exc) {
            if (id == null) {
                return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot delete %s object", clazz.getSimpleName()), exc.toString());
            }
            return new OperationResult(id, ResultType.UnexprectedDbError, String.format("Cannot delete %s object with id=%s", clazz.getSimpleName(), id.toString()), exc.toString());
        }
    }

    protected abstract Serializable getId(T object);
}
