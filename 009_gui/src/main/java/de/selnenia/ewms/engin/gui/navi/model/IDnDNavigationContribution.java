/*
 * Extends a navigation contribution with raw JavaFX drag-and-drop callbacks. Every default only
 * consumes the event, and onDragOver accepts no transfer modes by default, so a drop target
 * rejects drops until this is overridden.
 */
package de.selnenia.ewms.engin.gui.navi.model;

import de.selnenia.ui.model.UIModelElement;

import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

public interface IDnDNavigationContribution <T extends UIModelElement> extends INavigationContribution<T> {
    default void onDragDetected(MouseEvent event) { event.consume(); }
    default TransferMode[] onDragOver(T item, DragEvent event) { event.consume(); return TransferMode.NONE; }
    default void onDragEntered(T item, DragEvent event) { event.consume();}
    default void onDragExited(T item, DragEvent event) { event.consume();}
    default void onDragDropped(T item, DragEvent event) { event.consume(); }
    default void onDragDone(DragEvent event) { event.consume();}
}
