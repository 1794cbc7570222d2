/*
 * Drives the client end to end for one 2D chart, checking the navigation tree after each step and
 * the stored chart through the DAOs. Data the UI needs is committed first: a Boiler class with one
 * object and a temperature variable. The chart, its Y axis and its series are then made in order,
 * each by selecting the parent node, choosing a popup entry and saving the editor that opens. The
 * edited chart must show in the preview, and an edit dropped by closing its tab must not be
 * stored. Last, the chart is deleted from the tree and from the server.
 */
package de.selnenia.ewms.engin.gui.navi.client;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.part;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.bottom.part.PreviewPart;
import de.selnenia.ewms.engin.gui.navi.client.charts.parts.ChartEditPart;
import de.selnenia.ewms.engin.gui.navi.client.charts.parts.VarSeries2DEditPart;
import de.selnenia.ewms.engin.gui.navi.client.charts.parts.YAxisEditPart;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * A 2D chart with a Y axis and a variable series made through the charts navigation, its popup
 * menus and the editors, shown in the live preview, changed and deleted, against the server.
 */
class ChartsTest {

	@Test
	void createEditAndDeleteAChart() throws Exception {
		// The int from the variable's saveOrUpdate is kept as the id that the saved series is
		// compared to further down.
		int temperatureId = commit(trx -> {
			StructureClass boiler = new StructureClass();
			boiler.setName("Boiler"); //$NON-NLS-1$
			boiler.setToken("boiler"); //$NON-NLS-1$
			// The class is rebuilt from what saveOrUpdate returns, and the object and the variable
			// are given that rebuilt class.
			boiler = new StructureClass(StructureClassDAO.saveOrUpdate(trx, boiler));
			StructureObject object = new StructureObject();
			object.setName("Boiler 1"); //$NON-NLS-1$
			object.setKey("boiler1"); //$NON-NLS-1$
			object.setStructureClass(boiler);
			StructureObjectDAO.saveOrUpdate(trx, object);
			Variable temperature = new Variable(boiler, null, new Medium(MediumDAO.saveOrUpdate(trx, new Medium("smoke", "Smoke"))), //$NON-NLS-1$ //$NON-NLS-2$
					MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
					new Source(SourceDAO.saveOrUpdate(trx, new Source("probe", "Probe")))); //$NON-NLS-1$ //$NON-NLS-2$
			temperature.setAggregation(Aggregation.Avg);
			temperature.setPlcRawValueAggregation(Aggregation.Avg);
			return VariableDAO.saveOrUpdate(trx, temperature);
		});
		// The variable's text is read back in its own commit, once it is stored; it is typed into
		// the series editor and expected as the series' node label.
		String variable = commit(trx -> VariableDAO.get(trx, temperatureId).toString());

		select("Client", "Charts"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Chart"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(ChartEditPart.ID);
		set(editor, "Name", "Boiler temperatures"); //$NON-NLS-1$ //$NON-NLS-2$
		// The classes CheckComboBox holds items of unknown type, so the item is found by its
		// string form; the first CheckComboBox in the editor is assumed to be the classes field.
		fx(() -> {
			CheckComboBox<?> classes = nodes((Node) editor.getWidget(), CheckComboBox.class).get(0);
			classes.getCheckModel().check(classes.getItems().stream().map(String::valueOf).collect(Collectors.toList()).indexOf("Boiler")); //$NON-NLS-1$
			return null;
		});
		save(editor);
		assertTrue(children("Client", "Charts").contains("Boiler temperatures")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Client", "Charts", "Boiler temperatures"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("New", "Y-Axis"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart axis = opened(YAxisEditPart.ID);
		set(axis, "Title", "Temperature"); //$NON-NLS-1$ //$NON-NLS-2$
		set(axis, "Physical Unit", "T (temperature)"); //$NON-NLS-1$ //$NON-NLS-2$
		save(axis);
		// Each new child is expected to be the only child of its parent, so the lists compare
		// exactly.
		assertEquals(List.of("Temperature"), children("Client", "Charts", "Boiler temperatures")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		select("Client", "Charts", "Boiler temperatures", "Temperature"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		popup("New", "Series"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart series = opened(VarSeries2DEditPart.ID);
		set(series, "Variable", variable); //$NON-NLS-1$
		save(series);
		assertEquals(List.of(variable), children("Client", "Charts", "Boiler temperatures", "Temperature")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// the chart's editor shows it in the preview, for the class's object
		select("Client", "Charts", "Boiler temperatures"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only a selection comes before this, with no popup, so selecting the chart node alone is
		// expected to open its editor.
		MPart chart = opened(ChartEditPart.ID);
		set(chart, "Title", "Flue gas"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart preview = part(PreviewPart.ID);
		// The check yields null until the preview's centre is a Chart2DView and TRUE once it is.
		await(() -> ((BorderPane) preview.getWidget()).getCenter() instanceof Chart2DView ? Boolean.TRUE : null);
		save(chart);
		// The chart is looked up by its name, which stays "Boiler temperatures"; only the title
		// became "Flue gas".
		Chart2D saved = commit(trx -> ChartDAO.loadNormalized(trx, chart(trx).getId()));
		assertEquals("Flue gas", saved.getLocalTitle()); //$NON-NLS-1$
		// The first series of the first Y axis must point at the seeded variable.
		assertEquals(temperatureId, saved.getYAxes().get(0).getSeries().get(0).getVariable().getId());

		// changed, its tab closed with its × and the question answered "No": closed, nothing stored
		MPart unsaved = opened(ChartEditPart.ID);
		set(unsaved, "Title", "Smoke"); //$NON-NLS-1$ //$NON-NLS-2$
		Stage stage = stage();
		// The tab is the one whose user data is this very part, searched in every TabPane of the
		// stage.
		Tab tab = fx(() -> nodes(stage.getScene().getRoot(), TabPane.class).stream().flatMap(p -> p.getTabs().stream())
				.filter(t -> t.getUserData() == unsaved).findFirst().orElseThrow());
		// The close request is posted with runLater and not waited for, so the test goes on to
		// answer the question that closing a changed editor raises.
		Platform.runLater(() -> Event.fireEvent(tab, new Event(Tab.TAB_CLOSE_REQUEST_EVENT)));
		// The dialog is picked by the chart's name; NO closes the editor without saving "Smoke".
		answer("Boiler temperatures", ButtonType.NO); //$NON-NLS-1$
		// Removal from the UI model shows as the part losing its parent.
		await(() -> unsaved.getParent() == null ? Boolean.TRUE : null);
		// The stored title still reads "Flue gas", proving the dropped edit never reached the
		// server.
		assertEquals("Flue gas", commit(trx -> ChartDAO.loadNormalized(trx, chart(trx).getId())).getLocalTitle()); //$NON-NLS-1$

		select("Client", "Charts", "Boiler temperatures"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Charts Delete"); //$NON-NLS-1$
		answer("Boiler temperatures", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", "Charts").contains("Boiler temperatures")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A null from the lookup means no ungrouped chart named "Boiler temperatures" is left on
		// the server.
		assertNull(commit(ChartsTest::chart));
	}

	/** The chart named so, or null. */
	private static Chart2D chart(Transaction trx) {
		// Only the charts getUngrouped returns are searched, matched by toString; the first match
		// wins and none gives null.
		return Arrays.stream(ChartDAO.getUngrouped(trx)).filter(c -> "Boiler temperatures".equals(c.toString())).findFirst() //$NON-NLS-1$
				.orElse(null);
	}
}
