package de.selnenia.ewms.core.db;

import java.io.Closeable;

/**
 * Wrapper class for a transaction id.
 */
public class Transaction implements Closeable {

	/**
	 * DAO namespace for transactions. All queries and CRUD operations must use this
	 * namespace
	 */
	public static final String DAO_NAMESPACE = "transaction";

	// region Fields

	/** The id of the transaction */
	private final int id;

	/** Invoked when the transaction is closed, may be null */
	private final transient Runnable closeCallback;

	// endregion

	// region Constructors

	/**
	 * Initializes a new Transaction
	 * 
	 * @param id The id of the transaction
	 */
	public Transaction(int id) {
		this(id, null);
	}

	/**
	 * The callback runs on every call to close, so closing twice runs it twice.
	 */
	public Transaction(int id, Runnable closeCallback) {
		this.id = id;
		this.closeCallback = closeCallback;
	}

	// endregion

	// region Properties

	/** The id of the transaction */
	public int getId() {
		return id;
	}

	// endregion

	// region Methods

	/**
	 * Checks for equals equality related to the id.
	 */
	@Override
	public boolean equals(Object obj) {

		// Identity rests on the id alone; the callback is not compared.
		if (!(obj instanceof Transaction t)) {
			return false;
		}

		if (id == t.id) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the hash code value related to the id.
	 */
	@Override
	public int hashCode() {
		// Consistent with equals, since it depends only on the id, for example id 2 gives the
		// class hash plus 34.
		return Transaction.class.hashCode() + 17 * id;
	}

	/**
	 * gets the id as a string.
	 */
	@Override
	public String toString() {
		return Integer.toString(id);
	}

	@Override
	public void close() {
		// Without a callback, closing does nothing, so try-with-resources is safe either way.
		if (closeCallback != null) {
			closeCallback.run();
		}
	}

	// endregion
}
