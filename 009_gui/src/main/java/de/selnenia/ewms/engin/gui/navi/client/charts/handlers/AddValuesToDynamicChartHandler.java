/*
 * Adds the variable instance selected in a tree to the chart that is currently active in the
 * editors part stack. Both canExecute and execute use findActiveChartPart, which asks the model
 * service for that stack within the injected perspective. They act only when the stack's selected
 * part holds a DynamicTimeChartPart. Execute wraps the instance in a one-element array and then
 * refreshes the chart.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.gui.partdescriptors.DynamicTimeChartPart;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class AddValuesToDynamicChartHandler {

	@Inject
	private EModelService modelService;

	@Inject
	private MPerspective perspective;

	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<?> item)
			throws IllegalConfigException {

		final DynamicTimeChartPart scp = findActiveChartPart();
		// Nothing happens unless the selection is a variable instance and a dynamic chart is
		// active.
		if (item.getValue() instanceof VariableInstance && scp != null) {
			scp.addVariableInstances(new VariableInstance[] { (VariableInstance) item.getValue() });
			// The refresh follows the add so that the chart picks up the new instance.
			scp.refresh();
		}

	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<?> item) {
		if (item != null && item.getValue() instanceof VariableInstance && findActiveChartPart() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the selected part's object when it is a DynamicTimeChartPart and null otherwise; the
	 * cast assumes the id resolves to an MPartStack.
	 */
	private DynamicTimeChartPart findActiveChartPart() {
		final MPartStack stack = (MPartStack) modelService
				.find("de.selnenia.ewms.engin.gui.partstack.editors", perspective); //$NON-NLS-1$
		final MPart activePart = (MPart) stack.getSelectedElement();
		if (activePart != null && activePart.getObject() instanceof DynamicTimeChartPart) {
			return (DynamicTimeChartPart) activePart.getObject();
		} else {
			return null;
		}
	}
}
