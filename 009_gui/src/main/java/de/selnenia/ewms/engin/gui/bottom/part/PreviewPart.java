/*
 * Shows a preview of one chart or table definition in a bottom panel, with a combo box for picking
 * the structure object the view is drawn for. The object to preview arrives through the context
 * value under PREVIEW_OBJECT_CTX_KEY. refresh reloads it by id in a transaction, gathers the
 * structure objects of its classes and places a matching view node in the center of the
 * BorderPane. A new time range filter is pushed to the current view, and that view is published as
 * the single exportable item when it supports export. The refreshing flag stops the combo box
 * listener from re-entering refresh while refresh sets the selection itself.
 */
package de.selnenia.ewms.engin.gui.bottom.part;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.Chart3DView;
import de.selnenia.ewms.core.fx.charts.SankeyChartView;
import de.selnenia.ewms.core.fx.model.IDataComposition;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.di.ContextValue;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class PreviewPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.bottom.preview";

	public static final String PREVIEW_OBJECT_CTX_KEY = "preview-object";

	@Log
	@Inject
	private Logger logger;

	@Inject
	private IEclipseContext context;

	/**
	 * Holds the combo box items; refresh replaces them with the sorted objects of the definition
	 * being previewed.
	 */
	private final ObservableList<StructureObject> objects = FXCollections.observableArrayList();

	private final Label noContentLabel = new Label("No View Content.");
	private final ComboBox<StructureObject> objectCb = new ComboBox<>(objects);

	private BorderPane parent;

	/**
	 * The view currently shown; viewObject is the definition it was built from and timeRangeFilter
	 * is the last injected filter, which is handed to views built later.
	 */
	private Node viewNode;
	private Object viewObject;
	private ITimeRangeFilter timeRangeFilter;

	@Inject
	private Scene scene;

	@Inject
	private ThreadSynchronize sync;

	@Inject
	@ContextValue("exportable-items")
	private Property<List<IExportable>> exportItems;

	@PostConstruct
	public void postConstruct(BorderPane p) {
		Label l = new Label("Structure Object");
		l.setPadding(new Insets(5.0));
		this.objectCb.setPromptText("Select Structure Object");
		this.objectCb.setCellFactory(lv -> new UIModelListCell());
		this.objectCb.setButtonCell(new UIModelListCell());
		HBox box = new HBox(10, l, objectCb) {
			{
				setPadding(new Insets(5));
			}
		};
		p.setTop(box);
		p.setCenter(noContentLabel);
		objectCb.valueProperty().addListener((InvalidationListener) (il) -> {
			refresh();
		});
		this.parent = p;
		refresh();
		updateEportables();
	}

	@Inject
	private void updatePreview(@Optional @Named(PreviewPart.PREVIEW_OBJECT_CTX_KEY) Object obj) {
		this.viewObject = obj;
		this.refresh();
		updateEportables();
	}

	/**
	 * Publishes the current view as the only exportable item; when the view is not IExportable,
	 * the property keeps its previous list.
	 */
	private void updateEportables() {
		if (viewNode instanceof IExportable) {
			LinkedList<IExportable> exportables = new LinkedList<>();
			exportables.add((IExportable) viewNode);
			exportItems.setValue((List<IExportable>) exportables);
		}
	}

	@Inject
	private void setTimeRangeFilter(ITimeRangeFilter timerangeFilter) {
		this.timeRangeFilter = timerangeFilter;
		if (viewNode instanceof Chart2DView) {
			((Chart2DView) viewNode).loadData(timerangeFilter);
		} else if (viewNode instanceof Chart3DView) {
			((Chart3DView) viewNode).loadData(timerangeFilter);
		} else if (viewNode instanceof VarTableView) {
			((VarTableView) viewNode).loadData(timerangeFilter);
		} else if (viewNode instanceof SankeyChartView) {
			((SankeyChartView) viewNode).loadData(timerangeFilter);
		}
	}

	@Refresh(refreshClasses = { Chart2D.class, Chart3D.class, YAxis.class, SeriesGroup.class, VarSeries2D.class,
			VarSeries3D.class, Table.class, ColumnGroup.class, Column.class })
	public void refresh() {
		// The refreshing check ends the recursion that objectCb.setValue below causes by firing
		// the combo box listener.
		if (refreshing || parent == null)
			return;
		try {
			refreshing = true;
			StructureObject so = objectCb.getValue();
			if (viewNode instanceof IDataComposition) {

				// The node is detached from the panel before it is disposed, so the panel holds no
				// disposed view.
				parent.setCenter(null);

				IDataComposition dataComp = (IDataComposition) viewNode;
				dataComp.dispose();
				viewNode = null;

			}
			if (viewObject instanceof Chart2D) {
				Chart2D var = (Chart2D) viewObject;
				// A definition without an id is not loaded, so nothing new is shown for it.
				if (var.getId() != null) {
					Transaction trx = Transactions.begin();
					try {
						var = ChartDAO.loadNormalized(trx, var.getId());

						// There is nothing to draw when there is no characteristic series and
						// every Y axis has an empty series list.
						if (var.getCharacteristic2DSeries() == null
								&& var.getYAxes().stream().filter(d -> !d.getSeries().isEmpty()).count() == 0) {
							return;
						}

						// The TreeSet sorts the objects and drops duplicates that several
						// structure classes share, so the combo box lists each object once.
						Set<StructureObject> objects = new TreeSet<StructureObject>();
						for (StructureClass clazz : var.getStructureClasses()) {
							objects.addAll(Arrays.asList(StructureClassDAO.getAllObjects(trx, clazz.getId())));
						}

						if (objects.isEmpty()) {
							return;
						}

						// Keeps the user's selection if the new definition still offers it, and
						// otherwise picks the first object in sort order; a selection X with
						// objects {A, B} gives A.
						if (so == null || !objects.contains(so))
							so = objects.iterator().next();

						this.viewObject = var;
						this.viewNode = Chart2DView.create(var, so, context.createChild());
						this.objects.setAll(objects);
						objectCb.setValue(so);
						parent.setCenter(viewNode);

					} catch (Exception e) {
						// Only this branch catches errors, logs them and leaves the panel empty;
						// in the other branches exceptions leave refresh after the transaction is
						// closed.
						logger.error("Error creating chart view", e);
						return;
					} finally {
						// Running in finally also closes the transaction on the early returns
						// above.
						Transactions.close(trx);
					}

				}
			} else if (viewObject instanceof Chart3D) {
				Chart3D var = (Chart3D) viewObject;
				if (var.getId() != null) {
					Transaction trx = Transactions.begin();
					try {
						var = Chart3DDAO.loadNormalized(trx, var.getId());

						if (var.getDataStructureClass() == null) {
							return;
						}

						Set<StructureObject> objects = new TreeSet<StructureObject>();
						// A 3D chart takes its objects from its single data structure class.
						objects.addAll(Arrays.asList(StructureClassDAO.getAllObjects(trx, var.getDataStructureClass())));

						if (objects.isEmpty()) {
							return;
						}

						if (so == null || !objects.contains(so))
							so = objects.iterator().next();

						this.viewObject = var;
						this.viewNode = new Chart3DView(var, so, scene, timeRangeFilter);
						this.objects.setAll(objects);
						objectCb.setValue(so);
						parent.setCenter(viewNode);

					} finally {
						Transactions.close(trx);
					}
				}
			} else if (viewObject instanceof Table) {
				Table var = (Table) viewObject;
				if (var.getId() != null) {
					Transaction trx = Transactions.begin();
					try {
						var = TableDAO.loadNormalized(trx, var.getId());

						if (var.getStructureClass() == null) {
							return;
						}

						Set<StructureObject> objects = new TreeSet<StructureObject>(
								Arrays.asList(StructureClassDAO.getAllObjects(trx, var.getStructureClass().getId())));

						if (objects.isEmpty()) {
							return;
						}

						if (so == null || !objects.contains(so))
							so = objects.iterator().next();

						this.viewObject = var;
						this.viewNode = new VarTableView(var, so, scene.getWindow(), timeRangeFilter);
						this.objects.setAll(objects);
						objectCb.setValue(so);
						parent.setCenter(viewNode);
					} finally {
						Transactions.close(trx);
					}
				}
			} else if (viewObject instanceof SankeyChart) {
				SankeyChart var = (SankeyChart) viewObject;
				if (var.getId() != null) {
					Transaction trx = Transactions.begin();
					try {
						var = SankeyChartDAO.loadNormalized(trx, var.getId());

						if (var.getStructureClass() == null) {
							return;
						}

						Set<StructureObject> objects = new TreeSet<StructureObject>(
								Arrays.asList(StructureClassDAO.getAllObjects(trx, var.getStructureClass().getId())));

						if (objects.isEmpty()) {
							return;
						}

						if (so == null || !objects.contains(so))
							so = objects.iterator().next();

						this.viewObject = var;
						this.viewNode = new SankeyChartView(var, so, timeRangeFilter);
						this.objects.setAll(objects);
						objectCb.setValue(so);
						parent.setCenter(viewNode);
					} finally {
						Transactions.close(trx);
					}
				}
			}
		} finally {
			// Runs on every exit, including early returns and exceptions, so refreshing is reset
			// and later refreshes are not blocked.
			System.gc();
			refreshing = false;
		}
	}

	/**
	 * Guard against re-entering refresh; volatile makes each write visible to other threads.
	 */
	private volatile boolean refreshing = false;

	@org.eclipse.e4.ui.di.Focus
	public void onFocus() {
		updateEportables();
	}

}
