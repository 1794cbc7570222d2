/*
 * Keeps a static registry of IPropertyType services, filled once when the class is loaded and
 * looked up by each type's id string.
 */
package de.selnenia.ewms.core.structure;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.fx.core.ServiceUtils;

public class PropertyTypes {
	private static final Map<String, IPropertyType<?, ?>> TYPES = new HashMap<>();
	
	static {
		for (IPropertyType<?, ?> type : ServiceUtils.getServiceList(IPropertyType.class)) {
			// If two services report the same id, the one listed later replaces the earlier one in
			// the map.
			TYPES.put(type.getId(), type);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <V, P> IPropertyType<V, P> getPropertyType(String typeId) {
		return (IPropertyType<V, P>) TYPES.get(typeId);
	}
	
	public static Collection<IPropertyType<?, ?>> getPropertyTypes() {
		return Collections.unmodifiableCollection(TYPES.values());
	}
}
