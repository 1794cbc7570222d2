/*
 * Stand-in for the maker's UI decoration icons (not served by any package registry).
 */
package de.selnenia.ui.controls.decoration;

/**
 * The icons that validation decorations show for each result (error, warning, info, correct): the
 * overlay icons of jidefx-decoration.
 */
public class ValidationIcons extends jidefx.scene.control.validation.ValidationIcons {
}
