/*
 * A JavaFX control that shows value columns in a tree table drawn by its skin, keeps track of the
 * selected timestamp and collects pending supplement value changes. The skin is built once in the
 * constructor, returned by createDefaultSkin, and supplies the table view used as the export
 * object. Edits queued in the change list drive the hasChanges binding, and saveChanges writes
 * them through the DAO and then clears the list.
 */
package de.selnenia.ewms.core.fx.tables;

import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.fx.model.DataSelection;
import de.selnenia.ewms.core.fx.model.IDataComposition;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.skins.ChartValuesTableSkin;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.resources.Resources;

import java.net.URL;
import java.time.Instant;
import java.util.Collection;
import java.util.concurrent.Future;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeTableView;

public class ChartValuesTable extends Control implements IDataComposition, IExportable {
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/all_instances.gif" ); //$NON-NLS-1$ //$NON-NLS-2$
	
	private final ObservableList<VarValuesColumn> columns = FXCollections.observableArrayList();
	private final SimpleObjectProperty<IDataSelection> selectedData = new SimpleObjectProperty<IDataSelection>();
	private final ObservableList<SupplementValueChange> varValuesChanges = FXCollections.observableArrayList();
	/**
	 * Stays true while at least one pending change is queued and recomputes on every list change,
	 * so resetChanges turns it back to false.
	 */
	private final ObservableBooleanValue hasChanges = Bindings.isNotEmpty(varValuesChanges);
	
	private final ChartValuesTableSkin skin;
	private final String title;
	
	public ChartValuesTable(final String title) {
		this.title = title;
		// Built once here; createDefaultSkin returns this same instance and getReportObject reads
		// its table view, so both see one table.
		this.skin = new ChartValuesTableSkin(this);
	}
	
	public ChartValuesTable(final String title, final Collection<VarValuesColumn> columns) {
		this(title);
		this.columns.addAll(columns);
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		return skin;
	}
	
	public ObservableList<VarValuesColumn> getColumns() {
		return this.columns;
	}
	
	@Override
	public void selectData(final Instant atTimestamp, final Object data) {
		// Only the timestamp is compared and the data argument is ignored; a new selection is
		// published only for a non-null timestamp that differs from the current end timestamp, so
		// selecting the same instant twice fires no change.
		final Instant oldTimestamp = this.selectedData.getValue() != null ? this.selectedData.getValue().getEndTimestamp() : null;
		if(atTimestamp != null && !atTimestamp.equals(oldTimestamp)) {
			this.selectedData.set(new DataSelection(atTimestamp, null));
		}
	}
	
	@Override
	public ReadOnlyProperty<IDataSelection> dataSelectionProperty() {
		return selectedData;
	}
	
	public ObservableList<SupplementValueChange> getVarValuesChanges() {
		return varValuesChanges;
	}
	
	public void saveChanges() throws DAOOperationException {
		// The pending changes are copied into an array and applied in one DAO call; if that call
		// throws, resetChanges is not reached and the queued changes stay in place.
		VariableInstanceDAO.applySupplementValuesChanges(varValuesChanges.toArray(new SupplementValueChange[0]), false);
		resetChanges();
	}
	
	public void resetChanges() {
		varValuesChanges.clear();
	}
	
	public ObservableBooleanValue hasChangesProperty() {
		return hasChanges;
	}
	
	public boolean hasChanges() {
		return hasChanges.get();
	}
	
	@Override
	public String getReportLabel() {
		return this.title;
	}
	
	@Override
	public TreeTableView<?> getReportObject() {
		return this.skin.getTableView();
	}
	
	@Override
	public Future<?> reloadData() {
		return null;
	}
	
	@Override
	public Future<?> loadData(final ITimeRangeFilter timeRangeFilter) {
		return null;
	}
	
	@Override
	public UIObjectState getState() {
		return null;
	}
	
	@Override
	public SimpleObjectProperty<UIObjectState> stateProperty() {
		return null;
	}
	
	@Override
	public void dispose() {
		// Disposes the skin only once one has been installed on the control.
		if(getSkin() != null)
			getSkin().dispose();
	}
}
