package de.selnenia.ewms.core.db;

import java.io.Serializable;

/**
 * Immutable result of a DAO operation: optional object id, type, user message and internal
 * message.
 */
public class OperationResult {

	// region Constants

	/** Constant for a successful result of an operation */
	public static final OperationResult SUCCESS = new OperationResult(null, ResultType.Success);

	/** Constant for a access denied result of an operation */
	public static final OperationResult ACCESS_DENIED = new OperationResult(null, ResultType.UnexprectedError,
			"Acces Denied");

	/** Constant for an unsupported operation result */
	public static final OperationResult UNSUPPORTED_OPERATION = new OperationResult(null, ResultType.UnexprectedError,
			"Unsupported Operation");

	// endregion

	// region Fields

	/** The id of the object */
	private final Serializable objectId;

	/** The type of the result */
	private final ResultType type;

	/** The message of the result */
	private final String message;

	/** An internal message */
	private final String internalMessage;

	// endregion

	// region Constructors

	/**
	 * Creates a new instance of {@link OperationResult}.
	 * 
	 * @param objectId The id of the object
	 * @param type     The type of the result
	 */
	public OperationResult(Serializable objectId, ResultType type) {
		// The chained constructors all end in the four-argument one, leaving any omitted value
		// null.
		this(objectId, type, null);
	}

	/**
	 * Creates a new instance of {@link OperationResult}.
	 * 
	 * @param type    The type of the result
	 * @param message The message of the result
	 */
	public OperationResult(ResultType type, String message) {
		this(null, type, message);
	}

	/**
	 * Creates a new instance of {@link OperationResult}.
	 * 
	 * @param objectId The id of the object
	 * @param type     The type of the result
	 * @param message  The message of the result
	 */
	public OperationResult(Serializable objectId, ResultType type, String message) {
		this(objectId, type, message, null);
	}

	/**
	 * Creates a new instance of {@link OperationResult}.
	 * 
	 * @param type            The type of the result
	 * @param message         The message of the result
	 * @param internalMessage An internal message
	 */
	public OperationResult(ResultType type, String message, String internalMessage) {
		this(null, type, message, internalMessage);
	}

	/**
	 * Creates a new instance of {@link OperationResult}.
	 * 
	 * @param objectId        The id of the object
	 * @param type            The type of the result
	 * @param message         The message of the result
	 * @param internalMessage An internal message
	 */
	public OperationResult(Serializable objectId, ResultType type, String message, String internalMessage) {
		super();
		this.objectId = objectId;
		this.type = type;
		this.message = message;
		this.internalMessage = internalMessage;
	}

	// endregion

	// region Properties

	/**
	 * Gets the id of the object
	 * 
	 * @return the objectId
	 */
	public Serializable getObjectId() {
		return objectId;
	}

	/**
	 * Gets the result type
	 * 
	 * @return the type
	 */
	public ResultType getType() {
		return type;
	}

	/**
	 * Gets the message
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the internal message
	 * 
	 * @return the internalMessage
	 */
	public String getInternalMessage() {
		return internalMessage;
	}

	// endregion

	// region Methods

	/**
	 * raises an exception operation
	 * 
	 * @throws DAOOperationException
	 */
	public void raiseException() throws DAOOperationException {
		// Never returns normally; it always throws, even for a successful result.
		throw new DAOOperationException(this);
	}

	/**
	 * Generates a string the contains the content of the result
	 */
	@Override
	public String toString() {
		// Throws a NullPointerException when the type is null; the internal message is left out.
		return String.format("[ObjectId: %s, Type: %s, Message: %s]", this.objectId, this.type.name(), this.message);
	}

	// endregion
}
