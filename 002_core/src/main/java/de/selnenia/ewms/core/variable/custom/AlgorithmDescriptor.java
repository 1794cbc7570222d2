package de.selnenia.ewms.core.variable.custom;

import java.util.Objects;

/**
 * Describes a custom calculation algorithm offered by the server: its id, its name and its
 * parameters. Descriptors are equal when their ids are.
 */
public class AlgorithmDescriptor {

	private String id;
	private String name;
	/**
	 * Empty rather than null after the no-arg constructor; the varargs constructor stores the
	 * array it is given.
	 */
	private AlgorithmParameter[] parameters = new AlgorithmParameter[0];

	public AlgorithmDescriptor() {
	}

	public AlgorithmDescriptor(String id, String name, AlgorithmParameter... parameters) {
		this.id = id;
		this.name = name;
		this.parameters = parameters;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public AlgorithmParameter[] getParameters() {
		return parameters;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id counts; name and parameters may differ.
		return obj instanceof AlgorithmDescriptor && Objects.equals(((AlgorithmDescriptor) obj).id, id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return name;
	}
}
