package de.selnenia.ewms.client.admin;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.log.LogMessageDAO;
import de.selnenia.ewms.core.client.statistics.StatisticsDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.worker.BackgroundWorkerDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogType;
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
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.gui.server.parts.BackgroundWorkerTreePart;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.datasource.noprot.randomgenerator.ProcessInterfaceFactory;

import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server perspective as an administrator: its worker tree starts, pauses, stops, terminates and
 * restarts a worker through its popup menu, and its parts show the server's log and statistics.
 * The worker is the reader of an empty read group of a random generator data source of this test;
 * the server's side is read through the client's DAOs (the REST fixture's own admin session ends
 * when the client logs in as the same user).
 */
class ServerPerspectiveTest {

	private static final String PERSPECTIVE = "de.selnenia.ewms.gui.server.perspective"; //$NON-NLS-1$

	/**
	 * The random part keeps names from clashing with earlier runs, so the lookups by name and the
	 * log matches find only this class's reader.
	 */
	private static final String NAME = "d3 reader " + UUID.randomUUID(); //$NON-NLS-1$

	/** What the reader logs each time it starts, since its group is empty. */
	private static final String STARTED = "Nothing to read for " + NAME; //$NON-NLS-1$

	private static String id;

	@BeforeAll
	static void readerOfANewDataSource() throws Exception {
		// One reader serves every test of the class; each test changes its state and the next
		// one's setup brings it back to Running.
		id = reader(NAME);
	}

	/** Each test starts with the worker running. */
	@BeforeEach
	void running() throws Exception {
		// A paused worker is resumed, and any state but running or starting gets a start. Every
		// test then waits for Running, so it begins the same way whatever state the test before
		// left. Each state() call reads the server again, so the state may change between the
		// checks.
		if (state() == WorkerState.Paused) {
			BackgroundWorkerDAO.resume(id);
		} else if (state() != WorkerState.Running && state() != WorkerState.Starting) {
			BackgroundWorkerDAO.startAsync(id);
		}
		awaitState(WorkerState.Running);
	}

	@Test
	void pause() throws Exception {
		popup(WorkerState.Running, "Pause Worker"); //$NON-NLS-1$
		awaitState(WorkerState.Paused);
	}

	@Test
	void startAStoppedWorker() throws Exception {
		BackgroundWorkerDAO.stopAsync(id);
		awaitState(WorkerState.Stopped);
		popup(WorkerState.Stopped, "Start Worker"); //$NON-NLS-1$
		awaitState(WorkerState.Running);
	}

	@Test
	void stop() throws Exception {
		popup(WorkerState.Running, "Stop Worker"); //$NON-NLS-1$
		awaitState(WorkerState.Stopped);
	}

	@Test
	void terminateAPausedWorker() throws Exception {
		BackgroundWorkerDAO.pause(id);
		awaitState(WorkerState.Paused);
		popup(WorkerState.Paused, "Terminate Worker"); //$NON-NLS-1$
		awaitState(WorkerState.Stopped);
	}

	@Test
	void restartAPausedWorker() throws Exception {
		BackgroundWorkerDAO.pause(id);
		awaitState(WorkerState.Paused);
		// The count is taken while the worker is paused, so only a start after the restart raises
		// it. NAME is unique, so no other reader's message adds to it.
		long starts = starts();
		popup(WorkerState.Paused, "Restart Worker"); //$NON-NLS-1$
		// it runs a moment when its pause ends, then stops and starts again
		await(() -> starts() > starts ? Boolean.TRUE : null);
		awaitState(WorkerState.Running);
	}

	@Test
	void serverLog() throws Exception {
		Node log = show("de.selnenia.ewms.gui.server.part.log"); //$NON-NLS-1$
		String name = "d3 log " + UUID.randomUUID(); //$NON-NLS-1$
		reader(name);
		// The log part is loaded only after the message reached the server's log; loading earlier
		// could miss it.
		await(() -> logged("Nothing to read for " + name) > 0 ? Boolean.TRUE : null); //$NON-NLS-1$
		ClientFixture.press(fx(() -> ClientFixture.button(log, "Load"))); //$NON-NLS-1$
		await(() -> ClientFixture.nodes(log, TextFlow.class).get(0).getChildren().stream().map(t -> ((Text) t).getText())
				.collect(Collectors.joining()).contains("Nothing to read for " + name) ? Boolean.TRUE : null); //$NON-NLS-1$
	}

	@Test
	void statistics() throws Exception {
		Node statistics = show("de.selnenia.ewms.gui.server.part.statistics"); //$NON-NLS-1$
		@SuppressWarnings("unchecked")
		TreeTableView<Object> view = fx(() -> (TreeTableView<Object>) statistics.lookup(".tree-table-view")); //$NON-NLS-1$
		// the statistics of instances deleted by other tests would fail the part's load
		ClientFixture.menu(fx(view::getContextMenu), "Clear Stats"); //$NON-NLS-1$
		String name = "d3 stats " + UUID.randomUUID(); //$NON-NLS-1$
		int instance = instance(name);
		// The part's tree is refreshed only once the server has statistics with a duration for the
		// new instance; before that, the row would not be there.
		await(() -> StatisticsDAO.getRasterizedValuesStatistics().getInstanceStatistics().stream()
				.anyMatch(i -> i.getInstance().getId() == instance && i.getDuration() != null) ? Boolean.TRUE : null);
		ClientFixture.menu(fx(view::getContextMenu), "Refresh"); //$NON-NLS-1$
		// The instance rows are the second level of the tree, under the root's children; a row
		// matches when its value's text is the name.
		await(() -> view.getRoot().getChildren().stream().flatMap(v -> v.getChildren().stream())
				.anyMatch(i -> name.equals(String.valueOf(i.getValue()))) ? Boolean.TRUE : null);
	}

	/** The node of the server perspective's part, shown and idle. */
	private static Node show(String partId) throws Exception {
		ClientFixture.switchPerspective(PERSPECTIVE);
		MPart part = ClientFixture.part(partId);
		// The part is given time to settle before its widget is read.
		ClientFixture.idle();
		return fx(() -> (Node) part.getWidget());
	}

	/** Shows the server perspective's worker tree, right-clicks the worker in the state shown and runs the popup menu's item. */
	private static void popup(WorkerState shown, String item) throws Exception {
		ClientFixture.switchPerspective(PERSPECTIVE);
		MPart part = ClientFixture.part("de.selnenia.ewms.gui.server.part.workers"); //$NON-NLS-1$
		@SuppressWarnings("unchecked")
		TreeTableView<Object> view = fx(() -> (TreeTableView<Object>) ((Node) part.getWidget()).lookup(".tree-table-view")); //$NON-NLS-1$
		// the tree lists the workers found when it was made: it is refreshed as after a save, and
		// the row is taken from the new tree (a row replaced later would drop the selection)
		ClientFixture.idle();
		// The refresh runs on the FX thread, with idle waits before and after so the new tree is
		// built before a row is taken from it.
		fx(() -> {
			((BackgroundWorkerTreePart) part.getObject()).refresh();
			return null;
		});
		ClientFixture.idle();
		// The row must show the expected state too, so that its menu offers the item for that
		// state; until both id and state match, await tries again.
		TreeItem<Object> row = await(() -> view.getRoot().getChildren().stream().flatMap(g -> g.getChildren().stream())
				.filter(w -> id.equals(((BackgroundWorkerDescriptor) w.getValue()).getId())
						&& ((BackgroundWorkerDescriptor) w.getValue()).getState() == shown)
				.findFirst().orElse(null));
		fx(() -> {
			view.getSelectionModel().select(row);
			// The event has the secondary button down and is a popup trigger. It is fired at the
			// view, not at a row, so the worker the menu acts on is the one selected just before.
			Event.fireEvent(view, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1, false, false,
					false, false, false, false, true, false, true, false, null));
			return null;
		});
		ClientFixture.menu(fx(view::getContextMenu), item);
	}

	private static WorkerState state() {
		// Only the first descriptor returned for the id is read.
		return BackgroundWorkerDAO.getBackgroundWorkers(id)[0].getState();
	}

	private static void awaitState(WorkerState state) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		// The loop polls every 100 ms for up to 60 seconds. After that, assertEquals fails with
		// the expected and the actual state. If the state arrives just then, the assertion passes
		// and the loop ends on its next check.
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				assertEquals(state, state());
			}
			Thread.sleep(100);
		}
	}

	/** How often the server logged that the reader started. */
	private static long starts() {
		return logged(STARTED);
	}

	/** How many messages of the server's log end with the text. */
	private static long logged(String text) {
		// Integer.MAX_VALUE asks for every message at DEBUG level and up. The result is a count
		// rather than a yes or no, so a new start can be told from an earlier one.
		return Arrays.stream(LogMessageDAO.getLastMessages(LogType.Logger, Integer.MAX_VALUE, LogLevel.DEBUG))
				.filter(m -> m.getMessage().endsWith(text)).count();
	}

	/**
	 * A new random generator data source with an empty read group of the name (its reader, started
	 * at once, logs that it has nothing to read); the id of the group's reader.
	 */
	private static String reader(String name) throws Exception {
		ClientFixture.commit(trx -> readGroup(trx, name));
		BackgroundWorkerGroup readers = Arrays.stream(BackgroundWorkerDAO.getBackgroundWorkerGroups())
				.filter(g -> DataSourceServer.WORKER_READ_GROUP_ID.equals(g.getId())).findFirst().orElseThrow();
		// The reader may appear in the read group only some time after the commit, so the lookup
		// by name is repeated until it is found.
		return await(() -> Arrays.stream(BackgroundWorkerDAO.getBackgroundWorkers(readers)).filter(w -> name.equals(w.getName()))
				.map(BackgroundWorkerDescriptor::getId).findFirst().orElse(null));
	}

	/** Saves a random generator data source, connected at once, with a read group of the name; the group. */
	private static DataGroup readGroup(Transaction trx, String name) throws Exception {
		DataSource dataSource = new DataSource();
		dataSource.setToolboxId(ProcessInterfaceFactory.ID);
		dataSource.setName(name);
		dataSource.setAutoconnect(true);
		dataSource.setId(DataSourceDAO.saveOrUpdate(trx, dataSource));
		return new DataGroup(DataGroupDAO.saveOrUpdate(trx, new DataGroup(name, DataGroupType.Read, dataSource)));
	}

	/**
	 * A new PLC instance (of a new variable of a new class) on a new object of the name, read from a
	 * random generator; its id.
	 */
	private static int instance(String name) throws Exception {
		return ClientFixture.commit(trx -> {
			StructureClass newClass = new StructureClass();
			newClass.setName(name);
			StructureClass structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, newClass));
			StructureObject object = new StructureObject();
			object.setName(name);
			object.setKey(UUID.randomUUID().toString());
			object.setStructureClass(structureClass);
			int objectId = StructureObjectDAO.saveOrUpdate(trx, object);
			Variable variable = new Variable(structureClass, null,
					new Medium(MediumDAO.saveOrUpdate(trx, new Medium(UUID.randomUUID().toString(), name))),
					MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
					new Source(SourceDAO.saveOrUpdate(trx, new Source(UUID.randomUUID().toString(), name))));
			variable.setAggregation(Aggregation.Avg);
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			VariableInstance instance = new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized,
					new Variable(VariableDAO.saveOrUpdate(trx, variable)), new StructureObject(objectId));
			instance.setPlcDataGroup(readGroup(trx, name));
			instance.setPlcDatasourceKey("a"); //$NON-NLS-1$
			return VariableInstanceDAO.saveOrUpdate(trx, instance);
		});
	}
}
