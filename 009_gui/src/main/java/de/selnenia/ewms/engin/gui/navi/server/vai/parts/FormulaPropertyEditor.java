/*
 * Edits a formula string in a property sheet with an injected code TextEditor whose input is a
 * FormulaInput wrapped around the property's string value. The constructor creates a child context
 * holding that input and makes the editor. It then waits for the text widget's skin so it can wrap
 * the skin's drop handler. Dropped id strings are resolved inside a transaction and turned into
 * formula reference text, which replaces the plain text on the dragboard before the original
 * handler inserts it. getValue and setValue read and write the text through the FormulaInput.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.parts;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DInstanceDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DInstanceDAO;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.editors.formula.FormulaInput;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.Characteristic2DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic2DReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DReference;
import de.selnenia.ewms.core.variable.calculated.PropertyReference;
import de.selnenia.ewms.core.variable.calculated.VariableInstanceReference;
import de.selnenia.ewms.core.variable.calculated.VariableReference;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.IdObject;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.controlsfx.property.editor.PropertyEditor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.fx.TextEditor;

public class FormulaPropertyEditor implements PropertyEditor<String> {

    private final PropertyItem<String> propetyItem;
    private final FormulaInput input;
    private final IEclipseContext context;
    private final TextEditor textEditor;
    private final BorderPane editorNode;

    public FormulaPropertyEditor(PropertyItem<String> property, IEclipseContext parentContext) {
	super();
	this.propetyItem = property;
	// Assumes the item's value property is a StringProperty, so edits made through the input land
	// directly in the property.
	input = new FormulaInput((StringProperty) property.valueProperty());
	// The Input is set only in the child context, so it reaches the TextEditor being built without
	// being placed in the parent context.
	context = parentContext.createChild("TextEditor");
	context.set(Input.class, input);
	editorNode = new BorderPane();
	editorNode.setPrefHeight(400);

	// Set on the parent context before make; lookups from the child context fall through to its
	// parent, so the editor being injected can find this pane.
	parentContext.set(BorderPane.class, editorNode);
	textEditor = ContextInjectionFactory.make(TextEditor.class, context);
	
	// Turn dropped object ids into formula references before the editor's own drop handler runs
	textEditor.getSourceViewer().getTextWidget().skinProperty().addListener((ChangeListener<Skin>) (obs,oldSkin,newSkin) -> {
		// The skin property is null when a skin is removed, and then there is no drop pane to
		// wrap.
		if (newSkin == null) {
			return;
		}
		// Takes any child pane that already has a drop handler; if none exists, drops keep their
		// default behaviour.
		Pane dndPane = (Pane) FXUtils.findChildren(newSkin.getNode(), Pane.class, e -> e.getOnDragDropped() != null).stream().findAny().orElse(null);
		if (dndPane != null) {
			// The original handler is kept so the wrapper can still hand the drop on to it.
			EventHandler<? super DragEvent> dragDropped = dndPane.getOnDragDropped();
			dndPane.setOnDragDropped(event -> {
				// Only plain text is converted. When no id resolves, the dragboard is left
				// untouched and the raw text is inserted.
				if (event.getDragboard().hasContent(DataFormat.PLAIN_TEXT)) {
					String dropText = clipboardToDnDText(event.getDragboard().getContent(DataFormat.PLAIN_TEXT).toString());
					if (dropText != null) {
						Map<DataFormat, Object> dragContent = new HashMap<>();
						dragContent.put(DataFormat.PLAIN_TEXT, dropText);
						// Replaces the whole dragboard content with just the reference text, so
						// the original handler inserts that text instead of the ids.
						event.getDragboard().setContent(dragContent);
					}
				}
				// Always delegates, whether or not the text was rewritten, and then consumes the
				// event.
				dragDropped.handle(event);
				event.consume();
			});
		}
	});

    }

    /**
     * Returns reference text for the first ';'-separated id that resolves to one of the handled
     * types, skipping ids of any other type. It returns null when no id matches or the input is
     * null, and the transaction is closed on every exit.
     */
    private String clipboardToDnDText(String clipboardContent) {
	if (clipboardContent != null) {
	    Transaction trx = Transactions.begin();
	    try {
		String[] ss = clipboardContent.split(";");
		for (String part : ss) {
		    Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), part);
		    if (o instanceof Variable) {
			Variable var = (Variable) o;
			var = VariableDAO.get(trx, var.getId());
			VariableReference ref = new VariableReference(var.toString(), SearchPolicy.Auto);
			return ref.toString();
		    } else if (o instanceof VariableInstance) {
			VariableInstance dependentOn = (VariableInstance) o;
			dependentOn = VariableInstanceDAO.get(trx, dependentOn.getId());
			dependentOn.setVariable(VariableDAO.get(trx, dependentOn.getVariable().getId()));
			dependentOn.setStructureObject(
				StructureObjectDAO.get(trx, dependentOn.getStructureObject().getId()));
			// An instance reference is built from the variable's name and the key of its structure
			// object, with no search policy.
			VariableInstanceReference ref = new VariableInstanceReference(dependentOn.getVariable().toString(), dependentOn.getStructureObject().getKey());
			return ref.toString();
		    } else if (o instanceof Characteristic2D) {
			Characteristic2D c2d = (Characteristic2D) o;
			c2d = Characteristic2DDAO.get(trx, c2d.getId());
			Characteristic2DReference ref = new Characteristic2DReference(c2d.toString(), SearchPolicy.Auto);
			// 2D characteristics get one placeholder argument, so the inserted text reads as a
			// call, such as the reference text followed by "(x_param)".
			return ref.toString() + "(x_param)";
		    } else if (o instanceof Characteristic2DInstance) {
			Characteristic2DInstance c2di = (Characteristic2DInstance) o;
			c2di = Characteristic2DInstanceDAO.get(trx, c2di.getId());
			Characteristic2D c2d = Characteristic2DDAO.get(trx, c2di.getCharacteristic().getId());
			StructureObject object = StructureObjectDAO.get(trx, c2di.getStructureObject().getId());
			Characteristic2DInstanceReference ref = new Characteristic2DInstanceReference(c2d.toString(), object.getKey());
			return ref.toString() + "(x_param)";
		    } else if (o instanceof Characteristic3D) {
			Characteristic3D c3d = (Characteristic3D) o;
			c3d = Characteristic3DDAO.get(trx, c3d.getId());
			// 3D references are built with "z" and take two placeholder arguments, so the inserted
			// text ends in "(x_param, y_param)".
			Characteristic3DReference ref = new Characteristic3DReference(c3d.toString(), SearchPolicy.Auto, "z");
			return ref.toString() + "(x_param, y_param)";
		    } else if (o instanceof Characteristic3DInstance) {
			Characteristic3DInstance c3di = (Characteristic3DInstance) o;
			c3di = Characteristic3DInstanceDAO.get(trx, c3di.getId());
			Characteristic3D c3d = Characteristic3DDAO.get(trx, c3di.getCharacteristic().getId());
			StructureObject object = StructureObjectDAO.get(trx, c3di.getStructureObject().getId());
			Characteristic3DInstanceReference ref = new Characteristic3DInstanceReference(c3d.toString(), object.getKey(), "z");
			return ref.toString() + "(x_param, y_param)";
		    } else if (o instanceof Property) {
			Property objectProperty = (Property) o;
			objectProperty = PropertyDAO.get(trx, objectProperty.getId());
			// Unlike the other cases, the property reference is built from the reloaded object
			// itself rather than from its string form.
			PropertyReference ref = new PropertyReference(objectProperty, SearchPolicy.Auto);
			return ref.toString();
		    }

		}
		return null;
	    } finally {
		Transactions.close(trx);
	    }
	} else {
	    return null;
	}
    }

    @Override
    public Node getEditor() {
	return editorNode;
    }

    @Override
    public String getValue() {
	// The value is read from the FormulaInput, which wraps the property's StringProperty.
	return input.getData();
    }

    @Override
    public void setValue(String value) {
	input.setData(value);
    }

}
