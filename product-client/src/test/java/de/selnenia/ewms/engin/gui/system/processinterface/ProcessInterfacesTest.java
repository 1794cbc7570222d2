/*
 * Drives the running client's Process Interfaces navigation as a user would, through ClientFixture
 * helpers that act on the FX thread, open parts, fill editor fields by label, answer dialogs and
 * commit DAO work in a transaction. One test builds a random-generator source, its read group and
 * an alternative server through the popup menu, binds a fresh instance and waits for live values.
 * Another browses and searches an OPC UA peer's items, then removes that source. The third exports
 * variable instances to Excel, edits the workbook and imports it back. Each run uses UUID-based
 * names, so data from earlier runs does not collide.
 */
package de.selnenia.ewms.engin.gui.system.processinterface;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.properties;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceAltDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.devices.OpcUaPeer;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.DataGroupEditPart;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.DataSourceAltEditPart;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.DataSourceEditPart;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.OpcItemAttributesPart;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.OpcItemsPart;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process interfaces of the navigation (System > Process Interfaces) through its popup menu,
 * editors and parts: a data source with a read group, which then reads an instance, and an
 * alternative server; an OPC UA server's items browsed and searched, an item's attributes and value
 * shown; the variable instances exported to an Excel file and imported back from it.
 */
class ProcessInterfacesTest {

	/**
	 * Labels of the navigation path, as passed to select.
	 */
	private static final String[] PROCESS_INTERFACES = { "System", "Process Interfaces" }; //$NON-NLS-1$ //$NON-NLS-2$

	@Test
	void aRandomGeneratorSourceWithAReadGroupReadsAnInstance() throws Exception {
		String name = "random " + UUID.randomUUID(); //$NON-NLS-1$
		// The instance is created first, without a data group.
		int id = instance(name);

		select(PROCESS_INTERFACES);
		popup("Add Source"); //$NON-NLS-1$
		// The popup opens the data source editor; its fields are then set by label and saved.
		MPart editor = opened(DataSourceEditPart.ID);
		set(editor, "Provider", "NO_PROTOCOL (Random Value Generator)"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Servername", name); //$NON-NLS-1$
		set(editor, "Auto-Connect", true); //$NON-NLS-1$
		save(editor);
		// commit runs the lambda in a transaction and returns its result; the saved source is
		// found by its unique name.
		DataSource source = commit(trx -> Arrays.stream(DataSourceDAO.getAll(trx)).filter(s -> name.equals(s.getName()))
				.findFirst().orElseThrow());

		// Selected again, because the popup acts on the selected navigation item.
		ClientFixture.selectItem(ClientFixture.navigationTree(), dataSourceItem(name));
		popup("Add Group"); //$NON-NLS-1$
		editor = opened(DataGroupEditPart.ID);
		set(editor, "Groupname", "read"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		DataGroup group = commit(trx -> DataGroupDAO.getByDataSource(trx, source)[0]);
		// A group created without a type set in the editor is a read group.
		assertEquals(DataGroupType.Read, group.getType());
		TreeItem<?> sourceItem = dataSourceItem(name);
		// await repeats the call until it returns non-null; expanding the item loads its children.
		assertEquals("read", await(() -> { //$NON-NLS-1$
			sourceItem.setExpanded(true);
			return sourceItem.getChildren().isEmpty() ? null : String.valueOf(sourceItem.getChildren().get(0).getValue());
		}));

		// The instance is bound to the new group with the key "a".
		VariableInstance read = commit(trx -> {
			VariableInstance instance = VariableInstanceDAO.get(trx, id);
			instance.setPlcDataGroup(group);
			instance.setPlcDatasourceKey("a"); //$NON-NLS-1$
			VariableInstanceDAO.saveOrUpdate(trx, instance);
			return instance;
		});
		// the group's reader reads it into the realtime view
		Instant since = Instant.now();
		// since is taken after the binding, so any valid value must come from the group's reader.
		await(() -> Arrays.stream(VariableInstanceDAO.getVarValues(RawValuesViewType.RealtimeView, null, read, since, Instant.now())
				.toArray()).anyMatch(IVarValue::isValid) ? Boolean.TRUE : null);

		// an alternative server of the source
		ClientFixture.selectItem(ClientFixture.navigationTree(), dataSourceItem(name));
		popup("Add Alt Source"); //$NON-NLS-1$
		editor = opened(DataSourceAltEditPart.ID);
		set(editor, "Servername", name + " alt"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Priority", 1); //$NON-NLS-1$
		save(editor);
		assertEquals(name + " alt", commit(trx -> DataSourceAltDAO.getAll(trx, source)[0].getName())); //$NON-NLS-1$
	}

	@Test
	void browseTheItemsOfAnOpcUaServer() throws Exception {
		// The peer is closed when the try block ends.
		try (OpcUaPeer peer = new OpcUaPeer()) {
			peer.setValue("Temperature", 21.5, Instant.now()); //$NON-NLS-1$
			peer.setValue("Pressure", 3, Instant.now()); //$NON-NLS-1$
			String name = "opc ua " + UUID.randomUUID(); //$NON-NLS-1$
			select(PROCESS_INTERFACES);
			popup("Add Source"); //$NON-NLS-1$
			MPart editor = opened(DataSourceEditPart.ID);
			set(editor, "Provider", "OPC_UA (Milo)"); //$NON-NLS-1$ //$NON-NLS-2$
			set(editor, "Servername", name); //$NON-NLS-1$
			set(editor, "IP-Address", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
			set(editor, "Port", peer.getPort()); //$NON-NLS-1$
			set(editor, "Instance", OpcUaPeer.PATH); //$NON-NLS-1$
			save(editor);

			ClientFixture.selectItem(ClientFixture.navigationTree(), dataSourceItem(name));
			// Browsing asks before connecting; the OK answer lets the items part open.
			popup("New Browse Server"); //$NON-NLS-1$
			answer("Connect?", ButtonType.OK); //$NON-NLS-1$
			MPart items = opened(OpcItemsPart.ID);
			@SuppressWarnings("unchecked")
			TreeView<SignalId> tree = fx(() -> (TreeView<SignalId>) ((Node) items.getWidget()).lookup(".tree-view")); //$NON-NLS-1$
			// The path is Objects, then the peer's folder, then Temperature.
			TreeItem<SignalId> plant = signal(signal(fx(tree::getRoot), "Objects"), OpcUaPeer.FOLDER); //$NON-NLS-1$
			TreeItem<SignalId> temperature = signal(plant, "Temperature"); //$NON-NLS-1$
			// the search needs an item to search below: off while none is selected
			ContextMenu itemsMenu = fx(tree::getContextMenu);
			// The onShowing handler is fired by hand so the menu updates its entries; with nothing
			// selected, the search entry is disabled.
			assertTrue(fx(() -> {
				itemsMenu.getOnShowing().handle(new WindowEvent(itemsMenu, WindowEvent.WINDOW_SHOWING));
				return itemsMenu.getItems().stream().filter(i -> "Search String In Opc Items".equals(i.getText())) //$NON-NLS-1$
						.findFirst().orElseThrow().isDisable();
			}));

			// a double click on an item shows its attributes and its value
			ClientFixture.selectItem(tree, temperature);
			fx(() -> {
				// A primary-button MouseEvent with a click count of 2 acts as a double click.
				Event.fireEvent(tree, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false,
						false, false, false, false, false, false, false, true, null));
				return null;
			});
			MPart attributes = opened(OpcItemAttributesPart.ID);
			// Property sheet items are found by their label.
			PropertySheet.Item displayName = properties(attributes, "Displayname").get(0); //$NON-NLS-1$
			assertEquals("Temperature", fx(displayName::getValue)); //$NON-NLS-1$
			PropertySheet.Item value = properties(attributes, "Value").get(0); //$NON-NLS-1$
			// The value arrives later, so it is awaited.
			await(() -> "21.5".equals(value.getValue()) ? Boolean.TRUE : null); //$NON-NLS-1$

			// the search over the loaded items below the selected one finds them by display name
			ClientFixture.selectItem(tree, plant);
			ClientFixture.menu(fx(tree::getContextMenu), "Search String In Opc Items"); //$NON-NLS-1$
			// The search opens its own window, found by its title.
			Stage search = await(() -> ClientFixture.windows().stream()
					.filter(w -> w instanceof Stage && "Textsuche".equals(((Stage) w).getTitle())) //$NON-NLS-1$
					.map(Stage.class::cast).findFirst().orElse(null));
			@SuppressWarnings("unchecked")
			TableView<TreeItem<SignalId>> results = fx(() -> {
				((TextField) search.getScene().getRoot().lookup(".text-field")).setText("press"); //$NON-NLS-1$ //$NON-NLS-2$
				ClientFixture.button(search.getScene().getRoot(), "search").fire(); //$NON-NLS-1$
				return (TableView<TreeItem<SignalId>>) search.getScene().getRoot().lookup(".table-view"); //$NON-NLS-1$
			});
			assertEquals(List.of("Pressure"), fx(() -> results.getItems().stream().map(i -> i.getValue().getDisplayName()) //$NON-NLS-1$
					.collect(Collectors.toList())));
			// a double click on a result selects it in the items' tree
			fx(() -> {
				// Laid out first so that row cells exist to be looked up.
				results.layout();
				// The row whose item is the first result.
				Node row = results.lookupAll(".table-row-cell").stream() //$NON-NLS-1$
						.filter(r -> ((TableRow<?>) r).getItem() == results.getItems().get(0)).findFirst().orElseThrow();
				Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false,
						false, false, false, false, false, false, false, true, null));
				// The search window is closed once the double click has been handled.
				search.close();
				return null;
			});
			assertEquals("Pressure", fx(() -> tree.getSelectionModel().getSelectedItem().getValue().getDisplayName())); //$NON-NLS-1$

			// the parts closed and the source removed, confirmed
			EPartService partService = ClientFixture.partService();
			fx(() -> {
				// Both parts are hidden before the source is removed.
				partService.hidePart(attributes, true);
				partService.hidePart(items, true);
				return null;
			});
			ClientFixture.selectItem(ClientFixture.navigationTree(), dataSourceItem(name));
			popup("Remove"); //$NON-NLS-1$
			// The confirmation is matched by the source's name.
			answer(name, ButtonType.OK);
			assertTrue(commit(trx -> Arrays.stream(DataSourceDAO.getAll(trx))).noneMatch(s -> name.equals(s.getName())));
		}
	}

	@Test
	void exportVariableInstancesToExcelAndImportThemBack(@TempDir Path folder) throws Exception {
		String name = "excel " + UUID.randomUUID(); //$NON-NLS-1$
		int id = instance(name);
		// The source and its read group are created directly through the DAOs, not the editors.
		DataGroup group = commit(trx -> {
			DataSource source = new DataSource();
			source.setToolboxId(de.selnenia.ewms.server.datasource.noprot.randomgenerator.ProcessInterfaceFactory.ID);
			source.setName(name);
			source.setId(DataSourceDAO.saveOrUpdate(trx, source));
			return new DataGroup(DataGroupDAO.saveOrUpdate(trx, new DataGroup(name, DataGroupType.Read, source)));
		});

		ClientFixture.selectItem(ClientFixture.navigationTree(), dataSourceItem(name));
		Path exported = folder.resolve("ArchiveVariables.xlsx"); //$NON-NLS-1$
		// The file is set before the popup, so the dialog the popup opens receives this path.
		ClientFixture.chooseFile(exported);
		popup("Export Variable Instances To Excel"); //$NON-NLS-1$
		ClientFixture.fileChosen();
		ClientFixture.idle();
		Path imported = folder.resolve("import.xlsx"); //$NON-NLS-1$
		try (Workbook workbook = WorkbookFactory.create(exported.toFile())) {
			// Searches the rows of every sheet for the one whose first cell is the instance id as
			// text.
			Row row = StreamSupport.stream(workbook.spliterator(), false).flatMap(s -> StreamSupport.stream(s.spliterator(), false))
					.filter(r -> r.getCell(0) != null && r.getCell(0).getCellType() == CellType.STRING
							&& String.valueOf(id).equals(r.getCell(0).getStringCellValue()))
					.findFirst().orElseThrow();
			assertEquals(name, row.getCell(2).getStringCellValue()); // its object
			// the OPC identifier, the group and the server filled in as a user does
			row.getCell(5).setCellValue("a"); //$NON-NLS-1$
			// The group and the source were both given the same name, so both cells receive it.
			row.getCell(7).setCellValue(name);
			row.getCell(8).setCellValue(name);
			try (OutputStream out = Files.newOutputStream(imported)) {
				// Written to a new file; the exported file stays unchanged.
				workbook.write(out);
			}
		}

		ClientFixture.chooseFile(imported);
		popup("Import Variable Instances From Excel"); //$NON-NLS-1$
		ClientFixture.fileChosen();
		ClientFixture.idle();
		// Read back after the import has run.
		VariableInstance instance = commit(trx -> VariableInstanceDAO.get(trx, id));
		assertEquals("a", instance.getPlcDatasourceKey()); //$NON-NLS-1$
		assertEquals(group.getId(), instance.getPlcDataGroup().getId());
	}

	/** The child of the OPC item with the display name, the item expanded as a user does. */
	private static TreeItem<SignalId> signal(TreeItem<SignalId> parent, String displayName) throws Exception {
		// Expands the parent and waits until a child with the display name appears.
		return await(() -> {
			parent.setExpanded(true);
			return parent.getChildren().stream().filter(c -> displayName.equals(c.getValue().getDisplayName())).findFirst()
					.orElse(null);
		});
	}

	/** The data source's item in the navigation, under its protocol's item. */
	private static TreeItem<?> dataSourceItem(String name) throws Exception {
		// select returns the Process Interfaces item.
		TreeItem<?> root = select(PROCESS_INTERFACES);
		return await(() -> {
			root.setExpanded(true);
			// Sources sit one level below the protocol items, which are the root's children.
			TreeItem<?> item = root.getChildren().stream().flatMap(p -> p.getChildren().stream())
					.filter(s -> name.equals(String.valueOf(s.getValue()))).findFirst().orElse(null);
			if (item != null) {
				// The protocol item is expanded, as a user would do to reach the source.
				item.getParent().setExpanded(true);
			}
			return item;
		});
	}

	/** A new PLC instance of a new variable on a new object of the name, without a data group; its id. */
	private static int instance(String name) throws Exception {
		return commit(trx -> {
			StructureClass newClass = new StructureClass();
			newClass.setName(name);
			StructureClass structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, newClass));
			StructureObject object = new StructureObject();
			object.setName(name);
			// A random key, so repeated runs do not clash.
			object.setKey(UUID.randomUUID().toString());
			object.setStructureClass(structureClass);
			int objectId = StructureObjectDAO.saveOrUpdate(trx, object);
			// The medium and source get random keys and are referenced by the ids they were saved
			// with.
			Variable variable = new Variable(structureClass, null,
					new Medium(MediumDAO.saveOrUpdate(trx, new Medium(UUID.randomUUID().toString(), name))),
					MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
					new Source(SourceDAO.saveOrUpdate(trx, new Source(UUID.randomUUID().toString(), name))));
			variable.setAggregation(Aggregation.Avg);
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			// The saved variable is passed as an id-only reference; the method returns the new
			// instance's id.
			return VariableInstanceDAO.saveOrUpdate(trx, new VariableInstance(VariableInstanceType.PLC,
					SupplementValueStrategy.Rasterized, new Variable(VariableDAO.saveOrUpdate(trx, variable)),
					new StructureObject(objectId)));
		});
	}
}
