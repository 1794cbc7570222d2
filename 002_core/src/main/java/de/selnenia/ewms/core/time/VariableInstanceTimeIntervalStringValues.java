/*
 * Pairs a variable instance with its interval values and builds such pairs from a map, reducing
 * each instance's list to values that no longer overlap.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VariableInstanceTimeIntervalStringValues {
	private final VariableInstance instance;
	private final TimeIntervalStringValueCollection values;

	public VariableInstanceTimeIntervalStringValues(VariableInstance instance,
			TimeIntervalStringValueCollection values) {
		super();
		this.instance = instance;
		this.values = values;
	}

	public VariableInstance getInstance() {
		return instance;
	}

	public TimeIntervalStringValueCollection getValues() {
		return values;
	}

	/**
	 * Values are taken in list order, and each one evicts the stored values it overlaps, so later
	 * entries win. With A from 0 to 10 and then B from 5 to 15, the floor lookup for B finds A
	 * with a positive intersect duration and removes it, which leaves only B. Values that merely
	 * touch, with duration 0, are both kept.
	 */
	public static VariableInstanceTimeIntervalStringValues[] disctinctChanges(
			Map<VariableInstance, List<TimeIntervalStringValue>> values) {
		ArrayList<VariableInstanceTimeIntervalStringValues> result = new ArrayList<>();

		for (Map.Entry<VariableInstance, List<TimeIntervalStringValue>> entry : values.entrySet()) {
			final VariableInstance instance = entry.getKey();

			final TreeMap<Long, TimeIntervalStringValue> fromOrientedValues = new TreeMap<>();
			for (TimeIntervalStringValue v : entry.getValue()) {
				Map.Entry<Long, TimeIntervalStringValue> c;

				// Every overlapping entry that starts at or after the incoming value is removed;
				// before it, only the nearest entry is checked.
				c = fromOrientedValues.ceilingEntry(v.getFromTs());
				while (c != null && c.getValue().getIntersectDuration(v) > 0) {
					fromOrientedValues.remove(c.getKey());
					c = fromOrientedValues.ceilingEntry(v.getFromTs());
				}

				c = fromOrientedValues.floorEntry(v.getFromTs());
				if (c != null && c.getValue().getIntersectDuration(v) > 0) {
					fromOrientedValues.remove(c.getKey());
				}

				fromOrientedValues.put(v.getFromTs(), v);
			}

			final TimeIntervalStringValueCollection coll;
			coll = new TimeIntervalStringValueCollection();
			// The TreeMap hands over the surviving values in ascending start order.
			coll.addAll(fromOrientedValues.values());

			result.add(new VariableInstanceTimeIntervalStringValues(instance, coll));
		}

		return result.toArray(l -> new VariableInstanceTimeIntervalStringValues[l]);
	}
}
