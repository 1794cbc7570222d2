/*
 * Immutable pair of a number and its display text; two options are equal only when both parts
 * match, and the text serves as the string form.
 */
package de.selnenia.ewms.core.fx.tables.skins;

public final class ChoiceOption {
    final double value;
    final String text;


    ChoiceOption(double value, String text) {
        this.value = value;
        this.text = text;
    }

    @Override
    public int hashCode() {
        // Equal options share value and text, so they hash alike; the value is scaled by 17 and
        // truncated, for example 2.5 gives 42.
        return ChoiceOption.class.hashCode() + (int)(this.value * 17d) + text.hashCode() * 17 * 17;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChoiceOption))
            return false;
        ChoiceOption o = (ChoiceOption)obj;
        if ((this.value != o.value) || !this.text.equals(o.text))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return text;
    }
}
