/*
 * Marks UI model elements that appear as nodes in the navigation tree.
 */
package de.selnenia.ewms.engin.gui.navi.model;

import de.selnenia.ui.model.UIModelElement;

public interface INavigationTreeElement extends UIModelElement {
}
