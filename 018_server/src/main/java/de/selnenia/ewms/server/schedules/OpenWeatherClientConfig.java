/*
 * Holds an app id and a list of keyed latitude/longitude locations, and converts the whole object
 * to and from JSON through the shared Gson instance in JsonUtils. The nested location class is a
 * plain mutable holder. toJson and parse are the only places the outer class deals with JSON, so
 * the field names here are the keys that appear in the JSON text.
 */
package de.selnenia.ewms.server.schedules;

import de.selnenia.ewms.core.json.JsonUtils;

public class OpenWeatherClientConfig
{
	public static class StructureObjectLocation
	{
		private String structureObjectKey;
		private double latitude;
		private double longitude;
		
		public StructureObjectLocation(String structureObjectKey, double latitude, double longitude)
		{
			this.structureObjectKey = structureObjectKey;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public String getStructureObjectKey()
		{
			return structureObjectKey;
		}

		public void setStructureObjectKey(String structureObjectKey)
		{
			this.structureObjectKey = structureObjectKey;
		}

		public double getLatitude()
		{
			return latitude;
		}

		public void setLatitude(double latitude)
		{
			this.latitude = latitude;
		}

		public double getLongitude()
		{
			return longitude;
		}

		public void setLongitude(double longitude)
		{
			this.longitude = longitude;
		}
	}
	
	private String appId;
	
	private StructureObjectLocation[] objectLocations;
	
	/**
	 * The varargs array is stored exactly as passed. Calling with no locations stores an empty
	 * array.
	 */
	public OpenWeatherClientConfig(String appId, StructureObjectLocation... objectLocations)
	{
		this.appId = appId;
		this.objectLocations = objectLocations;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public StructureObjectLocation[] getObjectLocations()
	{
		return objectLocations;
	}

	public void setObjectLocations(StructureObjectLocation[] objectLocations)
	{
		this.objectLocations = objectLocations;
	}
	
	public String toJson()
	{
		return JsonUtils.GSON.toJson(this);
	}
	
	public static OpenWeatherClientConfig parse(String json)
	{
		// Builds the object from JSON text with the same Gson instance toJson uses, so the output
		// of toJson parses back into an equivalent object.
		return JsonUtils.GSON.fromJson(json, OpenWeatherClientConfig.class);
	}
}
