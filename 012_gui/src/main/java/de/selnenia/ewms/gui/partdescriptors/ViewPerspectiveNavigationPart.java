/*
 * Shows the root view nodes of an injected ViewPerspective as a JavaFX tree and opens an editor
 * part when a node's label is clicked with the primary button. loadStructure reads the root nodes
 * and their data objects in a background task inside one transaction. loadViewNodeTree recursively
 * loads each enabled node's child view nodes and reference objects, and the tree root and the
 * global time range are then installed on the FX thread. Deeper levels are built by three
 * child-list functions handed to LazyTreeItem: one for plain child view nodes and two that split
 * the global range into year, month and day items. Those functions read the shared lowResTimeRange
 * through the synchronized getLowResRange, so they depend on loadStructure having succeeded; tree
 * selection is mirrored into the NAVI_SELECTION context property.
 */
package de.selnenia.ewms.gui.partdescriptors;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.dataview.ViewNodeDAO;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.dataview.AutoTimeRangeType;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.dataview.ViewType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.GlobalViewDateTimeRangeFilter;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.di.PersistedIdObject;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.resources.Icons;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.fx.controls.tree.LazyTreeView;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.utils.e4.PartUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.util.Pair;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.fx.core.Memento;
import org.eclipse.fx.core.di.ContextValue;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

/**
 * Dies ist der Navigationsbaum der Ansicht.
 *
 */
public class ViewPerspectiveNavigationPart
{
	public static final String ID = "de.selnenia.ewms.gui.partdescriptor.perspectivenavigation";
	/**
	 * Id of the popup menu registered on the tree in postConstruct; the entries it supplies end up
	 * after the refresh item and an optional separator.
	 */
	public static final String POPUP_MENU_ID = "de.selnenia.ewms.gui.partdescriptor.perspectivenavigation.popupmenu";
	/** Navigation selection */
	public final static String NAVI_SELECTION = "navi-selection";
	public final static String SELECTED_VIEW_NODE = "navi-selected-view-node";
	public final static String SELECTED_OBJECT = "navi-selected-object";

	/**
	 * A LazyTreeView whose root is hidden, so the visible top level is one row per root node and
	 * data object pair.
	 */
	private final TreeView<ViewNodeInstance> view = new LazyTreeView<>();
	/**
	 * Wraps the tree; it is the node placed in the parent BorderPane and the pane handed to
	 * TaskUtils.executeUITask for each structure load.
	 */
	private final ProgressIndicatorPane progressIndicator = new ProgressIndicatorPane(view);

	@Inject @Log
	private Logger logger;
	@Inject
	private EModelService modelService;
	@Inject
	private EMenuService menuService;
	@Inject @PersistedIdObject
	private ViewPerspective perspective;

	/**
	 * Holds the ViewNodeInstance value, not the TreeItem, written on every selection change and on
	 * each accepted single click; set to null when the selection is cleared.
	 */
	@Inject
	@ContextValue(NAVI_SELECTION)
	private Property<ViewNodeInstance> naviSelection;
	@Inject
	private MApplication app;
	/**
	 * Global view range from the last successful loadStructure, null until then; written on the FX
	 * thread under this object's lock and read through getLowResRange by every time-splitting
	 * child creator.
	 */
	private TimeRange lowResTimeRange = null;

	/**
	 * Inserted at index 0 of the registered context menu; reloads only the selected LazyTreeItem's
	 * subtree.
	 */
	private final MenuItem refreshItem = new MenuItem(Messages.menu_Refresh, new ImageView(Icons.REFRESH_ITEM_URL.toString()));

	/**
	 * Wires cell factory, selection mirroring, click handling and the context menu, then starts
	 * the first asynchronous load, so the tree stays empty until that task ends.
	 */
	@PostConstruct
	public void postConstruct(BorderPane parent)
	{
		view.setShowRoot(false);
		// Each cell is a UIModelTreeCell whose callback passes the model service, the application
		// and the editors part stack id to EOSPartUtils.pinSelectedMPart.
		view.setCellFactory(treeView -> new UIModelTreeCell(me -> EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.gui.partstack.editors")));
		// Clearing naviSelection on a null item keeps consumers from holding on to a node that is
		// no longer selected.
		view.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
			if (newItem != null)
			{
				naviSelection.setValue(newItem.getValue());
			}
			else
			{
				naviSelection.setValue(null);
			}
		});
		parent.setCenter(progressIndicator);

		// Only single clicks count, and only when the pointer lies at or right of the left edge of
		// some Text or ImageView in the cell; clicks further left, on the indent before the label,
		// are ignored.
		view.setOnMouseClicked(me -> {
			if (me.getClickCount() == 1)
			{
				PickResult pr = me.getPickResult();
				Node intersectedNode = pr.getIntersectedNode();
				// Walks up from the picked node to its TreeCell; clicks outside any cell or on a
				// cell without a ViewNodeInstance return early.
				TreeCell<?> cell = FXUtils.findParent(intersectedNode, TreeCell.class);
				if (cell == null || !(cell.getItem() instanceof ViewNodeInstance))
				{
					return;
				}

				// The cell's Text and ImageView descendants are treated as the visible parts of
				// the label.
				Set<Node> labelNodes = FXUtils.findChildren(cell, Node.class, e -> {
					if (!(e instanceof Text) && !(e instanceof ImageView))
					{
						return false;
					}
					return true;
				});

				// Example: with a label graphic starting at scene x=40, a click at x=55 passes
				// this test and one at x=20 does not.
				if (!labelNodes.stream().filter(n -> {
					return n.localToScene(n.getBoundsInLocal()).getMinX() <= me.getSceneX();
				}).findAny().isPresent())
				{
					return;
				}

				ViewNodeInstance viewNodeInstance = (ViewNodeInstance) cell.getItem();

				// Any mouse button updates the selection property, but only the primary button
				// goes on to open a part.
				naviSelection.setValue(viewNodeInstance);

				if (me.getButton() == MouseButton.PRIMARY)
				{
					onClick(viewNodeInstance);
				}
			}
		});

		menuService.registerContextMenu(view, POPUP_MENU_ID);

		ContextMenu contextMenu = view.getContextMenu();
		// The refresh item is always placed first, ahead of whatever the registered menu
		// contributed.
		contextMenu.getItems().add(0, refreshItem);
		// After the insert at index 0, more than two items means the registered menu gave at least
		// two entries; only then is a separator put between refresh and them.
		if (contextMenu.getItems().size() > 2)
		{
			contextMenu.getItems().add(1, new SeparatorMenuItem());
		}
		// Reloads the selected node's view-node subtree in its own transaction, then asks the
		// LazyTreeItem to rebuild its children from the refreshed model; plain TreeItems and an
		// empty selection fail the instanceof test and do nothing.
		refreshItem.setOnAction(e -> {
			@SuppressWarnings("unchecked")
			TreeItem<ViewNodeInstance> treeItem = view.getSelectionModel().getSelectedItem();
			if (treeItem instanceof LazyTreeItem)
			{
				Transaction trx = Transactions.begin();
				try
				{
					// For time items the view node is an EmptyTimeRangeNode, for which
					// loadViewNodeTree returns at once, so only the children are rebuilt.
					loadViewNodeTree(trx, treeItem.getValue().getViewNode());
				}
				finally
				{
					Transactions.close(trx);
				}
				((LazyTreeItem<ViewNodeInstance>) treeItem).refreshChildren();
			}
		});
		// refresh() calls the same method, replacing the root built here.
		loadStructure();
	}

	/**
	 * Returns true when a part was shown. Instances without a data object return false, and Empty
	 * or ChartGroup nodes open a part only when a document is set and shown.
	 */
	private boolean onClick(ViewNodeInstance viewNodeInstance)
	{
		if (viewNodeInstance == null || viewNodeInstance.getDataObject() == null)
		{
			return false;
		}

		ViewNode viewNode = viewNodeInstance.getViewNode();
		StructureObject structureObject = viewNodeInstance.getDataObject();
		ITimeRangeFilter prefs = viewNodeInstance.getTimeRangeFilter();
		VirtualRaster subRaster = viewNodeInstance.getVirtualRaster();

		if ((viewNode.getViewType() != ViewType.Empty && viewNode.getViewType() != ViewType.ChartGroup)
				|| (viewNode.isShowDocument() && viewNode.getDocument() != null))
		{
			// Part view types open their own configured descriptor; every other type, including an
			// Empty or ChartGroup node shown as a document, uses the generic view-node-instance
			// descriptor.
			String partDescriptorId = viewNode.getViewType() == ViewType.Part ? viewNode.getPartDescriptorId()
					: "de.selnenia.ewms.gui.partdescriptor.viewnodeinstance";
			// A time-oriented instance passes its four values keyed by their classes, so the
			// opened part also receives the range filter and raster.
			if (prefs == null)
			{
				// Original UI Model Part
				PartUtils.showOrReplacePart("de.selnenia.ewms.gui.partstack.editors", partDescriptorId, app, true, new Object[] { structureObject, viewNode });
			}
			else
			{
				// Time oriented UI model part
				PartUtils.showOrReplacePartWithNamedContext("de.selnenia.ewms.gui.partstack.editors", partDescriptorId, app, true, new Object[] {
						StructureObject.class,
						ViewNode.class,
						ITimeRangeFilter.class,
						VirtualRaster.class },
						new Object[] { structureObject, viewNode, prefs, subRaster });
			}
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds parent's children from the database, keeping only enabled nodes, recurses depth
	 * first into each, then resolves the node's reference object by view type, all inside the
	 * caller's transaction; EmptyTimeRangeNode placeholders are skipped.
	 */
	private void loadViewNodeTree(Transaction trx, ViewNode parent)
	{
		if (parent instanceof EmptyTimeRangeNode)
		{
			return;
		}

		// Clearing first makes a reload replace the children rather than append to them, which
		// lets the refresh item call this again on a node already loaded.
		parent.getChildren().clear();

		ViewNode[] array = ViewNodeDAO.getChildren(trx, parent);
		List<ViewNode> children = Arrays.asList(array);
		// Disabled children are dropped here, so they are neither shown nor recursed into.
		parent.getChildren().addAll(children.stream().filter(n -> n.isEnabled()).collect(Collectors.toList()));
		for (ViewNode child : parent.getChildren())
		{
			loadViewNodeTree(trx, child);
		}

		// Reference objects are resolved after the children, one DAO per view type; a missing
		// reference id leaves the reference object as it was, while GraphChart calls
		// GraphDefinitionDAO whatever the id.
		if (parent.getViewType() == ViewType.Chart2D && parent.getReferenceObjectId() != null)
		{
			parent.setReferenceObject(ChartDAO.get(trx, parent.getReferenceObjectId()));
		}
		else if (parent.getViewType() == ViewType.Chart3D && parent.getReferenceObjectId() != null)
		{
			parent.setReferenceObject(Chart3DDAO.get(trx, parent.getReferenceObjectId()));
		}
		else if (parent.getViewType() == ViewType.SankeyChart && parent.getReferenceObjectId() != null)
		{
			parent.setReferenceObject(SankeyChartDAO.get(trx, parent.getReferenceObjectId()));
		}
		else if (parent.getViewType() == ViewType.Table && parent.getReferenceObjectId() != null)
		{
			parent.setReferenceObject(TableDAO.get(trx, parent.getReferenceObjectId()));
		}
		else if (parent.getViewType() == ViewType.GraphChart)
		{
			parent.setReferenceObject(GraphDefinitionDAO.get(trx, parent.getReferenceObjectId()));
		}
		else
		{
			if (parent.getViewType() == ViewType.ChartGroup && parent.getReferenceObjectId() != null)
			{
				// Each chart of a group is reloaded by id through ChartDAO and the group's list is
				// replaced in place in the same order; CHILDREN_LIST_CREATOR later reads these
				// charts' structure classes.
				ChartGroup chartGroup = ChartGroupDAO.get(trx, parent.getReferenceObjectId());
				parent.setReferenceObject(chartGroup);
				if (chartGroup != null)
				{
					List<Chart2D> charts = new ArrayList<>();
					for (Chart2D chart : chartGroup.getCharts())
					{
						chart = ChartDAO.get(trx, chart.getId());
						charts.add(chart);
					}
					chartGroup.getCharts().clear();
					chartGroup.getCharts().addAll(charts);
				}
			}
		}
	}

	/**
	 * Builds the whole top level off the FX thread and swaps it in as the view root; every call
	 * creates a new root, so expanded state is discarded on refresh.
	 */
	private void loadStructure()
	{
		CallableTask<Pair<TimeRange, TreeItem<ViewNodeInstance>>> task = new CallableTask<Pair<TimeRange, TreeItem<ViewNodeInstance>>>() {
			@Override
			public Pair<TimeRange, TreeItem<ViewNodeInstance>> call() throws Exception
			{
				TreeItem<ViewNodeInstance> containerItem = new TreeItem<>();

				Transaction trx = Transactions.begin();
				// The global range is read once per load and returned with the tree; it bounds
				// every year, month and day item built later.
				TimeRange lowResRange = ServerDAO.getGlobalViewTimeRange();

				try
				{
					ViewNode[] rootNodes = ViewPerspectiveDAO.getRootNodes(trx, perspective);
					// Each enabled root node yields one top-level item per data object: its fixed
					// object, or else every object of its data class; a class with three objects
					// gives three rows sharing one ViewNode.
					for (ViewNode rootNode : rootNodes)
					{
						if (rootNode.isEnabled())
						{
							loadViewNodeTree(trx, rootNode);

							List<StructureObject> dataObjects = new LinkedList<>();
							if (rootNode.getDataObject() != null)
							{
								// The fixed object is fetched again by its id instead of using the
								// instance held by the node.
								dataObjects.add(StructureObjectDAO.get(trx, rootNode.getDataObject().getId().intValue()));
							}
							else
							{
								dataObjects.addAll(Arrays.asList(StructureClassDAO.getAllObjects(trx, rootNode.getDataClass().getId().intValue())));
							}

							for (StructureObject dataObject : dataObjects)
							{
								TreeItem<ViewNodeInstance> rootItem = createChildObject(rootNode, dataObject);
								containerItem.getChildren().add(rootItem);
							}
						}
					}
				}
				finally
				{
					Transactions.close(trx);
				}

				return new Pair<TimeRange, TreeItem<ViewNodeInstance>>(lowResRange, containerItem);
			}
		};

		// The handler posts to the FX thread; on success the range and root are set together under
		// the lock getLowResRange uses, and in any other state the tree is emptied.
		TaskUtils.executeUITask(progressIndicator, task).consumeResult((state, result) -> {
			if (state == Worker.State.SUCCEEDED)
			{
				Platform.runLater(() -> {
					synchronized (this)
					{
						lowResTimeRange = result.getKey();
						view.setRoot(result.getValue());
					}
				});
			}
			else
			{
				Platform.runLater(() -> view.setRoot(null));
			}
		});
	}

	/**
	 * Erzeugt das Baumelement für einen View Node und ein Datenobjekt. Knoten mit automatischer
	 * Zeitpanne und Knoten mit Kinderknoten im Baum werden erst beim Aufklappen geladen.
	 */
	private TreeItem<ViewNodeInstance> createChildObject(ViewNode child, StructureObject structureObject)
	{
		// Auto time range takes precedence: unless Empty, such nodes get year, month and day
		// children from NODE_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR whatever child view nodes
		// they have.
		if (child.isAutoTimeRange() && child.getViewType() != ViewType.Empty)
		{
			return new LazyTreeItem<>(new ViewNodeInstance(child, structureObject), NODE_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR);
		}

		// Otherwise an item is lazy only if at least one child view node is a tree item; a node
		// whose children are all non-tree items becomes a leaf.
		if (child.getChildren().stream().filter(n -> n.isTreeItem()).findAny().isPresent())
		{
			return new LazyTreeItem<>(new ViewNodeInstance(child, structureObject), CHILDREN_LIST_CREATOR);
		}
		return new TreeItem<>(new ViewNodeInstance(child, structureObject));
	}

	/**
	 * Erzeugt die Kinderknoten eines Knotens aus seinen Kind-View-Nodes und den zugehörigen
	 * Datenobjekten. Kinder mit Zeitauswahl zuerst bekommen je Jahr einen leeren Zeitpanne Knoten.
	 */
	private Function<TreeItem<ViewNodeInstance>, List<TreeItem<ViewNodeInstance>>> CHILDREN_LIST_CREATOR = item -> {
		ViewNodeInstance vni = item.getValue();
		List<TreeItem<ViewNodeInstance>> children = new LinkedList<>();

		// One transaction covers every DAO lookup for this expansion and is closed in the finally
		// block even if a lookup throws.
		Transaction trx = Transactions.begin();
		try
		{
			for (ViewNode child : vni.getViewNode().getChildren())
			{
				if (!child.isTreeItem())
				{
					continue;
				}
				// TimeSelectorFirst children show year items instead of object items; the objects
				// come from the child's fixed object, else the parent's object when no class is
				// set, else the top children of the class, and are resolved once and carried by
				// every year item.
				if (child.isAutoTimeRange() && child.getAutoTimeRangeType() == AutoTimeRangeType.TimeSelectorFirst)
				{
					StructureObject[] dataObjects;

					if (child.getDataObject() != null)
					{
						dataObjects = new StructureObject[] { child.getDataObject() };
					}
					else if (child.getDataClass() == null)
					{
						dataObjects = new StructureObject[] { vni.getDataObject() };
					}
					else
					{
						dataObjects = StructureObjectDAO.getTopChildrenOfClass(trx, vni.getDataObject(), child.getDataClass());
					}

					// Example: a global range from 2021-03-15 to 2023-06-10 gives, newest first,
					// 2023 (Jan 1 to Jun 10), 2022 (whole year) and 2021 (Mar 15 to Dec 31).
					TimeRange lowResRange = getLowResRange();

					LocalDate fromDate = VirtualZone.INSTANCE.getOffsetDateTime(lowResRange.getFrom()).toLocalDate();
					LocalDate toDate = VirtualZone.INSTANCE.getOffsetDateTime(lowResRange.getTo()).toLocalDate();

					int maxYear = toDate.getYear();
					int minYear = fromDate.getYear();

					for (int year = maxYear; year >= minYear; year--)
					{
						LocalDate rangeFrom = LocalDate.of(year, 1, 1);
						LocalDate rangeTo = rangeFrom.plusYears(1).minusDays(1);

						if (rangeFrom.isBefore(fromDate))
						{
							rangeFrom = fromDate;
						}

						if (rangeTo.isAfter(toDate))
						{
							rangeTo = toDate;
						}

						String name = Integer.toString(year);
						// The start is set one nanosecond before the day start, and the end is
						// capped at the global range's end instant.
						Instant utcFrom = VirtualRaster.getDayStart(rangeFrom).minusNanos(1L);
						Instant utcTo = VirtualRaster.getDayEnd(rangeTo);

						if (utcTo.isAfter(lowResRange.getTo()))
						{
							utcTo = lowResRange.getTo();
						}

						ITimeRangeFilter prefs = new GlobalViewDateTimeRangeFilter(utcFrom, utcTo);
						// Each year item gets a fresh EmptyTimeRangeNode, the child view node, the
						// resolved objects, its range filter and raster Month, which selects the
						// month branch of TIME_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR.
						ViewNodeInstance tovni = new TimeOrientedViewNodeInstance(name, new EmptyTimeRangeNode(), null, child, dataObjects, prefs,
								VirtualRaster.Month);
						TreeItem<ViewNodeInstance> yaerItem = new LazyTreeItem<>(tovni, this.TIME_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR);
						children.add(yaerItem);
					}
					continue;
				}
				if (child.getDataObject() != null)
				{
					// A child with a fixed data object yields one item for that object, fetched
					// again by id.
					TreeItem<ViewNodeInstance> childItem = createChildObject(child, StructureObjectDAO.get(trx, child.getDataObject().getId()));
					children.add(childItem);
				}
				else if (child.getDataClass() != null)
				{
					// Objects under the parent's object come from getTopChildrenOfClass, or from
					// findObjects when a search policy is set; each becomes an item sharing this
					// child view node, and a null result adds nothing.
					StructureObject[] nextLvlObjects;
					if (child.getDataObjectSearchPolicy() == null)
						nextLvlObjects = StructureObjectDAO.getTopChildrenOfClass(trx, vni.getDataObject(), child.getDataClass());
					else
						nextLvlObjects = StructureObjectDAO.findObjects(trx, vni.getDataObject(), child.getDataClass(),
								child.getDataObjectSearchPolicy());
					if (nextLvlObjects != null)
						for (StructureObject childObj : nextLvlObjects)
						{
							TreeItem<ViewNodeInstance> childItem = createChildObject(child, childObj);
							children.add(childItem);
						}
				}
				else
				{
					// Without a fixed object or class the child reuses the parent's data object.
					TreeItem<ViewNodeInstance> childItem = createChildObject(child, vni.getDataObject());

					// For a chart group, a Chart2D leaf is added under the group's item for each
					// chart with a structure class that isSubclass accepts against the parent
					// object's class; the labelled continue adds a chart at most once even when
					// several classes match.
					if (child.getReferenceObject() instanceof ChartGroup)
					{
						ChartGroup chartGroup = (ChartGroup) child.getReferenceObject();
						charts: for (Chart2D chart : chartGroup.getCharts())
						{
							for (StructureClass allowedAtClass : chart.getStructureClasses())
							{
								if (StructureClassDAO.isSubclass(trx, allowedAtClass, vni.getDataObject().getStructureClass()))
								{
									// The synthetic ViewNode exists only in memory, typed Chart2D
									// with the chart as its reference object.
									ViewNode chartNode = new ViewNode();
									chartNode.setViewType(ViewType.Chart2D);
									chartNode.setReferenceObject(chart);
									childItem.getChildren().add(new TreeItem<>(new ViewNodeInstance(chartNode, vni.getDataObject())));
									continue charts;
								}
							}
						}
					}
					children.add(childItem);
				}

			}

			return children;
		}
		finally
		{
			Transactions.close(trx);
		}
	};

	/**
	 * Die Aufzählung besteht aus zwei Typen von Elementen.
	 * <ul>
	 * <li>Der erste Teil der Liste besteht aus Unterpanne Knoten der nächstfeineren Zeitpanne (Monat, Tag, Stunde).
	 * <li>Der zweite Teil besteht aus den Datenobjekten, wie im Navigationsbaum ohne Zeitpanne. </ul>
	 */
	private Function<TreeItem<ViewNodeInstance>, List<TreeItem<ViewNodeInstance>>> TIME_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR = item -> {
		// The item is cast to TimeOrientedViewNodeInstance, so this creator may only be attached
		// to items built with that type, as all shown uses are.
		TimeRange lowResRange = getLowResRange();

		final TimeOrientedViewNodeInstance tovni = (TimeOrientedViewNodeInstance) item.getValue();

		// Month raster: one item per month of the parent's range, newest first, then one leaf per
		// carried data object filtered to the whole parent range.
		if (item.getValue().getVirtualRaster() == VirtualRaster.Month)
		{
			List<TreeItem<ViewNodeInstance>> months_and_objects = new LinkedList<>();
			ITimeRangeFilter timeRangeFilter = item.getValue().getTimeRangeFilter();

			LocalDate fromDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getFrom()).toLocalDate();
			// The end is moved back one nanosecond before taking its date, so an end exactly at
			// midnight counts toward the previous day.
			LocalDate toDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getTo()).minusNanos(1L).toLocalDate();

			// Year and month numbers come from the start and end dates; if these resolve to March
			// 15 and June 10, the items are June (1 to 10), May, April and March (15 to 31).
			int year = fromDate.getYear();
			int maxMonth = toDate.getMonthValue();
			int minMonth = fromDate.getMonthValue();

			for (int month = maxMonth; month >= minMonth; month--)
			{
				LocalDate rangeFrom = LocalDate.of(year, month, 1);
				LocalDate rangeTo = rangeFrom.plusMonths(1L).minusDays(1L);

				if (rangeFrom.isBefore(fromDate))
				{
					rangeFrom = fromDate;
				}

				if (rangeTo.isAfter(toDate))
				{
					rangeTo = toDate;
				}

				// Month names use the JVM default locale in full form.
				String name = rangeFrom.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
				Instant utcFrom = VirtualRaster.getDayStart(rangeFrom).minusNanos(1L);
				Instant utcTo = VirtualRaster.getDayEnd(rangeTo);

				if (utcTo.isAfter(lowResRange.getTo()))
				{
					utcTo = lowResRange.getTo();
				}

				ITimeRangeFilter prefs = new GlobalViewDateTimeRangeFilter(utcFrom, utcTo);
				// Each month item is lazy with raster Day, so expanding it re-enters this creator
				// in the day branch.
				TreeItem<ViewNodeInstance> monthItem = new LazyTreeItem<>(new TimeOrientedViewNodeInstance(name, new EmptyTimeRangeNode(),
						tovni.getOriginalNode(), tovni.getObjects(), prefs, VirtualRaster.Day), this.TIME_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR);

				months_and_objects.add(monthItem);
			}

			for (StructureObject dataObject : tovni.getObjects())
			{
				months_and_objects.add(new TreeItem<>(new ViewNodeInstance(tovni.getOriginalNode(), dataObject, timeRangeFilter, VirtualRaster.Month)));
			}

			return months_and_objects;
		}
		else if (item.getValue().getVirtualRaster() == VirtualRaster.Day)
		{
			// Day raster: the same pattern one level down, one lazy item per day with raster Hour,
			// followed by object leaves carrying raster Day.
			List<TreeItem<ViewNodeInstance>> days_and_objects = new LinkedList<>();
			ITimeRangeFilter timeRangeFilter = item.getValue().getTimeRangeFilter();

			LocalDate fromDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getFrom()).toLocalDate();
			LocalDate toDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getTo()).minusNanos(1L).toLocalDate();

			int year = fromDate.getYear();
			// Year and month are taken from the start date only, and day numbers run from the end
			// date's day down to the start date's day.
			int month = fromDate.getMonthValue();
			int maxDay = toDate.getDayOfMonth();
			int minDay = fromDate.getDayOfMonth();

			for (int day = maxDay; day >= minDay; day--)
			{
				LocalDate rangeFrom = LocalDate.of(year, month, day);
				LocalDate rangeTo = rangeFrom;

				if (rangeFrom.isBefore(fromDate))
				{
					rangeFrom = fromDate;
				}

				if (rangeTo.isAfter(toDate))
				{
					rangeTo = toDate;
				}

				String name = Integer.toString(day);
				Instant utcFrom = VirtualRaster.getDayStart(rangeFrom).minusNanos(1L);
				Instant utcTo = VirtualRaster.getDayEnd(rangeTo);

				if (utcTo.isAfter(lowResRange.getTo()))
				{
					utcTo = lowResRange.getTo();
				}

				ITimeRangeFilter prefs = new GlobalViewDateTimeRangeFilter(utcFrom, utcTo);
				TreeItem<ViewNodeInstance> dayItem = new LazyTreeItem<>(new TimeOrientedViewNodeInstance(name, new EmptyTimeRangeNode(),
						tovni.getOriginalNode(), tovni.getObjects(), prefs, VirtualRaster.Hour), this.TIME_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR);

				days_and_objects.add(dayItem);
			}

			for (StructureObject dataObject : tovni.getObjects())
			{
				days_and_objects.add(new TreeItem<>(new ViewNodeInstance(tovni.getOriginalNode(), dataObject, timeRangeFilter, VirtualRaster.Day)));
			}

			return days_and_objects;
		}
		else if (item.getValue().getVirtualRaster() == VirtualRaster.Hour)
		{
			// Hour raster is the last level: only data-object leaves with the hour item's filter,
			// no further time items.
			List<TreeItem<ViewNodeInstance>> objects = new LinkedList<>();
			ITimeRangeFilter timeRangeFilter = item.getValue().getTimeRangeFilter();

			for (StructureObject dataObject : tovni.getObjects())
			{
				objects.add(new TreeItem<>(new ViewNodeInstance(tovni.getOriginalNode(), dataObject, timeRangeFilter, VirtualRaster.Hour)));
			}

			return objects;
		}

		// Any other raster, including null, yields no children.
		return new LinkedList<>();
	};

	/**
	 * In-memory view node used by time items, typed SplitContainer with auto time range set;
	 * loadViewNodeTree returns immediately for it.
	 */
	private static class EmptyTimeRangeNode extends ViewNode
	{
		public EmptyTimeRangeNode()
		{
			setViewType(ViewType.SplitContainer);
			setAutoTimeRange(true);
		}
	}

	/**
	 * <ul>
	 * <li>Jeder View Node bekommt einen oder mehreren leer-zeitliche Panne Knoten als Kinderknoten
	 * <li>Das erste Element der Panne (Für Jahr, Monat, Tag, Stunde sind die Periode und das letztmögliche sind die Grenze der Abfrage in der Globale Ansicht-Preferenzen).
	 * </ul>
	 */
	private Function<TreeItem<ViewNodeInstance>, List<TreeItem<ViewNodeInstance>>> NODE_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR = item -> {
		// Unlike the time-oriented creator, these items are built from the real view node and data
		// object plus a range filter, so clicking a year, month or day row opens that node through
		// onClick with the row's filter.
		ViewNode node = item.getValue().getViewNode();
		StructureObject dataObject = item.getValue().getDataObject();
		TimeRange lowResRange = getLowResRange();

		// A null raster marks the top level, which gets year items carrying raster Month.
		if (item.getValue().getVirtualRaster() == null)
		{

			LocalDate fromDate = VirtualZone.INSTANCE.getOffsetDateTime(lowResRange.getFrom()).toLocalDate();
			LocalDate toDate = VirtualZone.INSTANCE.getOffsetDateTime(lowResRange.getTo()).toLocalDate();

			int maxYear = toDate.getYear();
			int minYear = fromDate.getYear();

			List<TreeItem<ViewNodeInstance>> years = new LinkedList<>();

			for (int year = maxYear; year >= minYear; year--)
			{
				LocalDate rangeFrom = LocalDate.of(year, 1, 1);
				LocalDate rangeTo = rangeFrom.plusYears(1).minusDays(1);

				if (rangeFrom.isBefore(fromDate))
				{
					rangeFrom = fromDate;
				}

				if (rangeTo.isAfter(toDate))
				{
					rangeTo = toDate;
				}

				String name = Integer.toString(year);
				Instant utcFrom = VirtualRaster.getDayStart(rangeFrom).minusNanos(1L);
				Instant utcTo = VirtualRaster.getDayEnd(rangeTo);

				if (utcTo.isAfter(lowResRange.getTo()))
				{
					utcTo = lowResRange.getTo();
				}

				ITimeRangeFilter prefs = new GlobalViewDateTimeRangeFilter(utcFrom, utcTo);
				// Year, month and day levels reuse this same creator, dispatching on the raster
				// stored in each item.
				TreeItem<ViewNodeInstance> yearItem = new LazyTreeItem<>(new ViewNodeInstance(name, node, dataObject, prefs, VirtualRaster.Month),
						this.NODE_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR);
				years.add(yearItem);
			}

			return years;
		}
		else if (item.getValue().getVirtualRaster() == VirtualRaster.Month)
		{
			// Month raster: months of the year item's range, newest first, each lazy with raster
			// Day.
			ITimeRangeFilter timeRangeFilter = item.getValue().getTimeRangeFilter();

			LocalDate fromDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getFrom()).toLocalDate();
			LocalDate toDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getTo()).minusNanos(1L).toLocalDate();

			int year = fromDate.getYear();
			int maxMonth = toDate.getMonthValue();
			int minMonth = fromDate.getMonthValue();

			List<TreeItem<ViewNodeInstance>> months = new LinkedList<>();

			for (int month = maxMonth; month >= minMonth; month--)
			{
				LocalDate rangeFrom = LocalDate.of(year, month, 1);
				LocalDate rangeTo = rangeFrom.plusMonths(1L).minusDays(1L);

				if (rangeFrom.isBefore(fromDate))
				{
					rangeFrom = fromDate;
				}

				if (rangeTo.isAfter(toDate))
				{
					rangeTo = toDate;
				}

				String name = rangeFrom.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
				Instant utcFrom = VirtualRaster.getDayStart(rangeFrom).minusNanos(1L);
				Instant utcTo = VirtualRaster.getDayEnd(rangeTo);

				if (utcTo.isAfter(lowResRange.getTo()))
				{
					utcTo = lowResRange.getTo();
				}

				ITimeRangeFilter prefs = new GlobalViewDateTimeRangeFilter(utcFrom, utcTo);
				TreeItem<ViewNodeInstance> monthItem = new LazyTreeItem<>(new ViewNodeInstance(name, node, dataObject, prefs, VirtualRaster.Day),
						this.NODE_ORIENTED_AUTO_RANGED_CHILDREN_LIST_CREATOR);

				months.add(monthItem);
			}

			return months;
		}
		else if (item.getValue().getVirtualRaster() == VirtualRaster.Day)
		{
			// Day raster: one plain TreeItem per day with raster Hour, so days are leaves here,
			// whereas the time-oriented variant continues to hour items with object leaves.
			ITimeRangeFilter timeRangeFilter = item.getValue().getTimeRangeFilter();

			LocalDate fromDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getFrom()).toLocalDate();
			LocalDate toDate = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getTo()).minusNanos(1L).toLocalDate();

			int year = fromDate.getYear();
			int month = fromDate.getMonthValue();
			int maxDay = toDate.getDayOfMonth();
			int minDay = fromDate.getDayOfMonth();

			List<TreeItem<ViewNodeInstance>> days = new LinkedList<>();

			for (int day = maxDay; day >= minDay; day--)
			{
				LocalDate rangeFrom = LocalDate.of(year, month, day);
				LocalDate rangeTo = rangeFrom;

				if (rangeFrom.isBefore(fromDate))
				{
					rangeFrom = fromDate;
				}

				if (rangeTo.isAfter(toDate))
				{
					rangeTo = toDate;
				}

				String name = Integer.toString(day);
				Instant utcFrom = VirtualRaster.getDayStart(rangeFrom).minusNanos(1L);
				Instant utcTo = VirtualRaster.getDayEnd(rangeTo);

				if (utcTo.isAfter(lowResRange.getTo()))
				{
					utcTo = lowResRange.getTo();
				}

				ITimeRangeFilter prefs = new GlobalViewDateTimeRangeFilter(utcFrom, utcTo);
				TreeItem<ViewNodeInstance> dayItem = new TreeItem<>(new ViewNodeInstance(name, node, dataObject, prefs, VirtualRaster.Hour));

				days.add(dayItem);
			}

			return days;
		}

		// Hour or any other raster gives an empty list.
		return new LinkedList<>();
	};

	/**
	 * Synchronized on the part, matching the block in loadStructure's success handler; returns
	 * null before the first successful load.
	 */
	protected synchronized TimeRange getLowResRange()
	{
		return lowResTimeRange;
	}

	/**
	 * Reloads the whole tree and the global range, discarding the current root.
	 */
	@Refresh
	public void refresh()
	{
		loadStructure();
	}

	@PersistState
	public void persistUIState(Memento state)
	{
		state.put(ViewPerspective.class.getName(), perspective, "fx.idobject_serializer");
	}
}
