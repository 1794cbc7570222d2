/*
 * Seeds a class "Tank" with one object, a medium and a source on the server, then makes a variable
 * under the class in the "Variables and Instances" tree. Saving asks for a variable type in a
 * dialog, so startSave, answer and saved run in that order. The object's instance is opened in its
 * editor. A broken formula is typed and its error is read by hovering over the faulty character,
 * then a valid formula is saved and checked on the server. Finally the variable is deleted and
 * gone from tree and server. The class that the seeding returns keys the server lookups at the
 * end.
 */
package de.selnenia.ewms.engin.gui.navi.server;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.hover;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.saved;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.startSave;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.navi.server.vai.parts.InstanceEditPart;
import de.selnenia.ewms.engin.gui.navi.server.vai.parts.VariableEditPart;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.skin.TextAreaSkin;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.fx.ui.controls.styledtext.StyledTextArea;
import org.junit.jupiter.api.Test;

/**
 * A variable made in the navigation's variables tree, which makes its instance on the class's
 * object; the instance's formula edited in the formula editor, which shows a syntax error; the
 * variable deleted.
 */
class VariablesTest {

	/**
	 * Tree label under "Server" for the variables and instances; each path to the class and its
	 * variables starts with it.
	 */
	private static final String VAI = "Variables and Instances"; //$NON-NLS-1$

	@Test
	void createAVariableWithAnInstanceAndAFormula() throws Exception {
		// One transaction makes all the data the editor needs to offer. It returns the object's
		// class, built from what the class's save returned, for the lookups by class later on.
		StructureClass tank = commit(trx -> {
			StructureClass structureClass = new StructureClass();
			structureClass.setName("Tank"); //$NON-NLS-1$
			structureClass.setToken("tank"); //$NON-NLS-1$
			StructureObject object = new StructureObject();
			object.setName("Tank 1"); //$NON-NLS-1$
			object.setKey("tank1"); //$NON-NLS-1$
			// The object gets the class as its save returned it, not the unsaved one.
			object.setStructureClass(new StructureClass(StructureClassDAO.saveOrUpdate(trx, structureClass)));
			StructureObjectDAO.saveOrUpdate(trx, object);
			// The medium's and the source's second strings are the names that the editor's fields
			// are set to below.
			MediumDAO.saveOrUpdate(trx, new Medium("water", "Water")); //$NON-NLS-1$ //$NON-NLS-2$
			SourceDAO.saveOrUpdate(trx, new Source("calc", "Calculated Source")); //$NON-NLS-1$ //$NON-NLS-2$
			return object.getStructureClass();
		});

		// The popup "New", "Variable" acts on the selected class.
		select("Server", VAI, "Tank"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Variable"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(VariableEditPart.ID);
		set(editor, "Medium", "Water"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Physical Unit", "T (temperature)"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Measuring Unit", "degree celsius"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Source", "Calculated Source"); //$NON-NLS-1$ //$NON-NLS-2$
		// startSave begins the save without waiting for it to finish, because the save first asks
		// for the variable type in a dialog; saved below waits for the end once the dialog is
		// answered.
		startSave(editor);
		// The dialog is found by its "Variable Type" label once it shows.
		DialogPane type = ClientFixture.await(() -> dialog("Variable Type")); //$NON-NLS-1$
		set(type, "Variable Type", VariableInstanceType.Calculated); //$NON-NLS-1$
		answer("Variable Type", ButtonType.OK); //$NON-NLS-1$
		saved(editor);
		// The expected tree name puts together the class token "tank", the medium "water", the
		// physical unit "T" and the source "calc".
		String name = "tank.water.T.calc"; //$NON-NLS-1$
		// On failure the message gives the names that the tree did show.
		assertTrue(children("Server", VAI, "Tank").contains(name), children("Server", VAI, "Tank").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// the instance on the object: its formula is checked as it is typed
		select("Server", VAI, "Tank", name, "Tank 1 [key: tank1]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Selecting the object's node under the variable opens its instance in the editor.
		editor = opened(InstanceEditPart.ID);
		Node pane = (Node) editor.getWidget();
		StyledTextArea formula = fx(() -> {
			// Only the "Calculated" pane is expanded, so the formula area is laid out and can be
			// seen.
			nodes(pane, TitledPane.class).forEach(t -> t.setExpanded("Calculated".equals(t.getText()))); //$NON-NLS-1$
			return nodes(pane, StyledTextArea.class).get(0);
		});
		// The ')' comes right after '+', where the formula still needs an operand, so a parser
		// error is expected at index 10.
		String broken = "Sum(1, 2 +)"; //$NON-NLS-1$
		TextArea text = fx(() -> {
			formula.textProperty().set(broken);
			TextArea area = nodes(formula, TextArea.class).get(0);
			// The scene's root is laid out so the text area's skin can give real bounds for its
			// characters.
			area.getScene().getRoot().layout();
			return area;
		});
		// The hover point is the centre of the ')' character, turned into scene coordinates. The
		// tooltip shown there must contain the parser's message, which proves that the error is
		// marked at its position.
		assertTrue(hover(formula, fx(() -> {
			Rectangle2D bounds = ((TextAreaSkin) text.getSkin()).getCharacterBounds(broken.indexOf(')'));
			return text.localToScene(bounds.getMinX() + bounds.getWidth() / 2, bounds.getMinY() + bounds.getHeight() / 2);
		})).contains("mismatched input ')'"), "the syntax error shows where it is"); //$NON-NLS-1$ //$NON-NLS-2$
		fx(() -> {
			// The valid formula replaces the broken one, so the save stores it.
			formula.textProperty().set("Sum(1, 2)"); //$NON-NLS-1$
			return null;
		});
		save(editor);
		// Only one variable of the class exists and only one object, so the first instance of the
		// first variable is the one just edited.
		assertEquals("Sum(1, 2)", commit(trx -> VariableInstanceDAO.getAll(trx, //$NON-NLS-1$
				VariableDAO.getByClass(trx, tank)[0])[0].getCalculationFormula()));

		select("Server", VAI, "Tank", name); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Variables And Instances Delete"); //$NON-NLS-1$
		// The confirmation is found by the variable's name.
		answer(name, ButtonType.OK);
		assertFalse(children("Server", VAI, "Tank").contains(name)); //$NON-NLS-1$ //$NON-NLS-2$
		// Zero variables for the seeded class shows the delete reached the server.
		assertEquals(0, commit(trx -> VariableDAO.getByClass(trx, tank)).length);
	}
}
