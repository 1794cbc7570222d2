package de.selnenia.ewms.core.db;

/**
 * An exception that carries the {@link OperationResult} of a failed operation.
 */
public class DAOOperationException extends Exception {

	// region Constants

	private static final long serialVersionUID = -6641269980978805814L;

	// endregion

	// region Fields

	/** The result of the operation */
	private final OperationResult operationResult;

	// endregion

	// region Constructor

	/**
	 * Creates a new instance of {@link DAOOperationException}
	 * 
	 * @param operationResult The operation result
	 */
	public DAOOperationException(OperationResult operationResult) {
		// The exception message is taken from the result; a null result fails here with a
		// NullPointerException.
		super(operationResult.getMessage());
		this.operationResult = operationResult;
	}

	// endregion

	// region Properties

	/** The result of the operation */
	public OperationResult getOperationResult() {
		return operationResult;
	}

	// endregion

	// region Methods

	@Override
	public String toString() {
		// The internal message is added on a second line only when it is present.
		if (operationResult.getInternalMessage() != null) {
			return String.format("%s\r\n%s", operationResult.getMessage(), operationResult.getInternalMessage());
		} else {
			return operationResult.getMessage();
		}
	}

	// endregion
}
