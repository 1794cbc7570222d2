package de.selnenia.ewms.core.tables;

import de.selnenia.ui.model.UIModelElement;

/**
 * A table role with an identifier plus a name and description for display.
 */
public interface ITableRole extends UIModelElement {

    String getId();

    /**
     * Role name
     *
     * @return the name
     */
    String getName();

    /**
     * @return the description
     */
    String getDescription();

}
