package de.selnenia.ewms.core.db;

import de.selnenia.ewms.core.Messages;

/**
 * Defines the type of the operation result. The type informs the calling code
 * about the success or failure of the operations and the type of errors if
 * available.
 */
public enum ResultType {

	/** The operation has been successfully completed */
	Success,

	/** The operation caused a well known/expected exception */
	ExpectedError,

	/** The operation caused a uknown/unexpected exception */
	UnexprectedError,

	/** The operation caused a database exception */
	UnexprectedDbError,

	/** The operation is forbidden */
	AccessForbidden;

	@Override
	public String toString() {
		// Gives the localized label for display; name() still returns the constant name.
		switch (this) {
		case Success:
			return Messages.db_ResultType_Success;
		case ExpectedError:
			return Messages.db_ResultType_ExpectedError;
		case UnexprectedError:
			return Messages.db_ResultType_UnexpectedError;
		case UnexprectedDbError:
			return Messages.db_ResultType_UnexpectedDBError;
		case AccessForbidden:
			return Messages.db_ResultType_AccessForbiden;
		default:
		}

		// Reached only for a constant without a case, and then returns the constant name.
		return super.toString();
	}
}
