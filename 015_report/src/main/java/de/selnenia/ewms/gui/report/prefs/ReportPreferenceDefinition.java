/*
 * Describes a report preference entry through a fixed id, a null parent id, a navigation element
 * built from the export icon and a localized label, and a null editor.
 */
package de.selnenia.ewms.gui.report.prefs;

import de.selnenia.ewms.gui.preferences.model.IPreferenceDefinition;
import de.selnenia.ewms.gui.preferences.model.PreferenceEditor;
import de.selnenia.ewms.gui.report.Messages;
import de.selnenia.resources.Icons;
import de.selnenia.ui.model.LabeledElement;
import de.selnenia.ui.model.UILabeledElement;

import javafx.stage.Window;

public class ReportPreferenceDefinition implements IPreferenceDefinition {

	@Override
	public String getId() {
		// The id is a constant string, so every instance reports the same identifier.
		return "de.selnenia.ewms.gui.report.pref"; //$NON-NLS-1$
	}

	@Override
	public String getParentId() {
		return null;
	}

	@Override
	public UILabeledElement getNavigationElement() {
		return new LabeledElement(Icons.EXPORT_ITEM_URL, Messages.report_ReportPreferenceDefinition_Export);
	}

	@Override
	public PreferenceEditor createEditor(Window rootWindow) {
		return null;
	}

}
