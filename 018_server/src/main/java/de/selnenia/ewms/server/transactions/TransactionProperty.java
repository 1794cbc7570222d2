package de.selnenia.ewms.server.transactions;

import java.util.Objects;

public class TransactionProperty
{
	/**
	 * Shared instance; equality is by id, so a new instance with the same id matches it.
	 */
	public static final TransactionProperty REBUILD_DEPENDENCY_TREE = new TransactionProperty("REBUILD_DEPENDENCY_TREE");

	private final String id;

	public TransactionProperty(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * hashCode is overridden consistently, so equal properties in a HashSet form a single
	 * entry.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TransactionProperty))
		{
			return false;
		}

		TransactionProperty other = (TransactionProperty) obj;

		// A property built with a null id throws a NullPointerException here.
		return id.equals(other.id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(id);
	}
}
