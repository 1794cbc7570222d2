/*
 * Shared UsageDomain constants; DEFAULT is the fallback PhysicalUnit uses when a domain has no
 * unit.
 */
package de.selnenia.ewms.core.units;

public class UsageDomains {
	
	public static final UsageDomain DEFAULT = new UsageDomain("default");
	public static final UsageDomain USER_INPUT = new UsageDomain("user input");
	public static final UsageDomain REPORT = new UsageDomain("report");

}
