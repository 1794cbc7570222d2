/*
 * Builds and runs a workbench part that shows one view node for one structure object. Field and
 * method injection supply the node, the object and the time range filter; postConstruct then
 * reloads both objects in a transaction on the FX thread, sets the part label and calls createFX.
 * createFX walks the view-node tree recursively and turns each node into JavaFX content: charts,
 * tables, notes, graphs, property views, tab or split containers, and an optional document. Every
 * view it creates goes into a per-type cache, and refresh, reload, save and preDestroy work only
 * through those caches. One hasChanges value ORs the views' change flags and drives the part's
 * dirty flag, while the shared dataSelection property passes a selection made in one chart or
 * table to the others.
 */
package de.selnenia.ewms.gui.partdescriptors;

import com.gluonhq.richtextarea.RichTextArea;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.dataview.ViewNodeDAO;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.client.tables.viewprefs.TableViewPrefsDAO;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewNodeDocumentPlacementPolicy;
import de.selnenia.ewms.core.dataview.ViewType;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.Chart3DView;
import de.selnenia.ewms.core.fx.charts.SankeyChartView;
import de.selnenia.ewms.core.fx.graph.GraphChartView;
import de.selnenia.ewms.core.fx.model.IDataComposition;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.notes.Notes;
import de.selnenia.ewms.core.fx.properties.ObjectPropertiesView;
import de.selnenia.ewms.core.fx.tables.ChartValuesTable;
import de.selnenia.ewms.core.fx.tables.SaveSupplementValueChangesDialog;
import de.selnenia.ewms.core.fx.tables.SaveSupplementValueChangesDialog.ChangeGroup;
import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.di.PersistedIdObject;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.e4.PersistenceJob;
import de.selnenia.ui.fx.e4.PersistenceWorker;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.ColumnsPersistedState;
import de.selnenia.ui.fx.utils.FXUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.util.Pair;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectionException;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.Memento;
import org.eclipse.fx.core.di.ContextScope;
import org.eclipse.fx.core.di.ContextValue;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.ui.panes.SashPane;

public class ViewNodeInstancePart {

	public static final String ID = "de.selnenia.ewms.gui.partdescriptor.viewnodeinstance"; //$NON-NLS-1$

	@Log
	@Inject
	private Logger logger;

	/**
	 * Only the id of this injected node is used: postConstruct reloads it through ViewNodeDAO and
	 * replaces this field with the loaded copy.
	 */
	@Inject
	@PersistedIdObject
	private ViewNode viewNode;

	/**
	 * Like viewNode, this field is replaced in postConstruct by a copy reloaded by id, and the
	 * part is hidden if no copy is found.
	 */
	@Inject
	@PersistedIdObject
	private StructureObject object;

	/**
	 * May be absent. When set, it is passed to VarTableView, and postConstruct adds the enclosing
	 * time interval to the part label.
	 */
	@Optional
	@Inject
	private VirtualRaster fixedRaster;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	@Inject
	private Scene scene;

	/**
	 * Exportable views of this part, shared through the local context. Every change stores a new
	 * list instance, so the property sees a different value rather than the same mutated list.
	 */
	@Inject
	@ContextValue(value = "exportable-items", scope = ContextScope.LOCAL)
	private Property<List<IExportable>> exportItems;

	@Inject
	private IEclipseContext context;

	/**
	 * Set by reload, which the injector calls during injection, so it is available by the time
	 * postConstruct runs. Used for the part label, view construction and the default save
	 * timestamp.
	 */
	private ITimeRangeFilter timeRangeFilter;

	/**
	 * Views created by createFX, kept by type. These lists decide which views are reloaded,
	 * refreshed, saved and disposed.
	 */
	private final List<Chart2DView> charts2DCache = new LinkedList<>();
	private final List<Chart3DView> charts3DCache = new LinkedList<>();
	private final List<SankeyChartView> sankeyCache = new LinkedList<>();
	private final List<VarTableView> varTablesCache = new LinkedList<>();
	private final List<ObjectPropertiesView> propertieViewsCache = new LinkedList<>();
	private final List<GraphChartView> graphCache = new LinkedList<>();
	private final List<Notes> notesCache = new LinkedList<>();
	/**
	 * Holds the values table for each chart view. A table is created the first time its chart's
	 * Values menu item is checked and is reused after that.
	 */
	private final Map<Chart2DView, ChartValuesTable> chart2DValuesTableCache = new HashMap<>();
	private final Map<Chart3DView, ChartValuesTable> chart3DValuesTableCache = new HashMap<>();
	/**
	 * Maps each values table to the ProgressIndicatorPane that wraps it, so hiding and then
	 * showing a table puts the same node back into the splitter.
	 */
	private final Map<ChartValuesTable, ProgressIndicatorPane> flatTablesNodeCache = new HashMap<>();

	/**
	 * Shared selection relay. Charts and tables write their selection here, and the listener set
	 * up in postConstruct pushes it to every data composition.
	 */
	private final SimpleObjectProperty<IDataSelection> dataSelection = new SimpleObjectProperty<>();

	/**
	 * Starts as a plain false property. createFX replaces it with Bindings.or over itself and each
	 * view's change flag, so hasChangesListener must sit on the latest binding to see every view.
	 */
	private ObservableBooleanValue hasChanges = new SimpleBooleanProperty();

	private ProgressIndicatorPane persistProgressIndicatorPane;
	private PersistenceWorker persistenceWorker;

	private Pane parent = null;
	/**
	 * Set while a selection is being pushed to the views, so selections those views report back
	 * during selectData are ignored rather than sent around again.
	 */
	private volatile boolean updatingSelection = false;

	/**
	 * Mirrors the combined change flag into the part's dirty state. The update is posted with
	 * runLater, so it takes effect on the FX thread.
	 */
	private final ChangeListener<Boolean> hasChangesListener = (observable, oldValue, newValue) -> {
		Platform.runLater(() -> {
			part.setDirty(newValue);
		});
	};

	/**
	 * Shows a placeholder label and returns at once. The thread it starts only posts the real work
	 * to the FX thread, so loading and building the view happen later, inside one transaction that
	 * the finally block closes.
	 */
	@PostConstruct
	public void postConstruct(BorderPane parent) throws IllegalConfigException {

		this.parent = parent;

		if (part.getLabel() == null) {
			part.setLabel("loading ..."); //$NON-NLS-1$
		}

		new Thread(() -> {
			Platform.runLater(() -> {

				Transaction trx = Transactions.begin();
				try {
					// A view node that was deleted since the part was saved reloads as null, and
					// the part is then hidden instead of being built.
					viewNode = ViewNodeDAO.get(trx, viewNode.getId());
					if (viewNode == null || object == null) {
						partService.hidePart(part, true);
						return;
					}

					viewNode.refreshReferenceObject();

					object = StructureObjectDAO.get(trx, object.getId());
					if (object == null) {
						partService.hidePart(part, true);
						return;
					}

					// The default label is the object's name. A local custom name replaces it,
					// with every {object} in it swapped for that name; for example "Load of
					// {object}" with object "Pump 1" becomes "Load of Pump 1".
					String lbl = object.toString();
					String localCustomName = viewNode.getLocalCustomName();
					if (localCustomName != null && !localCustomName.isEmpty()) {
						lbl = localCustomName.replaceAll("\\{object\\}", object.toString()); //$NON-NLS-1$
					}

					// a fixed raster shows the enclosing interval in the label
					if (fixedRaster != null) {
						// Maps the fixed raster one level up: Month becomes Year, Day becomes
						// Month, and any other raster becomes Day. A Day raster therefore shows
						// the month that contains the filter's start.
						VirtualRaster raster = fixedRaster;
						if (raster == VirtualRaster.Month) {
							raster = VirtualRaster.Year;
						} else if (raster == VirtualRaster.Day) {
							raster = VirtualRaster.Month;
						} else {
							raster = VirtualRaster.Day;
						}
						String rangeLbl = raster.getLabel(timeRangeFilter.getFrom());
						lbl = String.format("%s (%s)", lbl, rangeLbl); //$NON-NLS-1$
					}
					part.setLabel(lbl);

					List<IExportable> exportables = new LinkedList<>();

					// Exportable views are collected into this list while the tree is built and
					// published only once the whole tree is done.
					persistProgressIndicatorPane = new ProgressIndicatorPane(
							createFX(trx, viewNode, object, scene, exportables));
					// save hands its work to this worker, so save depends on this block having
					// run.
					persistenceWorker = new PersistenceWorker(persistProgressIndicatorPane);

					parent.setCenter(persistProgressIndicatorPane);

					exportItems.setValue(exportables);
					// The listener is attached only after createFX has finished replacing
					// hasChanges; attached earlier, it would stay on an older binding that lacks
					// later views.
					hasChanges.addListener(hasChangesListener);

					// Collects 2D and 3D charts, variable tables and both kinds of values tables
					// as data compositions. Sankey charts, graphs, notes and property views do not
					// receive selections.
					dataSelection.addListener((observable, oldValue, newValue) -> {

						IDataSelection selection = newValue;

						if (selection == null || updatingSelection) {
							return;
						}

						Collection<IDataComposition> dataCompositions = new LinkedList<>();
						dataCompositions.addAll(charts2DCache);
						dataCompositions.addAll(varTablesCache);
						dataCompositions.addAll(chart2DValuesTableCache.values());
						dataCompositions.addAll(chart3DValuesTableCache.values());
						dataCompositions.addAll(charts3DCache);

						updatingSelection = true;
						dataCompositions
								.forEach((dc) -> dc.selectData(selection.getEndTimestamp(), selection.getObject()));

						updatingSelection = false;
					});

				} catch (InjectionException exc) {
					logger.error("Injection Exception", exc); //$NON-NLS-1$
				} finally {
					Transactions.close(trx);
				}
			});
		}).start();
	}

	/**
	 * Creates the FX for a view node.
	 */
	protected Node createFX(Transaction trx, ViewNode viewNode, StructureObject structureObject, Scene scene,
			List<IExportable> exportablesNodes) {

		// Each call refreshes its own node, because child nodes arrive fresh from
		// ViewNodeDAO.getChildren.
		viewNode.refreshReferenceObject();
		Object content = null;

		// Picks the object this node shows. A fixed data object replaces the given one. Otherwise,
		// except for tab containers, the code searches this object and its parents for instances
		// of the data class. The given object is kept if it is among the results, the only result
		// is used if there is exactly one, and anything else logs an error and returns null.
		// Example: results [A, C] without the given B is an error, while results [A] switches to
		// A.
		if (viewNode.getDataClass() != null) {
			if (viewNode.getDataObject() != null) {
				if (!structureObject.equals(viewNode.getDataObject())) {
					structureObject = StructureObjectDAO.get(trx, viewNode.getDataObject().getId());
				}
			} else if (viewNode.getViewType() != ViewType.TabContainer) {
				StructureObject[] candidates = StructureObjectDAO.findObjects(trx, structureObject, viewNode.getDataClass(),
						SearchPolicy.ThisOrParent);
				if (candidates.length <= 0
						|| !Arrays.asList(candidates).contains(structureObject)) {
					if (candidates.length == 1) {
						structureObject = candidates[0];
					} else {
						String errorMessage = String.format(
								Messages.partdescriptors_ViewNodeInstancePart_CannotFindEnclosingInstance, viewNode,
								structureObject);
						logger.error(errorMessage);
						return null;
					}
				}
			}
		}

		// Each branch also needs the reference object to have the matching type. If it does not,
		// no branch builds content and only the document, or null, is returned.
		if (viewNode.getViewType() == ViewType.Chart2D && viewNode.getReferenceObject() instanceof Chart2D) {

			Chart2D chart2D = ChartDAO.loadNormalized(trx, viewNode.getReferenceObjectId());

			try {
				// A child context that holds this chart and the resolved object, so
				// Chart2DView.create can find them there without changing the part's context.
				IEclipseContext chart2DContext = context.createChild();
				chart2DContext.set(Chart2D.class, chart2D);
				chart2DContext.set(StructureObject.class, structureObject);

				Chart2DView chart2DView = Chart2DView.create(chart2D, chart2DContext);
				chart2DView.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
					dataSelection.set(newValue);
				});

				// During the first build the part listener is not attached yet, so replacing the
				// binding here needs no listener move, unlike in the menu action below.
				hasChanges = Bindings.or(hasChanges, chart2DView.hasChangesProperty());

				charts2DCache.add(chart2DView);
				exportablesNodes.add(chart2DView);

				// A vertical splitter that holds the chart on top and, while the Values item is
				// checked, its values table below it.
				SashPane spliter = new SashPane();
				spliter.getItems().add(chart2DView);
				spliter.setHorizontal(false);

				// chart2DView -> menu show values
				CheckMenuItem showTableValuesItem = new CheckMenuItem(Messages.partdescriptors_ViewNodeInstancePart_Values,
						new ImageView(ChartValuesTable.DEFAULT_ICON.toString()));
				// onAction runs after the check item has toggled, so an unchecked item means the
				// user is hiding the table: its pane is removed from the splitter and from the
				// export list. A checked item means the table should be shown, reusing an existing
				// table if there is one.
				showTableValuesItem.setOnAction((e) -> {

					if (!showTableValuesItem.isSelected()) {

						Node varTable = null;
						ChartValuesTable flatTable = null;
						// Finds the table's pane by its content type. If several match, the last
						// one wins.
						for (Node n : spliter.getItems()) {
							if (n instanceof ProgressIndicatorPane
									&& ((ProgressIndicatorPane) n).getContent() instanceof ChartValuesTable) {
								flatTable = (ChartValuesTable) ((ProgressIndicatorPane) n).getContent();
								varTable = n;
							}
						}
						if (varTable != null) {
							spliter.getItems().remove(varTable);

							List<IExportable> exportables = exportItems.getValue();
							exportables.remove(flatTable);
							exportItems.setValue(new LinkedList<>(exportables));
						}
						return;
					}

					ChartValuesTable flatTable = chart2DValuesTableCache.get(chart2DView);
					ProgressIndicatorPane flatTableNode;
					// First display: the table starts with the chart's value columns. Because the
					// part is already live at this point, the listener is moved from the old
					// binding to the new one so the table's edits can mark the part dirty.
					if (flatTable == null) {

						flatTable = new ChartValuesTable(chart2DView.toString());
						flatTable.getColumns().addAll(chart2DView.getVarValuesColumns());

						hasChanges.removeListener(hasChangesListener);
						hasChanges = Bindings.or(hasChanges, flatTable.hasChangesProperty());
						hasChanges.addListener(hasChangesListener);

						chart2DValuesTableCache.put(chart2DView, flatTable);
						flatTablesNodeCache.put(flatTable, flatTableNode = new ProgressIndicatorPane(flatTable));

						final ProgressIndicatorPane indicatorPane = flatTableNode;
						final ChartValuesTable valuesTable = flatTable;
						// While the chart is loading, the table shows a progress indicator. When
						// the chart becomes Ready, the table's columns are replaced with the
						// chart's current value columns.
						chart2DView.stateProperty().addListener((ChangeListener<UIObjectState>) (observable, oldValue,
								newValue) -> {
							UIObjectState newState = newValue;
							indicatorPane.showIndicator(newState == UIObjectState.Loading);
							if (newState == UIObjectState.Ready) {
								valuesTable.getColumns().setAll(chart2DView.getVarValuesColumns());
							}
						});

						valuesTable.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
							dataSelection.set(newValue);
						});

					} else {
						flatTableNode = flatTablesNodeCache.get(flatTable);
					}

					// The export list is rebuilt as a new instance each time the table is shown
					// again.
					List<IExportable> exportables = exportItems.getValue();
					exportables.add(flatTable);
					exportItems.setValue(new LinkedList<>(exportables));

					spliter.getItems().add(flatTableNode);
				});

				chart2DView.setContextMenu(new ContextMenu(showTableValuesItem));

				content = spliter;
			} catch (Exception exc) {
				// If building the chart fails, the error is logged and content stays null, so only
				// the document, or null, is returned for this node.
				logger.error("Error Creating Chart View", exc); //$NON-NLS-1$
			}
		} else if (viewNode.getViewType() == ViewType.Chart3D && viewNode.getReferenceObject() instanceof Chart3D) {

			// Built like the 2D chart, except that the view is not added to the export list and
			// exceptions here reach the caller.
			Chart3D chart3D = Chart3DDAO.loadNormalized(trx, viewNode.getReferenceObjectId());

			IEclipseContext chart3DContext = context.createChild();
			chart3DContext.set(Chart3D.class, chart3D);
			chart3DContext.set(StructureObject.class, structureObject);

			Chart3DView chart3DView = Chart3DView.create(chart3DContext);
			chart3DView.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
				dataSelection.set(newValue);
			});
			charts3DCache.add(chart3DView);

			hasChanges = Bindings.or(hasChanges, chart3DView.hasChangesProperty());

			SashPane spliter = new SashPane();
			spliter.getItems().add(chart3DView);
			spliter.setHorizontal(false);

			// chart3DView -> menu show values
			CheckMenuItem showTableValuesItem = new CheckMenuItem(Messages.partdescriptors_ViewNodeInstancePart_Values,
					new ImageView(ChartValuesTable.DEFAULT_ICON.toString()));
			// Same show and hide logic as for the 2D chart, using the 3D values table cache.
			showTableValuesItem.setOnAction((e) -> {

				if (!showTableValuesItem.isSelected()) {

					Node varTable = null;
					ChartValuesTable flatTable = null;
					for (Node n : spliter.getItems()) {
						if (n instanceof ProgressIndicatorPane
								&& ((ProgressIndicatorPane) n).getContent() instanceof ChartValuesTable) {
							flatTable = (ChartValuesTable) ((ProgressIndicatorPane) n).getContent();
							varTable = n;
						}
					}
					if (varTable != null) {
						spliter.getItems().remove(varTable);

						List<IExportable> exportables = exportItems.getValue();
						exportables.remove(flatTable);
						exportItems.setValue(new LinkedList<>(exportables));
					}
					return;
				}

				ChartValuesTable flatTable = chart3DValuesTableCache.get(chart3DView);
				ProgressIndicatorPane flatTableNode;
				if (flatTable == null) {

					flatTable = new ChartValuesTable(chart3DView.toString());
					flatTable.getColumns().addAll(chart3DView.getVarValuesColumns());

					hasChanges.removeListener(hasChangesListener);
					hasChanges = Bindings.or(hasChanges, flatTable.hasChangesProperty());
					hasChanges.addListener(hasChangesListener);

					chart3DValuesTableCache.put(chart3DView, flatTable);
					flatTablesNodeCache.put(flatTable, flatTableNode = new ProgressIndicatorPane(flatTable));

					final ProgressIndicatorPane indicatorPane = flatTableNode;
					final ChartValuesTable valuesTable = flatTable;
					chart3DView.stateProperty().addListener(
							(ChangeListener<UIObjectState>) (observable, oldValue, newValue) -> {
								UIObjectState newState = newValue;
								indicatorPane.showIndicator(newState == UIObjectState.Loading);
								if (newState == UIObjectState.Ready) {
									valuesTable.getColumns().setAll(chart3DView.getVarValuesColumns());
								}
							});

					valuesTable.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
						dataSelection.set(newValue);
					});

				} else {
					flatTableNode = flatTablesNodeCache.get(flatTable);
				}

				List<IExportable> exportables = exportItems.getValue();
				exportables.add(flatTable);
				exportItems.setValue(new LinkedList<>(exportables));

				spliter.getItems().add(flatTableNode);
			});

			chart3DView.setContextMenu(new ContextMenu(showTableValuesItem));

			content = spliter;

		} else if (viewNode.getViewType() == ViewType.SankeyChart
				&& viewNode.getReferenceObject() instanceof SankeyChart) {

			// Sankey views do not take part in change tracking, selection or export; they are only
			// reloaded and refreshed.
			SankeyChart chart = SankeyChartDAO.loadNormalized(trx, viewNode.getReferenceObjectId());

			SankeyChartView sankeyView = new SankeyChartView(chart, structureObject, timeRangeFilter);
			sankeyCache.add(sankeyView);
			content = sankeyView;
		} else if (viewNode.getViewType() == ViewType.Table && viewNode.getReferenceObject() instanceof Table) {

			// Variable tables take part in selection, change tracking and export. They also
			// receive the window and fixedRaster.
			Table table = TableDAO.loadNormalized(trx, viewNode.getReferenceObjectId());

			VarTableView vtv = new VarTableView(table, structureObject, scene.getWindow(), timeRangeFilter, fixedRaster);
			vtv.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
				dataSelection.set(newValue);
			});
			hasChanges = Bindings.or(hasChanges, vtv.hasChangesProperty());
			varTablesCache.add(vtv);
			exportablesNodes.add(vtv);
			content = vtv;
		} else if (viewNode.getViewType() == ViewType.ObjectProperties) {

			// Property views only track changes. They appear in no refresh or reload loop and are
			// used again only by save.
			ObjectPropertiesView opv = new ObjectPropertiesView(structureObject);
			hasChanges = Bindings.or(hasChanges, opv.hasChangesProperty());
			propertieViewsCache.add(opv);
			content = opv;
		} else if (viewNode.getViewType() == ViewType.GraphChart) {
			GraphChart graphChart = GraphDefinitionDAO.get(trx, viewNode.getReferenceObjectId());
			// The graph view is given the structureObject resolved for this node.
			GraphChartView gv = new GraphChartView(structureObject, graphChart, timeRangeFilter);
			hasChanges = Bindings.or(hasChanges, gv.hasChangesProperty());
			// setAdjustable(false) is called on every graph view built here.
			gv.setAdjustable(false);
			graphCache.add(gv);
			content = gv;
		} else if (viewNode.getViewType() == ViewType.Notes) {
			Notes notes = new Notes(structureObject, timeRangeFilter);
			hasChanges = Bindings.or(hasChanges, notes.hasChangesProperty());
			notesCache.add(notes);
			content = notes;
		} else if (viewNode.getViewType() == ViewType.TabContainer) {

			// Tabs sit at the bottom and cannot be closed. Tree-item children are skipped. Without
			// a data class, each child gets one tab for the same object. With a data class but no
			// fixed data object, each child gets one tab per object found, so 2 children and 3
			// found objects give 6 tabs grouped by child. A fixed data object gives one tab per
			// child for the reloaded object.
			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
			tabPane.setSide(Side.BOTTOM);
			for (ViewNode childViewNode : ViewNodeDAO.getChildren(trx, viewNode)) {
				if (childViewNode.isTreeItem()) {
					continue;
				}

				childViewNode.setParent(viewNode);

				if (viewNode.getDataClass() == null) {
					Node childNode = createFX(trx, childViewNode, structureObject, scene, exportablesNodes);
					if (childNode != null) {
						String text = childViewNode.getLocalCustomName();
						if (text == null || text.isBlank()) {
							// Without a custom name, the tab title falls back to the built node's
							// toString.
							text = childNode.toString();
						}
						Tab tab = new Tab(text, childNode);
						tabPane.getTabs().add(tab);
					}
				} else {
					if (viewNode.getDataObject() == null) {
						SearchPolicy searchPolicy = viewNode.getDataObjectSearchPolicy() != null
								? viewNode.getDataObjectSearchPolicy()
								: SearchPolicy.Auto;
						StructureObject[] structureObjects = StructureObjectDAO.findObjects(trx, structureObject,
								viewNode.getDataClass(), searchPolicy);
						for (StructureObject object : structureObjects) {
							Node childNode = createFX(trx, childViewNode, object, scene, exportablesNodes);
							if (childNode != null) {
								String text = childViewNode.getLocalCustomName();
								if (text == null || text.isBlank()) {
									text = object.toString();
								}
								Tab tab = new Tab(text, childNode);
								tabPane.getTabs().add(tab);
							}
						}
					} else {
						StructureObject rSo = StructureObjectDAO.get(trx, viewNode.getDataObject().getId());
						Node childNode = createFX(trx, childViewNode, rSo, scene, exportablesNodes);
						if (childNode != null) {
							String text = childViewNode.getLocalCustomName();
							if (text == null || text.isBlank()) {
								text = rSo.toString();
							}
							Tab tab = new Tab(text, childNode);
							tabPane.getTabs().add(tab);
						}
					}
				}
			}

			content = tabPane;
		} else if (viewNode.getViewType() == ViewType.SplitContainer) {

			// Every non-tree child is built against the same object. Children that return null are
			// left out, which changes the child count that the split data is checked against.
			List<Node> childNodes = new LinkedList<>();
			int[] splitData = null;
			for (ViewNode childViewNode : ViewNodeDAO.getChildren(trx, viewNode)) {
				if (childViewNode.isTreeItem()) {
					continue;
				}

				childViewNode.setParent(viewNode);

				Node childNode = createFX(trx, childViewNode, structureObject, scene, exportablesNodes);

				if (childNode != null) {
					// In a fixed split, each child is made to grow along the split direction
					// inside the GridPane.
					if (viewNode.isSplitContainerFixed()) {
						if (viewNode.getSplitContainerOrientation() == Orientation.HORIZONTAL) {
							GridPane.setHgrow(childNode, Priority.ALWAYS);
						} else {
							GridPane.setVgrow(childNode, Priority.ALWAYS);
						}
					}
					childNodes.add(childNode);
				}
			}

			// Split data holds one integer per built child, separated by "|". For example "30|70"
			// with two children gives [30, 70], which become percentages in a fixed split or
			// weights in a SashPane. A count mismatch or a number that fails to parse drops the
			// split data.
			if (viewNode.getSplitContainerData() != null) {
				String[] sarr = viewNode.getSplitContainerData().split("\\|"); //$NON-NLS-1$
				if (sarr.length == childNodes.size()) {
					try {
						splitData = new int[sarr.length];
						for (int i = 0; i < sarr.length; i++) {
							splitData[i] = Integer.parseInt(sarr[i]);
						}
					} catch (Exception exc) {
						splitData = null;
					}
				}
			}

			// A fixed split is a GridPane with one row (horizontal) or one column (vertical). That
			// line grows to fill the space, and its cells are sized by the split percentages if
			// there are any.
			if (viewNode.isSplitContainerFixed()) {
				GridPane pane = new GridPane();

				if (viewNode.getSplitContainerOrientation() == Orientation.HORIZONTAL) {
					pane.addRow(0, childNodes.toArray(new Node[0]));

					RowConstraints rc = new RowConstraints();
					rc.setMaxHeight(Double.POSITIVE_INFINITY);
					rc.setVgrow(Priority.ALWAYS);
					pane.getRowConstraints().add(rc);

					if (splitData != null) {
						for (double splitPercentage : splitData) {
							ColumnConstraints cc = new ColumnConstraints();
							cc.setPercentWidth(splitPercentage);
							pane.getColumnConstraints().add(cc);
						}
					}
				} else {
					pane.addColumn(0, childNodes.toArray(new Node[0]));

					ColumnConstraints cc = new ColumnConstraints();
					cc.setMaxWidth(Double.POSITIVE_INFINITY);
					cc.setHgrow(Priority.ALWAYS);
					pane.getColumnConstraints().add(cc);

					if (splitData != null) {
						for (double splitPercentage : splitData) {
							RowConstraints rc = new RowConstraints();
							rc.setPercentHeight(splitPercentage);
							pane.getRowConstraints().add(rc);
						}
					}
				}

				content = pane;
			} else {
				// A non-fixed split is a SashPane whose weights come from the split data when that
				// data is valid.
				SashPane splitPane = new SashPane();
				splitPane.getItems().addAll(childNodes.toArray(new Node[0]));
				splitPane.setHorizontal(viewNode.getSplitContainerOrientation() == Orientation.HORIZONTAL);
				if (splitData != null) {
					splitPane.setWeights(splitData);
				}
				content = splitPane;
			}
		}
		// handle document...
		if (!viewNode.isShowDocument() || viewNode.getDocument() == null) {
			return (Node) content;
		}

		RichTextArea richTextArea = new RichTextArea();
		richTextArea.setEditable(false);
		richTextArea.setDocument(viewNode.getDocument());

 		// When no content was built, the read-only document alone stands in for this node.
 		if (content == null) {
			return richTextArea;
		}
		
		// With ContentCentered, the content goes in the BorderPane center and the document on the
		// chosen side; otherwise the two swap places. Example: ContentCentered with Left puts the
		// chart in the center and the document on the left.
		Object firstPart = viewNode.getDocumentPlacementPolicy() == ViewNodeDocumentPlacementPolicy.ContentCentered ? (Node) content : richTextArea; 
		Object secondPart = viewNode.getDocumentPlacementPolicy() == ViewNodeDocumentPlacementPolicy.ContentCentered ? richTextArea : (Node) content;
		
		// The stored preferred width and height apply to the side element, and only when it is a
		// Region.
		if (secondPart instanceof Region) {
			if (viewNode.getDocumentPreferedWidth() != null) {
				((Region)secondPart).setPrefWidth(viewNode.getDocumentPreferedWidth());
			}
			if (viewNode.getDocumentPreferedHeight() != null) {
				((Region)secondPart).setPrefHeight(viewNode.getDocumentPreferedHeight());
			}
		}

		// The BorderPane constructor order is center, top, right, bottom, left, so each case puts
		// secondPart on the named side.
		switch (viewNode.getDocumentPosition()) {
		case Top:
			return new BorderPane((Node) firstPart, (Node) secondPart, null, null, null);
		case Bottom:
			return new BorderPane((Node) firstPart, null, null, (Node) secondPart, null);
		case Left:
			return new BorderPane((Node) firstPart, null, null, null, (Node) secondPart);
		case Right:
			return new BorderPane((Node) firstPart, null, (Node) secondPart, null, null);
		// The tab modes ignore the placement policy: MainTab puts the document tab first,
		// SecondaryTab puts the content tab first.
		case MainTab:
			Tab richtTextTab = new Tab("Document", richTextArea); //$NON-NLS-1$
			Tab contentTab = new Tab("Content", (Node) content); //$NON-NLS-1$
			return new TabPane(richtTextTab, contentTab);
		case SecondaryTab:
			richtTextTab = new Tab("Document", richTextArea); //$NON-NLS-1$
			contentTab = new Tab("Content", (Node) content); //$NON-NLS-1$
			return new TabPane(contentTab, richtTextTab);
		default:
			throw new IllegalArgumentException("Unexpected value: " + viewNode.getDocumentPosition()); //$NON-NLS-1$
		}
	}

	/**
	 * Reloads every cached chart, table, graph and notes view. Property views and values tables
	 * are not reloaded. save calls this after a save with no failed charts.
	 */
	@Refresh
	public void refresh() {

		for (Chart2DView chartView : charts2DCache) {
			chartView.reloadData();
		}

		for (Chart3DView chartView : charts3DCache) {
			chartView.reloadData();
		}

		for (SankeyChartView sankeyView : sankeyCache) {
			sankeyView.reloadData();
		}

		for (VarTableView vtv : varTablesCache) {
			vtv.reloadData();
		}

		for (GraphChartView gv : graphCache) {
			gv.reloadData();
		}

		for (Notes n : notesCache) {
			n.reloadData();
		}
	}

	/**
	 * Same as refresh, except that controls in failed are not reloaded, so 3D charts whose save
	 * failed keep the state they had before the save.
	 */
	@Refresh
	public void refreshOnlyNotfailed(List<Control> failed) {

		for (Chart2DView chartView : charts2DCache) {
			if (!failed.contains(chartView)) {
				chartView.reloadData();
			}
		}

		for (Chart3DView chartView : charts3DCache) {
			if (!failed.contains(chartView)) {
				chartView.reloadData();
			}
		}

		for (SankeyChartView sankeyView : sankeyCache) {
			if (!failed.contains(sankeyView)) {
				sankeyView.reloadData();
			}
		}

		for (VarTableView vtv : varTablesCache) {
			if (!failed.contains(vtv)) {
				vtv.reloadData();
			}
		}

		for (GraphChartView gv : graphCache) {
			if (!failed.contains(gv)) {
				gv.reloadData();
			}
		}

		for (Notes n : notesCache) {
			if (!failed.contains(n)) {
				n.reloadData();
			}
		}
	}

	/**
	 * Does nothing when no view reports changes. Otherwise the actual saving runs as a job handed
	 * to the persistence worker.
	 */
	@Persist
	public void save() {

		if (!hasChanges.get()) {
			return;
		}

		parent.requestFocus();

		// First collects the unrasterized changes from the variable tables, grouped by column and
		// labelled "name [unit]", for example "Flow [kWh]". Graph changes are added as one group
		// per change, keyed by physical unit and full instance name.
		PersistenceJob onSave = () -> {

			Map<ChangeGroup, List<SupplementValueChange>> unrasterizedChanges = new HashMap<>();
			for (VarTableView table : varTablesCache) {
				for (Map.Entry<Column, List<SupplementValueChange>> entry : table.getColumnSupplementValueChanges()
						.entrySet()) {
					Column column = entry.getKey();

					ChangeGroup changeGroup = new ChangeGroup(
							String.format("%s [%s]", column.getLocalName(), //$NON-NLS-1$
									column.getResultDisplayMeasuringUnit().getDisplayUnitText(DisplayUnitFormat.SIMPLE)),
							column.getLocalName());

					for (SupplementValueChange svc : entry.getValue()) {
						if (svc.isUnrasterizedValue()) {
							List<SupplementValueChange> cc;
							if ((cc = unrasterizedChanges.get(changeGroup)) == null) {
								cc = new LinkedList<>();
								unrasterizedChanges.put(changeGroup, cc);
							}
							cc.add(svc);
						}
					}
				}
			}

			for (GraphChartView graph : graphCache) {
				for (SupplementValueChange svc : graph.getSupplementValuesChanges()) {
					VariableInstance instance = svc.getInstance();
					String name = String.format("[%s]", instance.getVariable().getPhysicalUnit()); //$NON-NLS-1$
					String shortName = instance.getFullName();

					ChangeGroup changeGroup = new ChangeGroup(name, shortName);
					unrasterizedChanges.put(changeGroup, Collections.singletonList(svc));
				}
			}

			// Defaults are the start of the time range and no deletion of later values. When
			// unrasterized changes exist, a dialog is shown on the FX thread and waited for. Any
			// result other than OK ends the job before anything is saved; OK takes the start time
			// and the overwrite choice from the dialog.
			Instant unrasterizedValuesTs = timeRangeFilter.getFrom();
			boolean deleteLaterUnrasterizedValues = false;
			if (!unrasterizedChanges.isEmpty()) {

				Pair<SaveSupplementValueChangesDialog, ButtonType> dialogResult = FXUtils.runAndWait(() -> {
					SaveSupplementValueChangesDialog ssvcDialog = new SaveSupplementValueChangesDialog(scene.getWindow(),
							unrasterizedChanges, timeRangeFilter);
					return new Pair<>(ssvcDialog, ssvcDialog.showAndWait().get());
				});

				if (dialogResult.getValue() != ButtonType.OK) {
					return;
				}

				unrasterizedValuesTs = dialogResult.getKey().getChangeFrom();
				deleteLaterUnrasterizedValues = dialogResult.getKey().isOverwriteValues();
			}

			// Variable tables and graphs save with the chosen timestamp and overwrite option.
			// Values tables, property views and notes save on their own.
			for (VarTableView table : varTablesCache) {
				if (table.hasChanges()) {
					table.saveChanges(unrasterizedValuesTs, deleteLaterUnrasterizedValues);
				}
			}

			for (GraphChartView graph : graphCache) {
				if (graph.hasChanges()) {
					graph.saveChanges(unrasterizedValuesTs, deleteLaterUnrasterizedValues);
				}
			}

			for (ChartValuesTable table : chart2DValuesTableCache.values()) {
				if (table.hasChanges()) {
					table.saveChanges();
				}
			}

			for (ChartValuesTable table : chart3DValuesTableCache.values()) {
				if (table.hasChanges()) {
					table.saveChanges();
				}
			}

			for (ObjectPropertiesView obv : propertieViewsCache) {
				if (obv.hasChanges()) {
					obv.saveChanges();
				}
			}

			for (Notes notes : notesCache) {
				if (notes.hasChanges()) {
					notes.saveChanges();
				}
			}

			// All changed 2D charts share one transaction. Their change flags are reset only after
			// a synchronous commit succeeds, so a failure leaves them marked as changed.
			if (charts2DCache.stream().anyMatch(c -> c.hasChanges())) {
				Transaction trx = Transactions.begin();
				try {
					for (Chart2DView chart : charts2DCache) {
						if (chart.hasChanges()) {
							chart.saveChanges(trx);
						}
					}
					Transactions.commitSync(trx);

					for (Chart2DView chart : charts2DCache) {
						if (chart.hasChanges()) {
							chart.resetChanges();
						}
					}
				} finally {
					Transactions.close(trx);
				}
			}

			List<Control> failedCharts = new ArrayList<Control>();
			// For 3D charts, an ExpectedError result marks that chart as failed and the others
			// still save. Any other DAO error is rethrown, so the transaction is closed without a
			// commit.
			if (charts3DCache.stream().anyMatch(c -> c.hasChanges())) {
				Transaction trx = Transactions.begin();
				try {
					for (Chart3DView chart : charts3DCache) {
						if (chart.hasChanges()) {
							try {
								chart.saveChanges(trx);
							} catch (DAOOperationException e) {
								if (e.getOperationResult().getType() == ResultType.ExpectedError) {
									failedCharts.add(chart);
								} else
									throw e;
							}
						}
					}
					Transactions.commitSync(trx);

					// Pending changes are cleared only for charts that saved, so failed charts
					// stay changed.
					for (Chart3DView chart : charts3DCache) {
						if (chart.hasChanges() && !failedCharts.contains(chart)) {
							chart.clearCharacteristicFunctionChanges();
						}
					}
				} finally {
					Transactions.close(trx);
				}
			}

			if (failedCharts.size() > 0)
				refreshOnlyNotfailed(failedCharts);
			else
				refresh();

		};

		// Save errors are shown in an exception dialog that uses the part's error message as its
		// content text.
		Consumer<Exception> onError = (exc) -> {
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText(Messages.partdescriptors_ViewNodeInstancePart_ErrorSavingSupplValues);
			dlg.show();
		};

		persistenceWorker.persist(onSave, null, onError);
	}

	/**
	 * Method injection calls this again whenever the context's ITimeRangeFilter changes. On the
	 * first call, during injection, the caches are still empty; later calls pass the new filter to
	 * each cached view.
	 */
	@Inject
	public void reload(ITimeRangeFilter timeRangeFilter) {
		this.timeRangeFilter = timeRangeFilter;

		for (Chart2DView chartView : charts2DCache) {
			chartView.loadData(timeRangeFilter);
		}

		for (Chart3DView chart3DView : charts3DCache) {
			chart3DView.loadData(timeRangeFilter);
		}

		for (SankeyChartView sankeyView : sankeyCache) {
			sankeyView.loadData(timeRangeFilter);
		}

		for (VarTableView vtv : varTablesCache) {
			vtv.loadData(timeRangeFilter);
		}

		for (GraphChartView gv : graphCache) {
			gv.loadData(timeRangeFilter);
		}

		for (Notes notes : notesCache) {
			notes.loadData(timeRangeFilter);
		}
	}

	/**
	 * Writes the view node and the structure object through the id-object serializer under their
	 * class names. A null field is skipped.
	 */
	@PersistState
	public void persistUIState(Memento state) {

		if (viewNode != null) {
			state.put(ViewNode.class.getName(), viewNode, "fx.idobject_serializer"); //$NON-NLS-1$
		}

		if (object != null) {
			state.put(StructureObject.class.getName(), object, "fx.idobject_serializer"); //$NON-NLS-1$
		}
	}

	/**
	 * Disposes the chart views and their values tables and clears those caches. Variable tables
	 * first save their column layout, then the part's export list, worker and parent content are
	 * cleared.
	 */
	@PreDestroy
	public void preDestroy() {

		for (Chart2DView chart : charts2DCache) {
			chart.dispose();
		}
		charts2DCache.clear();

		for (Chart3DView chart : charts3DCache) {
			chart.dispose();
		}
		charts3DCache.clear();

		if (!varTablesCache.isEmpty()) {
			// All column-layout saves share one transaction that is committed asynchronously. Any
			// exception rolls back every layout save in it.
			Transaction trx = Transactions.begin();
			try {

				for (VarTableView table : varTablesCache) {
					ColumnsPersistedState state = new ColumnsPersistedState();
					// Captures the columns of the TableView found inside the variable table and
					// stores them, as text, in the table's last view preferences.
					state.persistColumns(FXUtils.findChild(table, TableView.class).getColumns());
					table.getLastViewPrefs().setColumnsPersistedState(state.toString());
					TableViewPrefsDAO.saveOrUpdate(trx, table.getLastViewPrefs());
					table.dispose();
				}
				varTablesCache.clear();
				Transactions.commitAsync(trx);
			} catch (Exception exc) {
				Transactions.rollback(trx);
			} finally {
				Transactions.close(trx);
			}
		}

		for (ChartValuesTable cvt : chart2DValuesTableCache.values()) {
			cvt.dispose();
		}
		chart2DValuesTableCache.clear();

		for (ChartValuesTable cvt : chart3DValuesTableCache.values()) {
			cvt.dispose();
		}
		chart3DValuesTableCache.clear();

		flatTablesNodeCache.clear();

		exportItems.setValue(null);
		persistProgressIndicatorPane = null;
		persistenceWorker = null;

		parent.getChildren().clear();
		// Only asks for a garbage collection; the JVM may ignore it.
		System.gc();
	}
}
