/*
 * Declares an empty class with no fields or methods.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector;

public class S7ConnectionInstance {
}
