/*
 * Handler whose execute does nothing when the command runs.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import org.eclipse.e4.core.di.annotations.Execute;

public class RefreshGroup {
	@Execute
	public void execute() {
	}
}
