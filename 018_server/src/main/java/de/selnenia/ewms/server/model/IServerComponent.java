/*
 * Startable, stoppable server component, ordered by priority: compareTo sorts lower priority
 * values first, and the default priority is 0.
 */
package de.selnenia.ewms.server.model;

public interface IServerComponent extends Comparable<IServerComponent> {

	public ServerComponentInfo getInfo();

	public default int priority() {
		return 0;
	}

	public boolean start() throws Exception;
	public void stop();

	@Override
	public default int compareTo(IServerComponent o) {
		return Integer.compare(this.priority(), o.priority());
	}

}
