/*
 * Keeps a static registry of property descriptions sorted into groups, shared by all callers.
 * addPropertyDescription creates a group's list the first time that group is used. getGroups and
 * getDescriptions then return read-only views of the registry. Groups come back in the order they
 * were first registered, and descriptions keep their insertion order within a group. The four
 * predefined groups appear in getGroups only after a description has been added to them.
 */
package de.selnenia.ewms.core.variable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VariableProperties {

	public static final VariablePropertyGroup GROUP_ARCH = new VariablePropertyGroup("plc", "PLC");
	public static final VariablePropertyGroup GROUP_CALC = new VariablePropertyGroup("calculation", "Calculation");
	public static final VariablePropertyGroup GROUP_CUSTOM = new VariablePropertyGroup("custom", "Custom");
	public static final VariablePropertyGroup GROUP_MISC = new VariablePropertyGroup("misc", "Misc");

	/**
	 * VariablePropertyGroup does not override equals or hashCode, so keys match by identity. A
	 * second new VariablePropertyGroup("plc", "PLC") would be a separate key from GROUP_ARCH.
	 */
	private static final Map<VariablePropertyGroup, List<VariablePropertyDescription>> GROUPS = new LinkedHashMap<VariablePropertyGroup, List<VariablePropertyDescription>>();

	/**
	 * Duplicate keys are not checked, so calling this twice with the same key stores two entries.
	 * The description argument becomes the entry's name.
	 */
	public static void addPropertyDescription(VariablePropertyGroup groupName, String key, String description, String hint, boolean useAreaEditor) {
		List<VariablePropertyDescription> properties = GROUPS.get(groupName);
		if (properties == null) {
			properties = new LinkedList<VariablePropertyDescription>();
			GROUPS.put(groupName, properties);
		}

		properties.add(new VariablePropertyDescription(key, description, hint, useAreaEditor));
	}

	public static Collection<VariablePropertyGroup> getGroups() {
		// The view is live, so groups registered later also appear in it.
		return Collections.unmodifiableCollection(GROUPS.keySet());
	}

	public static Collection<VariablePropertyDescription> getDescriptions(VariablePropertyGroup group) {
		// The group needs at least one registered description. Otherwise get returns null and
		// unmodifiableCollection throws NullPointerException.
		return Collections.unmodifiableCollection(GROUPS.get(group));
	}

	public static class VariablePropertyGroup {
		private final String id;
		private final String name;

		public VariablePropertyGroup(String id, String name) {
			super();
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * The constructor is private, so instances come only from addPropertyDescription.
	 */
	public static class VariablePropertyDescription {

		private final String key;
		private final String name;
		private final String hint;
		private final boolean useAreaEditor;

		private VariablePropertyDescription(String key, String name, String hint, boolean useAreaEditor) {
			super();
			this.key = key;
			this.name = name;
			this.hint = hint;
			this.useAreaEditor = useAreaEditor;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public String getHint() {
			return hint;
		}

		public boolean getUseAreaEditor() {
			return useAreaEditor;
		}

	}

}
