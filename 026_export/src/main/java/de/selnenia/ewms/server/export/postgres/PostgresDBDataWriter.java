/*
 * Exports rasterized variable values into a PostgreSQL database as an OSGi component. The export
 * method holds the read lock on the values for the whole run. It can hold back intervals that
 * start at or after the data raster containing the current PLC time. It then opens a JDBC
 * connection and creates both tables if they are absent. Next it adds description rows for
 * instances not yet stored, deletes stored values covering each invalidated interval, and inserts
 * fresh values. Table names go through quoteIdentifier, which lowercases them so they match the
 * lowercase lookup in tableExists.
 */
package de.selnenia.ewms.server.export.postgres;

import de.selnenia.ewms.core.export.ExportDataWriterDescriptor;
import de.selnenia.ewms.core.export.IExportDataWriterDescriptor;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.server.export.IExportDataWriter;
import de.selnenia.ewms.server.export.bundle.Activator;
import de.selnenia.ewms.server.logger.LogDB;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

/**
 * Writer selected by its ID and driven through parseOptions and export; it keeps no per-job state,
 * and every run gets its connection details from the options passed in.
 */
@Component
public class PostgresDBDataWriter implements IExportDataWriter<PostgresExportOptions> {
	/**
	 * Serves both as the descriptor id and as the source field of every LogMessage written during
	 * progress reporting.
	 */
	public static final String ID = "com.eos.server.export.postgres.postgresdbdatawriter";
	public static Logger logger = Activator.getLoggerFactory().createLogger(PostgresDBDataWriter.class.getName());
	static {
		// Registers the PostgreSQL JDBC driver when the class loads; if the class is absent, only
		// a stack trace is printed and class loading still succeeds.
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serialized into the descriptor as the JSON template users start from; the final true means
	 * incomplete intervals are exported by default.
	 */
	private final static PostgresExportOptions DEFAULT_OPTIONS = new PostgresExportOptions(
			"localhost",
			5432, 
			"postgres", 
			"<password>", 
			"eos_export_values", 
			"MyValuesTable",
			"MyVarInstanceTable",
			true);
	
	public PostgresDBDataWriter() {
	}
	@Override
	public IExportDataWriterDescriptor getDescriptor() {
		// Built anew on each call, with the default options rendered to JSON.
		return new ExportDataWriterDescriptor(
				ID,
				"Generic Postgres Data Writer",
				DEFAULT_OPTIONS.toJson(),
				"Bridge to Postgres Database"
				);
	}
	
	@Override
	public PostgresExportOptions parseOptions(String optionsText) {
		// Gson fills the final fields by reflection, so JSON keys must match the field names of
		// PostgresExportOptions.
		return PostgresExportOptions.fromJson(optionsText);
	}

	/**
	 * Returns the intervals not written in this run, or null when nothing was held back. If every
	 * invalidated interval falls after the cut-off, the whole map comes back without any database
	 * access.
	 */
	@Override
	public Map<VariableInstance, TsIntervals> export(
			final String jobName, final PostgresExportOptions options,
			RasterizedValues rasterizedValues, ComplexRaster dataRaster,
			final ComplexRaster dataSliceSize,
			Map<VariableInstance, TsIntervals> invalidatedIntervals) throws Exception {
		
		//Устранить все данные, активные после текущего PlcNow
		Map<VariableInstance,TsIntervals> invalidationIntervals = invalidatedIntervals;
		// Stays null when incomplete intervals are exported or no PLC time is known.
		Map<VariableInstance,TsIntervals> leftIntervals = null;
		// The lock spans all database round trips, so plcNow and the values read later stay
		// consistent; the finally block releases it on the early return and on exceptions too.
		rasterizedValues.readLock();
		try {
			Long plcNow = rasterizedValues.getPlcNow();
			boolean exportUncompleteIntervals = options.isExportUncompleteIntervals();
			if (exportUncompleteIntervals == false) {
				//исключить недозавершенные интервалы, попытаться экспортировать их со следующего Timeframe
				if (plcNow != null) {
					
					Instant plcNowTs = Instant.ofEpochMilli(plcNow);
					// The cut-off is the start of the data raster holding plcNow: with an hourly
					// raster and plcNow at 10:25, it is 10:00. Intervals are divided at that
					// instant into a part exported now and a part kept for later.
					InvalidationIntervals intervals = splitByTimestamp(dataRaster.getRasterBegin(plcNowTs),invalidatedIntervals);
					if (intervals.getBeforeTsIntervals().isEmpty()) {
						// Nothing complete is left to export, so all intervals go back to the
						// caller for a later timeframe.
						return intervals.getAfterTsIntervals();
					}
					else {
						invalidationIntervals = intervals.getBeforeTsIntervals();
						leftIntervals = intervals.getAfterTsIntervals();
					}
				}
			}

			String connectionUrl = String.format("jdbc:postgresql://%s:%d/%s", options.getHostName(), options.getPortNr(), options.getDbName());

			// Try-with-resources closes the connection; with JDBC's default auto-commit, each
			// batch below commits on its own rather than as one transaction.
			try (Connection conn = DriverManager.getConnection(connectionUrl, options.getUserName(), options.getUserPassword());) {
				// The instance table is created first because the values table's foreign key
				// references it.
				if (!tableExists(conn, options.getVarInstanceTableName())) {
					createVarInstanceTable(conn, options);
				}
				if (!tableExists(conn, options.getValuesTableName())) {
					createValuesTable(conn, options);
				}
				
				// Order matters: instance rows must exist before values reference them. Old rows
				// are deleted before inserting so the new rows do not collide with the primary key
				// (var_instance_id, begin_ts, end_ts, raster).
				addVarInstanceRow(conn, options, invalidationIntervals.keySet());
				removePrevValues(jobName, conn, options, dataRaster, invalidationIntervals);
				insertNewValues(jobName, conn, options, rasterizedValues, dataRaster, plcNow, invalidationIntervals);
			}
		}
		finally {
			rasterizedValues.readUnlock();
		}
		return leftIntervals;
	}
	
	/**
	 * Inserts description rows only for instance ids not already in the table. Keying the map by
	 * id collapses instances sharing an id into the last one seen.
	 */
	private static void addVarInstanceRow(Connection conn, PostgresExportOptions options, Collection<VariableInstance> instances) throws SQLException {
		Map<Integer, VariableInstance> instanceIds = new HashMap<>();
		instances.forEach(i -> instanceIds.put(i.getId(), i));
		//remove existing VariableInstances
		try (Statement stmt = conn.createStatement()) {
			// Existing ids are looked up in chunks of at most 1000 to keep the IN list bounded;
			// for example, 2500 instances give three queries of 1000, 1000 and 500 ids.
			LinkedList<VariableInstance> instancePool = new LinkedList<>(instances);
			while (!instancePool.isEmpty()) {
				
				LinkedList<VariableInstance> partPool = new LinkedList<>();
				//create 1000 size part 
				while (!instancePool.isEmpty() && partPool.size() < 1000)
					partPool.add(instancePool.removeFirst());
				//create part list
				StringBuilder idList = new StringBuilder("");
				for (VariableInstance instance : partPool) {
					if (idList.length() != 0) {
						idList.append(',');
					}
					idList.append(instance.getId());
				}
				
				// The ids are ints, so they are joined straight into the SQL text; an empty
				// collection skips the loop and issues no SELECT.
				String selectRequest = String.format("SELECT var_instance_id FROM %s WHERE var_instance_id IN (%s)", quoteIdentifier(options.getVarInstanceTableName()), idList.toString());
				ResultSet rs = stmt.executeQuery(selectRequest);
				while (rs.next()) {
					int id = rs.getInt("var_instance_id");
					// Whatever remains in instanceIds after all chunks is absent from the table
					// and gets inserted below.
					instanceIds.remove(id);
				}
			}
		}
		//create new VariableInstance rows
		try (PreparedStatement stmt = conn.prepareStatement(String.format(
				"INSERT INTO %s(var_instance_id, var_name, obj_name, signal_id, calculation_formula, measuring_unit, aggregation, instance_type, supplement_strategy, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
				quoteIdentifier(options.getVarInstanceTableName())))) {
			for (VariableInstance instance : instanceIds.values()) {
				// May be null; the signal_id column is nullable for instances that are not on a
				// PLC.
				String signalId = (instance.getResultPlcDatasourceKey());
				stmt.setInt(1, instance.getId());
				stmt.setString(2, instance.getVariable().toString());
				stmt.setString(3, instance.getStructureObject().toString());
				stmt.setString(4, signalId);
				stmt.setString(5, instance.getResultCalculationFormula());
				stmt.setString(6, instance.getVariable().getMeasuringUnit().getId());
				stmt.setString(7, instance.getVariable().getResultAggregation().name());				
				stmt.setString(8, instance.getType().name());
				// An instance without a supplement strategy is stored as SQL NULL.
				stmt.setString(9, instance.getSupplementValueStrategy() == null ? null : instance.getSupplementValueStrategy().name());
				stmt.setString(10, instance.getResultDescription());
				
				stmt.addBatch();
			}
			// All new instance rows go to the server in a single batch.
			stmt.executeBatch();
		}
	}
	
	/**
	 * Deletes, for each invalidated interval, the stored rows of that instance and data raster
	 * whose span lies between the raster-aligned bounds computed from the interval.
	 */
	private void removePrevValues(final String jobName, Connection conn, final PostgresExportOptions options,
			ComplexRaster dataRaster, Map<VariableInstance, TsIntervals> invalidatedIntervals) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(String.format("DELETE FROM %s "
				+ "WHERE var_instance_id = ? AND begin_ts >= ? AND end_ts <= ? AND raster = ?", quoteIdentifier(options.getValuesTableName())))) {
			
			Instant beginTs = Instant.now();
			Instant ts = beginTs;
			int counter = 0;
			int instanceCounter = 0;
			for (Map.Entry<VariableInstance, TsIntervals> entry : invalidatedIntervals.entrySet()) {
				for (TsInterval interval : entry.getValue().getIntervals()) {
					stmt.setInt(1, entry.getKey().getId());
					// begin is the start of the data raster containing the instant 1 ns after
					// fromTs; end is the end of the data raster containing toTs.
					Instant begin = dataRaster.getRasterBegin(Instant.ofEpochMilli(interval.getFromTs()).plusNanos(1));
					//именно begin - 1ns, в случае если begin = begin of Raster(NearTS), а begin of Raster(begin) = prev
					//если использовать begin, то удалятся значения для raster(begin)
					Instant end = dataRaster.getRasterEnd(Instant.ofEpochMilli(interval.getToTs()));
					
					Timestamp fromTs = Timestamp.from(begin.minusNanos(1));
					Timestamp toTs = Timestamp.from(end);
					stmt.setTimestamp(2, fromTs);
					
					stmt.setTimestamp(3, toTs);
					// Matching on the raster name leaves rows of the same instance stored under
					// other rasters untouched.
					stmt.setString(4, dataRaster.name());
					stmt.addBatch();
					counter++;
					// Flushing every 10000 queued deletes keeps the client-side batch bounded.
					if (counter >= 10000) {
						stmt.executeBatch();
						counter = 0;
					}					
				}					
				
				instanceCounter ++;
				
				// Progress is checked once per instance and logged at most every 30 s; with 250 of
				// 1000 instances done it reports 25.0%. The map is non-empty inside this loop, so
				// the division has a non-zero divisor.
				if (Instant.now().toEpochMilli() - ts.toEpochMilli() > 30000) {
					ts = Instant.now();
					String message = String.format("Delete of '%s' old values from %s/%s/%s: %d of %d instances (%.1f%%) done in %.1f sek.",
								jobName,
								options.getHostName(),
								options.getDbName(),
								options.getValuesTableName(),
								instanceCounter,
								invalidatedIntervals.size(),
								100.0 * instanceCounter / invalidatedIntervals.size(),
								(ts.toEpochMilli() - beginTs.toEpochMilli()) / 1000.0);
					LogMessage logMsg = new LogMessage(Instant.now(), LogType.User, LogLevel.INFO, ID, message);
					LogDB.addMessage( logMsg );
					logger.info(message);
				}
				
			}
			// Sends the last partial batch that the 10000 threshold did not flush.
			if (counter > 0)
				stmt.executeBatch();
			
			// The summary line is written only when the whole delete phase took longer than 30 s.
			if (Instant.now().toEpochMilli() - beginTs.toEpochMilli() > 30000) {
				ts = Instant.now();
				String message = String.format("Delete of '%s' old values from %s/%s/%s: Done in %.1f sek.",
						jobName,
						options.getHostName(),
						options.getDbName(),
						options.getValuesTableName(),
						(ts.toEpochMilli() - beginTs.toEpochMilli()) / 1000.0);
				LogMessage logMsg = new LogMessage(Instant.now(), LogType.User, LogLevel.INFO, ID, message);
				LogDB.addMessage( logMsg );
				logger.info(message);
			}
			
		}
	}
	/**
	 * Reads the values of each invalidated interval in the data raster and inserts one row per
	 * valid value, batching and reporting progress like the delete step.
	 */
	private void insertNewValues(
			final String jobName,
			Connection conn, 
			final PostgresExportOptions options,
			RasterizedValues rasterizedValues,
			ComplexRaster dataRaster,
			Long plcNow,
			Map<VariableInstance, TsIntervals> invalidatedIntervals
		) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(String.format("INSERT INTO %s(var_instance_id, begin_ts, end_ts, raster, value, quality) VALUES (?, ?, ?, ?, ?, ?)", quoteIdentifier(options.getValuesTableName())))) {
			Instant beginTs = Instant.now();
			Instant ts = beginTs;
			Raster raster = rasterizedValues.getRaster();
			int counter = 0;
			int instanceCounter = 0;
			for (Map.Entry<VariableInstance, TsIntervals> entry : invalidatedIntervals.entrySet()) {
				VariableInstance instance = entry.getKey();

				for (TsInterval interval : entry.getValue().getIntervals()) {
					
		        	// Interval bounds are first snapped to the values' own raster and then to the
		        	// data raster, with the same 1 ns shift on the start as in the delete step.
		        	Instant begin = dataRaster.getRasterBegin(Instant.ofEpochMilli(raster.getRasterBegin(interval.getFromTs())).plusNanos(1));
		        	//именно begin - 1ns, в случае если begin = begin of Raster(NearTS), а begin of Raster(begin) = prev
		        	//если использовать begin, то прочитаются значения для raster(begin) и дублируются
		        	Instant end = dataRaster.getRasterEnd(Instant.ofEpochMilli(raster.getRasterEnd(interval.getToTs())));
		        	
		        	IVarValuesCollection values = rasterizedValues.getValues(instance, begin, end, dataRaster);
			    	for (IVarValue val : values) {
			    		
			    		// Invalid values produce no row, so a slot cleared by the delete step
			    		// stays empty when no valid value exists for it.
			    		if (!val.isValid()) {
			    			continue;
			    		}
			    		
			    		stmt.setInt(1, instance.getId());
			    		// A row's span is derived from the value's end timestamp: begin_ts is the
			    		// start of the data raster containing it, and end_ts is that end timestamp
			    		// itself.
			    		Instant startTimestamp = dataRaster.getRasterBegin(Instant.ofEpochMilli(val.getEndTimestamp()));
			    		stmt.setTimestamp(2, Timestamp.from(startTimestamp));
			    		stmt.setTimestamp(3, Timestamp.from(Instant.ofEpochMilli(val.getEndTimestamp())));
			    		stmt.setString(4, dataRaster.name());
			    		// Value and quality go in as doubles and are stored in numeric columns.
			    		stmt.setDouble(5, val.getValue());
			    		stmt.setDouble(6, val.getQuality());
		    	        stmt.addBatch();
						counter++;
						if (counter >= 10000) {
							stmt.executeBatch();
							counter = 0;
						}					
			    	}
				}					
				
				
				instanceCounter ++;
				
				// Same 30 s progress logging as the delete step, here per exported instance.
				if (Instant.now().toEpochMilli() - ts.toEpochMilli() > 30000) {
					ts = Instant.now();
					String message = String.format("Export of '%s' into %s/%s/%s: %d of %d instances (%.1f%%) done in %.1f sek.",
							jobName,
							options.getHostName(),
							options.getDbName(),
							options.getValuesTableName(),
							instanceCounter,
							invalidatedIntervals.size(),
							100.0 * instanceCounter / invalidatedIntervals.size(),
							(ts.toEpochMilli() - beginTs.toEpochMilli()) / 1000.0);
					LogMessage logMsg = new LogMessage(Instant.now(), LogType.User, LogLevel.INFO, ID, message);
					LogDB.addMessage( logMsg );
					logger.info(message);
				}
				
			}
			if (counter > 0)
				stmt.executeBatch();
			
			if (Instant.now().toEpochMilli() - beginTs.toEpochMilli() > 30000) {
				ts = Instant.now();
				String message = String.format("Export of '%s' into %s/%s/%s: Done in %.1f sek.",
						jobName,
						options.getHostName(),
						options.getDbName(),
						options.getValuesTableName(),
						(ts.toEpochMilli() - beginTs.toEpochMilli()) / 1000.0);
				LogMessage logMsg = new LogMessage(Instant.now(), LogType.User, LogLevel.INFO, ID, message);
				LogDB.addMessage( logMsg );
				logger.info(message);
			}
			
			
		}
	}
	
	
	
	/**
	 * CREATE TABLE IF NOT EXISTS keeps this from failing if the table appears between the
	 * existence check and this call. The primary key on var_instance_id is what addVarInstanceRow
	 * relies on to avoid duplicates.
	 */
	private static void createVarInstanceTable(Connection conn, PostgresExportOptions options) throws SQLException {
		String query = new StringBuilder()
				.append(String.format(
						"CREATE TABLE IF NOT EXISTS %s(",
						quoteIdentifier(options.getVarInstanceTableName())
				))
				.append("var_instance_id integer NOT NULL, ")
				.append("var_name character varying(255) NOT NULL, ")
				.append("obj_name character varying(255) NOT NULL, ")
				.append("signal_id character varying(255), ") //может быть инстанс не на PLC
				.append("calculation_formula text, ")
				.append("measuring_unit character varying(255) NOT NULL, ")
				.append("aggregation character varying(255) NOT NULL, ")
				.append("instance_type character varying(32) NOT NULL, ")
				.append("supplement_strategy character varying(32), ")
				.append("description text, ")
				.append(String.format("CONSTRAINT %s PRIMARY KEY (var_instance_id) ", quoteIdentifier(options.getVarInstanceTableName() + "_pkey")))
				.append(")")
				.toString();
		
		Statement stmt = conn.createStatement();
		stmt.execute(query);
	}
	
	/**
	 * The composite primary key rejects a second row for the same slot, which is why old rows are
	 * deleted before inserting. ON DELETE CASCADE removes an instance's values when its
	 * description row is deleted.
	 */
	private static void createValuesTable(Connection conn, PostgresExportOptions options) throws SQLException {
		String query = new StringBuilder()
				.append(String.format(
						"CREATE TABLE IF NOT EXISTS %s(",
						quoteIdentifier(options.getValuesTableName())
				))
				.append("var_instance_id integer, ")
				.append("begin_ts timestamp with time zone NOT NULL, ")
				.append("end_ts timestamp with time zone NOT NULL, ")
				.append("raster character varying(16) NOT NULL, ")
				.append("value numeric NOT NULL, ")
				.append("quality numeric NOT NULL, ")
				.append(String.format("CONSTRAINT %s PRIMARY KEY (var_instance_id, begin_ts, end_ts, raster), ", quoteIdentifier(options.getValuesTableName() + "_pkey")))
				.append(String.format("CONSTRAINT %s FOREIGN KEY (var_instance_id) REFERENCES %s(var_instance_id) ON DELETE CASCADE", quoteIdentifier(options.getValuesTableName() + "_fkey_1"), quoteIdentifier(options.getVarInstanceTableName())))
				.append(")")
				.toString();
				
		Statement stmt = conn.createStatement();
		stmt.execute(query);
		
	}
	
	/**
	 * Lowercases the name, doubles embedded double quotes, and wraps the result in quotes; for
	 * example, MyValuesTable becomes "myvaluestable", matching the lowercase name that tableExists
	 * looks for.
	 */
	private static String quoteIdentifier(String name) {
		//Postgres хранит имена таблиц в нижнем регистре
		return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * getTables treats its name argument as a pattern, in which _ and % act as wildcards, so rows
	 * are filtered by an exact comparison below; any matching schema counts.
	 */
	private static boolean tableExists(Connection conn, String tableName) throws SQLException {
	    //Postgres хранит имена таблиц в нижнем регистре
	    String tableNamePostgresStyle = tableName.toLowerCase();
		try (ResultSet rs = conn.getMetaData().getTables(null, null, tableNamePostgresStyle, null)) {
	        while (rs.next()) {
	            String tName = rs.getString("TABLE_NAME");
	            if (tName != null && tName.equals(tableNamePostgresStyle)) {
	                return true;
	            }
	        }
	        return false;
	    }
	}
}
