/*
 * Checks that a collection of adjacent text intervals keeps each value exactly as it was added,
 * including a null in the middle, instead of filling or dropping it.
 */
package de.selnenia.ewms.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

class TimeIntervalStringValueCollectionTest {

    @Test
    void textAfterNullValueKeepsEarlierText() {
        final TimeIntervalStringValueCollection values = new TimeIntervalStringValueCollection();
        values.add(new TimeIntervalStringValue(0, 10, "open"));
        values.add(new TimeIntervalStringValue(10, 20, null));
        values.add(new TimeIntervalStringValue(20, 30, "shut"));

        final Iterator<TimeIntervalStringValue> it = values.iterator();
        assertEquals("open", it.next().getValue());
        // The null interval stays its own entry; neither neighbour's text is carried into it.
        assertNull(it.next().getValue());
        assertEquals("shut", it.next().getValue());
    }
}
