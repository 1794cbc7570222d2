package de.selnenia.ewms.server.datasource.profinet.s7connector;

/**
 * Connection options of an S7 data source, parsed from its instance JSON, e.g.
 * {"Rack":0,"Slot":2,"DisableReadOverUploadData":true}; missing keys leave rack and slot to the
 * connector's defaults.
 */
public class S7Instance extends S7ConnectionInstance {

	/**
	 * Integers so that absent keys stay null and the connector's defaults apply; the flag is false
	 * when absent.
	 */
	private Integer rack;
	private Integer slot;
	private boolean disableReadOverUploadData;

	public Integer getRack() {
		return rack;
	}

	public Integer getSlot() {
		return slot;
	}

	public boolean isDisableReadOverUploadData() {
		return disableReadOverUploadData;
	}
}
