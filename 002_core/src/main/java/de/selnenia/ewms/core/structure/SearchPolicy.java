/*
 * Enumerates how a search walks the structure hierarchy, with each constant answering which levels
 * it covers (same, parent, sub) and whether the search stops at the first hit. Each constant also
 * carries a sort order and a localized display text taken from Messages.
 */
package de.selnenia.ewms.core.structure;

import de.selnenia.ewms.core.Messages;
import de.selnenia.ui.model.ComparableEnum;

public enum SearchPolicy implements ComparableEnum {
	/**
	 * The sort orders do not follow declaration order; for example, ThisOrParent has ordinal 3 but
	 * sort order 6, so ordering by getSortOrder differs from ordering by ordinal.
	 */
	Auto(0), Parent(1), Children(2), ThisOrParent(6), ThisOrChildren(7),
	This(5), DirectChildren(3), TopChildren(4), All(8);
	
	private final int sortOrder;
	
	private SearchPolicy(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	
	/**
	 * Auto is the only constant that returns true from all three level checks as well as from
	 * stopIfFound.
	 */
	public boolean canSearchAtSameLevel() {
		switch (this) {
		case Auto:
		case ThisOrParent:
		case ThisOrChildren:
		case This:
			return true;
		default:
			return false;
		}
	}
	
	public boolean canSearchAtParentLevel() {
		switch (this) {
		case Auto:
		case Parent:
		case ThisOrParent:
			return true;
		default:
			return false;
		}
	}
	
	public boolean canSearchAtSubLevel() {
		switch (this) {
		case Auto:
		case Children:
		case ThisOrChildren:
		case TopChildren:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * True for Auto, Parent and TopChildren; the other policies keep collecting matches after the
	 * first hit.
	 */
	public boolean stopIfFound() {
		switch (this) {
		case Auto:
		case Parent:
		case TopChildren:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public String toString() {
		switch (this) {
		case Auto: return Messages.structure_SearchPolicy_default;
		case Parent: return Messages.structure_SearchPolicy_parent;
		case Children: return Messages.structure_SearchPolicy_children;
		case ThisOrParent: return Messages.structure_SearchPolicy_thisorparent;
		case ThisOrChildren: return Messages.structure_SearchPolicy_thisorchildren;
		case This: return Messages.structure_SearchPolicy_this;
		case DirectChildren: return Messages.structure_SearchPolicy_directchildren;
		case TopChildren: return Messages.structure_SearchPolicy_topchildren;
		case All: return Messages.structure_SearchPolicy_all;
		// Every constant has its own case, so the fallback to name() is used only for a constant
		// that has no case here.
		default: return name();
		}
	}

	public int getSortOrder() {
		return sortOrder;
	}

}
