/*
 * Immutable value holder whose single key is set once by the constructor and only read afterwards.
 */
package de.selnenia.ewms.core.characteristic;

public class Characteristic3DDescriptor 
{
	private final String key;

	public Characteristic3DDescriptor(String key)
	{
		this.key = key;
	}
	
	public String getKey() 
	{
		return key;
	}
	
}
