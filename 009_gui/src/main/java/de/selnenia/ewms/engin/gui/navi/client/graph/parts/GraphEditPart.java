/*
 * Editor for one GraphChart: a property sheet on top and, below it, a combo box of structure
 * objects with a GraphChartView for the chosen root object. The view's JSON output is copied into
 * the chart's definition, which the hidden definition item tracks, so graph edits mark the part
 * dirty. Changing the structure class reloads the root choices, and a new selection rebuilds the
 * view. A new time range filter reloads the current view. save follows the same check, write and
 * reset steps, then refreshes ColumnGroup parts.
 */
package de.selnenia.ewms.engin.gui.navi.client.graph.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.graph.GraphChartView;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class GraphEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.graphs.graph";
	
	@Log
	@Inject
	private Logger logger;
	@Inject
	private GraphChart graphDefinition;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;
	
	/**
	 * Filled only by the injected setter; the same-named postConstruct parameter is not stored.
	 */
	private ITimeRangeFilter timeRangeFilter;
	/**
	 * Null while no root object is selected; setTimeRangeFilter only reloads a non-null view.
	 */
	private GraphChartView graphView;
	
	private final PropertySheet sheet = new PropertySheet();
	private final BooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final BooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	private final ObjectProperty<StructureObject> graphRootObject = new SimpleObjectProperty<>();
	/**
	 * Backing list of the combo box, so setAll and addAll change its choices in place.
	 */
	private final ObservableList<StructureObject> graphRootObjects = FXCollections.observableArrayList();
		
	private NumberPropertyItem<Integer> idItem;
	
	private final ComboBox<StructureObject> graphRootObjectCB = new ComboBox<>(graphRootObjects);
	private final BorderPane center = new BorderPane();
	
		
	@PostConstruct
	public void postConstruct(BorderPane parent, ITimeRangeFilter timeRangeFilter) {
		
		// Collected inside the same transaction as the chart load and passed to the structure
		// class choice item.
		List<StructureClass> allClasses = new LinkedList<>();
		
		// The try-with-resources closes the transaction on every path, including a failed load.
		try (Transaction trx = Transactions.begin()) {
			if (graphDefinition.getId() != null) {
				graphDefinition = GraphDefinitionDAO.get(trx, graphDefinition.getId());
			}
			for (StructureClass clazz : StructureClassDAO.getAll(trx)) {
				allClasses.add(clazz);
			}
			// A new chart has no class, so the root list stays empty until one is chosen.
			if (graphDefinition.getStructureClass() != null) {
				graphRootObjects.addAll(StructureClassDAO.getAllObjects(graphDefinition.getStructureClass()));
			}
		}
		
		// Property Items
		idItem = new IntegerPropertyItem("Id", graphDefinition.idProperty());
		idItem.setReadOnly(true);
		
		ChoicePropertyItem<StructureClass> structureClassItem = new ChoicePropertyItem<StructureClass>("Structure Class", graphDefinition.structureClassProperty(), allClasses);
		structureClassItem.setValidator(Validators.createNotEmptyValidator("Structure Class must be not empty"));
		structureClassItem.setNullable(false);
		// updateRootObjectChoices reads the class from the chart, not from this item. It relies on
		// the chart's property already holding the new value when the listener runs.
		structureClassItem.valueProperty().addListener(il -> {
			updateRootObjectChoices();
		});

		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", graphDefinition.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Cannot be empty"));
		
		
		StringPropertyItem defItem = new StringPropertyItem("Definition", graphDefinition.definitionProperty());
		// Not shown, but kept in the sheet so definition changes written by the graph view count
		// toward hasChanges.
		defItem.setHidden(true);
		
		
		sheet.getItems().addAll(
			idItem, 
			structureClassItem,
			nameItem,
			defItem,
			new SeparatorItem()
		);
		
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		parent.setTop(sheet);
		
		parent.setCenter(center);
		
		
		HBox choiceBox = new HBox(10, new Label("For Root Object:\t"), graphRootObjectCB);
		choiceBox.setPadding(new Insets(0, 10, 10, 10));
		choiceBox.setAlignment(Pos.CENTER_LEFT);
		
		center.setTop(choiceBox);
		center.setPadding(new Insets(10));
		
		hasChanges.addListener((o,ov,nv) -> part.setDirty(nv));
		
		graphRootObjectCB.setCellFactory(param -> new UIModelListCell());
		// Registered before the initial select below, so that first selection already builds a
		// graph view.
		graphRootObjectCB.getSelectionModel().selectedItemProperty().addListener((o,ov,nv) -> updateGraphRootObject(nv));

		// Preselects the first object so an existing chart shows a graph as soon as it opens.
		if (!graphRootObjects.isEmpty()) {
			graphRootObjectCB.getSelectionModel().select(graphRootObjects.get(0));
		}
	}

	private void updateRootObjectChoices() {
		
		try (Transaction trx = Transactions.begin()) {
			// update root object choices
			graphRootObjects.setAll(StructureClassDAO.getAllObjects(graphDefinition.getStructureClass()));
			// A selection that is still among the new choices is kept. Otherwise the first choice
			// is selected, or, for a class with no objects, the selection is cleared. Clearing
			// passes null to updateGraphRootObject, which removes the view.
			if (!graphRootObjects.contains(graphRootObjectCB.getSelectionModel().getSelectedItem())) {
				if (graphRootObjects.isEmpty()) {
					graphRootObjectCB.getSelectionModel().clearSelection();	
				} else {
					graphRootObjectCB.getSelectionModel().select(graphRootObjects.get(0));	
				}
			}
		}
		
		
	}
	
	private void updateGraphRootObject(StructureObject rootObject) {
		
		// Dropping the reference means a later time range change no longer reloads a discarded
		// view.
		if (rootObject == null) {
			graphView = null;
			center.setCenter(null);
		} else {
			graphView = new GraphChartView(rootObject, graphDefinition, timeRangeFilter);
			// Each new JSON from the view overwrites the chart's definition, which then shows as a
			// pending change.
			graphView.jsonViewProperty().addListener((o,ov,nv) -> graphDefinition.setDefinition(nv));
			center.setCenter(graphView);
		}	
	}
	
	/**
	 * e4 calls this again whenever the context's ITimeRangeFilter changes. The first call happens
	 * before postConstruct, when no view exists yet, so the filter is only stored.
	 */
	@Inject
	private void setTimeRangeFilter(ITimeRangeFilter timeRangeFilter) {
		this.timeRangeFilter = timeRangeFilter;
		if (graphView != null) {
			graphView.loadData(timeRangeFilter);
		}
	}

	
	@Persist
	public void save() {
		
		if (!hasChanges.get()) return;
		
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", graphDefinition.toString()));	
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		try {

			// The returned id goes into the read-only id item, so a new chart shows its id after
			// the first save.
			idItem.setValue(GraphDefinitionDAO.saveOrUpdate(trx, graphDefinition));
			
			Transactions.commitSync(trx);
			
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(graphDefinition.toString());
			
			EnginPartUtils.refreshItems(graphDefinition, part);
		} catch (DAOOperationException exc) {
			// On failure the write is rolled back, an error dialog is shown and the method returns
			// before the ColumnGroup refresh. finally still closes the transaction.
			Transactions.rollback(trx);
			
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving locale definition");
			dlg.show();
			
			return;
			
		} finally {
			Transactions.close(trx);
		}

		// Runs only after a successful commit.
		PartUtils.refreshParts(partService, ColumnGroup.class);
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty marker on disposal, so the part does not stay flagged as unsaved.
		part.setDirty(false);
	}
}
