package de.selnenia.ewms.server.export.postgres;

import de.selnenia.ewms.core.json.JsonUtils;

/**
 * These are connection and target settings for the Postgres export. They are serialized to and
 * from JSON with Gson, so the field names form the stored option format.
 */
public class PostgresExportOptions {
	private final String hostName;
	private final int portNr;
	private final String userName;
	private final String userPassword;
	private final String dbName;
	/**
	 * The same name is also used, lower-cased, to derive the primary-key and foreign-key
	 * constraint names.
	 */
	private final String valuesTableName;  //имя таблицы, куда экспортируются выходные значения
	private final String varInstanceTableName;//имя таблицы со строками, описывающими examined variables
	/**
	 * When this is false, intervals that reach into the raster bucket holding the current PLC time
	 * are held back and retried on a later run.
	 */
	private final boolean exportUncompleteIntervals;
	/**
	 * @param hostName		имя хоста базы данных
	 * @param portNr		порт базы данных
	 * @param userName		имя пользователя для подключения к хосту
	 * @param userPassword	пароль пользователя
	 * @param dbName		имя базы данных, куда экспортировать значения
	 * @param valuesTableName	имя таблицы, куда экспортировать значения
	 * @param varInstanceTableName	имя таблицы, где хранятся описания-строки examined variables
	 * @param exportUncompleteIntervals	если false, то незавершенные интервалы не экспортируются
	 */
	public PostgresExportOptions(String hostName, int portNr, String userName, String userPassword, String dbName, String valuesTableName, String varInstanceTableName, boolean exportUncompleteIntervals) {
		
		this.hostName = hostName;
		this.portNr = portNr;
		this.userName = userName;
		this.userPassword = userPassword;
		this.dbName = dbName;
		this.valuesTableName = valuesTableName;
		this.varInstanceTableName = varInstanceTableName;
		this.exportUncompleteIntervals = exportUncompleteIntervals;
	}
	
	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * @return the portNr
	 */
	public int getPortNr() {
		return portNr;
	}
	
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * @return the userPassword
	 */
	public String getUserPassword() {
		return userPassword;
	}
	
	/**
	 * @return the dbName
	 */
	public String getDbName() {
		return dbName;
	}
	
	/**
	 * @return the valuesTableName
	 */
	public String getValuesTableName() {
		return valuesTableName;
	}
	
	/**
	 * @return the varInstanceTableName
	 */
	public String getVarInstanceTableName() {
		return varInstanceTableName;
	}
	public String toJson() {
		return JsonUtils.GSON.toJson(this);
	}
	
	public static PostgresExportOptions fromJson(String text) {
		// Gson builds the object without running this constructor, so any field missing from the
		// JSON stays null, 0 or false.
		return JsonUtils.GSON.fromJson(text, PostgresExportOptions.class);
	}
	/**
	 * @return the exportUncompleteIntervals
	 */
	public boolean isExportUncompleteIntervals() {
		return exportUncompleteIntervals;
	}
}
