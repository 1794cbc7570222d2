/*
 * Describes one preferences page: its id, an optional parent id for nesting, its navigation label,
 * and an editor factory.
 */
package de.selnenia.ewms.gui.preferences.model;

import de.selnenia.ui.model.UILabeledElement;

import javafx.stage.Window;

public interface IPreferenceDefinition {
    String getId();

    String getParentId();

    UILabeledElement getNavigationElement();

    PreferenceEditor createEditor(Window rootWindow);
}
