/*
 * Wraps one explicit dependency together with a flag that says whether it is to be deleted, so it
 * can be shown as a UI model element in a tree. Both its label and its icon come from the instance
 * the dependency points at.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.controls;

import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.Node;

class DependencyOperation implements UIModelElement {
	
	private final boolean delete;
	private final VariableInstanceExplicitDependency dependency;
	
	public DependencyOperation(VariableInstanceExplicitDependency dependency, boolean delete) {
		this.dependency = dependency;
		this.delete = delete;
	}
	
	public boolean isDelete() {
		return this.delete;
	}
	
	public VariableInstanceExplicitDependency getDependency() {
		return this.dependency;
	}

	@Override
	public String toString() {
		// With a key the label reads "key: full name", and without one it is just the dependent-on
		// instance's full name.
		if(this.dependency.getKey() != null)
			return String.format("%s: %s", this.dependency.getKey(), this.dependency.getDependentOn().getFullName());
		else
			return this.dependency.getDependentOn().getFullName();
	}

	@Override
	public Node getGraphic() {
		return this.dependency.getDependentOn().getGraphic();
	}
}
