/*
 * Control holding the notes of one structure object within a time range: it loads them on a
 * background task, exposes a state that tracks loading, and collects pending edits as (change
 * type, note) pairs that the skin fills in. saveChanges replays that list in one transaction and
 * clears it after the commit; hasChanges reflects whether the list is non-empty.
 */
package de.selnenia.ewms.core.fx.notes;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.notes.NoteDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.collections.ChangeType;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Pair;

public class Notes extends Control{
	
	private final StructureObject structureObject;
	
	private final ObservableList<Note> notes = FXCollections.observableArrayList();
	
	/**
	 * Starts at New, then moves to Loading and afterwards to Ready or Error, always set on the FX
	 * thread.
	 */
	private final SimpleObjectProperty<UIObjectState> state = new SimpleObjectProperty<>(UIObjectState.New);
	
	/**
	 * Pending edits in the order made; the skin keeps at most one entry per note instance.
	 */
	private final ObservableList<Pair<ChangeType, Note>> changes = FXCollections.observableArrayList();
	private final ObservableBooleanValue hasChanges = Bindings.isNotEmpty(changes);
	
	private ITimeRangeFilter timeRangeFilter;
	
	public Notes(StructureObject structureObject, ITimeRangeFilter timeRangeFilter) {
		this.structureObject = structureObject;
		this.timeRangeFilter = timeRangeFilter;
		
		// Loading starts at once, so with a null filter the control starts empty and stays in New.
		reloadData();		
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new NotesSkin(this);
	}

	public StructureObject getStructureObject() {
		return structureObject;
	}
	
	public ObservableList<Note> getNotes() {
		return notes;
	}	
	
	public UIObjectState getState() {
		return state.get();
	}
	
	public SimpleObjectProperty<UIObjectState> stateProperty(){
		return state;
	}
	
	ObservableList<Pair<ChangeType, Note>> getChanges() {
		return changes;
	}
	
	public ObservableBooleanValue hasChangesProperty() {
		return hasChanges;
	}
	
	public boolean hasChanges() {
		return hasChanges.get();
	}
	
	public Future<?> reloadData() {
		return loadData(timeRangeFilter);
	}
	
	/**
	 * The filter is stored even when null, so a later reloadData reuses whatever was last passed;
	 * with null no task runs and null is returned.
	 */
	public Future<?> loadData(ITimeRangeFilter timeRangeFilter){
		this.timeRangeFilter = timeRangeFilter;
		
		if (timeRangeFilter == null)
			return null;
		
		// Posted to the FX thread so listeners such as the skin's progress indicator run there.
		Platform.runLater(() -> stateProperty().set(UIObjectState.Loading));		
		
		CallableTask<Collection<Note>> task = new CallableTask<Collection<Note>>() {

			@Override
			public Collection<Note> call() throws Exception {
				// The transaction is closed in finally whether or not the query throws; nothing is
				// committed here.
				Transaction trx = Transactions.begin();
				try {
					Note[] notes = NoteDAO.getByStructureObject(trx,
								 timeRangeFilter.getType().toRawValueViewType(), 
								 timeRangeFilter.getCustomViewIndex(), 
								 structureObject,
								 timeRangeFilter.getFrom(),
								 timeRangeFilter.getTo());
					return Arrays.asList(notes);
				} finally {
					Transactions.close(trx);
				}
			}
			
		};
		
		return TaskUtils.executeUITask(null, task)
				.consumeResult((status, result)->{
					// Any status other than SUCCEEDED, such as failure or cancellation, clears the
					// list and sets Error rather than keeping stale notes.
					Platform.runLater(()->{
						if (status==Worker.State.SUCCEEDED) {
							notes.setAll(result);
							stateProperty().setValue(UIObjectState.Ready);
						} else {
							notes.clear();
							stateProperty().setValue(UIObjectState.Error);
						}						
					});
				});
		
	}
	
	public void saveChanges() throws DAOOperationException {
		Transaction trx = Transactions.begin();
		try {
			// New and Modified both go through saveOrUpdate; Removed entries exist only for notes
			// with an id, as the skin adds them.
			for(Pair<ChangeType, Note> change:changes) {
				if (change.getKey()==ChangeType.New || change.getKey()==ChangeType.Modified) {
					NoteDAO.saveOrUpdate(trx, change.getValue());
				} else if (change.getKey()==ChangeType.Removed) {
					NoteDAO.delete(trx, change.getValue().getId());
				}
			}
			// Only the server's post-commit work is asynchronous: commitAsync returns once the
			// commit is done and throws if it failed, so the changes are reset after a commit.
			Transactions.commitAsync(trx);
			resetChanges();
		} catch(DAOOperationException exc) {
			Transactions.rollback(trx);
			throw exc;
		}finally {
			Transactions.close(trx);
		}
	}
	
	public void resetChanges() {
		changes.clear();
	}
}
