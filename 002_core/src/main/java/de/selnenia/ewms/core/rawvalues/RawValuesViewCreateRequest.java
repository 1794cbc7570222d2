/*
 * Bundles the name, raster and time span for creating a raw values view in an immutable holder.
 * The constructor stores the arguments unchecked, so any of them may be null and from need not
 * come before to.
 */
package de.selnenia.ewms.core.rawvalues;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ui.text.LocaleText;

import java.time.Instant;

public class RawValuesViewCreateRequest {
    private final LocaleText name;
    private final Raster raster;
    private final Instant from;
    private final Instant to;

    public RawValuesViewCreateRequest(LocaleText name, Raster raster, Instant from, Instant to) {
        this.name = name;
        this.raster = raster;
        this.from = from;
        this.to = to;
    }

    public LocaleText getName() {
        return name;
    }

    public Raster getRaster() {
        return raster;
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }

}
