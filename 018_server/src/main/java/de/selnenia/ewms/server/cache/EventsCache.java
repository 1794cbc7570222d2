package de.selnenia.ewms.server.cache;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.persistence.EntityManager;

/**
 * Maps each Event to the variable instances it watches; rebuilt entirely after any commit touching
 * events, actions, variables or instances.
 */
public class EventsCache {

  private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  static final Lock readLock = readWriteLock.readLock();
  static final Lock writeLock = readWriteLock.writeLock();

  private static final Multimap<Event, VariableInstance> OBSERVERD_INSTANCES = HashMultimap.create();

  static {
    // Each reload uses its own EntityManager, closed even when loading fails.
    Runnable reloadCache = () -> {
      EntityManager em = Server.getEntityManagerFactory().createEntityManager();
      try {
        reloadCache(em);
      } finally {
        em.close();
      }
    };

    TransactionChangeset.addPostCommitEventHandler(Event.class, (trx, events) -> reloadCache.run());
    TransactionChangeset.addPostCommitEventHandler(EventAction.class, (trx, events) -> reloadCache.run());
    TransactionChangeset.addPostCommitEventHandler(Variable.class, (trx, events) -> reloadCache.run());
    TransactionChangeset.addPostCommitEventHandler(VariableInstance.class, (trx, events) -> reloadCache.run());
    // Fills the cache once when the class is first used, before any commit has happened.
    reloadCache.run();
  }

  /**
   * reloads the cache of all {@link Event}s and there {@link EventAction}s.
   *
   * <p>
   * Normaly this method have not to be called, it is automaticly called when an object of those types changed.
   *
   * @param em
   *          an {@link EntityManager} to use for accessing the database
   */
  public static void reloadCache(final EntityManager em) {
    // Readers are blocked for the whole reload, so they never see the cache half filled.
    writeLock.lock();
    // Runs before the try, so a failed query leaves the cache empty rather than stale.
    OBSERVERD_INSTANCES.clear();
    try {
      for (Event event : em.createQuery("SELECT o FROM Event o", Event.class).getResultList()) {
        // load all event actions.
        event.getEventActions().size();
        // load all observed instances
        for (Variable var : event.getCheckVariables()) {
          for (VariableInstance vi : var.getInstances()) {
            // touch the associations so they are loaded while the EntityManager is open
            vi.getVariable();
            vi.getStructureObject();
            OBSERVERD_INSTANCES.put(event, vi);
          }
        }
        // Instances named directly on the event are added as well as those reached through its
        // check variables; the multimap drops duplicates.
        for (VariableInstance vi : event.getCheckVariableInstances()) {
          vi.getVariable();
          vi.getStructureObject();
          OBSERVERD_INSTANCES.put(event, vi);
        }
      }
    } finally {
      writeLock.unlock();
    }
  }

  public static Map<Event, Collection<VariableInstance>> getObservedInstances() {
    readLock.lock();
    try {
      // Copies under the read lock so callers can iterate after the lock is released; the inner
      // collections are copied as well.
      Map<Event, Collection<VariableInstance>> copy = new HashMap<>();
      for (Map.Entry<Event, Collection<VariableInstance>> entry : OBSERVERD_INSTANCES.asMap().entrySet()) {
        copy.put(entry.getKey(), Collections.unmodifiableCollection(new ArrayList<>(entry.getValue())));
      }
      return Collections.unmodifiableMap(copy);
    } finally {
      readLock.unlock();
    }
  }

}
