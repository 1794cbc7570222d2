/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

/**
 * Size settings of an environment, in bytes. The stand-in keeps its data in memory and in a log file
 * instead of a memory map, so of the map geometry only the upper bound applies: a commit that would
 * make the data larger fails. Lower bound, growth and shrink steps size a map and have nothing to act
 * on here.
 */
public class EnvConfig {

	private long mapUpper = Long.MAX_VALUE;

	public void setMapLower(long mapLower) {
	}

	public void setMapUpper(long mapUpper) {
		this.mapUpper = mapUpper;
	}

	public void setMapGrowth(long mapGrowth) {
	}

	public void setMapShrink(long mapShrink) {
	}

	long getMapUpper() {
		return mapUpper;
	}
}
