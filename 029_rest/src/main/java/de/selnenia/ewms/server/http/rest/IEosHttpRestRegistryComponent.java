package de.selnenia.ewms.server.http.rest;

/**
 * Published as a service. Every class it returns is registered with the REST application when the
 * HTTP component is installed.
 */
public interface IEosHttpRestRegistryComponent {
	/**
	 * LIST OF REST SERVICES
	 * 
	 * @return the REST service classes to register
	 */
	public Class<?>[] getRegistry();
}
