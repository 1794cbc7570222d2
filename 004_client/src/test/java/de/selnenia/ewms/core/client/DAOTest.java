/*
 * Runs the client's data access objects end to end against the REST server fixture. A one-time
 * setup connects, trusts the server certificate once the first connect refuses it, logs in as the
 * admin and stores the session for every later call. The data tests open a transaction with
 * Transactions, write with saveOrUpdate, commit synchronously and close, then read back in a fresh
 * transaction so the reads cannot see uncommitted state. The static url and pumpId are set in
 * setup and shared by all tests; pumpId is the PLC instance the values test appends to.
 */
package de.selnenia.ewms.core.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.auth.LoginRequest;
import de.selnenia.ewms.core.auth.LoginResponse;
import de.selnenia.ewms.core.auth.LoginResponse.LoginResponseType;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.bundle.Activator;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DInstanceDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DInstanceDAO;
import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.preferences.Preferences;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.PropertyValueDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.client.time.TimelinePhaseDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.worker.BackgroundWorkerDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.propertytypes.TextPropertyType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.host.Host;
import de.selnenia.ewms.server.RestServerFixture;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's DAOs against the server started on loopback: connected over TLS as the login does
 * (the self-signed certificate trusted after the client refused it), logged in with the encrypted
 * login request, then calls with the session.
 */
class DAOTest {

	/**
	 * Base URI of the fixture's REST endpoint, used both to connect and as the key under which the
	 * authentication is saved.
	 */
	private static String url;
	/**
	 * Id of the fixture's PLC instance named "Pump"; only the values test reads it.
	 */
	private static int pumpId;

	/**
	 * Runs once before all tests, and its order matters: the instance before the login, the host
	 * before the key stores, the trusted certificate before the second connect, the saved
	 * authentication before initClient.
	 */
	@BeforeAll
	static void connectAndLogIn() throws Exception {
		// Taken from the running fixture, so the port is whatever the fixture bound.
		url = RestServerFixture.rest().getUri().toString();
		// committed before the client logs in as the same user, which ends the fixture's session
		pumpId = RestServerFixture.plcInstance("Pump");
		// the client's bundle on the server's workspace: its keystore goes under keystore/http-client.*
		Host.start(new Activator());
		// The stores are opened at their default locations, which resolve under the workspace of
		// the host started just above.
		KeyStoreManager ksManager = new KeyStoreManager(KeyStoreManager.getDefaultJKSLocation(),
				KeyStoreManager.getDefaultJTSLocation(), "changeit".toCharArray());
		// The first connect is expected to fail with UntrustedCertException because the trust
		// store does not yet hold the server's certificate; the exception carries the chain the
		// server presented.
		UntrustedCertException untrusted = assertThrows(UntrustedCertException.class,
				() -> Client.connect(url, ksManager.getOwnCertKeyStore(), ksManager.getTrustedKeyStore()));
		// Only element 0 of the chain, the server's own certificate, is added to the trust store.
		ksManager.addToTrustedKeyStore(untrusted.getCertChain()[0], true);
		// Same stores again; the connect now succeeds because the certificate added above is
		// trusted.
		Client.connect(url, ksManager.getOwnCertKeyStore(), ksManager.getTrustedKeyStore());

		// Only a Success response carries the principal and session key that the next line stores.
		LoginResponse response = login(RestServerFixture.ADMIN_PASSWORD);
		assertEquals(LoginResponseType.Success, response.getType());
		// The session is stored under the server URL; initClient is called only after it is saved.
		Client.saveAuthentication(url, response.getUserPrincipal(), response.getSessionKey());
		Client.initClient();
	}

	/** The login as 013's LoginController does it; the fixture encrypts with the same public key. */
	private static LoginResponse login(String password) throws Exception {
		// Two round trips: the token's message and the password go into a LoginRequest, which the
		// fixture turns into the encrypted passphrase that UserDAO.login sends.
		LoginResponse token = UserDAO.requestLoginToken(null, RestServerFixture.ADMIN);
		return UserDAO.login(null, RestServerFixture.ADMIN, true,
				RestServerFixture.passphrase(new LoginRequest(token.getMessage(), password)));
	}

	@Test
	void loggedInAndWrongPasswordRefused() throws Exception {
		// The current user is the admin that setup logged in as.
		assertEquals(RestServerFixture.ADMIN, UserDAO.get().getLogin());
		// read when connecting: the fixture's server runs its global view at 15 minutes
		assertEquals(Raster.Minute_15, Client.getServerInfo().getGlobalViewRaster());
		// The client's preferences report the same raster as the server info read when connecting.
		assertEquals(Raster.Minute_15, Preferences.getGlobalViewRaster());
		// A wrong password comes back as a WrongPassword response rather than an exception; the
		// saved session is kept because saveAuthentication is not called here.
		assertEquals(LoginResponseType.WrongPassword, login("wrong").getType());
	}

	@Test
	void structureObjectWithPropertyValueIsCommittedAndReadBack() throws Exception {
		Transaction trx = Transactions.begin();
		StructureClass structureClass = new StructureClass();
		structureClass.setName("Tank");
		// saveOrUpdate returns the new id; wrapping it in a StructureClass gives the id-only
		// reference that the group and object below point to.
		structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, structureClass));
		PropertyGroupDAO.saveOrUpdate(trx, new PropertyGroup(structureClass, "tank", "Tank"));
		// The group is read back by its key "tank" inside the same, still uncommitted transaction.
		Property property = new Property(PropertyGroupDAO.get(trx, "tank"), "volume", "Volume");
		// The text type lets the value "40 m3" be stored as it stands.
		property.setTypeId(TextPropertyType.ID);
		property = new Property(PropertyDAO.saveOrUpdate(trx, property));
		StructureObject object = new StructureObject();
		object.setName("Tank 1");
		object.setKey("Tank_1");
		object.setStructureClass(structureClass);
		object = new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object));
		PropertyValueDAO.saveOrUpdate(trx, new PropertyValue(object, property, "40 m3"));
		// Committed and closed before a second transaction reads the object back.
		Transactions.commitSync(trx);
		Transactions.close(trx);

		trx = Transactions.begin();
		StructureObject read = StructureObjectDAO.get(trx, object.getId());
		assertEquals("Tank 1", read.getName());
		// the object's values name their property by id only, as the client's StructureUtils reads them
		assertEquals("40 m3", read.getPropertyValue(PropertyDAO.get(trx, "tank", "volume")).getValue());
		Transactions.close(trx);
	}

	@Test
	void characteristicSavedAgainKeepsItsInstance() throws Exception {
		Transaction trx = Transactions.begin();
		StructureClass structureClass = new StructureClass();
		structureClass.setName("Fan");
		structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, structureClass));
		StructureObject object = new StructureObject();
		object.setName("Fan 1");
		object.setKey("Fan_1");
		object.setStructureClass(structureClass);
		StructureObjectDAO.saveOrUpdate(trx, object);
		// The medium is saved and referenced by id in the same way as the class.
		Medium air = new Medium(MediumDAO.saveOrUpdate(trx, new Medium("Air", "Air")));
		Transactions.commitSync(trx);
		Transactions.close(trx);
		// Units are looked up by "physical unit / measuring unit"; the one kelvin unit serves
		// every input and output axis.
		MeasuringUnit kelvin = MeasuringUnit.getMeasuringUnit("temperature / kelvin");
		Characteristic2D c2d = new Characteristic2D();
		c2d.setStructureClass(structureClass);
		c2d.setMedium(air);
		c2d.setInputPhysicalUnit(kelvin.getPhysicalUnit());
		c2d.setInputMeasuringUnit(kelvin);
		c2d.setOutputPhysicalUnit(kelvin.getPhysicalUnit());
		c2d.setOutputMeasuringUnit(kelvin);
		Characteristic3D c3d = new Characteristic3D();
		c3d.setStructureClass(structureClass);
		c3d.setMedium(air);
		c3d.setInputXAxisPhysicalUnit(kelvin.getPhysicalUnit());
		c3d.setInputXAxisMeasuringUnit(kelvin);
		c3d.setInputYAxisPhysicalUnit(kelvin.getPhysicalUnit());
		c3d.setInputYAxisMeasuringUnit(kelvin);
		c3d.setOutputZAxisPhysicalUnit(kelvin.getPhysicalUnit());
		c3d.setOutputZAxisMeasuringUnit(kelvin);

		// as the editors save, twice: the id written back, the instance set they were made with sent again
		for (String description : new String[] { "new", "changed" }) {
			c2d.setDescription(description);
			c3d.setDescription(description);
			trx = Transactions.begin();
			// The id returned is written back into idProperty, so the second pass updates the same
			// row; the one-instance assertions below depend on it.
			c2d.idProperty().set(Characteristic2DDAO.saveOrUpdate(trx, c2d));
			// Called on both passes; the second call must add nothing, since exactly one instance
			// per characteristic is expected afterwards.
			Characteristic2DDAO.createMissingInstances(trx, c2d);
			c3d.idProperty().set(Characteristic3DDAO.saveOrUpdate(trx, c3d));
			Characteristic3DDAO.createMissingInstances(trx, c3d);
			Transactions.commitSync(trx);
			Transactions.close(trx);
		}

		trx = Transactions.begin();
		assertEquals("changed", Characteristic2DDAO.get(trx, c2d.getId()).getDescription());
		assertEquals(1, Characteristic2DInstanceDAO.getAll(trx, c2d).length);
		assertEquals("changed", Characteristic3DDAO.get(trx, c3d.getId()).getDescription());
		assertEquals(1, Characteristic3DInstanceDAO.getAll(trx, c3d).length);
		Transactions.close(trx);
	}

	@Test
	void timelinePhasesWithoutTypeAreFilteredByRange() throws Exception {
		Transaction trx = Transactions.begin();
		Timeline timeline = new Timeline();
		timeline.setKey("shifts");
		timeline.setName("Shifts");
		// The timeline's id is set before the phases reference it.
		timeline.idProperty().set(TimelineDAO.saveOrUpdate(trx, timeline));
		// Two phases, each starting on its own date and labelled with it.
		for (LocalDate from : new LocalDate[] { LocalDate.of(2020, 1, 1), LocalDate.of(2020, 6, 1) }) {
			TimelinePhase phase = new TimelinePhase(timeline, from);
			phase.setLabel("from " + from);
			TimelinePhaseDAO.saveOrUpdate(trx, phase);
		}
		Transactions.commitSync(trx);
		Transactions.close(trx);

		// neither phase has a type; both overlap the range
		trx = Transactions.begin();
		// The range starts after the first phase begins and ends after the second begins, so both
		// phases count.
		assertEquals(2, TimelinePhaseDAO.getAll(trx, timeline, LocalDate.of(2020, 3, 1), LocalDate.of(2020, 9, 1)).size());
		Transactions.close(trx);
	}

	@Test
	void varValuesAfterAppend() throws Exception {
		// to is the start of the current second and from is three seconds earlier; for example,
		// with to = 10_000 the values cover 7_000–8_000, 8_000–9_000 and 9_000–10_000 with values
		// 1, 2 and 3.
		long to = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		long from = to - 3_000;
		MeasuredValue[] values = new MeasuredValue[3];
		for (int i = 0; i < values.length; i++) {
			values[i] = new MeasuredValue(from + i * 1_000, from + (i + 1) * 1_000, i + 1, 1);
		}
		VarInstanceMeasuredValuesMap map = new VarInstanceMeasuredValuesMap();
		map.put(new VariableInstance(pumpId), values);
		MeasurementsDAO.appendMeasuredValues(map, true);

		// the realtime view serves them once its writer has stored them (every 10 s)
		long deadline = System.currentTimeMillis() + 30_000;
		double[] read;
		do {
			Thread.sleep(500);
			read = VariableInstanceDAO.getVarValues(RawValuesViewType.RealtimeView, null, pumpId, Instant.ofEpochMilli(from),
					Instant.ofEpochMilli(to), ComplexRaster.of(Raster.Second_1), Aggregation.Avg).stream()
					.mapToDouble(IVarValue::getValue).toArray();
		} while (Double.isNaN(read[0]) && System.currentTimeMillis() < deadline);
		// If the deadline passes first, the NaN values that were read make the assertion fail.
		assertArrayEquals(new double[] { 1, 2, 3 }, read);
	}

	@Test
	void workersAreListed() {
		// The "default" group must exist, otherwise orElseThrow fails the test.
		BackgroundWorkerGroup group = Arrays.stream(BackgroundWorkerDAO.getBackgroundWorkerGroups())
				.filter(g -> g.getId().equals("default")).findFirst().orElseThrow();
		String writer = "de.selnenia.ewms.server.valueswriter.global";
		assertTrue(Arrays.stream(BackgroundWorkerDAO.getBackgroundWorkers(group)).anyMatch(w -> w.getId().equals(writer)));
		// Looked up again by id; the first worker returned must be running.
		assertEquals(WorkerState.Running, BackgroundWorkerDAO.getBackgroundWorkers(writer)[0].getState());
	}
}
