/*
 * Growable sequence of model states of type S, indexed by long.
 */
package de.selnenia.ewms.server.model;

public interface IStateModelCollection<S> {

	S get(long i);

	void add(S state);

	void set(long i, S state);

	long size();
}
