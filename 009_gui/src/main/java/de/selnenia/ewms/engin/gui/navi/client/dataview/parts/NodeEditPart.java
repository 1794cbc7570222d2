/*
 * Shows a property-sheet editor for one view node inside an Eclipse 4 part. On construction, one
 * transaction reloads the injected node with its perspective, parent, data class and reference
 * object, and gathers the choice lists. Property items are then bound to the node's JavaFX
 * properties and wired with listeners, so that visibility, choice lists and validation follow the
 * view type, data class, parent and perspective. The sheet's combined change and error flags drive
 * the part's dirty state. save stores the node only when there are changes and no errors, then
 * refreshes related parts.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.parts;

import com.gluonhq.richtextarea.model.Document;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.dataview.ViewNodeDAO;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.dataview.AutoTimeRangeType;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewNodeDocumentPlacementPolicy;
import de.selnenia.ewms.core.dataview.ViewNodeDocumentPosition;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.dataview.ViewType;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.editors.richtext.RichTextEditor;
import de.selnenia.ewms.core.fx.propertysheet.IconKeyPropertyItem;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.DoublePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class NodeEditPart {
	
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.dataview.node";
	/**
	 * Category shared by the document-related items, so that they are grouped together when the
	 * sheet is in category mode.
	 */
	private static final String DOCUMENT_CATEGORY = "Document";
	
	/**
	 * If the injected node already has an id, postConstruct replaces it with a fresh copy from the
	 * database. A node without an id is edited as given and gets its id on the first save.
	 */
	@Inject private ViewNode node;
	@Inject private MPart part;
	@Inject private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	
	/**
	 * Both flags are bound in postConstruct to aggregates over all sheet items. hasChanges is
	 * mirrored into the part's dirty flag, and save checks both flags before storing anything.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field so that save can write the id returned by saveOrUpdate back into the
	 * read-only Id item.
	 */
	private NumberPropertyItem<Integer> idItem;
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		
		// One transaction covers all loading and is closed in the finally block, so every list and
		// related object used by the items below must be fully loaded before then.
		Transaction trx	= Transactions.begin();
		
		List<ViewPerspective> availablePerspectives = new LinkedList<>();
		List<StructureClass> availableClasses = new LinkedList<>();
		// The data class a child node inherits: the nearest non-null data class up the parent
		// chain, or null for a root node. The lambdas below capture it, so it is not recomputed if
		// the parent changes while editing.
		StructureClass parentResultClass;
		
		try {
			
			// Retrieve data:
			if (node.getId() != null) {
				node = ViewNodeDAO.get(trx, node.getId());		// Refresh node from DB;
			}
			
			// Perspective:
			if (node.getPerspective() != null) {
				node.setPerspective(ViewPerspectiveDAO.get(trx, node.getPerspective().getId()));
			}
			// Every perspective is offered as a choice, whichever one the node currently has.
			availablePerspectives.addAll(Arrays.asList(ViewPerspectiveDAO.getAll(trx)));
			
			// Parent:
			if (node.getParent() != null) {
				// The parent is reloaded so that its data class and its own parent reference are
				// current.
				ViewNode parentNode = ViewNodeDAO.get(trx, node.getParent().getId());
				node.setParent(parentNode);
				
				// Walk up the parent tree til the first non null structure class is found:
				StructureClass parentClass = node.getParent().getDataClass();
				if (parentClass != null) {
					parentNode.setDataClass(StructureClassDAO.get(trx, parentClass.getId()));
				}
				// Each pass loads the next ancestor by id and stops at the first one with a data
				// class. For example, node → A (no class) → B (class X) takes one pass and yields
				// X.
				while (parentClass == null) {
					parentNode = ViewNodeDAO.get(trx, parentNode.getParent().getId());
					parentClass = parentNode.getDataClass();
				}
				// The class is reloaded even when the parent has it directly, so the result always
				// comes from this transaction.
				parentResultClass = StructureClassDAO.get(trx, parentClass.getId());
			} else {
				parentResultClass = null;
			}
			
			// Data objects and classes:
			if (node.getDataClass() != null) {
				node.setDataClass(StructureClassDAO.get(trx, node.getDataClass().getId()));
			}
			
			// Reference object:
			if (node.getViewType() == ViewType.Chart2D &&  node.getReferenceObject() != null) {
				// Only Chart2D nodes have their reference object reloaded here by id; other view
				// types are left to refreshReferenceObject below.
				node.setReferenceObject(ChartDAO.get(trx, node.getReferenceObjectId()));
			}
			
			for (StructureClass structureClass : StructureClassDAO.getAll(trx)) {
				availableClasses.add(structureClass);
			}
			
			// Called while the transaction is still open, before the finally block closes it.
			node.refreshReferenceObject();
			
		} finally {
			
			Transactions.close(trx);
				
		}
		
		// Id.
		idItem = new IntegerPropertyItem("Id", node.idProperty());
		// Read-only because the id comes from saveOrUpdate when the node is saved.
		idItem.setReadOnly(true);
		
		// Pespective.
		ChoicePropertyItem<ViewPerspective> perspectiveItem = new ChoicePropertyItem(
				"Perspective",
				node.viewPerspectiveProperty(),
				availablePerspectives);
		// Passes only when exactly one of parent and perspective is set: a root node belongs to a
		// perspective and a child node to its parent. The parent item carries the same rule, so
		// both items show the error together.
		perspectiveItem.setValidator(Validators.createValidator((o, ov, nv) -> {
			return (node.getParent() != null && node.getPerspective() == null) || 
					(node.getParent() == null && node.getPerspective() != null) ? true : false;
		}, "Root Nodes should be assignet do Perspective"));
		
		// Parent.
		ChoicePropertyItem<ViewNode> parentItem = new ChoicePropertyItem(
				"Parent Node", 
				node.parentNodeProperty(), 
				node.getPerspective() != null || node.getParent() == null ? List.of() : List.of(node.getParent()));
		// The parent choices hold at most the current parent, and nothing for a root node or a
		// node with a perspective. So here the parent can only be kept or cleared, never switched
		// to another node.
		parentItem.setValidator(Validators.createValidator((o, ov, nv) -> {
			return (node.getParent() != null && node.getPerspective() == null) || 
					(node.getParent() == null && node.getPerspective() != null) ? true : false;
		}, "Root Nodes should be assignet do Perspective"));
		
		// Enable.
		BooleanPropertyItem isEnablePropertyItem = new BooleanPropertyItem("Enable", node.enabledProperty());
		
		// Is Tree item.
		BooleanPropertyItem isTreeItemPropertyItem = new BooleanPropertyItem("Is Tree Item", node.isTreeItemProperty());
		
		// Data class.
		ChoicePropertyItem<StructureClass> dataClassItem = new ChoicePropertyItem(
				"Data Class", 
				node.dataClassProperty(), 
				availableClasses);
		// Fails only for a root node (no parent) without a data class; a child may leave it empty
		// and inherit, as the prompt text below shows.
		dataClassItem.setValidator(Validators.createValidator((o, ov, nv) -> {
			return node.getParent() == null && node.getDataClass() == null ? false : true;
		}, "Root Nodes must define data class"));
		if (node.getParent() != null) {
			// Any non-null parent sets parentResultClass from a class, so the prompt names the
			// inherited class.
			dataClassItem.setPromptText(String.format("Same as parent data class: %s", parentResultClass));
		}
		
		// Data Object
		ChoicePropertyItem<StructureObject> dataObjectItem = new ChoicePropertyItem(
				"Data Object", 
				node.dataObjectProperty(), 
				getAvailableDataObjects(parentResultClass));
		dataObjectItem.setPromptText("Static Data Object Reference");
		
		// Data object search policy:
		EnumPropertyItem<SearchPolicy> dataObjectSearchPolicyItem = new EnumPropertyItem(
				"Object Search Policy", 
				SearchPolicy.class,
				node.dataObjectSearchPolicyProperty());		
		
		// Data object choices follow the data class:
		node.dataClassProperty().addListener((InvalidationListener) il -> dataObjectItem.setChoices(getAvailableDataObjects(parentResultClass)));
		
		// Depends on parent.
		if (node.getParent() != null && !node.getParent().isTreeItem()) {
			// A child of a parent that is not a tree item is forced to be a non-tree item, and
			// that choice is locked.
			node.setTreeItem(false);
			isTreeItemPropertyItem.setReadOnly(true);
		}
		if (node.getParent() == null) {
			// A root node is always forced to be a tree item and locked, whatever was stored.
			node.setTreeItem(true);
			isTreeItemPropertyItem.setReadOnly(true);
		}
		
		// TreeItem.
		InvalidationListener isTreeItemInvalidationListener = l -> {
				
		};
		node.isTreeItemProperty().addListener(isTreeItemInvalidationListener);
		isTreeItemInvalidationListener.invalidated(null);
		
		// View type.
		EnumPropertyItem<ViewType> viewTypeItem = new EnumPropertyItem(
				"View Type", 
				ViewType.class, 
				new SimpleObjectProperty<ViewType>(node.getViewType()));
		// The view-type item edits a separate property that starts with the node's type, so a new
		// choice reaches the node only through the listener further down. The item cannot be
		// cleared.
		viewTypeItem.setNullable(false);
		
		// Reference object.
		ChoicePropertyItem<Object> referenceObjectItem = new ChoicePropertyItem(
				"Reference Object", 
				node.referenceObjectProperty(), 
				getAvailableReferenceObjects(parentResultClass));
		// Passes whenever a reference object is chosen. With none chosen, it fails for the six
		// view types that list reference objects; for example, a Part node with no reference
		// object is valid, but a Table node is not.
		referenceObjectItem.setValidator(Validators.createValidator((o, ov, nv) -> {
			if (nv != null) {
				return true;
			} else {
				// Reached only when nv is null; fails for view types that need a reference object
				// and passes for all others.
				return (nv != null || 
						node.getViewType() == ViewType.Chart2D ||
						node.getViewType() == ViewType.Chart3D ||
						node.getViewType() == ViewType.SankeyChart ||
						node.getViewType() == ViewType.ChartGroup ||
						node.getViewType() == ViewType.Table ||
						node.getViewType() == ViewType.GraphChart) ? false : true;
			}
		}, "Rererence Object must be selected"));
		
		// Auto time range:
		BooleanPropertyItem autoTimeRangeItem = new BooleanPropertyItem("Auto Time-Range", node.autoTimeRangeProperty());
		EnumPropertyItem<AutoTimeRangeType> autoTimeRangeTypeItem = new EnumPropertyItem<>(
				"Auto Time-Range Type",
				AutoTimeRangeType.class,
				node.autoTimeRangeTypeProperty());
		autoTimeRangeTypeItem.setNullable(false);
		
		// The type selector is shown only when auto time range is on and the view type is not
		// Empty. The view-type listener repeats the same rule, so both triggers agree.
		autoTimeRangeItem.valueProperty().addListener((InvalidationListener) o -> {
			autoTimeRangeTypeItem.setHidden(node.getViewType() == ViewType.Empty || !node.isAutoTimeRange());
		});
		
		// Reference object refresh listener:
		Runnable refreshRefObjectsListener = () -> {
			// The choices depend on the node's current view type and data class, so they are
			// reloaded and the selection is re-validated. This runs when the data object or the
			// view type changes.
			referenceObjectItem.setChoices(getAvailableReferenceObjects(parentResultClass));
			referenceObjectItem.forceValidate();
		};
		dataObjectItem.valueProperty().addListener((InvalidationListener) il -> refreshRefObjectsListener.run());
		
		// View type reference object:
		viewTypeItem.valueProperty().addListener((InvalidationListener) il -> {
			// The reference id is cleared before the new type is copied into the node, so a
			// reference chosen for the old type is not kept; the choice list is then rebuilt for
			// the new type.
			node.setReferenceObjectId(null);
			node.setViewType((ViewType) viewTypeItem.getValue());
			refreshRefObjectsListener.run();
		});
		
		// Part.
		StringPropertyItem partDescriptorIdItem = new StringPropertyItem(
				"PartDescriptor ID", 
				node.partDescriptorIdProperty());
		partDescriptorIdItem.setValidator(Validators.createValidator((o, ov, nv) -> {
			// Only Part nodes need a descriptor id; for them a null, empty or whitespace-only
			// value fails.
			if (node.getViewType() != ViewType.Part) return true;
			return nv != null && !((String)nv).isBlank() ? true : false;
		}, "PartDescriptor ID must be specified"));
		
		// View type container orientation:
		EnumPropertyItem<Orientation> splitContainerOrientationItem = new EnumPropertyItem(
				"Container Orientation", 
				Orientation.class, 
				node.splitContainerOrientationProperty());
		splitContainerOrientationItem.setValidator(Validators.createValidator((o, ov, nv) -> {
			// Fails only for a SplitContainer node without an orientation.
			return node.getViewType() != ViewType.SplitContainer || nv != null ? true : false;
		}, "Orientation must be not empty"));
		splitContainerOrientationItem.setNullable(false);
				
		// View type container data:
		StringPropertyItem splitContainerDataItem = new StringPropertyItem(
				"Container Data", 
				node.splitContainerDataProperty());
		splitContainerDataItem.setPromptText("Spliter position, e.g.: 35|20|45");	
		
		// View type container fixed:
		BooleanPropertyItem splitContainerFixedItem = new BooleanPropertyItem(
				"Container Fixed", 
				node.isSplitContainerFixedProperty());
		
		// Custom icon key:
		IconKeyPropertyItem customIconKeyItem = new IconKeyPropertyItem("Custom Icon", node.customIconKeyProperty(), "ewms/icons/dataview/node");
		
		// Custom name:
		LocaleStringPropertyItem customNameItem = new LocaleStringPropertyItem(
				"Custom Name",
				node.customNameProperty());
		
		// View types visibility:
		InvalidationListener hideNodesListener = il -> {
			// Recomputes the visibility of every type-dependent item from the node's current view
			// type, then re-runs the two validators whose result depends on that type.
			ViewType type = node.getViewType();
			referenceObjectItem.setHidden(
					!(type == ViewType.Chart2D || 
					type == ViewType.Chart3D ||
					type == ViewType.ChartGroup ||
					type == ViewType.Table ||
					type == ViewType.SankeyChart ||
					type == ViewType.GraphChart));
			splitContainerOrientationItem.setHidden(type != ViewType.SplitContainer);
			splitContainerDataItem.setHidden(type != ViewType.SplitContainer);
			splitContainerFixedItem.setHidden(type != ViewType.SplitContainer);
			autoTimeRangeItem.setHidden(type == ViewType.Empty);
			autoTimeRangeTypeItem.setHidden(type == ViewType.Empty || !node.isAutoTimeRange());
			partDescriptorIdItem.setHidden(type != ViewType.Part);
			partDescriptorIdItem.forceValidate();
			splitContainerOrientationItem.forceValidate();
		};
		// Run once before registration so that the first visibility matches the loaded view type.
		// Later runs follow the view-type item's listener, which copies the new type into the
		// node.
		hideNodesListener.invalidated(null);
		node.viewTypeProperty().addListener(hideNodesListener);
		
		// Visual order position:
		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem(
				"Visual order position", 
				node.visualOrderPositionProperty());
		
		// View properties:
		StringPropertyItem viewProperties = new StringPropertyItem(
				"Properties", 
				node.viewPropertiesProperty());
		// The free-form properties text gets a multi-line editor.
		viewProperties.useAreaEditor(true);		
		
		// Parent && Perspective.
		perspectiveItem.valueProperty().addListener((InvalidationListener) il -> { 
			// Choosing a perspective clears the parent, keeping the one-of-two rule. The parent
			// item is then re-validated, because its validator reads the node rather than its own
			// value.
			if (node.getPerspective() != null) node.setParent(null);
			parentItem.forceValidate();
		});
		
		parentItem.valueProperty().addListener((InvalidationListener) il -> { 
			// Choosing a parent clears the perspective. The data class validator is re-run as
			// well, because a node with a parent may leave its data class empty.
			if (node.getParent() != null) node.setPerspective(null);
			perspectiveItem.forceValidate();
			dataClassItem.forceValidate();
		});
		
		// ---------------------------------------------------------------------
		// Document
		// ---------------------------------------------------------------------
		
		// Show Document
		BooleanPropertyItem showDocumentItem = new BooleanPropertyItem(
				DOCUMENT_CATEGORY,
				"Show",
				node.showDocumentProperty());
		
		// Document Position
		EnumPropertyItem<ViewNodeDocumentPosition> documentPositionItem = new EnumPropertyItem<>(
				DOCUMENT_CATEGORY,
				"Position", 
				ViewNodeDocumentPosition.class, 
				node.documentPositionProperty());		
		
		// Document Placement Policy
		EnumPropertyItem<ViewNodeDocumentPlacementPolicy> documentPlacementPolicyItem = new EnumPropertyItem<>(
				DOCUMENT_CATEGORY,
				"Placement Policy", 
				ViewNodeDocumentPlacementPolicy.class, 
				node.documentPlacementPolicyProperty());
		
		// Document Prefered With
		DoublePropertyItem<Double> documentPreferedWidthItem = new DoublePropertyItem(
				DOCUMENT_CATEGORY,
				"Prefered Width", 
				node.documentPreferedWidthProperty());
		documentPreferedWidthItem.setPositiveOnly(true);		
		
		// Document Prefered Height
		DoublePropertyItem<Double> documentPreferedHeightItem = new DoublePropertyItem(
				DOCUMENT_CATEGORY,
				"Prefered Height", 
				node.documentPreferedHeightProperty());
		documentPreferedHeightItem.setPositiveOnly(true);		
		
		// Document 
		CustomEditorPropertyItem<Document> documentItem = new CustomEditorPropertyItem<>(DOCUMENT_CATEGORY, "Document", null, node.documentProperty());
		RichTextEditor documentEditor = new RichTextEditor();
		documentEditor.getEditor().setAutoSave(true);
		// The editor starts from the node's document, or from a new empty one when none is set.
		// Every document the editor publishes is then written back to the node.
		documentEditor.getEditor().setDocument(node.getDocument() != null ? node.getDocument() : new Document());
		documentEditor.getEditor().documentProperty().addListener((ChangeListener<Document>) (o, ov, nv) -> node.setDocument(nv));
		documentItem.setEditor(documentEditor);
		
		// Items appear in this order within their categories. Every item listed here feeds the
		// change and error aggregates bound below.
		sheet.getItems().addAll(		
				idItem,
				perspectiveItem,
				parentItem,
				isEnablePropertyItem,
				isTreeItemPropertyItem,
				dataClassItem,
				dataObjectItem,
				dataObjectSearchPolicyItem,
				new SeparatorItem(),
				viewTypeItem,
				referenceObjectItem,
				partDescriptorIdItem,
				autoTimeRangeItem,
				autoTimeRangeTypeItem,
				splitContainerOrientationItem,
				splitContainerDataItem,
				splitContainerFixedItem,
				customIconKeyItem,
				customNameItem,
				visualOrderPositionItem,
				viewProperties,
				showDocumentItem,
				documentPositionItem,
				documentPlacementPolicyItem,		
				documentPreferedWidthItem,
				documentPreferedHeightItem,
				documentItem);
		
		/*
		 * Configure property-sheet:
		 */
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		// The aggregates are created after all items are added, so they cover the complete list.
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		sheet.setMode(PropertySheet.Mode.CATEGORY);
		parent.setCenter(sheet);
		
		// The dirty flag follows the change aggregate both ways: it is set on the first edit and
		// cleared when the aggregate falls back to false.
		hasChanges.addListener((ChangeListener<Boolean>) (o, ov, nv) -> part.setDirty(nv));
		
	}
	
	/**
	 * Lists all objects of the node's own data class, falling back to the inherited parent class.
	 * It returns an empty list when neither is set, as for a root node without a data class. Each
	 * call opens its own short transaction, because the data-class listener calls it after
	 * postConstruct's transaction has closed.
	 */
	private Collection<StructureObject> getAvailableDataObjects(StructureClass parentResultClass) {
		
		final StructureClass referenceClass;
		Transaction trx;
		
		referenceClass = node.getDataClass() != null ? node.getDataClass() : parentResultClass;
		
		if (referenceClass == null) return Collections.emptyList();
		
		trx = Transactions.begin();
		
		try {
			return Arrays.asList(StructureClassDAO.getAllObjects(trx, referenceClass.getId()));
		} finally {
			Transactions.close(trx);
		}
		
	}
	
	private Collection<Object> getAvailableReferenceObjects(StructureClass parentResultClass) {
		
		Transaction trx;
		StructureClass structureClass;
		List<Object> objects = new LinkedList<>();
		
		// A root node without a data class yields no choices; a child without one uses the
		// inherited class.
		if (node.getDataClass() == null && node.getParent() == null) {
			return objects;
		} else {
			structureClass = node.getDataClass() != null ? node.getDataClass() : parentResultClass;
		}
		
		// Table, Chart2D and SankeyChart choices are filtered by the structure class, while
		// ChartGroup, GraphChart and Chart3D list every stored object regardless of class. All
		// other view types get an empty list. Each branch opens and closes its own transaction.
		switch(node.getViewType()) {
		
		case Table:
			
			trx = Transactions.begin();
			
			try {
				
				for (Table table : TableDAO.findByClass(trx, structureClass)) {
					objects.add(table);
				}
			
			} finally {
				Transactions.close(trx);
			}
			
			break;

		case Chart2D:
		
			trx = Transactions.begin();
					
			try {
						
				for (Chart2D chart : ChartDAO.findByClass(trx, structureClass)) {
					objects.add(chart);
				}
				
			} finally {
				Transactions.close(trx);
			}
			
			break;
			
		case SankeyChart:

			trx = Transactions.begin();
			
			try {
						
				for (SankeyChart chart : SankeyChartDAO.findByClass(trx, structureClass)) {
					objects.add(chart);
				}
				
			} finally {
				Transactions.close(trx);
			}
			
			break;
			
		case ChartGroup:
			
			trx = Transactions.begin();
			
			try {
						
				for (ChartGroup chartGroup : ChartGroupDAO.getAll(trx)) {
					objects.add(chartGroup);
				}
				
			} finally {
				Transactions.close(trx);
			}
			
			break;
			
		case GraphChart:
			
			trx = Transactions.begin();
			
			try {
						
				for (GraphChart graph : GraphDefinitionDAO.getAll(trx)) {
					objects.add(graph);
				}
				
			} finally {
				Transactions.close(trx);
			}
			
			break;
			
		case Chart3D:
			
			trx = Transactions.begin();
			
			try {
						
				for (Chart3D chart : Chart3DDAO.getAll(trx)) {
					objects.add(chart);
				}
				
			} finally {
				Transactions.close(trx);
			}
			
			break;

		default:
			
			break;
		
		}
		
		return objects;
		
	}
	
	/**
	 * Called by the workbench on save. It does nothing when there are no changes; with validation
	 * errors it shows a warning and leaves the changes unsaved and the part dirty.
	 */
	@Persist
	public void save() {
		
		if (!hasChanges.get()) return;
		
		if (hasErrors.get()) {
			 Alert alert = new Alert(Alert.AlertType.WARNING);
			 alert.setContentText(String.format("Cannot save %s. Fix errors first.", node.toString()));
			 alert.showAndWait();
			 return;
		}
		
		Transaction trx = Transactions.begin();

		try {

			idItem.setValue(ViewNodeDAO.saveOrUpdate(trx, node));	// Update id after save
			Transactions.commitSync(trx);
			
			// Change flags, dirty state, label and tree items are reset only after the commit
			// returns, so they reflect the stored node.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(node.toString());
			EnginPartUtils.refreshItems(node, part);

		} catch (DAOOperationException exc) {
			
			// On failure the transaction is rolled back, an error dialog is shown and the method
			// returns early. The part therefore stays dirty and the chart group parts are not
			// refreshed.
			Transactions.rollback(trx);
			
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving view perspective");
			dlg.show();
			
			return;
			
		} finally {
			
			Transactions.close(trx);
			
		}
		
		// Refresh chart group parts:
		PartUtils.refreshParts(partService, ChartGroup.class);
		
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is destroyed, whether or not changes remain unsaved.
		part.setDirty(false);
	}
	
}
