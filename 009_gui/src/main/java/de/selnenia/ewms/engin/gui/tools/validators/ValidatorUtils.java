/*
 * Holds two stateless JIDE FX validators shared as constants, each checking the new value of a
 * ValidationObject and answering with an error event or ValidationEvent.OK. The token validator
 * hands the string to LogicalAnalyzer.checkVarNameToken, and the unit-key validator checks the
 * string itself against LogicalAnalyzer.SPECIAL_CHARS.
 */
package de.selnenia.ewms.engin.gui.tools.validators;

import de.selnenia.ewms.core.lang.LogicalAnalyzer;
import de.selnenia.ewms.core.lang.model.AnalysisError;

import java.util.List;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationObject;
import jidefx.scene.control.validation.Validator;

public class ValidatorUtils {
    /** Token validator. String tokens only. */
    public static final Validator VAR_NAME_TOKEN_VALIDATOR = obj -> {
            ValidationObject vo = obj;

            Object value = vo.getNewValue();

            // A null value also fails instanceof, so null is reported as a type error here.
            if (!(value instanceof String)) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Token not of String type");
            }

            String token = (String) value;

            List<AnalysisError> errors = LogicalAnalyzer.checkVarNameToken(token);

            // Only the first analysis error's message is shown, and a null list counts as valid.
            if (errors != null && !errors.isEmpty()) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, errors.get(0).getMessage());
            }
            return ValidationEvent.OK;
    };

    /**
     * Accepts a non-blank string only; checks run in order null, type, blank, then special
     * characters.
     */
    public static final Validator UNIT_KEY_VALIDATOR = obj -> {
            ValidationObject vo = obj;

            Object value = vo.getNewValue();
            if (value == null) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Unit key should be not empty.");
            }

            if (!(value instanceof String)) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Unit key not of String type.");
            }

            String token = (String)value;
            // Whitespace-only keys such as "  " are rejected like empty ones.
            if (token.isBlank()) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Unit key should be not empty.");
            }

            // Any single special character rejects the key.
            for (int i = 0; i < LogicalAnalyzer.SPECIAL_CHARS.length; i++) {
                if (token.indexOf(LogicalAnalyzer.SPECIAL_CHARS[i]) >= 0) {
                    return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Unit key should not contain none of special characters: %s",
                            new String(LogicalAnalyzer.SPECIAL_CHARS));
                }
            }

            return ValidationEvent.OK;
    };
}
