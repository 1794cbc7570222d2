/*
 * Collects, per transaction number, the objects touched in that transaction and the properties
 * attached to it, and passes them to registered handlers filtered by class. Callers record objects
 * with changedOrNew, changedOrRemoved or removed, and properties with addProperty. prepareCommit
 * shows the collected sets to pre-commit handlers without clearing them. doPostCommitSync or
 * doPostCommitAsync then removes the sets and hands them to post-commit handlers, while
 * doPostRollback discards them instead. All state lives in static maps and handler sets guarded by
 * the class lock.
 */
package de.selnenia.ewms.server.transactions;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javafx.util.Pair;

import javax.persistence.EntityManager;

public class TransactionChangeset
{
	/**
	 * Maps a transaction number to the objects recorded for it; one of the recording methods
	 * creates the entry on first use, and handleCommit or doPostRollback removes it.
	 */
	private static final Map<Integer, Set<Modification<?>>> CHANGESET = new HashMap<>();
	/**
	 * Maps a transaction number to its properties; because TransactionProperty compares by id,
	 * adding the same id twice leaves one entry.
	 */
	private static final Map<Integer, Set<TransactionProperty>> PROPERTIES = new HashMap<>();
	/**
	 * Handlers run in the order they were registered; the post-commit ones may be iterated while a
	 * handler's thread registers another (a connector class's first load).
	 */
	private static final Set<PreCommitHandlerDescriptor<?>> PRE_COMMIT_HANDLERS = new LinkedHashSet<>();
	private static final Set<PostCommitHandlerDescriptor<?>> POST_COMMIT_HANDLERS = new CopyOnWriteArraySet<>();

	public static synchronized void changedOrRemoved(int trx, final Modification<?> object)
	{
		Set<Modification<?>> objects = CHANGESET.get(Integer.valueOf(trx));
		if (objects == null)
		{
			objects = new LinkedHashSet<>();
			CHANGESET.put(Integer.valueOf(trx), objects);
		}

		objects.add(object);
	}

	public static synchronized <T> void changedOrNew(int trx, final T object)
	{
		Set<Modification<?>> objects = CHANGESET.get(Integer.valueOf(trx));
		if (objects == null)
		{
			objects = new HashSet<>();
			CHANGESET.put(Integer.valueOf(trx), objects);
		}

		// Modification does not override equals, so each call adds a new entry, even when the same
		// object was recorded earlier in this transaction.
		objects.add(new Modification<T>(object));
	}

	public static synchronized <T> void removed(int trx, final T object)
	{
		Set<Modification<?>> objects = CHANGESET.get(Integer.valueOf(trx));
		if (objects == null)
		{
			objects = new HashSet<>();
			CHANGESET.put(Integer.valueOf(trx), objects);
		}

		objects.add(new Modification<T>(object));
	}

	public static synchronized void addProperty(int trx, TransactionProperty property)
	{
		Set<TransactionProperty> properties = PROPERTIES.get(Integer.valueOf(trx));
		if (properties == null)
		{
			properties = new HashSet<>();
			PROPERTIES.put(Integer.valueOf(trx), properties);
		}

		properties.add(property);
	}

	public static void doPostCommitSync(int trx)
	{
		handleCommit(trx, false);
	}

	public static void doPostCommitAsync(int trx)
	{
		handleCommit(trx, true);
	}

	public static void prepareCommit(int trx, User user) throws Exception
	{
		Set<Modification<?>> changes;
		Set<TransactionProperty> properties;

		// Only the lookups run under the class lock; the handlers below run outside it. The sets
		// stay in the maps so that the post-commit step can still consume them.
		synchronized (TransactionChangeset.class)
		{
			if (PRE_COMMIT_HANDLERS.isEmpty())
			{
				return;
			}

			if (CHANGESET.containsKey(Integer.valueOf(trx)))
			{
				changes = CHANGESET.get(Integer.valueOf(trx));
			}
			else
			{
				changes = new HashSet<>();
			}

			if (PROPERTIES.containsKey(Integer.valueOf(trx)))
			{
				properties = PROPERTIES.get(Integer.valueOf(trx));
			}
			else
			{
				properties = new HashSet<>();
			}
		}

		if (changes.isEmpty() && properties.isEmpty())
		{
			// no changed entities and no transaction properties exist
			return;
		}

		// Handlers run in registration order, and each gets an entity manager for this transaction
		// and user. An exception from any handler propagates to the caller and skips the handlers
		// after it.
		for (PreCommitHandlerDescriptor<?> entry : PRE_COMMIT_HANDLERS)
		{
			handlePreCommitEvent(EntityManagerPool.getEntityManager(trx, user), entry, changes, properties);
		}
	}

	private static void handleCommit(int trx, boolean async)
	{
		Set<Modification<?>> changes;
		Set<TransactionProperty> properties;

		synchronized (TransactionChangeset.class)
		{
			if (POST_COMMIT_HANDLERS.isEmpty())
			{
				return;
			}

			// Removing the sets here means a second post-commit call for the same transaction
			// finds nothing and returns early.
			if (CHANGESET.containsKey(Integer.valueOf(trx)))
			{
				changes = CHANGESET.remove(Integer.valueOf(trx));
			}
			else
			{
				changes = new HashSet<>();
			}

			if (PROPERTIES.containsKey(Integer.valueOf(trx)))
			{
				properties = PROPERTIES.remove(Integer.valueOf(trx));
			}
			else
			{
				properties = new HashSet<>();
			}
		}

		if (changes.isEmpty() && properties.isEmpty())
		{
			// no changed entities and no transaction properties exist
			return;
		}

		if (!async)
		{
			for (PostCommitHandlerDescriptor<?> entry : POST_COMMIT_HANDLERS)
			{
				handlePostCommitEvent(entry, changes, properties);
			}
		}
		else
		{
			// A new thread starts for each commit, and exceptions thrown by handlers there never
			// reach the caller. The removed sets are captured, so later recording under the same
			// number creates fresh sets and does not touch these.
			new Thread(() -> {
				for (PostCommitHandlerDescriptor<?> entry : POST_COMMIT_HANDLERS)
				{
					handlePostCommitEvent(entry, changes, properties);
				}
			}).start();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void handlePreCommitEvent(EntityManager em, PreCommitHandlerDescriptor<T> descriptor, Collection<Modification<?>> changes,
			Collection<TransactionProperty> properties) throws Exception
	{
		final Class<T> clazz = descriptor.getKey();
		final PreCommitEventHandler<T> handler = descriptor.getValue();
		final Collection<Modification<T>> filteredChanges = new HashSet<>();

		// Keeps each change whose object's runtime class is the registered class or a subclass of
		// it; for example, a handler registered for Object receives every change. A null recorded
		// object throws NullPointerException at getClass.
		changes.stream().filter(c1 -> clazz.isAssignableFrom(c1.getObject().getClass())).forEach(c -> filteredChanges.add((Modification<T>) c));

		handler.onCommit(em, filteredChanges, properties);
	}

	@SuppressWarnings("unchecked")
	private static <T> void handlePostCommitEvent(PostCommitHandlerDescriptor<T> descriptor, Collection<Modification<?>> changes,
			Collection<TransactionProperty> properties)
	{
		final Class<T> clazz = descriptor.getKey();
		final PostCommitEventHandler<T> handler = descriptor.getValue();
		final Collection<Modification<T>> filteredChanges = new HashSet<>();

		// This is the same filter as the pre-commit path, and the handler is still called when no
		// change matches its class, for example when only properties were recorded.
		changes.stream().filter(c1 -> clazz.isAssignableFrom(c1.getObject().getClass())).forEach(c -> filteredChanges.add((Modification<T>) c));

		handler.onCommit(filteredChanges, properties);
	}

	public static synchronized void doPostRollback(int trx)
	{
		CHANGESET.remove(Integer.valueOf(trx));
		PROPERTIES.remove(Integer.valueOf(trx));
	}

	public static synchronized <T> void addPreCommitEventHandler(final Class<T> clazz, final PreCommitEventHandler<T> handler)
	{
		PRE_COMMIT_HANDLERS.add(new PreCommitHandlerDescriptor<>(clazz, handler));
	}

	public static synchronized <T> void addPostCommitEventHandler(final Class<T> clazz, final PostCommitEventHandler<T> handler)
	{
		// An async post-commit thread that is already iterating does not see handlers added now,
		// because CopyOnWriteArraySet iterates over a snapshot.
		POST_COMMIT_HANDLERS.add(new PostCommitHandlerDescriptor<>(clazz, handler));
	}

	private static class PreCommitHandlerDescriptor<T> extends Pair<Class<T>, PreCommitEventHandler<T>>
	{
		private static final long serialVersionUID = 8773076559066122656L;

		public PreCommitHandlerDescriptor(Class<T> key, PreCommitEventHandler<T> value)
		{
			super(key, value);
		}
	}

	/**
	 * A checked exception thrown from onCommit aborts prepareCommit and reaches its caller.
	 */
	public static interface PreCommitEventHandler<T>
	{
		void onCommit(EntityManager em, Collection<Modification<T>> changes, Collection<TransactionProperty> properties) throws Exception;
	}

	private static class PostCommitHandlerDescriptor<T> extends Pair<Class<T>, PostCommitEventHandler<T>>
	{
		private static final long serialVersionUID = -6388100867674225802L;

		public PostCommitHandlerDescriptor(Class<T> key, PostCommitEventHandler<T> value)
		{
			super(key, value);
		}
	}

	public static interface PostCommitEventHandler<T>
	{
		/**
		 * Unlike the pre-commit variant, this one receives no entity manager and cannot throw
		 * checked exceptions.
		 */
		void onCommit(Collection<Modification<T>> changes, Collection<TransactionProperty> properties);
	}
}
