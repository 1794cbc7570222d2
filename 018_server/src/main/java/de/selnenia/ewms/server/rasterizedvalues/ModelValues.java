/*
 * Declares a public class with no fields or methods.
 */
package de.selnenia.ewms.server.rasterizedvalues;

public class ModelValues {
}
