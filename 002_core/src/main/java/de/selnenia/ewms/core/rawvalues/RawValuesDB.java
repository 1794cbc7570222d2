/*
 * Holds only the DAO namespace string for the raw values database.
 */
package de.selnenia.ewms.core.rawvalues;

public class RawValuesDB {
    public static final String DAO_NAMESPACE = "rawvalues/db";
}
