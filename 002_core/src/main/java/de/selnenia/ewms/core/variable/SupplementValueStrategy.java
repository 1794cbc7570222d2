/*
 * Names the two supplement value strategies a Source can store as its default.
 */
package de.selnenia.ewms.core.variable;

public enum SupplementValueStrategy
{
	Rasterized,
	Unrasterized;
}
