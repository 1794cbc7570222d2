/*
 * Kinds of variable instance; isDependentType returns true only for Calculated and Custom, false
 * for the other three.
 */
package de.selnenia.ewms.core.variable;

/**
 * Variable Instance types
 */
public enum VariableInstanceType {

    None,
    PLC,
    Calculated,
    Custom,
    Link;


    public boolean isDependentType() {
        if (this == Calculated || this == Custom)
            return true;
        else
            return false;
    }
}
