/*
 * Standalone main that parses a literal one-element JSON array into SupplementValueChange[] with
 * the shared GSON, covering nanosecond timestamps, a null selector and a bare NaN value.
 */
package de.selnenia.ewms.core.json;

import de.selnenia.ewms.core.variable.value.SupplementValueChange;

public class TestJson {
	
	public static void main(String[] args) {
		
		
		SupplementValueChange[] c = JsonUtils.GSON.fromJson("[\n" + 
				"  {\n" + 
				"    \"instance\": {\n" + 
				"      \"id\": 12515\n" + 
				"    },\n" + 
				"    \"from\": \"2015-01-03T05:00:00.000000001Z\",\n" + 
				"    \"to\": \"2015-01-04T05:00:00Z\",\n" + 
				"    \"selector\": null,\n" + 
				"    \"value\": NaN\n" + 
				"  }\n" + 
				"]", SupplementValueChange[].class);
		
		// Printing an array shows its default type-and-hash text rather than its elements, so a
		// run only shows that parsing did not throw.
		System.out.println(c);
	}

}
