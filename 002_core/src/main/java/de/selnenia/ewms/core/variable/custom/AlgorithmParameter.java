package de.selnenia.ewms.core.variable.custom;

/**
 * An input of a custom calculation algorithm: the key under which its dependency is kept, a name
 * and a description for the user.
 */
public class AlgorithmParameter {

	/**
	 * Parameters have no equals or hashCode, so two with the same key stay distinct in sets and
	 * maps.
	 */
	private String key;
	private String name;
	private String description;

	public AlgorithmParameter() {
	}

	public AlgorithmParameter(String key, String name, String description) {
		this.key = key;
		this.name = name;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Null when no name is set.
	 */
	@Override
	public String toString() {
		return name;
	}
}
